package net.torvatix.bbssync.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.torvatix.bbssync.BbsServerSync;
import net.torvatix.bbssync.Config;
import net.torvatix.bbssync.bbs.BbsAdapter;
import net.torvatix.bbssync.manifest.AssetManifest;
import net.torvatix.bbssync.net.FileChunkPacket;
import net.torvatix.bbssync.net.ManifestPacket;
import net.torvatix.bbssync.net.RequestFilePacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-side sync engine.
 *
 * <p><b>Auto-watch:</b> the asset folder is watched recursively for ANY change
 * (incl. files edited/added/removed outside the game via git, an IDE or the OS).
 * On change (debounced) the manifest is rebuilt and pushed to every online
 * player automatically.
 *
 * <ul>
 *   <li>On server start: resolve the asset folder, then scan+hash it async
 *       and build the {@link AssetManifest}.</li>
 *   <li>On player join (if enabled): send them the manifest.</li>
 *   <li>On {@link RequestFilePacket}: stream the file back in
 *       {@link FileChunkPacket}s. Paths are validated to stay inside the root.</li>
 * </ul>
 */
public final class ServerSync {
    /** The current asset manifest (rebuilt on demand). */
    public static final AssetManifest MANIFEST = new AssetManifest();

    /**
     * Volatile fields, since they are read from the io, watcher and server threads.
     */
    private static volatile Path syncRoot;
    private static volatile ExecutorService io;
    private static volatile MinecraftServer server;
    private static volatile FolderWatcher watcher;

    private ServerSync() {}

