/*
 * Each test starts the server in its own child JVM through ServerRun, in a fresh directory, and
 * drives it with console lines as an operator would. It then checks the server's log lines, the
 * config and state files left in that directory, and what DISCORD recorded. DISCORD is shared by
 * every test in this JVM, so a test first notes DISCORD.shown.size() as from. It passes from to
 * shownCount, awaitShown and awaitEdit so that only lines shown after that point count.
 * ServerRun.configure writes the config before a start, and awaitNewMessage reads the state file
 * while the server runs.
 */
package net.torsalin.discordstatus;

import static net.torsalin.discordstatus.ServerRun.CONFIG;
import static net.torsalin.discordstatus.ServerRun.DISCORD;
import static net.torsalin.discordstatus.ServerRun.STATE;
import static net.torsalin.discordstatus.ServerRun.awaitEdit;
import static net.torsalin.discordstatus.ServerRun.awaitShown;
import static net.torsalin.discordstatus.ServerRun.configure;
import static net.torsalin.discordstatus.ServerRun.embed;
import static net.torsalin.discordstatus.ServerRun.field;
import static net.torsalin.discordstatus.ServerRun.shownCount;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of the mod, each through the stand-in server that loads it and the stand-in Discord. */
class JobsTest {
    /**
     * A new directory for each test serves as the child server's working directory, so no config
     * or state file carries over from another test.
     */
    @TempDir
    Path dir;

    /**
     * Serialises a fresh ModConfig with Gson and parses it back to a tree, so a file can be
     * compared with it as JSON, whatever its whitespace or member order.
     */
    private static JsonElement defaults() {
        return JsonParser.parseString(new Gson().toJson(new ModConfig()));
    }

    @Test
    void unconfiguredStartWritesDefaultsAndRegistersNothing() throws Exception {
        // No configure call is made here, so the server starts with no config at all and must
        // write one itself.
        try (ServerRun server = new ServerRun(dir)) {
            server.await("bot token or channel ID is not set");
            // The command is sent before the mod registered anything, so the server answers it as
            // unknown, as checked below.
            server.send("discordstatus update");
            server.send("join Alex");
            assertEquals(0, server.stop());
            assertTrue(server.output.contains("Unknown or incomplete command"));
            // Neither the line logged when a status update is scheduled nor the shutdown-hook line
            // may appear, since an unconfigured start registers no handler or hook.
            assertFalse(server.output.stream().anyMatch(line -> line.contains("scheduling status update") || line.contains("JVM is shutting down")));
        }
        // The config the mod wrote must match a default ModConfig exactly.
        assertEquals(defaults(), JsonParser.parseString(Files.readString(dir.resolve(CONFIG))));
    }

    @Test
    void invalidConfigIsMovedAsideAndReplacedWithDefaults() throws Exception {
        // Builds the same config path as ServerRun.configure, creating the folder first because
        // the directory is empty.
        Path config = Files.createDirectories(dir.resolve(CONFIG).getParent()).resolve("discord_status.json");
        Files.writeString(config, "{ not json");
        try (ServerRun server = new ServerRun(dir)) {
            server.await("Backed up corrupted config");
            assertEquals(0, server.stop());
        }
        try (Stream<Path> files = Files.list(config.getParent())) {
            // The backup keeps the config's name plus ".corrupted." and a suffix; orElseThrow
            // fails the test when no such file exists.
            Path backup = files.filter(file -> file.getFileName().toString().startsWith("discord_status.json.corrupted.")).findFirst().orElseThrow();
            // The broken text is kept exactly as it was written.
            assertEquals("{ not json", Files.readString(backup));
        }
        assertEquals(defaults(), JsonParser.parseString(Files.readString(config)));
    }

