/*
 * Loads the mod for a client in-process and gives Minecraft a connection that records each
 * requested path instead of sending it. A daemon thread runs the client's task loop. The test then
 * calls ClientSync's manifest and chunk handlers directly, playing the server. Of six manifest
 * entries, exactly four requests are expected, in manifest order, and only models/new.txt may be
 * left on disk.
 */
package net.torvatix.bbssync.client;

import static net.torvatix.bbssync.TestGame.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.torvatix.bbssync.TestGame;
import net.torvatix.bbssync.manifest.FileEntry;
import net.torvatix.bbssync.net.FileChunkPacket;
import net.torvatix.bbssync.net.ManifestPacket;
import net.torvatix.bbssync.net.RequestFilePacket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod loaded as on a client; this test plays the server, answering each request. */
class ClientSyncTest {
    @TempDir Path root;
    final List<String> requested = new CopyOnWriteArrayList<>();

    @Test
    void upToDateOrUnnamableFilesAreNotAskedForAndABadSkippedOrOutOfOrderFileGivesWayToTheNext() throws Exception {
        // A single-quoted TOML string is literal, so backslashes in a Windows temp path are kept
        // as they are.
        TestGame.writeConfig(Path.of(""), "syncRootOverride = '" + root + "'");
        ModLoader.loadMods(Dist.CLIENT);
        Minecraft mc = new Minecraft();
        // The null streams are never used, because send(payload) is overridden; any payload other
        // than a RequestFilePacket would fail the cast.
        mc.connection = new Connection(null, null) {
            @Override public void send(CustomPacketPayload payload) { requested.add(((RequestFilePacket) payload).relPath()); }
        };
        // Gives the client a main thread that runs the tasks queued on it; as a daemon it does not
        // keep the JVM alive.
        Thread main = new Thread(() -> { try { mc.runTasks(); } catch (InterruptedException ignored) {} });
        main.setDaemon(true);
        main.start();
        // Written with the exact content of its manifest entry, so size and SHA-1 match and
        // same.txt is expected not to be requested.
        Files.writeString(root.resolve("same.txt"), "same");

        // Each entry's size and hash come from the content string, which is the data the client
        // should end up with; "no\0name.txt" holds a NUL character and is expected never to be
        // requested.
        ClientSync.handleManifest(new ManifestPacket(List.of(entry("same.txt", "same"), entry("no\0name.txt", "x"), entry("bad.txt", "good"),
                entry("skipped.txt", "x"), entry("order.txt", "xy"), entry("models/new.txt", "new"))), null);
        // "evil" has the expected length of 4 but not the hash of "good".
        answer("bad.txt", new FileChunkPacket("bad.txt", 0, 1, bytes("evil")));
        // A total of 0 chunks with no data is an answer that skips the file.
        answer("skipped.txt", new FileChunkPacket("skipped.txt", 0, 0, new byte[0]));
        // Chunk 1 of 2 arrives when chunk 0 was expected.
        answer("order.txt", new FileChunkPacket("order.txt", 1, 2, bytes("y")));
        answer("models/new.txt", new FileChunkPacket("models/new.txt", 0, 1, bytes("new")));

        assertEquals(List.of("bad.txt", "skipped.txt", "order.txt", "models/new.txt"), requested);
        assertEquals("new", Files.readString(root.resolve("models/new.txt")));
        // A rejected file must leave nothing behind on disk.
        for (String rel : List.of("bad.txt", "skipped.txt", "order.txt")) assertFalse(Files.exists(root.resolve(rel)), rel);
    }

    /** Waits for the client to ask for rel, then gives it the chunk. */
    private void answer(String rel, FileChunkPacket chunk) throws InterruptedException {
        // Answering only after the request arrives keeps the recorded order equal to the order the
        // client asks in.
        await(() -> requested.contains(rel));
        ClientSync.handleChunk(chunk, null);
    }

    private static FileEntry entry(String rel, String content) throws Exception {
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(bytes(content));
        // content.length() equals the UTF-8 byte count only because every content string here is
        // ASCII.
        return new FileEntry(rel, content.length(), HexFormat.of().formatHex(sha1));
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
