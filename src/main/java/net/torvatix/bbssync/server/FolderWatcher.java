package net.torvatix.bbssync.server;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.torvatix.bbssync.BbsServerSync;

/**
 * Watches the asset folder recursively and triggers a rebuild when something
 * changes in it – including files added/removed/renamed via an external editor,
 * IDE, git or the file manager (not just inside the Minecraft GUI).
 *
 * <p>Events are debounced (a single quiet window before firing one callback), so
 * bulk operations like {@code git pull} or a directory copy do not hammer the
 * server with one rebuild per file. New directories are registered on the fly.
 */
public final class FolderWatcher {
    /**
     * Created at start if it does not exist, so a fresh install can still be watched.
     */
    private final Path root;
    private final long debounceMs;
    private final Runnable onChange;

    /**
     * Only the watch thread reads and changes this map after start, apart from the initial
     * registration in start.
     */
    private final Map<WatchKey, Path> keys = new HashMap<>();
    private WatchService ws;
    private Thread thread;
    private volatile boolean running;

    public FolderWatcher(Path root, long debounceMs, Runnable onChange) {
        this.root = root;
        this.debounceMs = debounceMs;
        this.onChange = onChange;
    }

    public void start() {
        try {
            // If setup fails the watcher logs a warning and stays inactive; no thread is started.
            if (!Files.isDirectory(root)) Files.createDirectories(root);
            ws = root.getFileSystem().newWatchService();
            registerAll(root);
            running = true;
            thread = new Thread(this::run, "bbssync-watch");
            // Daemon thread, so a watcher that is never stopped does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
            BbsServerSync.LOGGER.info("[bbssync] watching {} for changes (auto-resync on)", root);
        } catch (IOException e) {
            BbsServerSync.LOGGER.warn("[bbssync] could not start folder watcher: {}", e.toString());
        }
    }

    public void stop() {
        // Closing the service wakes a blocked take or poll with ClosedWatchServiceException, which
        // ends the loop.
        running = false;
        WatchService w = ws;
        if (w != null) {
            try { w.close(); } catch (IOException ignored) {}
        }
        if (thread != null) thread.interrupt();
    }

    /**
     * Registers the given directory and every subdirectory under it, because a WatchService only
     * reports direct children.
     */
    private void registerAll(Path start) throws IOException {
        Files.walkFileTree(start, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                WatchKey key = dir.register(ws,
                        StandardWatchEventKinds.ENTRY_CREATE,
                        StandardWatchEventKinds.ENTRY_DELETE,
                        StandardWatchEventKinds.ENTRY_MODIFY);
                keys.put(key, dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    private void run() {
        while (running) {
            WatchKey key;
            try {
                // The first key of a burst; after this the loop only polls with a timeout.
                key = ws.take(); // block until the first event of a burst
            } catch (InterruptedException | ClosedWatchServiceException e) {
                return;
            }
            boolean changed = false;
            // drain the burst (debounce): keep polling until a quiet window elapses
            do {
                Path dir = keys.get(key);
                if (dir != null) {
                    for (WatchEvent<?> ev : key.pollEvents()) {
                        WatchEvent.Kind<?> kind = ev.kind();
                        // An OVERFLOW event also counts as a change, since events were lost and a
                        // rescan is needed.
                        changed = true;
                        if (kind == StandardWatchEventKinds.OVERFLOW) continue;
                        Path child = dir.resolve((Path) ev.context());
                        // Directories created after start must be registered here, or changes
                        // inside them go unseen.
                        if (kind == StandardWatchEventKinds.ENTRY_CREATE && Files.isDirectory(child)) {
                            try { registerAll(child); } catch (IOException ignored) {}
                        }
                    }
                }
                // A key that is not reset gets no further events; an invalid key means its
                // directory is gone.
                boolean valid = key.reset();
                if (!valid) keys.remove(key);
                try {
                    // Each new event restarts the quiet window, e.g. with 500 ms a burst ends 500
                    // ms after its last event.
                    key = ws.poll(debounceMs, TimeUnit.MILLISECONDS);
                } catch (InterruptedException | ClosedWatchServiceException e) {
                    key = null;
                }
            } while (key != null && running);

            // One callback per burst; failures are logged so the watch thread keeps running.
            if (changed && running) {
                try {
                    onChange.run();
                } catch (Throwable t) {
                    BbsServerSync.LOGGER.warn("[bbssync] resync callback failed: {}", t.toString());
                }
            }
        }
    }
}
