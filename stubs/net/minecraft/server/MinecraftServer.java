// Stand-in for Minecraft's dedicated server (not served here), started in its game folder:
//   java -cp ... net.minecraft.server.MinecraftServer
// It loads the mod, posts RegisterCommandsEvent and ServerStartedEvent, takes clients on loopback
// (server-port in server.properties, default 25565) and posts PlayerLoggedInEvent for each, runs
// console lines as commands at level 4 and players' commands at level 0; "stop" posts
// ServerStoppingEvent and exits.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

public class MinecraftServer extends BlockableEventLoop {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public PlayerList getPlayerList() {
        return playerList;
    }

    /**
     * The dedicated server in Minecraft starts from net.minecraft.server.Main, not from a main
     * method in this class.
     */
    public static void main(String[] args) throws Exception {
        ModLoader.loadMods(Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.dispatcher));
        Properties properties = new Properties();
        if (Files.exists(Path.of("server.properties"))) {
            try (Reader r = Files.newBufferedReader(Path.of("server.properties"))) { properties.load(r); }
        }
        ServerSocket socket = new ServerSocket(Integer.parseInt(properties.getProperty("server-port", "25565")),
                50, InetAddress.getLoopbackAddress());
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        LOGGER.info("Done! Listening on {}", socket.getLocalSocketAddress());
        startDaemon("accept", () -> {
            try {
                while (true) {
                    Socket client = socket.accept();
                    startDaemon("client", () -> server.serve(client));
                }
            } catch (IOException e) {
                LOGGER.error("accepting clients failed", e);
            }
        });
        CommandSourceStack console = new CommandSourceStack(null, server, 4, m -> LOGGER.info(m.getString()));
        startDaemon("console", () -> new BufferedReader(new InputStreamReader(System.in)).lines()
                .map(String::trim).filter(line -> !line.isEmpty())
                .forEach(line -> server.execute(() -> {
                    // Only the exact console line stop ends this stub, and it is matched before
                    // the dispatcher. In Minecraft, stop is a registered command that any source
                    // with permission level 4 can run, and the server saves its worlds before it
                    // exits.
                    if (line.equals("stop")) server.stop();
                    else server.runCommand(line, console);
                })));
        server.runTasks();
    }

    /** A client: its login makes it a player, its commands run at level 0 with replies as chat. */
    private void serve(Socket socket) {
        try (socket) {
            Connection c = new Connection(socket.getInputStream(), socket.getOutputStream());
            ServerPlayer player = new ServerPlayer(c);
            try {
                c.readLoop(PayloadRegistrar.TO_SERVER, this, player, (id, text) -> {
                    if (id.equals("login")) {
                        List<String> lines = List.of(text.split("\n"));
                        c.channels.addAll(lines.subList(1, lines.size()));
                        execute(() -> {
                            playerList.getPlayers().add(player);
                            LOGGER.info("{} joined the game", lines.get(0));
                            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
                        });
                    } else if (id.equals("command")) {
                        execute(() -> runCommand(text, new CommandSourceStack(player, this, 0,
                                m -> c.send("chat", m.getString()))));
                    }
                });
            } finally {
                // This stub takes the player off the list without posting any event, unlike
                // NeoForge, which posts PlayerLoggedOutEvent when a player disconnects.
                execute(() -> playerList.getPlayers().remove(player));
            }
        } catch (IOException e) {
            LOGGER.info("A player left the game");
        }
    }

    private void runCommand(String line, CommandSourceStack source) {
        try {
            dispatcher.execute(line.startsWith("/") ? line.substring(1) : line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }

    private void stop() {
        LOGGER.info("Stopping the server");
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        System.exit(0);
    }
}
