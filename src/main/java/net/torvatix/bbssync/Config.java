/*
 * Builds one common ModConfigSpec under a "sync" section in a static initializer and exposes each
 * setting as a static handle. The mod constructor registers SPEC. Two helpers turn the size
 * settings into byte counts.
 */
package net.torvatix.bbssync;

import net.neoforged.neoforge.common.ModConfigSpec;

/** All config-driven knobs in one place. */
public final class Config {
    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue SYNC_ENABLED;
    public static final ModConfigSpec.BooleanValue AUTO_SYNC_ON_JOIN;
    public static final ModConfigSpec.ConfigValue<String> SYNC_ROOT_OVERRIDE;
    public static final ModConfigSpec.IntValue MAX_FILE_MB;
    public static final ModConfigSpec.IntValue CHUNK_KB;
    public static final ModConfigSpec.BooleanValue WATCH_FOLDER;
    public static final ModConfigSpec.IntValue WATCH_DEBOUNCE_MS;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("sync");
        SYNC_ENABLED = b.comment("Master switch for BBS asset syncing.")
                .define("enabled", true);
        AUTO_SYNC_ON_JOIN = b.comment("Automatically push the asset manifest to clients when they join.")
                .define("autoSyncOnJoin", true);
        SYNC_ROOT_OVERRIDE = b.comment(
                "Optional path to the folder to sync.",
                "Leave empty to use BBS' own config/bbs/assets folder (recommended)."
        ).define("syncRootOverride", "");
        // At 0, maxFileBytes() also returns 0; the "no limit" meaning is left to whoever reads the
        // value.
        MAX_FILE_MB = b.comment("Skip files larger than this many megabytes. 0 = no limit.")
                .defineInRange("maxFileMegabytes", 64, 0, 4096);
        // The 16 to 900 range keeps chunkBytes() between 16384 and 921600 bytes.
        CHUNK_KB = b.comment("Network chunk size in kilobytes. Keep <= 900 (Minecraft payload limit ~1 MiB).")
                .defineInRange("chunkKilobytes", 256, 16, 900);
        WATCH_FOLDER = b.comment("Watch the asset folder and auto-resync to online players when files change.")
                .define("watchFolder", true);
        // Bounded to 200 to 60000 ms, so a debounce of zero or of more than a minute is not
        // accepted.
        WATCH_DEBOUNCE_MS = b.comment(
                "Wait this many milliseconds after the last file change before resyncing",
                "(lets a whole copied model folder settle, so it counts as one change)."
        ).defineInRange("watchDebounceMillis", 2000, 200, 60000);
        // Closing the section here puts every key under "sync", for example sync.enabled.
        b.pop();
        SPEC = b.build();
    }

    private Config() {}

    /**
     * Multiplying by 1024L widens the product to long; the maximum of 4096 MB gives 4294967296
     * bytes, which would overflow an int.
     */
    public static long maxFileBytes() { return MAX_FILE_MB.get() * 1024L * 1024L; }
    /**
     * int arithmetic is enough here: the maximum of 900 KB gives 921600, and the default of 256
     * gives 262144.
     */
    public static int chunkBytes()    { return CHUNK_KB.get() * 1024; }
}
