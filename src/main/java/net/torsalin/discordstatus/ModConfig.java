/*
 * Holds the mod's settings as public fields with defaults, and reads and writes them as
 * pretty-printed JSON through Gson. load reads the file if it exists. It falls back to a fresh
 * default object when the file is empty or holds null, and also when reading or parsing fails, in
 * which case it first moves the bad file aside. It then calls save, so the file on disk is
 * rewritten from the object it returns. save creates the folder before writing and logs failures
 * instead of throwing, and isDefault reports whether either placeholder credential is still set.
 */
package net.torsalin.discordstatus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("DiscordStatus/Config");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The path includes a discord_status subfolder under the loader's config directory, which is
     * why save creates the parent directories before its first write.
     */
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("discord_status/discord_status.json");

    // --- Core Settings ---
    public String botToken = "!!! PASTE YOUR BOT TOKEN HERE !!!";
    /**
     * isDefault compares against these exact placeholder literals, so changing either default here
     * means changing the matching literal there too.
     */
    public String channelId = "!!! PASTE YOUR CHANNEL ID HERE !!!";

    // --- Message & Text Settings ---
    public String initializingEmbedTitle = "Status Initializing...";
    public String initializingEmbedDescription = "The server is starting up. This message will update shortly.";
    public String serverOnlineTitle = "\ud83d\udfe2 Server is Online";
    public String serverOfflineTitle = "\ud83d\udd34 Server is Offline";
    public String serverOnlineDescription = "";
    public String serverOfflineDescription = "See you next time!";
    public String playerCountFormat = "%d / %d Players";
    public String statusFieldTitle = "Status";
    public String tpsFieldTitle = "TPS";
    public String playerListFieldTitle = "Online Players";
    public String playerListTruncationFormat = "... and %d more";
    public String embedFooterText = "";
    public String embedFooterIconUrl = "";
    public String embedThumbnailUrl = "";
    public boolean useServerIconAsThumbnail = true;

    // --- Embed Appearance ---
    public String startingEmbedColor = "#FFA500"; // Orange
    public String onlineEmbedColor = "#00FF00";   // Green
    public String offlineEmbedColor = "#FF0000";  // Red

    // --- Optional Embed Fields ---
    public boolean showTps = false;
    public int periodicUpdateIntervalSeconds = 60;

    // --- Uptime Settings ---
    public boolean showUptime = true;
    public String uptimeFieldTitle = "Uptime";

    public boolean showTimestamp = true;

    // --- Discord Activity Status ---
    public String activityType = "PLAYING";
    public String activityTextFormat = "%current_players% / %max_players% players";
    public String activityTextZeroPlayers = "Waiting for players...";
    public String activityTextFullServer = "Server is full!";

    // --- Advanced Tuning ---
    public int updateDebounceSeconds = 2;
    public int connectionMaxRetries = 3;
    public int connectionRetryDelaySeconds = 10;

    /**
     * Gson keeps the field initializers for keys absent from the JSON, and the save below then
     * writes every field. For example, a file with only botToken and channelId comes back with all
     * other defaults and is rewritten in full.
     */
    public static ModConfig load() {
        ModConfig config;
        // Attempt to load the existing config file
        if (Files.exists(CONFIG_PATH)) {
            try (FileReader reader = new FileReader(CONFIG_PATH.toFile())) {
                config = GSON.fromJson(reader, ModConfig.class);
                // If the file was empty or just "null", fromJson returns null.
                // Create a new default config in this case to avoid NPE.
                if (config == null) {
                    LOGGER.warn("Config file was empty or contained only 'null'. Recreating with default values.");
                    config = new ModConfig();
                }
            } catch (JsonSyntaxException e) {
                LOGGER.error("Invalid JSON syntax in config file! Backing up and creating a new one.", e);
                backupCorruptedConfig();
                config = new ModConfig(); // Fallback
            } catch (Exception e) {
                LOGGER.error("Failed to read config file! Backing up and creating a new one.", e);
                backupCorruptedConfig();
                config = new ModConfig(); // Fallback
            }
        } else {
            // If the file doesn't exist, create a fresh one
            config = new ModConfig();
        }

        // After successfully loading or creating a fallback, save it to disk.
        // This ensures the correctly formatted file exists (or is overwritten).
        save(config);
        return config;
    }

    /**
     * FileWriter truncates any existing file. Errors are only logged, so a failed write still
     * leaves load returning its in-memory config.
     */
    public static void save(ModConfig config) {
        try {
            // Create parent directories if they don't exist
            Files.createDirectories(CONFIG_PATH.getParent());

            try (FileWriter writer = new FileWriter(CONFIG_PATH.toFile())) {
                GSON.toJson(config, writer);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to save config file!", e);
        }
    }

    private static void backupCorruptedConfig() {
        if (!Files.exists(CONFIG_PATH)) {
            return; // No file to back up.
        }
        // The name only goes down to the second, so two backups in the same second get the same
        // name, and REPLACE_EXISTING lets the later one overwrite the earlier.
        String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        Path backupPath = CONFIG_PATH.resolveSibling(CONFIG_PATH.getFileName().toString() + ".corrupted." + timestamp);
        try {
            // Moving the file leaves the original path free for the fresh file that save writes
            // next. If the move fails, save still overwrites the bad file, and no backup is kept.
            Files.move(CONFIG_PATH, backupPath, StandardCopyOption.REPLACE_EXISTING);
            LOGGER.info("Backed up corrupted config to: {}", backupPath);
        } catch (IOException e) {
            LOGGER.error("Could not back up corrupted config file.", e);
        }
    }

    public boolean isDefault() {
        // The check uses OR, so a real token with an untouched channel id still counts as default.
        // A field set to null in the JSON does not match its literal.
        return "!!! PASTE YOUR BOT TOKEN HERE !!!".equals(botToken) || "!!! PASTE YOUR CHANNEL ID HERE !!!".equals(channelId);
    }
}