    public static Path syncRoot() {
        return syncRoot;
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        server = event.getServer();
        // A single thread serializes manifest rebuilds and file serving, so they never run at the
        // same time.
        io = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "bbssync-io");
            t.setDaemon(true);
            return t;
        });
        // The root must be resolved before the rebuild and the watcher, both of which read
        // syncRoot.
        resolveRoot();
        rebuildAsync();
        startWatcher();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The watcher is stopped first so no change event queues a rebuild on an executor that is
        // shutting down.
        stopWatcher();
        ExecutorService ex = io;
        if (ex != null) ex.shutdownNow();
        io = null;
        server = null;
    }

    /** Starts live watching of the asset folder. */
    private static void startWatcher() {
        stopWatcher();
        // The watcher runs only when sync and watching are both enabled and a root was resolved.
        if (!Config.SYNC_ENABLED.get() || !Config.WATCH_FOLDER.get() || syncRoot == null) return;
        FolderWatcher w = new FolderWatcher(syncRoot, Config.WATCH_DEBOUNCE_MS.get(),
                ServerSync::rebuildAndPush);
        watcher = w;
        w.start();
    }

    private static void stopWatcher() {
        FolderWatcher w = watcher;
        if (w != null) w.stop();
        watcher = null;
    }

    /** Rebuilds the manifest (off-thread) and then pushes it to all online players. */
    public static void rebuildAndPush() {
        ExecutorService ex = io;
        Runnable task = () -> {
            MANIFEST.rebuild(syncRoot, Config.maxFileBytes());
            BbsServerSync.LOGGER.info("[bbssync] assets changed -> manifest rebuilt: {} files, {} bytes",
                    MANIFEST.entries().size(), MANIFEST.totalBytes());
            // push back on the server thread so packet sending happens safely
            MinecraftServer srv = server;
            // Sending is handed back to the server thread through execute instead of running on
            // the io thread.
            if (srv != null) srv.execute(ServerSync::pushAllOnline);
        };
        // Without an executor, as before start or after stop, the work runs on the calling thread.
        if (ex != null) ex.submit(task); else task.run();
    }

    private static void pushAllOnline() {
        MinecraftServer srv = server;
        if (srv == null || !Config.SYNC_ENABLED.get()) return;
        int n = 0;
        for (ServerPlayer sp : srv.getPlayerList().getPlayers()) {
            sendManifest(sp);
            n++;
        }
        if (n > 0) BbsServerSync.LOGGER.info("[bbssync] auto-pushed manifest to {} online player(s)", n);
    }

    /** Determines the asset root folder (override or the BBS assets folder). */
    public static void resolveRoot() {
        String override = Config.SYNC_ROOT_OVERRIDE.get();
        Path root;
        if (override != null && !override.isBlank()) {
            root = Paths.get(override).toAbsolutePath().normalize();
        } else {
            File f = BbsAdapter.assetsFolder();
            // Falls back to config/bbs/assets under the working directory when the adapter gives
            // no folder.
            root = f != null ? f.toPath() : Paths.get("config", "bbs", "assets");
            // Normalized and absolute, so the startsWith check in serveFile compares like with
            // like.
            root = root.toAbsolutePath().normalize();
        }
        syncRoot = root;
        BbsServerSync.LOGGER.info("[bbssync] sync root: {}", syncRoot);
    }

    /** Re-scans + hashes the asset folder off-thread, then updates {@link #MANIFEST}. */
    public static void rebuildAsync() {
        ExecutorService ex = io;
        Runnable task = () -> {
            MANIFEST.rebuild(syncRoot, Config.maxFileBytes());
            BbsServerSync.LOGGER.info("[bbssync] manifest built: {} files, {} bytes",
                    MANIFEST.entries().size(), MANIFEST.totalBytes());
        };
        if (ex != null) ex.submit(task); else task.run();
    }

    @SubscribeEvent
    public static void onJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!Config.SYNC_ENABLED.get() || !Config.AUTO_SYNC_ON_JOIN.get()) return;
        if (event.getEntity() instanceof ServerPlayer sp) {
            sendManifest(sp);
        }
    }

    /** Sends the (possibly still empty) manifest to a player if they have the channel. */
    public static void sendManifest(ServerPlayer sp) {
        try {
            // Clients without the channel are skipped; any error in the check is treated the same
            // way.
            if (!sp.connection.hasChannel(ManifestPacket.TYPE)) return; // not a participant
        } catch (Throwable ignored) {
            return;
        }
        PacketDistributor.sendToPlayer(sp, new ManifestPacket(MANIFEST.entries()));
    }

    /** @see RequestFilePacket */
    public static void handleRequest(RequestFilePacket pkt, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        String rel = pkt.relPath();
        ExecutorService ex = io;
        if (ex != null) {
            // Requests that arrive while no executor exists are dropped with no reply.
            ex.submit(() -> serveFile(sp, rel));
        }
    }

    private static void serveFile(ServerPlayer sp, String rel) {
        Path root = syncRoot;
        if (root == null) { sendSkip(sp, rel); return; }

        Path target = root.resolve(rel).normalize();
        // path-traversal guard: must stay inside the root
        if (!target.startsWith(root) || !Files.isRegularFile(target)) {
            BbsServerSync.LOGGER.warn("[bbssync] rejected/missing file request: {}", rel);
            sendSkip(sp, rel);
            return;
        }
        try {
            long size = Files.size(target);
            long max = Config.maxFileBytes();
            // A max of zero or less disables the size limit.
            if (max > 0 && size > max) {
                sendSkip(sp, rel);
                return;
            }
            int chunk = Config.chunkBytes();
            // Ceiling division, e.g. 70000 bytes with 32768-byte chunks gives 3.
            int total = (int) Math.max(1, (size + chunk - 1) / chunk);

            // An empty file still needs one chunk so the client sees it completed, unlike a skip.
            if (size == 0) {
                PacketDistributor.sendToPlayer(sp,
                        new FileChunkPacket(rel, 0, 1, new byte[0]));
                return;
            }

            try (InputStream in = Files.newInputStream(target)) {
                byte[] buf = new byte[chunk];
                int idx = 0;
                int read;
                long sent = 0;
                // Bounded by the size read earlier, so growth during sending adds no chunks beyond
                // the total.
                while (sent < size && (read = in.readNBytes(buf, 0, chunk)) > 0) {
                    // A copy is sent each time because buf is reused for the next read.
                    byte[] out = (read == chunk) ? buf.clone() : Arrays.copyOf(buf, read);
                    PacketDistributor.sendToPlayer(sp,
                            new FileChunkPacket(rel, idx, total, out));
                    sent += read;
                    idx++;
                }
            }
        } catch (IOException e) {
            BbsServerSync.LOGGER.warn("[bbssync] serving {} failed: {}", rel, e.toString());
            sendSkip(sp, rel);
        }
    }

    /** Sends a zero-length chunk to signal "can't deliver this file". */
    private static void sendSkip(ServerPlayer sp, String rel) {
        // A total of 0 tells the client this file will not be delivered.
        PacketDistributor.sendToPlayer(sp, new FileChunkPacket(rel, 0, 0, new byte[0]));
    }
}
