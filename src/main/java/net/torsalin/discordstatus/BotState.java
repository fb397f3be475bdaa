/*
 * Keeps the Discord status message ID between server runs as pretty-printed JSON under the Fabric
 * config directory, so a later run can find and replace the message it posted before. load returns
 * a fresh instance holding 0 when the file is missing, empty or unreadable. save creates the
 * folder first and only logs failures.
 */
package net.torsalin.discordstatus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BotState {

    private static final Logger LOGGER = LoggerFactory.getLogger("DiscordStatus/State");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path STATE_PATH = FabricLoader.getInstance().getConfigDir().resolve("discord_status/discord_status_state.json");

    /**
     * 0 means no message is known; callers check for 0 before they edit or delete anything.
     */
    public long statusMessageId = 0L;

    public static BotState load() {
        if (Files.exists(STATE_PATH)) {
            try (FileReader reader = new FileReader(STATE_PATH.toFile())) {
                BotState state = GSON.fromJson(reader, BotState.class);
                // Gson gives null for an empty file, e.g. after an interrupted save.
                if (state != null) {
                    return state;
                }
            } catch (Exception e) {
                LOGGER.error("Failed to load bot state file!", e);
            }
        }
        return new BotState();
    }

    public void save() {
        try {
            Files.createDirectories(STATE_PATH.getParent());
            try (FileWriter writer = new FileWriter(STATE_PATH.toFile())) {
                GSON.toJson(this, writer);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to save bot state file!", e);
        }
    }
}