    @Test
    void connectsAtServerStartingWithStartingPresence() throws Exception {
        int from = DISCORD.shown.size();
        // An empty state file, as an interrupted save leaves it, counts as no message yet.
        Files.writeString(configure(dir, "").resolve(STATE), "");
        try (ServerRun server = new ServerRun(dir)) {
            server.await("Discord bot connected successfully!");
            awaitShown(from, "presence: idle, playing Server starting...");
            // With 0 as the old ID, any message the state file names that DISCORD holds is
            // accepted.
            server.awaitNewMessage(0);
            assertEquals(0, server.stop());
        }
    }

    @Test
    void refusedLoginIsRetriedThenTheBotStaysDisabled() throws Exception {
        int from = DISCORD.shown.size();
        // A token DISCORD refuses, with two attempts allowed; configure also sets the retry delay
        // to 0, so the attempts follow each other quickly.
        try (ServerRun server = new ServerRun(configure(dir, "\"botToken\":\"wrong\",\"connectionMaxRetries\":2"))) {
            server.await("Bot disabled until restart");
            // The update command stays registered but refuses to run while the bot is disabled.
            server.send("discordstatus update");
            server.await("Config reload and update aborted");
            // Player events are still handled by the server itself after the bot gave up.
            server.send("join Alex");
            server.await("Alex joined the game");
            assertEquals(0, server.stop());
        }
        // Two refused logins with connectionMaxRetries at 2, so the setting counts all attempts,
        // not retries after a first one.
        assertEquals(2, shownCount(from, "refused login"));
    }

