/*
 * Runs a console-driven server loop. main reads max-players from server.properties, calls the
 * "server" entrypoints listed in each fabric.mod.json resource, fires command registration and the
 * starting and started events, then hands over to run. In run, a daemon thread queues trimmed
 * stdin lines, and the main loop drains that queue once per tick, so joins, leaves and commands
 * all happen on the main thread. Each tick's duration goes into a 100-slot ring.
 */
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3324;

/**
 * Stand-in for Minecraft's dedicated server with Fabric Loader, doing the host's part for server mods:
 * the run directory is the working directory; every mod whose fabric.mod.json is on the classpath gets
 * its "server" entrypoints called; commands are registered, the server starts and ticks 20 times a second.
 * Console lines: join NAME, leave NAME, as NAME COMMAND (permission level 0), stop (or end of input), and
 * anything else runs as a console command (permission level 4).
 */
public class MinecraftServer {
    private final Path runDirectory = Path.of("").toAbsolutePath();
    private final class_3324 playerManager = new class_3324();
    private final long[] tickTimes = new long[100];
    private final int maxPlayers;

    public MinecraftServer(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public Path method_3831() {
        return runDirectory;
    }

    public int method_3788() {
        return playerManager.method_14571().size();
    }

    public int method_3802() {
        return maxPlayers;
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    /** The durations of the last 100 ticks in nanoseconds. */
    public long[] method_54835() {
        return tickTimes;
    }

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        Path propertiesPath = Path.of("server.properties");
        if (Files.exists(propertiesPath)) {
            try (Reader reader = Files.newBufferedReader(propertiesPath)) {
                properties.load(reader);
            }
        }
        MinecraftServer server = new MinecraftServer(Integer.parseInt(properties.getProperty("max-players", "20").trim()));

        // Only "server" entrypoints are called here; Fabric Loader also runs the "main"
        // entrypoints of every mod before these.
        for (URL manifest : Collections.list(MinecraftServer.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(manifest.openStream(), StandardCharsets.UTF_8)) {
                for (JsonElement entrypoint : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("server")) {
                    ((DedicatedServerModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance()).onInitializeServer();
                }
            }
        }

        CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, class_2170.class_5364.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        server.run(dispatcher);
    }

    /** Console lines run on the server thread inside a tick, as in Minecraft, so they count in its duration. */
    private void run(CommandDispatcher<class_2168> dispatcher) throws InterruptedException {
        BlockingQueue<String> console = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    console.add(line.trim());
                }
            } catch (IOException e) {
                System.out.println("Console closed: " + e.getMessage());
            }
            console.add("stop");
        }, "Server console");
        reader.setDaemon(true);
        reader.start();

        Map<String, class_3244> connections = new HashMap<>();
        for (long tick = 0; ; tick++) {
            long start = System.nanoTime();
            for (String line; (line = console.poll()) != null; ) {
                if (line.equals("stop")) {
                    ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
                    // The process exits right after the stopping event, so SERVER_STOPPED
                    // listeners never run, unlike on a real server.
                    System.exit(0);
                }
                runConsoleLine(line, dispatcher, connections);
            }
            long duration = System.nanoTime() - start;
            tickTimes[(int) (tick % tickTimes.length)] = duration;
            Thread.sleep(Math.max(0, 50 - duration / 1_000_000));
        }
    }

    private void runConsoleLine(String line, CommandDispatcher<class_2168> dispatcher, Map<String, class_3244> connections) {
        String[] words = line.split("\\s+", 3);
        String verb = words.length > 1 ? words[0] : "";
        class_3244 connection = verb.equals("join") || words.length < 2 ? null : connections.get(words[1]);
        try {
            if (verb.equals("join")) {
                connection = new class_3244(new class_3222(new GameProfile(words[1])));
                connections.put(words[1], connection);
                playerManager.method_14571().add(connection.method_32311());
                System.out.println(words[1] + " joined the game");
                // The stand-in has no network to send packets on.
                ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, null, this);
            } else if ((verb.equals("leave") || verb.equals("as")) && connection == null) {
                System.out.println("No player named " + words[1] + " is online");
            } else if (verb.equals("leave")) {
                connections.remove(words[1]);
                playerManager.method_14571().remove(connection.method_32311());
                System.out.println(words[1] + " left the game");
                ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
            } else if (verb.equals("as")) {
                dispatcher.execute(words.length > 2 ? words[2] : "", new class_2168(0));
            } else {
                dispatcher.execute(line, new class_2168(4));
            }
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        }
    }
}
