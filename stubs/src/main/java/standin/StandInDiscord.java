/*
 * Imitates Discord for one bot: an HTTPS server answers REST calls under /api/v10/ for the bot
 * user and one channel's messages, and a TLS WebSocket server plays the gateway. The gateway
 * answers heartbeats, sends READY and one GUILD_CREATE after a correct identify, and prints
 * presence updates. REST creates, edits and deletes message JSON objects in the messages map.
 * Every outcome is printed through show, which also records the line in shown, so a test can read
 * the run back.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for Discord, enough for a JDA bot that keeps messages in one text channel: REST on
 * https://discord.com/api/v10/ (127.0.0.1:443) and the gateway on wss://gateway.discord.gg/ (127.0.0.2:443),
 * one guild with that channel, messages kept in memory. Its TLS key comes from -Djavax.net.ssl.keyStore.
 * Usage: StandInDiscord TOKEN CHANNEL_ID; the console line "delete ID" deletes a message as a user would.
 */
public class StandInDiscord {
    private static final String GUILD_ID = "100000000000000001";
    private static final String BOT_ID = "100000000000000002";
    private static final String BOT_USER = "{\"id\":\"" + BOT_ID + "\",\"username\":\"StatusBot\",\"discriminator\":\"0000\",\"bot\":true}";
    private static final String[] ACTIVITY_TYPES = {"playing", "streaming", "listening to", "watching", "custom", "competing in"};

    /** The channel's messages by id. */
    public final Map<Long, JsonObject> messages = new ConcurrentHashMap<>();
    /** Every line this stand-in has printed, in order. */
    public final List<String> shown = new CopyOnWriteArrayList<>();
    private final String token;
    private final String channelId;
    private final AtomicLong sequence = new AtomicLong();
    private final HttpsServer rest;
    private final WebSocketServer gateway;

