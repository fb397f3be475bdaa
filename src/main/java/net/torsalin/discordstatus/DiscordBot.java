/*
 * Runs a JDA bot that keeps one embed message in a configured text channel, and the bot's
 * presence, in step with a Minecraft server's players, TPS and uptime. start connects on a
 * background thread with retries, replaces any earlier status message and starts a periodic timer.
 * Joins, leaves, that timer and config reloads all go through scheduleUpdate, which debounces them
 * into one delayed updateStatus run on a single scheduler thread. The message ID lives in the
 * shared BotState and is saved whenever a new message is created. stop sets the stopping flag,
 * halts the scheduler and edits the message into its offline form before closing JDA.
 */
package net.torsalin.discordstatus;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.OnlineStatus;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.restaction.MessageCreateAction;
import net.dv8tion.jda.api.utils.FileUpload;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscordBot {

    private static final Logger LOGGER = LoggerFactory.getLogger("DiscordStatus/Bot");
    /**
     * Discord's error code for a message that no longer exists; on delete or edit it leads to
     * posting a fresh message instead of only logging an error.
     */
    private static final int DISCORD_UNKNOWN_MESSAGE_CODE = 10008;
    /**
     * Cap on the length of the joined player names in the player list field; the code fence and
     * the truncation note are added on top of it.
     */
    private static final int PLAYER_LIST_CHAR_LIMIT = 1000;

    /**
     * Not final because reloadConfigAndForceUpdate swaps in a freshly loaded config.
     */
    private ModConfig config;
    private final BotState state;
    /**
     * Set by the connector thread only after awaitReady succeeds, and cleared on failure or stop;
     * most methods treat null as not connected and return early.
     */
    private JDA jda;
    private MinecraftServer server;
    /**
     * Start time that the uptime field is measured from.
     */
    private Instant serverStartTime;
    private Path serverIconPath;
    /**
     * Set once every connection attempt has failed; start then refuses to run again for the rest
     * of the process.
     */
    private final AtomicBoolean isPermanentlyDisabled = new AtomicBoolean(false);
    /**
     * Claimed by stop through compareAndSet, so only the first stop call does the shutdown work.
     * The connector loop and the update tasks check it so they can bail out.
     */
    private final AtomicBoolean isStopping = new AtomicBoolean(false);
    /**
     * True while a debounced update is pending, so bursts of joins, leaves or timer ticks collapse
     * into one update.
     */
    private final AtomicBoolean updateScheduled = new AtomicBoolean(false);
    /**
     * One thread runs both the periodic timer and the debounced updates, so two updateStatus runs
     * never overlap.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Kept so a config reload can cancel the old timer before it starts a new one.
     */
    private ScheduledFuture<?> periodicUpdateTask;

    public DiscordBot(ModConfig config, BotState state) {
        this.config = config;
        this.state = state;
    }

    /**
     * Records the server, start time and icon path, then connects on a separate thread so
     * awaitReady and the retry sleeps don't block server startup.
     */
    public void start(MinecraftServer server) {
        this.server = server;
        this.serverStartTime = Instant.now();
        this.serverIconPath = server.method_3831().resolve("server-icon.png");
        isStopping.set(false);
        // A second call while connected, or after all retries have failed, does nothing beyond the
        // field updates above.
        if (jda != null || isPermanentlyDisabled.get()) {
            LOGGER.warn("Bot start aborted. Already running or permanently disabled.");
            return;
        }

        new Thread(() -> {
            // Tries at most connectionMaxRetries times; with a value of 0 or less the loop never
            // runs and the bot is marked disabled straight away.
            for (int i = 1; i <= config.connectionMaxRetries; i++) {
                if (isStopping.get()) {
                    LOGGER.info("Bot start cancelled as server is shutting down.");
                    return;
                }
                try {
                    LOGGER.info("Attempting to connect to Discord (Attempt {}/{})", i, config.connectionMaxRetries);
                    // JDA's own shutdown hook is turned off, so JDA is not closed separately at
                    // JVM exit while the mod's hook still needs it to send the offline edit.
                    // awaitReady blocks until the connection is ready.
                    jda = JDABuilder.createDefault(config.botToken).setEnableShutdownHook(false).enableIntents(GatewayIntent.GUILD_MESSAGES).build().awaitReady();
                    // stop may have run while awaitReady blocked; it saw jda as null and returned,
                    // so this thread must close the new connection itself.
                    if (isStopping.get()) {
                        LOGGER.info("Connected to Discord, but server is shutting down. Disconnecting immediately.");
                        jda.shutdownNow();
                        jda = null;
                        return;
                    }
                    LOGGER.info("Discord bot connected successfully!");
                    // Idle "starting" presence stays until the first updateStatus replaces it.
                    jda.getPresence().setPresence(OnlineStatus.IDLE, Activity.playing("Server starting..."));
                    // No update is chained here; the first fill comes from scheduleUpdate callers
                    // or the periodic timer.
                    initializeStatusMessage(false);
                    schedulePeriodicUpdater();
                    return;
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so code further up can still see it.
                    Thread.currentThread().interrupt();
                    LOGGER.warn("Connection attempt interrupted. Aborting bot startup.");
                    return;
                } catch (Exception e) {
                    LOGGER.error("Failed to start Discord bot on attempt {}/{}.", i, config.connectionMaxRetries, e);
                    // There is no sleep after the last attempt. For example, with 3 retries and a
                    // 5 s delay, the thread sleeps 5 s after failures 1 and 2, then falls through.
                    if (i < config.connectionMaxRetries) {
                        try {
                            TimeUnit.SECONDS.sleep(config.connectionRetryDelaySeconds);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            LOGGER.warn("Retry wait interrupted. Stopping connection attempts.");
                            break;
                        }
                    }
                }
            }
            // Reached when the retries run out or a retry sleep is interrupted. It is not marked
            // disabled when the loop ended because of shutdown, so a cancelled start isn't
            // recorded as a failure.
            if (!isStopping.get()) {
                LOGGER.error("All connection attempts to Discord failed. Bot disabled until restart.");
                isPermanentlyDisabled.set(true);
            }
            jda = null;
        }, "DiscordBot-Connector").start();
    }

    /**
     * Called with false from the server stopping event and with true from the JVM shutdown hook;
     * whichever comes first does the work. Abrupt mode shortens the edit timeout and skips the
     * graceful JDA close.
     */
    public void stop(boolean isAbrupt) {
        if (!isStopping.compareAndSet(false, true)) {
            return;
        }

        LOGGER.info("Shutting down Discord bot (Abrupt: {}).", isAbrupt);
        // shutdownNow interrupts a running update and drops pending debounced and periodic tasks,
        // so none of them can overwrite the offline edit below.
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdownNow();
        }
        if (jda == null) {
            LOGGER.info("JDA instance not available, cannot send final offline message. This is normal if connection failed or is in progress.");
            return;
        }

        JDA.Status jdaStatus = jda.getStatus();
        // A JDA that is already closing can't send the edit, so the method returns.
        if (jdaStatus == JDA.Status.SHUTTING_DOWN || jdaStatus == JDA.Status.SHUTDOWN) {
            LOGGER.warn("Stop called, but JDA is already shutting down or shut down. Status: {}", jdaStatus);
            return;
        }

        try {
            TextChannel channel = getChannel();
            // The counts and the empty list are ignored for the offline form; with no stored
            // message ID there is nothing to edit.
            if (channel != null && state.statusMessageId != 0L) {
                MessageEmbed embed = buildEmbed(false, 0, 0, Collections.emptyList(), 0.0);
                long timeout = isAbrupt ? 5 : 10;
                // complete() blocks so the edit finishes before JDA is closed in finally; the
                // timeout stops a slow Discord response from holding up shutdown.
                channel.editMessageEmbedsById(state.statusMessageId, embed).timeout(timeout, TimeUnit.SECONDS).complete();
                LOGGER.info("Successfully sent OFFLINE status message.");
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to send final offline message during shutdown. This can happen in abrupt shutdowns.", e);
        } finally {
            if (isAbrupt) {
                LOGGER.info("Forcing immediate JDA shutdown due to abrupt process termination.");
                jda.shutdownNow();
            } else {
                LOGGER.info("Shutting down JDA connection gracefully.");
                jda.shutdown();
                try {
                    // Waits up to 10 s for queued requests to drain, then forces the close.
                    if (!jda.awaitShutdown(10, TimeUnit.SECONDS)) {
                        LOGGER.warn("JDA did not shut down gracefully. Forcing shutdown.");
                        jda.shutdownNow();
                    }
                } catch (InterruptedException e) {
                    jda.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }
            LOGGER.info("JDA shutdown process initiated.");
            jda = null;
        }
    }

    /**
     * Deletes the stored message, if any, and then creates a new one. Both outcomes of the
     * asynchronous delete lead to creation, so an old message that is gone or inaccessible never
     * blocks a new one. scheduleUpdateAfter is passed through so the new message is filled once
     * its ID is saved.
     */
    private void initializeStatusMessage(boolean scheduleUpdateAfter) {
        TextChannel channel = getChannel();
        if (channel == null) {
            return;
        }

        if (state.statusMessageId != 0L) {
            LOGGER.info("A previous status message (ID: {}) exists. Deleting it to create a fresh one.", state.statusMessageId);
            channel.deleteMessageById(state.statusMessageId).queue(
                    success -> {
                        LOGGER.info("Successfully deleted old status message.");
                        createNewStatusMessage(channel, scheduleUpdateAfter);
                    },
                    failure -> {
                        // A message that no longer exists is only a warning; any other failure is
                        // logged as an error.
                        if (failure instanceof ErrorResponseException e && e.getErrorCode() == DISCORD_UNKNOWN_MESSAGE_CODE) {
                            LOGGER.warn("Old status message (ID: {}) not found, it was likely deleted manually. Creating a new one.", state.statusMessageId);
                        } else {
                            LOGGER.error("Failed to delete the old status message. It might be inaccessible. Creating a new one anyway.", failure);
                        }
                        createNewStatusMessage(channel, scheduleUpdateAfter);
                    }
            );
        } else {
            LOGGER.info("No existing status message found. Creating a new one.");
            createNewStatusMessage(channel, scheduleUpdateAfter);
        }
    }

    private void createNewStatusMessage(TextChannel channel) {
        createNewStatusMessage(channel, false);
    }

    /**
     * Posts a placeholder "initializing" embed in the starting color. The ID is stored and saved
     * only in the success callback.
     */
    private void createNewStatusMessage(TextChannel channel, boolean scheduleUpdateAfter) {
        EmbedBuilder embedBuilder = new EmbedBuilder()
                .setTitle(config.initializingEmbedTitle)
                .setColor(parseColor(config.startingEmbedColor, Color.ORANGE))
                .setDescription(config.initializingEmbedDescription);

        String thumbnailUrl = getThumbnailUrl();
        if (thumbnailUrl != null) {
            embedBuilder.setThumbnail(thumbnailUrl);
        }

        MessageCreateAction messageAction = channel.sendMessageEmbeds(embedBuilder.build());

        if (thumbnailUrl != null && thumbnailUrl.startsWith("attachment://")) {
            try {
                messageAction.addFiles(FileUpload.fromData(serverIconPath.toFile(), "server-icon.png"));
            } catch (Exception e) {
                LOGGER.error("Failed to read server-icon.png for attachment.", e);
            }
        }

        messageAction.queue(message -> {
            LOGGER.info("Created new status message (ID: {}).", message.getIdLong());
            state.statusMessageId = message.getIdLong();
            state.save();

            // Chaining the update inside the callback makes sure it edits the newly saved ID, not
            // the old one.
            if (scheduleUpdateAfter) {
                LOGGER.info("Scheduling an update immediately after message creation.");
                scheduleUpdate();
            }
        }, failure -> LOGGER.error("Failed to create new status message.", failure));
    }

    /**
     * Debounces updates: the first call arms a task updateDebounceSeconds later, and calls made
     * while that task is pending are dropped. For example, with 5 s, a join at t=0 and a leave at
     * t=2 give one update at t=5 that sees both.
     */
    public void scheduleUpdate() {
        if (isStopping.get() || jda == null) {
            return;
        }
        if (updateScheduled.compareAndSet(false, true)) {
            scheduler.schedule(() -> {
                try {
                    if (isStopping.get() || server == null) {
                        return;
                    }
                    updateStatus();
                } catch (Exception e) {
                    LOGGER.error("An unexpected error occurred during a scheduled status update.", e);
                } finally {
                    // Cleared in finally so that one failed update doesn't block all later ones.
                    updateScheduled.set(false);
                }
            }, config.updateDebounceSeconds, TimeUnit.SECONDS);
        }
    }

    /**
     * Rereads the config from disk and rebuilds the periodic timer with the new interval and
     * flags. It then deletes and recreates the status message with an update chained after it.
     */
    public void reloadConfigAndForceUpdate() {
        if (isPermanentlyDisabled.get() || isStopping.get() || jda == null) {
            LOGGER.warn("Config reload and update aborted. Bot is not ready or is disabled.");
            return;
        }

        LOGGER.info("Reloading configuration from disk due to command...");
        this.config = ModConfig.load();
        schedulePeriodicUpdater();
        LOGGER.info("Recreating status message and forcing immediate status update...");
        initializeStatusMessage(true);
    }

    private void schedulePeriodicUpdater() {
        // Cancels any existing timer so a reload doesn't leave two running; cancel(false) lets a
        // tick that is already running finish.
        if (periodicUpdateTask != null) {
            periodicUpdateTask.cancel(false);
            periodicUpdateTask = null;
        }

        // Reads as (neither TPS nor uptime shown) or interval <= 0. Player changes already trigger
        // updates through join and leave events, so the timer only serves the values that drift
        // over time.
        if (!config.showTps && !config.showUptime || config.periodicUpdateIntervalSeconds <= 0) {
            LOGGER.info("Periodic status updates are disabled (showTps/showUptime are false or interval<=0).");
            return;
        }

        LOGGER.info("Scheduling periodic status updates every {} seconds (TPS or Uptime enabled).", config.periodicUpdateIntervalSeconds);
        // Each tick only calls scheduleUpdate, so ticks share the debounce with event updates and
        // land one debounce delay later.
        periodicUpdateTask = scheduler.scheduleAtFixedRate(
                this::scheduleUpdate,
                config.periodicUpdateIntervalSeconds,
                config.periodicUpdateIntervalSeconds,
                TimeUnit.SECONDS
        );
    }

    /**
     * Sets the presence first and then edits the embed, so the presence still updates when the
     * channel or the message ID is missing.
     */
    private void updateStatus() {
        if (isStopping.get() || jda == null) {
            return;
        }

        int currentPlayers = server.method_3788();
        int maxPlayers = server.method_3802();

        String activityText;
        // Zero-player text wins over full-server text. For example, with max 0 and 0 players both
        // conditions match and the zero-player text is used. A null or empty special text falls
        // through to activityTextFormat.
        if (currentPlayers == 0 && config.activityTextZeroPlayers != null && !config.activityTextZeroPlayers.isEmpty()) {
            activityText = config.activityTextZeroPlayers;
        } else if (currentPlayers >= maxPlayers && config.activityTextFullServer != null && !config.activityTextFullServer.isEmpty()) {
            activityText = config.activityTextFullServer;
        } else {
            activityText = config.activityTextFormat;
        }

        // Placeholders are replaced in whichever text was chosen.
        activityText = activityText.replace("%current_players%", String.valueOf(currentPlayers)).replace("%max_players%", String.valueOf(maxPlayers));

        Activity.ActivityType activityType = parseActivityType(config.activityType);
        Activity activity = Activity.of(activityType, activityText);
        // Idle when nobody is online, online otherwise.
        OnlineStatus status = currentPlayers > 0 ? OnlineStatus.ONLINE : OnlineStatus.IDLE;
        jda.getPresence().setPresence(status, activity);

        TextChannel channel = getChannel();
        if (channel == null || state.statusMessageId == 0L) {
            return;
        }

        // Case-insensitive sorting keeps the list order the same between updates, whatever order
        // players joined in.
        List<String> playerNames = server.method_3760().method_14571().stream()
                .map(player -> player.method_7334().getName())
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .collect(Collectors.toList());

        // Tick times are in nanoseconds; TPS is capped at 20.
        double averageTickTimeNs = Arrays.stream(server.method_54835()).average().orElse(0.0);
        // For example, a 40,000,000 ns (40 ms) average gives 1e9 / 4e7 = 25, which is capped to
        // 20, and 100 ms gives 10. An empty array averages to 0 and is reported as 20.
        double tps = averageTickTimeNs > 0.0 ? Math.min(20.0, 1.0E9 / averageTickTimeNs) : 20.0;

        MessageEmbed embed = buildEmbed(true, currentPlayers, maxPlayers, playerNames, tps);
        // Success needs no handling. If the message was deleted, a new one is posted with an
        // update chained so it is filled at once.
        channel.editMessageEmbedsById(state.statusMessageId, embed).queue(
                null,
                failure -> {
                    if (failure instanceof ErrorResponseException e && e.getErrorCode() == DISCORD_UNKNOWN_MESSAGE_CODE) {
                        LOGGER.warn("Status message not found while updating. Re-creating.");
                        createNewStatusMessage(channel, true);
                    } else {
                        LOGGER.error("Failed to edit status message.", failure);
                    }
                }
        );
    }

    /**
     * The online form has the title, color, player count, optional TPS and uptime, and the player
     * list. The offline form has only title, color and description, so the counts and list it
     * receives are unused. Thumbnail, timestamp and footer apply to both.
     */
    private MessageEmbed buildEmbed(boolean online, int currentPlayers, int maxPlayers, List<String> playerNames, double tps) {
        EmbedBuilder builder = new EmbedBuilder();

        String thumbnailUrl = getThumbnailUrl();
        if (thumbnailUrl != null) {
            builder.setThumbnail(thumbnailUrl);
        }

        if (online) {
            builder.setTitle(config.serverOnlineTitle);
            builder.setColor(parseColor(config.onlineEmbedColor, Color.GREEN));
            if (config.serverOnlineDescription != null && !config.serverOnlineDescription.isEmpty()) {
                builder.setDescription(config.serverOnlineDescription);
            }

            // playerCountFormat receives the current count, then the max; for example "%d/%d" with
            // 3 and 20 gives "3/20".
            builder.addField(config.statusFieldTitle, String.format(config.playerCountFormat, currentPlayers, maxPlayers), true);

            if (config.showTps) {
                builder.addField(config.tpsFieldTitle, String.format("%.2f", tps), true);
            }
            // serverStartTime is null only before start has run.
            if (config.showUptime && serverStartTime != null) {
                Duration uptime = Duration.between(serverStartTime, Instant.now());
                builder.addField(config.uptimeFieldTitle, formatDuration(uptime), true);
            }

            if (!playerNames.isEmpty()) {
                // The code block shows names in monospace so Discord doesn't read underscores in
                // names as Markdown.
                builder.addField(config.playerListFieldTitle, "```\n" + buildPlayerListString(playerNames) + "\n```", false);
            }
        } else {
            builder.setTitle(config.serverOfflineTitle);
            builder.setColor(parseColor(config.offlineEmbedColor, Color.RED));
            builder.setDescription(config.serverOfflineDescription);
        }

        if (config.showTimestamp) {
            builder.setTimestamp(Instant.now());
        }

        if (config.embedFooterText != null && !config.embedFooterText.isEmpty()) {
            // JDA rejects an empty icon URL, so an empty setting means a footer without an icon.
            builder.setFooter(config.embedFooterText, config.embedFooterIconUrl == null || config.embedFooterIconUrl.isEmpty() ? null : config.embedFooterIconUrl);
        }

        return builder.build();
    }

    /**
     * An explicit thumbnail URL wins. Otherwise the server icon is referenced as an attachment
     * only when the file exists, which matches the upload in createNewStatusMessage.
     */
    private String getThumbnailUrl() {
        if (config.embedThumbnailUrl != null && !config.embedThumbnailUrl.isEmpty()) {
            return config.embedThumbnailUrl;
        }
        if (config.useServerIconAsThumbnail && Files.exists(serverIconPath)) {
            return "attachment://server-icon.png";
        }
        return null;
    }

    /**
     * Names go in whole until the next name plus its newline would pass the limit; the rest are
     * counted into playerListTruncationFormat. For example, 120 names of 9 chars join to 1199
     * chars; each costs 10, so 100 fit (1000 chars) and the format gets 20.
     */
    private String buildPlayerListString(List<String> playerNames) {
        String joinedNames = String.join("\n", playerNames);
        if (joinedNames.length() <= PLAYER_LIST_CHAR_LIMIT) {
            return joinedNames;
        }

        StringBuilder truncated = new StringBuilder();
        int playersShown = 0;
        for (String name : playerNames) {
            if (truncated.length() + name.length() + 1 > PLAYER_LIST_CHAR_LIMIT) {
                break;
            }
            truncated.append(name).append("\n");
            playersShown++;
        }

        int remaining = playerNames.size() - playersShown;
        return truncated.append(String.format(config.playerListTruncationFormat, remaining)).toString();
    }

    /**
     * Shows whole days, hours and minutes, dropping parts that are zero; seconds appear only below
     * one minute. For example, 1 day 5 min 30 s gives "1d 5m" and 45 s gives "45s". Null or
     * negative durations give "0s".
     */
    private String formatDuration(Duration duration) {
        if (duration == null || duration.isNegative()) {
            return "0s";
        }

        long days = duration.toDays();
        long hours = duration.toHoursPart();
        long minutes = duration.toMinutesPart();

        if (days == 0 && hours == 0 && minutes == 0) {
            return duration.toSecondsPart() + "s";
        }

        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d ");
        if (hours > 0) sb.append(hours).append("h ");
        if (minutes > 0) sb.append(minutes).append("m");

        String result = sb.toString().trim();
        return result.isEmpty() ? "0s" : result;
    }

    /**
     * Trims the value and upper-cases it before matching JDA's ActivityType names, so " watching "
     * becomes WATCHING. Blank or unknown values fall back to PLAYING.
     */
    private Activity.ActivityType parseActivityType(String type) {
        if (type == null || type.trim().isEmpty()) {
            return Activity.ActivityType.PLAYING;
        }
        try {
            return Activity.ActivityType.valueOf(type.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Invalid activity type '{}' in config. Using default PLAYING.", type);
            return Activity.ActivityType.PLAYING;
        }
    }

    /**
     * Color.decode takes forms such as "#00FF00" or "0x00FF00"; a null or malformed value is
     * caught, logged, and replaced by the given default.
     */
    private Color parseColor(String hex, Color defaultColor) {
        try {
            return Color.decode(hex);
        } catch (Exception e) {
            LOGGER.warn("Invalid color format '{}' in config. Using default.", hex);
            return defaultColor;
        }
    }

    /**
     * Looks up the channel on every call, so a channelId change from a reload takes effect without
     * reconnecting. An ID that JDA can't parse, or one it can't find, is logged and gives null.
     */
    private TextChannel getChannel() {
        if (jda == null) {
            return null;
        }
        try {
            TextChannel channel = jda.getTextChannelById(config.channelId);
            if (channel == null) {
                LOGGER.error("Could not find channel with ID: {}. Ensure the ID is correct and the bot is in the server.", config.channelId);
            }
            return channel;
        } catch (NumberFormatException e) {
            LOGGER.error("The configured channelId '{}' is not a valid ID.", config.channelId);
            return null;
        }
    }
}
