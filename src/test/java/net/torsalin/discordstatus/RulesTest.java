/*
 * DiscordBot runs inside the test JVM against the shared DISCORD, with its config written under
 * the working directory and a MinecraftServer whose player list and tick times the tests set
 * directly. A single bot is started before all tests and stopped after them, so each test first
 * sets the players and settings it needs. The tests change settings through reload, which edits
 * the config and has the bot reload it, or ask for a fresh message through update. Then they read
 * the fields of the message that the next edit fills.
 */
package net.torsalin.discordstatus;

import static net.torsalin.discordstatus.ServerRun.CONFIG;
import static net.torsalin.discordstatus.ServerRun.DISCORD;
import static net.torsalin.discordstatus.ServerRun.awaitEdit;
import static net.torsalin.discordstatus.ServerRun.awaitShown;
import static net.torsalin.discordstatus.ServerRun.embed;
import static net.torsalin.discordstatus.ServerRun.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on, through the mod's own classes in this JVM: its config in the working
 * directory, one DiscordBot on the stand-in Discord, and a server whose players and tick times the
 * tests set.
 */
class RulesTest {
    /**
     * ServerRun.configure writes CONFIG under this directory, and ModConfig.load reads it from
     * there, as configRepairKeepsSettingsAndWritesMissingOnesBack shows.
     */
    private static final Path RUN_DIRECTORY = Path.of("").toAbsolutePath();
    /**
     * The 2 is the player limit shown later: "1 / 2 players" for one player and "Server is full!"
     * for two.
     */
    private static final MinecraftServer SERVER = new MinecraftServer(2);
    private static DiscordBot bot;

    @BeforeAll
    static void startBot() throws Exception {
        ServerRun.configure(RUN_DIRECTORY, "");
        // A new BotState gives the bot no earlier message, so start must create one.
        bot = new DiscordBot(ModConfig.load(), new BotState());
        int from = DISCORD.shown.size();
        bot.start(SERVER);
        // Later edits need the message, so start returns only once its creation is shown.
        awaitShown(from, "created message");
    }

    @AfterAll
    static void stopBot() {
        bot.stop(false);
    }

    /** Writes the settings, has the bot reload them as the update command does, and returns the filled message. */
    private static JsonObject reload(String settings) throws Exception {
        ServerRun.configure(RUN_DIRECTORY, settings);
        int from = DISCORD.shown.size();
        // The shown count is taken before this call, so the edit it triggers is the one returned.
        bot.reloadConfigAndForceUpdate();
        return awaitEdit(from);
    }

    private static JsonObject update() {
        int from = DISCORD.shown.size();
        bot.scheduleUpdate();
        return awaitEdit(from);
    }

    /**
     * The list returned here is the server's own, so clearing and filling it changes who the bot
     * sees.
     */
    private static void setPlayers(String... names) {
        List<class_3222> players = SERVER.method_3760().method_14571();
        players.clear();
        Arrays.stream(names).forEach(name -> players.add(new class_3222(new GameProfile(name))));
    }

    @Test
    void eitherPlaceholderLeftCountsAsUnconfigured() {
        ModConfig config = new ModConfig();
        // With only the token set, the channel is still the default, so the config still counts as
        // unconfigured.
        config.botToken = "token";
        assertTrue(config.isDefault());
        config.channelId = "1";
        assertFalse(config.isDefault());
        // Putting the default token back makes the config unconfigured again, even though the
        // channel is set.
        config.botToken = new ModConfig().botToken;
        assertTrue(config.isDefault());
    }

    @Test
    void configRepairKeepsSettingsAndWritesMissingOnesBack() throws Exception {
        Path config = RUN_DIRECTORY.resolve(CONFIG);
        JsonObject defaults = JsonParser.parseString(new Gson().toJson(new ModConfig())).getAsJsonObject();
        Files.writeString(config, "{\"botToken\":\"kept\"}");
        // A file with only botToken loads with that value kept.
        assertEquals("kept", ModConfig.load().botToken);
        JsonObject written = JsonParser.parseString(Files.readString(config)).getAsJsonObject();
        // The file is then rewritten with every default key present and the kept value unchanged.
        assertEquals(defaults.keySet(), written.keySet());
        assertEquals("kept", written.get("botToken").getAsString());
        // Both an empty file and the literal null carry no object, and each must load as defaults
        // and be rewritten with them.
        for (String blank : new String[] {"", "null"}) {
            Files.writeString(config, blank);
            assertEquals(defaults.get("botToken").getAsString(), ModConfig.load().botToken);
            assertEquals(defaults, JsonParser.parseString(Files.readString(config)));
        }
    }

