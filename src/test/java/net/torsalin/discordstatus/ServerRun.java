/*
 * ServerRun starts MinecraftServer's main in a child JVM that shares this JVM's classpath and runs
 * in the given directory. A thread copies each line the child writes to stdout or stderr into
 * output. Tests type console lines with send and wait with await, which polls a condition every
 * 100 ms for up to 30 s. DISCORD starts once, when this class loads, and keeps one growing record
 * shared by every test in this JVM. The static helpers read that record from an index the caller
 * took earlier, so they see only what happened after it.
 */
package net.torsalin.discordstatus;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.StandInDiscord;

/**
 * The stand-in server in a child JVM with the mod on its classpath, driven through its console as an
 * operator would, and the stand-in Discord in this JVM. The events and config path are static, so
 * every server start needs its own JVM.
 */
final class ServerRun implements AutoCloseable {
    /**
     * Both paths are relative to the server's directory.
     */
    static final String CONFIG = "config/discord_status/discord_status.json";
    static final String STATE = "config/discord_status/discord_status_state.json";
    /**
     * The token and channel DISCORD accepts; configure writes them into every config.
     */
    static final String TOKEN = "standin-token";
    static final String CHANNEL = "1234567890";
    /**
     * A start failure is thrown from class initialisation, so the first use of ServerRun fails
     * with an ExceptionInInitializerError.
     */
    static final StandInDiscord DISCORD = startDiscord();

    final Path dir;
    /**
     * A copy-on-write list, because the reader thread adds lines while test threads stream over
     * them.
     */
    final List<String> output = new CopyOnWriteArrayList<>();
    private final Process process;
    private final PrintWriter console;
    private final Thread reader;

    ServerRun(Path dir) throws IOException {
        this.dir = dir;
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        // JVM options come from the standin.jvm system property, split on single spaces; if that
        // property is unset, split is called on null and throws.
        command.addAll(List.of(System.getProperty("standin.jvm").split(" ")));
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), "net.minecraft.server.MinecraftServer"));
        // stderr is merged into stdout, so log lines on either stream reach output.
        process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Auto-flush sends each println to the child at once.
        console = new PrintWriter(process.getOutputStream(), true);
        // The stream ends when the child closes its output, which ends this thread; exitCode joins
        // it.
        reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream())).lines().forEach(output::add));
        reader.start();
    }

    private static StandInDiscord startDiscord() {
        try {
            StandInDiscord discord = new StandInDiscord(TOKEN, CHANNEL);
            discord.start();
            return discord;
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in Discord needs ports 443 on 127.0.0.1 and 127.0.0.2", e);
        }
    }

    /** Writes a config for the stand-in Discord with quick timings; settings are extra JSON members. */
    static Path configure(Path dir, String settings) throws IOException {
        Path config = Files.createDirectories(dir.resolve(CONFIG).getParent()).resolve("discord_status.json");
        // For example, configure(dir, "\"showTps\":true") writes the four fixed members followed
        // by ,"showTps":true. The dir is returned so the call can be passed straight to the
        // constructor.
        Files.writeString(config, "{\"botToken\":\"" + TOKEN + "\",\"channelId\":\"" + CHANNEL + "\",\"updateDebounceSeconds\":0,"
                + "\"connectionRetryDelaySeconds\":0" + (settings.isEmpty() ? "" : "," + settings) + "}");
        return dir;
    }

    void send(String line) {
        console.println(line);
    }

    void await(String text) {
        await(() -> output.stream().anyMatch(line -> line.contains(text)) ? text : null, "server output: " + text);
    }

    /** Waits until the state file names a message that the stand-in Discord holds, other than old. */
    long awaitNewMessage(long old) {
        return await(() -> {
            // An empty or half-written state file, or one missing the member, throws here, and
            // await treats that as not yet.
            long id = JsonParser.parseString(Files.readString(dir.resolve(STATE))).getAsJsonObject().get("statusMessageId").getAsLong();
            return id != old && DISCORD.messages.containsKey(id) ? id : null;
        }, "a new status message");
    }

    int stop() throws InterruptedException {
        send("stop");
        return exitCode();
    }

    /** A kill -TERM: only the JVM's shutdown hooks run. Through the handle, so the output stays readable. */
    int terminate() throws InterruptedException {
        process.toHandle().destroy();
        return exitCode();
    }

    private int exitCode() throws InterruptedException {
        // Joining the reader after the exit makes sure every output line is in output before the
        // caller checks it.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "server did not exit");
        reader.join();
        return process.exitValue();
    }

    @Override
    public void close() {
        // This still runs when a test fails inside try-with-resources; destroyForcibly has no
        // effect on a child that has already exited.
        process.destroyForcibly();
        output.forEach(line -> System.out.println("server> " + line));
    }

    static <T> T await(Callable<T> value, String what) {
        // Returns the first non-null value from the callable; a null result or any exception means
        // try again in 100 ms, until 30 s have passed.
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            try {
                T result = value.call();
                if (result != null) {
                    return result;
                }
            } catch (Exception e) {
                // Not there yet, e.g. a state file being written.
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // fail always throws; the return only gives the method its type.
        return fail("timed out waiting for " + what);
    }

    static long shownCount(int from, String prefix) {
        // Counts the lines shown at index from or later that start with prefix.
        return DISCORD.shown.subList(from, DISCORD.shown.size()).stream().filter(line -> line.startsWith(prefix)).count();
    }

    static void awaitShown(int from, String line) {
        await(() -> shownCount(from, line) > 0 ? line : null, "stand-in Discord: " + line);
    }

    /** The message of the first edit the stand-in Discord shows after line from. */
    static JsonObject awaitEdit(int from) {
        String edit = await(() -> DISCORD.shown.subList(from, DISCORD.shown.size()).stream()
                .filter(line -> line.startsWith("edited message ")).findFirst().orElse(null), "an edited message");
        // The entry's first line is "edited message " (15 characters) followed by the ID, so
        // "edited message 42" gives message 42.
        return DISCORD.messages.get(Long.parseLong(edit.split("\n")[0].substring(15)));
    }

    static JsonObject embed(JsonObject message) {
        return message.getAsJsonArray("embeds").get(0).getAsJsonObject();
    }

    static String field(JsonObject message, String name) {
        // orElseThrow fails the caller when no field has that name.
        return embed(message).getAsJsonArray("fields").asList().stream().map(field -> field.getAsJsonObject())
                .filter(field -> field.get("name").getAsString().equals(name)).findFirst().orElseThrow().get("value").getAsString();
    }
}
