/*
 * Client half of the sync. It takes a server manifest, works out on a background thread which
 * files are missing or differ, then fetches them one at a time: it sends a request, writes the
 * returned chunks to a temp file, checks the hash and moves the file into the asset folder. All
 * state is static and guarded by LOCK. The head of the queue is the file in flight, and the cur*
 * fields track its progress. A manifest that arrives mid-sync is held and diffed after finish(). A
 * run that wrote any file reloads BBS assets on the game thread.
 */
package net.torvatix.bbssync.client;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import net.torvatix.bbssync.BbsServerSync;
import net.torvatix.bbssync.Config;
import net.torvatix.bbssync.bbs.BbsAdapter;
import net.torvatix.bbssync.manifest.AssetManifest;
import net.torvatix.bbssync.manifest.FileEntry;
import net.torvatix.bbssync.net.FileChunkPacket;
import net.torvatix.bbssync.net.ManifestPacket;
import net.torvatix.bbssync.net.RequestFilePacket;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client-side handler. Diff manifest, stream chunks to disk, reload BBS when done. */
public final class ClientSync {
    /**
     * Guards every static field below. Payload handlers and the diff thread both take it before
     * touching state.
     */
    private static final Object LOCK = new Object();
    /**
     * Files still to fetch. The head is the file currently requested; it is removed only in
     * popAndNext.
     */
    private static final Deque<FileEntry> queue = new ArrayDeque<>();
    private static Path targetRoot;
    private static int downloaded;
    private static long downloadedBytes;
    private static boolean changed;
    /**
     * True from an accepted manifest until finish() finds no pending manifest; while it is true,
     * handleManifest only queues.
     */
    private static boolean active;
    /**
     * Only the most recent manifest received during a sync is kept; earlier ones are overwritten,
     * not merged.
     */
    private static List<FileEntry> pendingManifest;

    private static String curRel;
    private static String curSha1Expected;
    /**
     * Set to -1 after a request is sent and to 0 by resetState; the first real chunk sets the
     * actual count.
     */
    private static int curTotal;
    private static int curNext;
    private static Path curTemp;
    /**
     * Opened lazily on the first data chunk, so a skip reply (totalChunks 0) never creates a temp
     * file.
     */
    private static OutputStream curOut;

    private ClientSync() {}

    public static void handleManifest(ManifestPacket pkt, IPayloadContext ctx) {
        // Only one sync runs at a time. A manifest that arrives while a sync is
        // running replaces any queued one and is diffed once the current sync finishes.
        List<FileEntry> files = pkt.files();
        // active is checked and set under the lock, so two manifests arriving together cannot both
        // start a diff thread.
        synchronized (LOCK) {
            if (active) {
                pendingManifest = files;
                BbsServerSync.LOGGER.info("[bbssync] resync queued (sync already running)");
                return;
            }
            active = true;
        }
        startDiffThread(files);
    }

    /**
     * Run diffAndStart on a separate daemon thread, since it may sha1-check
     * many local files.
     */
    private static void startDiffThread(List<FileEntry> files) {
        // A daemon thread, so a long hashing pass does not keep the JVM alive on exit.
        Thread t = new Thread(() -> diffAndStart(files), "bbssync-client-diff");
        t.setDaemon(true);
        t.start();
    }