    @Test
    void tpsComesFromTickTimesAndIsCappedAt20() throws Exception {
        // Tick times are in nanoseconds: 100,000,000 ns is 100 ms a tick, and 1000 / 100 gives
        // 10.00 TPS.
        Arrays.fill(SERVER.method_54835(), 100_000_000L);
        assertEquals("10.00", field(reload("\"showTps\":true"), "TPS"));
        // 25 ms a tick would give 40 TPS, which is shown as the cap of 20.00.
        Arrays.fill(SERVER.method_54835(), 25_000_000L);
        assertEquals("20.00", field(update(), "TPS"));
    }

    @Test
    void uptimeShowsSecondsUnderAMinuteElseDaysHoursMinutes() throws Exception {
        assertTrue(field(reload(""), "Uptime").matches("\\d+s"));
        // A day-long uptime cannot be waited for; the bot keeps its start time here.
        Field startTime = DiscordBot.class.getDeclaredField("serverStartTime");
        startTime.setAccessible(true);
        // 90,061 s is 86,400 + 3,600 + 60 + 1, shown as 1d 1h 1m with the last second dropped.
        startTime.set(bot, Instant.now().minusSeconds(90_061));
        assertEquals("1d 1h 1m", field(update(), "Uptime"));
    }

    @Test
    void playerListIsSortedCaseInsensitivelyAndTruncated() throws Exception {
        setPlayers("bob", "Alice", "carl");
        assertEquals("```\nAlice\nbob\ncarl\n```", field(reload(""), "Online Players"));
        // The names are padded to six digits, so their text order matches their number order.
        setPlayers(IntStream.range(0, 100).mapToObj(i -> String.format("Player%06d", i)).toArray(String[]::new));
        String list = field(update(), "Online Players");
        assertTrue(list.startsWith("```\nPlayer000000\n"));
        // 76 names are listed, Player000000 to Player000075, and the remaining 24 of the 100 are
        // summarised.
        assertTrue(list.endsWith("\nPlayer000075\n... and 24 more\n```"));
    }

    @Test
    void activityTextFollowsThePlayerCount() throws Exception {
        int from = DISCORD.shown.size();
        setPlayers();
        reload("");
        // With no players the bot shows idle and the zero-player text.
        awaitShown(from, "presence: idle, playing Waiting for players...");
        setPlayers("Alex");
        update();
        awaitShown(from, "presence: online, playing 1 / 2 players");
        setPlayers("Alex", "Bob");
        update();
        // At two of two players the full-server text replaces the count.
        awaitShown(from, "presence: online, playing Server is full!");
        // Empty overrides fall back to the format.
        reload("\"activityTextFullServer\":\"\",\"activityTextZeroPlayers\":\"\",\"activityType\":\" watching \"");
        // The padded type is still taken as watching, and with empty overrides the full server
        // shows the count format.
        awaitShown(from, "presence: online, watching 2 / 2 players");
        setPlayers();
        update();
        // Even with the format in place of the zero-player text, an empty server still makes the
        // bot idle.
        awaitShown(from, "presence: idle, watching 0 / 2 players");
    }

    @Test
    void invalidColourAndActivityTypeFallBack() throws Exception {
        setPlayers("Alex");
        // A hex colour with a leading # is used as given.
        assertEquals(0x123456, embed(reload("\"onlineEmbedColor\":\"#123456\",\"activityType\":\"watching\"")).get("color").getAsInt());
        int from = DISCORD.shown.size();
        // An unparsable colour gives the default 0x00FF00, and the unknown type gives playing, as
        // the presence below shows.
        assertEquals(0x00FF00, embed(reload("\"onlineEmbedColor\":\"green\",\"activityType\":\"bogus\"")).get("color").getAsInt());
        awaitShown(from, "presence: online, playing 1 / 2 players");
    }

    @Test
    void footerTextWithoutIconGivesAFooterWithoutIcon() throws Exception {
        JsonObject footer = embed(reload("\"embedFooterText\":\"Hosted by us\"")).getAsJsonObject("footer");
        assertEquals("Hosted by us", footer.get("text").getAsString());
        // With no icon set, the footer has no icon_url member at all.
        assertFalse(footer.has("icon_url"));
    }
}
