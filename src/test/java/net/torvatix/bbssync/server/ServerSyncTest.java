/*
 * Loads the mod as on a dedicated server in-process, with its sync root in a temporary game
 * folder. It posts the command-registration and server-started events itself, then drives the
 * request handler and the bbssync commands. One player's connection records every payload in sent.
 * The server, dispatcher, player and folder are static and shared by both tests, so each test
 * clears sent before the payloads it checks.
 */
package net.torvatix.bbssync.server;

import static net.torvatix.bbssync.TestGame.await;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.torvatix.bbssync.TestGame;
import net.torvatix.bbssync.net.FileChunkPacket;
import net.torvatix.bbssync.net.ManifestPacket;
import net.torvatix.bbssync.net.RequestFilePacket;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod loaded as on a dedicated server, with one player whose payloads are kept here. */
class ServerSyncTest {
    @TempDir static Path game;
    static Path root;
    static final MinecraftServer server = new MinecraftServer();
    static final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    static final List<CustomPacketPayload> sent = new CopyOnWriteArrayList<>();
    static final ServerPlayer player = new ServerPlayer(new Connection(null, null) {
        @Override public void send(CustomPacketPayload payload) { sent.add(payload); }
    });

    @BeforeAll
    static void startServer() throws Exception {
        root = game.resolve("assets");
        Files.createDirectories(root);
        // Lies one level above the sync root, which is where the "../outside.txt" request points.
        Files.writeString(game.resolve("outside.txt"), "secret");
        Files.createFile(root.resolve("empty.txt"));
        // 1024 × 1024 + 1 bytes; the one-entry await below expects this file to be left out of the
        // manifest, so only empty.txt is listed.
        Files.write(root.resolve("big.bin"), new byte[1024 * 1024 + 1]);
        TestGame.writeConfig(Path.of(""), "syncRootOverride = '" + root + "'\nmaxFileMegabytes = 1\nwatchFolder = false");
        ModLoader.loadMods(Dist.DEDICATED_SERVER);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        // Commands must be registered before the tests run them, and the await below waits for the
        // manifest built after server start.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        // Makes hasChannel(ManifestPacket.TYPE) true for this player's connection.
        player.connection.channels.add(ManifestPacket.TYPE.id().toString());
        // The build completes on another thread, so the test polls until empty.txt is the single
        // entry.
        await(() -> ServerSync.MANIFEST.entries().size() == 1);
    }

    @Test
    void unservableFilesGetTheSkipAndAnEmptyFileIsOneEmptyChunk() throws Exception {
        sent.clear();
        // A path escaping the root, a file that does not exist, one over the size limit, and an
        // empty one.
        List<String> requests = List.of("../outside.txt", "missing.txt", "big.bin", "empty.txt");
        for (String rel : requests) ServerSync.handleRequest(new RequestFilePacket(rel), () -> player);
        // Replies may come from another thread, so the count is awaited.
        await(() -> sent.size() == 4);
        for (int i = 0; i < 4; i++) {
            FileChunkPacket chunk = (FileChunkPacket) sent.get(i);
            // Every reply names its request at index 0; the first three claim 0 chunks, and
            // empty.txt claims 1 chunk with no bytes.
            assertEquals(List.of(requests.get(i), 0, i < 3 ? 0 : 1),
                    List.of(chunk.relPath(), chunk.chunkIndex(), chunk.totalChunks()));
            assertArrayEquals(new byte[0], chunk.data());
        }
    }

    @Test
    void commandsAnswerTheConsoleAndPlayersByPermission() throws Exception {
        List<String> console = new ArrayList<>(), chat = new ArrayList<>();
        // Level 4 with no entity stands for the console; level 0 with the player entity replies
        // into that player's chat.
        CommandSourceStack op = new CommandSourceStack(null, server, 4, m -> console.add(m.getString()));
        CommandSourceStack user = new CommandSourceStack(player, server, 0, m -> chat.add(m.getString()));
        // Adding the player makes push reach exactly one player.
        server.getPlayerList().getPlayers().add(player);
        Files.writeString(root.resolve("new.txt"), "new");

        dispatcher.execute("bbssync rebuild", op);
        // Rebuild finishes asynchronously; new.txt plus empty.txt gives 2 entries.
        await(() -> ServerSync.MANIFEST.entries().size() == 2);
        // The files total 3 bytes, which the expected status line shows as 0 KB.
        dispatcher.execute("bbssync status", op);
        // Cleared after status, so sent holds only the manifests from push and from the player's
        // bare command.
        sent.clear();
        dispatcher.execute("bbssync push", op);
        // The console has no entity, so the bare command is expected to answer "Nur als Spieler
        // nutzbar.".
        dispatcher.execute("bbssync", op);
        dispatcher.execute("bbssync", user);
        // At level 0 the requires predicate fails, and the dispatcher throws the same exception as
        // for an unknown command.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("bbssync rebuild", user));
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("bbssync push", user));

        assertEquals(List.of("[BBS Sync] Manifest wird neu aufgebaut...", "[BBS Sync] 2 Dateien, 0 KB  root=" + root,
                "[BBS Sync] Manifest an 1 Spieler gesendet", "[BBS Sync] Nur als Spieler nutzbar."), console);
        assertEquals(List.of("[BBS Sync] Manifest gesendet (2 Dateien)"), chat);
        // Two manifests are expected: one from push, one from the player's bare bbssync, both
        // equal to the current entries.
        assertEquals(List.of(ServerSync.MANIFEST.entries(), ServerSync.MANIFEST.entries()),
                sent.stream().map(p -> ((ManifestPacket) p).files()).toList());
    }
}