    public static void handleChunk(FileChunkPacket pkt, IPayloadContext ctx) {
        synchronized (LOCK) {
            // Matching is by relative path only; chunks for a file that is no longer current are
            // dropped silently.
            if (curRel == null || !curRel.equals(pkt.relPath())) return; // stale late chunk from an aborted file

            try {
                if (pkt.totalChunks() == 0) {
                    // Server skipped this file; give it up, move to the next one.
                    BbsServerSync.LOGGER.warn("[bbssync] server skipped file {}", curRel);
                    abortCurrentFile();
                    popAndNext();
                    return;
                }
                // The chunk count is taken from the first chunk; later chunks' totalChunks values
                // are not rechecked.
                if (curOut == null) {
                    curTotal = pkt.totalChunks();
                    curNext = 0;
                    curTemp = Files.createTempFile("bbssync-", ".part");
                    curOut = Files.newOutputStream(curTemp);
                }
                // A gap or repeated index gives up the whole file with no retry. It is requested
                // again only if a later manifest's diff still finds it needed.
                if (pkt.chunkIndex() != curNext) {
                    BbsServerSync.LOGGER.warn("[bbssync] out-of-order chunk for {} (got {}, expected {})",
                            curRel, pkt.chunkIndex(), curNext);
                    abortCurrentFile();
                    popAndNext();
                    return;
                }
                curOut.write(pkt.data());
                curNext++;
                // Example: with totalChunks 3, after indexes 0, 1 and 2 curNext is 3, which is at
                // least 3, so the file is committed.
                if (curNext >= curTotal) {
                    curOut.close();
                    curOut = null;
                    commitCurrentFile();
                    popAndNext();
                }
            } catch (IOException e) {
                BbsServerSync.LOGGER.warn("[bbssync] writing {} failed: {}", curRel, e.toString());
                abortCurrentFile();
                popAndNext();
            }
        }
    }

    private static void diffAndStart(List<FileEntry> files) {
        synchronized (LOCK) {
            // Clears the queue, counters and any leftover temp file from the previous run before
            // this manifest is diffed.
            resetState();
            targetRoot = resolveTargetRoot();
            if (targetRoot == null) {
                BbsServerSync.LOGGER.warn("[bbssync] no target asset folder; aborting sync");
                finish();
                return;
            }
            for (FileEntry e : files) {
                if (needs(e)) queue.add(e);
            }
            if (queue.isEmpty()) {
                BbsServerSync.LOGGER.info("[bbssync] all {} assets already up to date", files.size());
                finish();
                return;
            }
            BbsServerSync.LOGGER.info("[bbssync] need {} of {} assets, downloading...", queue.size(), files.size());
            // Sent while LOCK is still held; the reply chunks wait on the lock until this block
            // exits.
            startNextRequest();
        }
    }

    private static boolean needs(FileEntry e) {
        Path local;
        // An entry whose name this filesystem rejects, or whose path normalizes outside the root
        // (such as "../x"), is never requested.
        try { local = targetRoot.resolve(e.relPath()).normalize(); } catch (InvalidPathException ex) { return false; }
        // Path.startsWith compares whole name elements, so "../x" resolved against the root, or a
        // sibling folder such as "assets2", fails the check.
        if (!local.startsWith(targetRoot)) return false; // traversal guard
        if (!Files.isRegularFile(local)) return true;
        try {
            // The size is compared first, so a local file is hashed only when its size already
            // matches.
            if (Files.size(local) != e.size()) return true;
            return !AssetManifest.sha1Of(local).equalsIgnoreCase(e.sha1());
        } catch (IOException ex) {
            // A local file that cannot be read counts as needing a download.
            return true;
        }
    }

    private static void startNextRequest() {
        if (queue.isEmpty()) {
            finish();
            return;
        }
        FileEntry next = queue.peekFirst();
        curRel = next.relPath();
        curSha1Expected = next.sha1();
        // -1 marks "request sent, no chunk yet"; the first chunk replaces it.
        curTotal = -1;
        curNext = 0;
        curTemp = null;
        curOut = null;
        // Copied to a local because the lambda runs later on the game thread, by which time curRel
        // may have moved on.
        final String rel = curRel;
        Minecraft.getInstance().execute(() ->
                PacketDistributor.sendToServer(new RequestFilePacket(rel)));
    }

    private static void popAndNext() {
        if (!queue.isEmpty()) queue.pollFirst();
        // curRel is cleared so late chunks for the finished or aborted file fail the check in
        // handleChunk. startNextRequest then sets it to the next file, if there is one.
        curRel = null;
        startNextRequest();
    }

