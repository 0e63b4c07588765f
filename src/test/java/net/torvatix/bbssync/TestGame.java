/*
 * Writes the [sync] section of a game folder's config/bbssync-common.toml, and polls a condition
 * until it holds or 30 seconds pass.
 */
package net.torvatix.bbssync;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/** Test helpers: a game folder's config file, and waiting for another thread's work. */
public final class TestGame {
    private TestGame() {}

    /**
     * syncSection is raw TOML placed under the [sync] header; Path.of("") means the JVM's working
     * directory.
     */
    public static void writeConfig(Path gameDir, String syncSection) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/bbssync-common.toml"), "[sync]\n" + syncSection + "\n");
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each 20 ms sleep, so one that already holds returns at
        // once; past the deadline the assertion fails with "timed out".
        for (long end = System.nanoTime() + 30_000_000_000L; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.nanoTime() < end, "timed out");
        }
    }
}