    @Test
    void startReplacesAGoneOldMessageWithThePlaceholderAndIcon() throws Exception {
        configure(dir, "");
        // A four-byte icon file, whose size the attachment must report.
        Files.write(dir.resolve("server-icon.png"), new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        // The state names message 42, which DISCORD does not hold, so the bot must post a fresh
        // message.
        Files.writeString(dir.resolve(STATE), "{\"statusMessageId\": 42}");
        try (ServerRun server = new ServerRun(dir)) {
            JsonObject message = DISCORD.messages.get(server.awaitNewMessage(42));
            server.await("Old status message (ID: 42) not found");
            JsonObject embed = embed(message);
            assertEquals("Status Initializing...", embed.get("title").getAsString());
            assertEquals("The server is starting up. This message will update shortly.", embed.get("description").getAsString());
            assertEquals(0xFFA500, embed.get("color").getAsInt());
            assertEquals("attachment://server-icon.png", embed.getAsJsonObject("thumbnail").get("url").getAsString());
            JsonObject attachment = message.getAsJsonArray("attachments").get(0).getAsJsonObject();
            assertEquals("server-icon.png", attachment.get("filename").getAsString());
            assertEquals(4, attachment.get("size").getAsInt());
            assertEquals(0, server.stop());
        }
    }

    @Test
    void joinsAndLeavesGiveOneDebouncedEditAndAGoneMessageIsRecreated() throws Exception {
        // A one-second debounce; uptime is left out so the only edits come from player events.
        try (ServerRun server = new ServerRun(configure(dir, "\"updateDebounceSeconds\":1,\"showUptime\":false"))) {
            long id = server.awaitNewMessage(0);
            server.await("Periodic status updates are disabled");
            // Taken after the message was created, so its creation lines are not counted.
            int from = DISCORD.shown.size();
            // Three events within the one-second window must collapse into one edit that shows the
            // final list.
            server.send("join Alex");
            server.send("join steve");
            server.send("leave Alex");
            JsonObject message = awaitEdit(from);
            awaitShown(from, "presence: online, playing 1 / 20 players");
            // Waits past the one-second debounce, so a second edit would have been shown by now if
            // one were made.
            Thread.sleep(1500);
            assertEquals(1, shownCount(from, "edited message"));
            assertEquals("\ud83d\udfe2 Server is Online", embed(message).get("title").getAsString());
            assertEquals("1 / 20 Players", field(message, "Status"));
            // After Alex joins and leaves, only steve is listed, inside a code block.
            assertEquals("```\nsteve\n```", field(message, "Online Players"));

            // Removing the message makes the next edit fail, which must lead the bot to post a
            // replacement.
            DISCORD.delete(id);
            from = DISCORD.shown.size();
            server.send("join bob");
            long recreated = server.awaitNewMessage(id);
            // The first edit after the deletion targets the new message, not the gone one.
            assertEquals(recreated, awaitEdit(from).get("id").getAsLong());
            // The new message lists bob and steve in sorted order.
            assertEquals("```\nbob\nsteve\n```", field(DISCORD.messages.get(recreated), "Online Players"));
            assertEquals(0, server.stop());
        }
    }

    @Test
    void uptimeIsRefreshedWithoutPlayerEvents() throws Exception {
        // Periodic updates every second; uptime stays shown by default.
        try (ServerRun server = new ServerRun(configure(dir, "\"periodicUpdateIntervalSeconds\":1"))) {
            long id = server.awaitNewMessage(0);
            int from = DISCORD.shown.size();
            // At least two edits of the same message with no player event in between prove that
            // the timer, not an event, drives them.
            ServerRun.await(() -> shownCount(from, "edited message " + id) >= 2 ? true : null, "two periodic edits");
            // Under a minute of uptime, the field shows plain seconds.
            assertTrue(field(DISCORD.messages.get(id), "Uptime").matches("\\d+s"));
            assertEquals(0, server.stop());
        }
    }

    @Test
    void updateCommandReloadsAndRepostsForOperatorsOnly() throws Exception {
        try (ServerRun server = new ServerRun(configure(dir, ""))) {
            long id = server.awaitNewMessage(0);
            // The config is rewritten while the server runs, so only a reload can pick up the new
            // title.
            configure(dir, "\"serverOnlineTitle\":\"Reloaded\"");
            int from = DISCORD.shown.size();
            server.send("discordstatus update");
            server.await("Reloading Discord Status config and forcing an update...");
            server.await("Update request sent to the Discord bot. Check Discord for changes.");
            // The update posts a new message and drops the old one, as the next line checks.
            long reposted = server.awaitNewMessage(id);
            assertFalse(DISCORD.messages.containsKey(id));
            // The first edit after the command fills the reposted message, and it already carries
            // the reloaded title.
            JsonObject refilled = awaitEdit(from);
            assertEquals(reposted, refilled.get("id").getAsLong());
            assertEquals("Reloaded", embed(refilled).get("title").getAsString());

            server.send("join Alex");
            // Run as the player Alex, who is not an operator, the command must be refused.
            server.send("as Alex discordstatus update");
            // The bare literal is refused too, so it runs nothing by itself.
            server.send("discordstatus");
            // Exactly two refusal lines, one for each of the two lines above.
            ServerRun.await(() -> server.output.stream().filter(line -> line.equals("Unknown or incomplete command")).count() == 2 ? true : null, "two refusals");
            assertEquals(0, server.stop());
        }
    }

    @Test
    void stopAndSigtermBothLeaveTheOfflineEmbed() throws Exception {
        // Each of the two runs gets its own subdirectory, so the second run cannot read the state
        // file of the first.
        for (boolean sigterm : new boolean[] {false, true}) {
            try (ServerRun server = new ServerRun(configure(Files.createDirectories(dir.resolve("run-" + sigterm)), ""))) {
                long id = server.awaitNewMessage(0);
                int from = DISCORD.shown.size();
                // 143 is the usual exit code for a process ended by SIGTERM: 128 plus signal 15.
                assertEquals(sigterm ? 143 : 0, sigterm ? server.terminate() : server.stop());
                JsonObject embed = embed(DISCORD.messages.get(id));
                assertEquals("\ud83d\udd34 Server is Offline", embed.get("title").getAsString());
                assertEquals("See you next time!", embed.get("description").getAsString());
                assertEquals(0xFF0000, embed.get("color").getAsInt());
                // The offline embed is written by exactly one edit.
                assertEquals(1, shownCount(from, "edited message " + id));
                // After a normal stop the JVM hook runs too, but must not stop the bot a second time.
                assertEquals(sigterm, server.output.stream().anyMatch(line -> line.contains("Abrupt: true")));
            }
        }
    }
}