    private static void commitCurrentFile() throws IOException {
        String actual = AssetManifest.sha1Of(curTemp);
        // If the entry has no expected hash, the download is accepted without verification.
        if (curSha1Expected != null && !actual.equalsIgnoreCase(curSha1Expected)) {
            BbsServerSync.LOGGER.warn("[bbssync] checksum mismatch for {} (expected {}, got {}); discarding",
                    curRel, curSha1Expected, actual);
            Files.deleteIfExists(curTemp);
            curTemp = null;
            return;
        }
        Path dest = targetRoot.resolve(curRel).normalize();
        // The traversal check is repeated at write time, and the download is discarded if the
        // destination lies outside the root.
        if (!dest.startsWith(targetRoot)) { Files.deleteIfExists(curTemp); curTemp = null; return; }
        Files.createDirectories(dest.getParent());
        try {
            // An atomic replace is tried first. Any IOException, such as a temp file on a
            // different volume than the destination, falls back to a plain replacing move.
            Files.move(curTemp, dest,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException atomicUnsupported) {
            Files.move(curTemp, dest, StandardCopyOption.REPLACE_EXISTING);
        }
        long size = Files.size(dest);
        curTemp = null;
        downloaded++;
        downloadedBytes += size;
        changed = true;
        BbsServerSync.LOGGER.debug("[bbssync] synced {}", curRel);
    }

    private static void finish() {
        // The counters are copied before resetState wipes them, because the reload message and log
        // need them afterwards.
        int n = downloaded;
        long bytes = downloadedBytes;
        boolean didChange = changed;
        resetState();
        // Another manifest arrived while we were syncing -> run that diff next.
        // Otherwise we are idle.
        List<FileEntry> next = pendingManifest;
        pendingManifest = null;
        // When another manifest is pending, active stays true, so manifests that arrive in the
        // meantime keep being queued rather than starting a parallel run.
        if (next == null) active = false;
        if (didChange) {
            BbsServerSync.LOGGER.info("[bbssync] synced {} files ({} bytes); reloading BBS assets", n, bytes);
            // The reload and chat message run on the game thread, and a failing BBS reload still
            // lets the message show the file count n.
            Minecraft.getInstance().execute(() -> {
                try {
                    BbsAdapter.reloadClientAssets();
                } catch (Throwable t) {
                    BbsServerSync.LOGGER.warn("[bbssync] BBS reload failed: {}", t.toString());
                }
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    mc.player.displayClientMessage(Component.literal(
                            "[BBS Sync] " + n + " Assets synchronisiert"), false);
                }
            });
        } else {
            BbsServerSync.LOGGER.info("[bbssync] nothing to sync");
        }
        // finish() runs with LOCK held, so the new diff thread blocks on the lock until the
        // current holder exits.
        if (next != null) {
            startDiffThread(next);
        }
    }

    /**
     * Order: configured override, then BBS's own folder, then config/bbs/assets under the working
     * directory. Each is made absolute and normalized so the startsWith checks compare like with
     * like.
     */
    private static Path resolveTargetRoot() {
        String override = Config.SYNC_ROOT_OVERRIDE.get();
        if (override != null && !override.isBlank()) {
            return Paths.get(override).toAbsolutePath().normalize();
        }
        File f = BbsAdapter.assetsFolder();
        if (f != null) return f.toPath().toAbsolutePath().normalize();
        return Paths.get("config", "bbs", "assets").toAbsolutePath().normalize();
    }

    /**
     * Also deletes any in-progress temp file, but leaves active and pendingManifest untouched;
     * finish() handles those.
     */
    private static void resetState() {
        queue.clear();
        downloaded = 0;
        downloadedBytes = 0L;
        changed = false;
        curRel = null;
        curSha1Expected = null;
        curTotal = 0;
        curNext = 0;
        abortCurrentFile();
    }

    /**
     * Each step nulls its field, so a second call does nothing, and close or delete failures are
     * ignored.
     */
    private static void abortCurrentFile() {
        if (curOut != null) {
            try { curOut.close(); } catch (IOException ignored) {}
            curOut = null;
        }
        if (curTemp != null) {
            try { Files.deleteIfExists(curTemp); } catch (IOException ignored) {}
            curTemp = null;
        }
    }
}
