/*
 * Fabric entry point for dedicated servers: loads the config and saved state, and only when the
 * config is filled in, builds one DiscordBot and wires it to server events. Server starting
 * connects the bot. Server started and each player join or leave request a debounced update.
 * Server stopping sends the offline message, and a JVM shutdown hook calls the same stop in abrupt
 * mode; the bot ignores whichever stop comes second.
 */
package net.torsalin.discordstatus;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscordStatus implements DedicatedServerModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("discordstatus");
    private DiscordBot discordBot;

    @Override
    public void onInitializeServer() {
        LOGGER.info("Initializing Discord Status Mod...");
        ModConfig config = ModConfig.load();
        BotState state = BotState.load();

        // When isDefault reports true, nothing is registered, so the mod stays inert for this run
        // and discordBot stays null.
        if (config.isDefault()) {
            LOGGER.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            LOGGER.error("!!! Discord bot token or channel ID is not set in the config!    !!!");
            LOGGER.error("!!! Configure 'config/discord_status/discord_status.json' and restart. !!!");
            LOGGER.error("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            return;
        }

        this.discordBot = new DiscordBot(config, state);
        this.registerCommands();
        this.registerServerLifecycleEvents();
        this.registerPlayerConnectionEvents();
        this.registerShutdownHook();
    }

    private void registerCommands() {
        // The command handler gets the same bot instance that the events use.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                DiscordStatusCommand.register(dispatcher, discordBot));
    }

    private void registerServerLifecycleEvents() {
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            LOGGER.info("Server is starting, connecting Discord bot...");
            discordBot.start(server);
        });

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            LOGGER.info("Server has started, scheduling initial status update.");
            discordBot.scheduleUpdate();
        });

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            LOGGER.info("Server is stopping, shutting down Discord bot...");
            discordBot.stop(false);
        });
    }

    private void registerPlayerConnectionEvents() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            LOGGER.info("{} joined, scheduling status update.", handler.method_32311().method_5477().getString());
            discordBot.scheduleUpdate();
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            LOGGER.info("{} left, scheduling status update.", handler.method_32311().method_5477().getString());
            discordBot.scheduleUpdate();
        });
    }

    private void registerShutdownHook() {
        // Runs at JVM exit. If the stopping event already ran stop, this call returns at once;
        // otherwise it sends the offline edit with the shorter abrupt timeout and forces JDA
        // closed.
        Runtime.getRuntime().addShutdownHook(new Thread("DiscordStatus-ShutdownHook") {
            @Override
            public void run() {
                LOGGER.info("JVM is shutting down, ensuring Discord status is set to offline.");
                if (discordBot != null) {
                    discordBot.stop(true);
                }
            }
        });
    }
}