    public StandInDiscord(String token, String channelId) throws Exception {
        this.token = token;
        this.channelId = channelId;
        SSLContext ssl = SSLContext.getDefault();
        rest = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        rest.setHttpsConfigurator(new HttpsConfigurator(ssl));
        rest.setExecutor(Executors.newCachedThreadPool());
        rest.createContext("/api/v10/", exchange -> {
            try {
                handleRest(exchange);
            } catch (RuntimeException e) {
                show("bad request " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + e);
                reply(exchange, 400, "{\"message\":\"Invalid Form Body\",\"code\":50035}");
            }
        });
        gateway = new WebSocketServer(new InetSocketAddress("127.0.0.2", 443)) {
            @Override
            public void onOpen(WebSocket socket, ClientHandshake handshake) {
                socket.send("{\"op\":10,\"d\":{\"heartbeat_interval\":41250}}");
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                handleGateway(socket, JsonParser.parseString(text).getAsJsonObject());
            }

            @Override
            public void onClose(WebSocket socket, int code, String reason, boolean remote) {
                show("gateway closed (" + code + ")");
            }

            @Override
            public void onError(WebSocket socket, Exception e) {
                show("gateway error: " + e);
            }

            @Override
            public void onStart() {
            }
        };
        gateway.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        gateway.setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        StandInDiscord discord = new StandInDiscord(args[0], args[1]);
        discord.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            if (line.startsWith("delete ")) {
                discord.delete(Long.parseLong(line.substring(7).trim()));
            }
        }
    }

    public void start() {
        rest.start();
        gateway.start();
        show("stand-in Discord ready: channel " + channelId);
    }

    /** Deletes a message the way a user in the channel would. */
    public void delete(long id) {
        show(messages.remove(id) != null ? "deleted message " + id : "10008: unknown message " + id);
    }

    private void handleRest(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/api/v10/".length()).split("/");
        String method = exchange.getRequestMethod();
        boolean inChannel = path.length >= 3 && path[0].equals("channels") && path[1].equals(channelId) && path[2].equals("messages");
        if (!("Bot " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            show("refused login: wrong token");
            reply(exchange, 401, "{\"message\":\"401: Unauthorized\",\"code\":0}");
        } else if (path.length == 2 && path[0].equals("users") && path[1].equals("@me")) {
            reply(exchange, 200, BOT_USER);
        } else if (inChannel && path.length == 3 && method.equals("POST")) {
            createMessage(exchange);
        } else if (inChannel && path.length == 4 && !messages.containsKey(Long.parseLong(path[3]))) {
            show("10008: unknown message " + path[3]);
            reply(exchange, 404, "{\"message\":\"Unknown Message\",\"code\":10008}");
        } else if (inChannel && path.length == 4 && method.equals("DELETE")) {
            delete(Long.parseLong(path[3]));
            reply(exchange, 204, null);
        } else if (inChannel && path.length == 4 && method.equals("PATCH")) {
            JsonObject message = messages.get(Long.parseLong(path[3]));
            JsonObject edit = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // Only embeds are taken from an edit; content and attachments in the PATCH body are
            // ignored, whereas Discord would update them.
            if (edit.has("embeds")) {
                message.add("embeds", richEmbeds(edit.getAsJsonArray("embeds")));
            }
            message.addProperty("edited_timestamp", Instant.now().toString());
            showMessage("edited", message);
            reply(exchange, 200, message.toString());
        } else {
            reply(exchange, 404, "{\"message\":\"404: Not Found\",\"code\":0}");
        }
    }

    /** Takes plain JSON, or multipart with payload_json and the attached files. */
    private void createMessage(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, Integer> files = new LinkedHashMap<>();
        String payload = new String(body, StandardCharsets.UTF_8);
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            // Latin-1 keeps every byte as one char, so file sizes stay exact.
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) {
                    continue;
                }
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4, part.length() - 2);
                Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (headers.contains("name=\"payload_json\"")) {
                    payload = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                } else if (filename.find()) {
                    files.put(filename.group(1), content.length());
                }
            }
        }
        JsonObject request = JsonParser.parseString(payload).getAsJsonObject();
        long id = nextId();
        JsonObject message = JsonParser.parseString("{\"type\":0,\"tts\":false,\"pinned\":false,\"flags\":0,\"mentions\":[],\"mention_roles\":[],\"author\":" + BOT_USER + "}").getAsJsonObject();
        message.addProperty("id", String.valueOf(id));
        message.addProperty("channel_id", channelId);
        // A request with no content, embeds or files still creates an empty message here, whereas
        // Discord refuses it with error 50006.
        message.addProperty("content", request.has("content") ? request.get("content").getAsString() : "");
        message.addProperty("timestamp", Instant.now().toString());
        message.add("embeds", richEmbeds(request.has("embeds") ? request.getAsJsonArray("embeds") : new JsonArray()));
        JsonArray attachments = new JsonArray();
        files.forEach((name, size) -> {
            JsonObject attachment = new JsonObject();
            long attachmentId = nextId();
            String url = "https://cdn.discordapp.com/attachments/" + channelId + "/" + attachmentId + "/" + name;
            attachment.addProperty("id", String.valueOf(attachmentId));
            attachment.addProperty("filename", name);
            attachment.addProperty("size", size);
            attachment.addProperty("url", url);
            attachment.addProperty("proxy_url", url);
            attachments.add(attachment);
        });
        message.add("attachments", attachments);
        // No MESSAGE_CREATE event goes out on the gateway, unlike Discord, so the bot learns of
        // its message only from this reply.
        messages.put(id, message);
        showMessage("created", message);
        reply(exchange, 200, message.toString());
    }

    private void handleGateway(WebSocket socket, JsonObject frame) {
        JsonObject data = frame.get("d").isJsonObject() ? frame.getAsJsonObject("d") : null;
        switch (frame.get("op").getAsInt()) {
            case 1 -> socket.send("{\"op\":11}");
            case 2 -> {
                if (!token.equals(data.get("token").getAsString())) {
                    show("refused login: wrong token");
                    socket.close(4004, "Authentication failed.");
                    return;
                }
                socket.send("{\"op\":0,\"t\":\"READY\",\"s\":1,\"d\":{\"v\":10,\"user\":" + BOT_USER + ",\"session_id\":\"standin\","
                        + "\"resume_gateway_url\":\"wss://gateway.discord.gg/\",\"guilds\":[{\"id\":\"" + GUILD_ID + "\",\"unavailable\":true}],\"private_channels\":[]}}");
                // @everyone may view, send, embed links, attach files and read history (117760).
                socket.send("{\"op\":0,\"t\":\"GUILD_CREATE\",\"s\":2,\"d\":{\"id\":\"" + GUILD_ID + "\",\"name\":\"Stand-in\",\"owner_id\":\"1\","
                        + "\"member_count\":1,\"afk_timeout\":300,\"members\":[{\"user\":" + BOT_USER + ",\"roles\":[]}],"
                        + "\"roles\":[{\"id\":\"" + GUILD_ID + "\",\"name\":\"@everyone\",\"color\":0,\"position\":0,\"permissions\":\"117760\"}],"
                        + "\"channels\":[{\"id\":\"" + channelId + "\",\"type\":0,\"name\":\"server-status\",\"position\":0,\"permission_overwrites\":[]}],"
                        + "\"threads\":[],\"guild_scheduled_events\":[],\"emojis\":[],\"voice_states\":[]}}");
                show("bot logged in");
            }
            case 3 -> {
                StringBuilder presence = new StringBuilder("presence: ").append(data.get("status").getAsString());
                for (JsonElement activity : data.getAsJsonArray("activities")) {
                    JsonObject fields = activity.getAsJsonObject();
                    presence.append(", ").append(ACTIVITY_TYPES[fields.get("type").getAsInt()]).append(' ').append(fields.get("name").getAsString());
                }
                show(presence.toString());
            }
            // Other opcodes, such as resume (6) or request guild members (8), get no answer here,
            // whereas Discord responds to them.
            default -> { }
        }
    }

    private void showMessage(String what, JsonObject message) {
        StringBuilder text = new StringBuilder(what).append(" message ").append(message.get("id").getAsString());
        for (JsonElement element : message.getAsJsonArray("embeds")) {
            JsonObject embed = element.getAsJsonObject();
            for (String key : new String[] {"title", "description", "color", "thumbnail", "footer", "timestamp"}) {
                if (embed.has(key)) {
                    JsonElement value = embed.get(key);
                    text.append("\n  ").append(key).append(": ").append(key.equals("color") ? String.format("#%06X", value.getAsInt())
                            : value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
            }
            if (embed.has("fields")) {
                for (JsonElement field : embed.getAsJsonArray("fields")) {
                    text.append("\n  ").append(field.getAsJsonObject().get("name").getAsString()).append(": ").append(field.getAsJsonObject().get("value").getAsString());
                }
            }
        }
        for (JsonElement attachment : message.getAsJsonArray("attachments")) {
            text.append("\n  attachment: ").append(attachment.getAsJsonObject().get("filename").getAsString());
        }
        show(text.toString());
    }

    /** JDA drops embeds whose type is not "rich". */
    private static JsonArray richEmbeds(JsonArray embeds) {
        for (JsonElement embed : embeds) {
            embed.getAsJsonObject().addProperty("type", "rich");
        }
        return embeds;
    }

    /** A snowflake: milliseconds since 2015 above a running number, so ids are unique and grow. */
    private long nextId() {
        // The low 22 bits are one running counter, whereas Discord splits them into worker,
        // process and increment fields.
        return ((System.currentTimeMillis() - 1420070400000L) << 22) | (sequence.incrementAndGet() & 0x3FFFFF);
    }

    private void show(String line) {
        shown.add(line);
        System.out.println(line);
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        // No X-RateLimit headers are sent, unlike Discord, so a client never sees a rate limit.
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, json == null ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
