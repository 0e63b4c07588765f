/*
 * Runs a server and a client as separate JVM processes, each working in its own folder under a
 * temporary game directory, and checks over a loopback socket that the client's asset folder ends
 * up with the same manifest as the server's: first for three files, then after one file changes.
 * Each process started by start is recorded so stop can kill it after the test. Its merged output
 * is gathered into a StringBuffer that await polls for log and chat lines. The client is started
 * only after the server has logged its manifest, because Minecraft.main opens its socket once at
 * startup with no retry.
 */
package net.torvatix.bbssync;

import static net.torvatix.bbssync.TestGame.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.torvatix.bbssync.manifest.AssetManifest;
import net.torvatix.bbssync.manifest.FileEntry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stand-in server and client, each a process in its own game folder, as the README starts them. */
class EndToEndTest {
    @TempDir Path game;
    final List<Process> processes = new ArrayList<>();

    @AfterEach
    void stop() {
        // Processes are killed rather than awaited: the client otherwise runs until its standard
        // input ends or its connection drops.
        processes.forEach(Process::destroyForcibly);
    }

    @Test
    void clientGetsTheServersAssetsAndThenEachChange() throws Exception {
        Path serverAssets = game.resolve("server/config/bbs/assets"), clientAssets = game.resolve("client/config/bbs/assets");
        Files.createDirectories(serverAssets.resolve("models/robot"));
        Files.createDirectories(game.resolve("client"));
        Files.writeString(serverAssets.resolve("models/robot/model.json"), "{}");
        // A zero-length file is part of the expected count of three, next to model.json and
        // texture.png.
        Files.createFile(serverAssets.resolve("empty.txt"));
        byte[] texture = new byte[40_000];
        // The fixed seed gives the same 40,000 bytes, and so the same SHA-1, on every run; 40,000
        // bytes is more than two 16-kilobyte chunks.
        new Random(1).nextBytes(texture);
        Files.write(serverAssets.resolve("texture.png"), texture);
        TestGame.writeConfig(game.resolve("server"), "chunkKilobytes = 16\nwatchDebounceMillis = 200");
        int port;
        // Port 0 makes the OS pick a free port, which is closed again so the server can bind it;
        // the client gets the same number as its second argument.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        Files.writeString(game.resolve("server/server.properties"), "server-port=" + port);

        // The working directory is game/server, so the relative config/bbs/assets folder resolves
        // to serverAssets.
        StringBuffer server = start("server", "net.minecraft.server.MinecraftServer");
        await(() -> server.indexOf("manifest built: 3 files") >= 0);
        StringBuffer client = start("client", "net.minecraft.client.Minecraft", "Alex", String.valueOf(port));
        // "[CHAT] " is the prefix LocalPlayer prints before each chat line, and 3 is the number of
        // files sent.
        await(() -> client.indexOf("[CHAT] [BBS Sync] 3 Assets synchronisiert") >= 0);
        assertEquals(3, manifestOf(serverAssets).size());
        // Both manifests are rebuilt from disk and sorted by path, so list equality means the same
        // paths, sizes and hashes on both sides.
        assertEquals(manifestOf(serverAssets), manifestOf(clientAssets));
        await(() -> client.indexOf("[BBS] models.reload()") >= 0);

        Files.writeString(serverAssets.resolve("models/robot/model.json"), "{\"changed\": true}");
        // Only the edited model.json differs, so the second sync is expected to report one file.
        await(() -> client.indexOf("[CHAT] [BBS Sync] 1 Assets synchronisiert") >= 0);
        assertEquals(manifestOf(serverAssets), manifestOf(clientAssets));
    }

    /**
     * The child runs on this JVM's own java binary and classpath, so it sees the same classes as
     * the test.
     */
    private StringBuffer start(String folder, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        Process p = new ProcessBuilder(command).directory(game.resolve(folder).toFile()).redirectErrorStream(true).start();
        processes.add(p);
        StringBuffer output = new StringBuffer();
        // StringBuffer is synchronized, which matters because this daemon thread appends while the
        // test thread reads it in await.
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(p.getInputStream())).lines()
                .forEach(line -> output.append(line).append('\n')));
        reader.setDaemon(true);
        reader.start();
        return output;
    }

    private static List<FileEntry> manifestOf(Path root) {
        AssetManifest manifest = new AssetManifest();
        // A maxFileBytes of 0 turns off the size limit, because rebuild filters sizes only when
        // the limit is above 0.
        manifest.rebuild(root, 0);
        return manifest.entries();
    }
}
