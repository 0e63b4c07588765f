/*
 * Checks rebuild on temporary folders: nested files listed with '/' paths in sorted order with
 * their size and SHA-1, a running total, the size limit, and a missing root resetting the
 * manifest.
 */
package net.torvatix.bbssync.manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AssetManifestTest {
    @Test
    void rebuildListsNestedFilesBySlashPathSizeAndSha1AndLeavesOutFilesOverTheLimit(@TempDir Path root) throws IOException {
        Files.createDirectories(root.resolve("models/robot"));
        Files.writeString(root.resolve("models/robot/model.json"), "abc");
        // 2048 zero bytes, a size chosen to sit just above the 2047-byte limit used later.
        Files.write(root.resolve("big.bin"), new byte[2048]);
        AssetManifest manifest = new AssetManifest();

        manifest.rebuild(root, 0);
        // "big.bin" sorts before "models/…", which is the order rebuild gives by sorting the
        // walked paths.
        assertEquals(List.of(new FileEntry("big.bin", 2048, "605db3fdbaff4ba13729371ad0c4fbab3889378e"),
                new FileEntry("models/robot/model.json", 3, "a9993e364706816aba3e25717850c26c9cd0d89d")), manifest.entries());
        // 2048 + 3 = 2051.
        assertEquals(2051, manifest.totalBytes());

        // 2048 > 2047, so big.bin is left out and only model.json's 3 bytes count.
        manifest.rebuild(root, 2047);
        assertEquals(List.of("models/robot/model.json"), manifest.entries().stream().map(FileEntry::relPath).toList());
        assertEquals(3, manifest.totalBytes());
    }

    @Test
    void missingRootGivesAnEmptyManifest(@TempDir Path dir) throws IOException {
        Files.writeString(dir.resolve("a.txt"), "a");
        AssetManifest manifest = new AssetManifest();
        // This first rebuild fills the manifest, so the next one shows that a missing root
        // replaces the old entries instead of keeping them.
        manifest.rebuild(dir, 0);

        manifest.rebuild(dir.resolve("missing"), 0);
        assertEquals(List.of(), manifest.entries());
        assertEquals(0, manifest.totalBytes());
    }
}
