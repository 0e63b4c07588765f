package net.torvatix.bbssync.manifest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

import net.torvatix.bbssync.BbsServerSync;

/** The list of asset files under the sync root, with size and SHA-1 each. */
public final class AssetManifest {
    /**
     * Entries and total are published together in one volatile field, because the io thread
     * rebuilds while the server thread reads.
     */
    private record Snapshot(List<FileEntry> entries, long totalBytes) {}

    private volatile Snapshot snapshot = new Snapshot(List.of(), 0L);

    /**
     * Scans root recursively; paths are relative with '/' separators. Files larger than
     * maxFileBytes are left out when it is above 0. A missing root gives an empty manifest.
     */
    public void rebuild(Path root, long maxFileBytes) {
        List<FileEntry> list = new ArrayList<>();
        long total = 0;
        if (Files.isDirectory(root)) {
            try (Stream<Path> walk = Files.walk(root)) {
                // Sorting by path makes two scans of equal trees give equal lists, whatever order
                // the file system lists them in.
                for (Path p : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                    // A file that vanishes or cannot be read during the scan is left out.
                    try {
                        long size = Files.size(p);
                        // A limit of 0 or below keeps every file. A file of exactly the limit is
                        // kept, so a limit of 2047 drops a 2048-byte file.
                        if (maxFileBytes > 0 && size > maxFileBytes) continue;
                        // On Windows, models\robot\model.json becomes models/robot/model.json, the
                        // same as on other platforms.
                        String rel = root.relativize(p).toString().replace(p.getFileSystem().getSeparator(), "/");
                        list.add(new FileEntry(rel, size, sha1Of(p)));
                        total += size;
                    } catch (IOException e) {
                        BbsServerSync.LOGGER.warn("[bbssync] skipping {}: {}", p, e.toString());
                    }
                }
            } catch (IOException | UncheckedIOException e) {
                BbsServerSync.LOGGER.warn("[bbssync] scanning {} failed: {}", root, e.toString());
                // The previous snapshot stays in place, so a failed scan does not empty the
                // manifest.
                return;
            }
        }
        // This is one volatile write, so a reader never sees new entries with an old total.
        snapshot = new Snapshot(List.copyOf(list), total);
    }

    public List<FileEntry> entries() { return snapshot.entries(); }

    public long totalBytes() { return snapshot.totalBytes(); }

    /** Lower-case hex SHA-1 of the file's bytes. */
    public static String sha1Of(Path file) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
        }
        return HexFormat.of().formatHex(md.digest());
    }
}
