package net.torvatix.bbssync.bbs;

import java.io.File;
import java.lang.reflect.Method;

import net.torvatix.bbssync.BbsServerSync;

/** Thin reflective bridge to BBS' public APIs. Keeps bbssync loadable if BBS internals shift. */
public final class BbsAdapter {
    private BbsAdapter() {}

    /** BBS' own config/bbs/assets folder, or null if unreachable. */
    public static File assetsFolder() {
        // Catching Throwable also covers NoClassDefFoundError and LinkageError when BBS is absent
        // or its API changed.
        try {
            Class<?> bbsMod = Class.forName("mchorse.bbs_mod.BBSMod");
            Method m = bbsMod.getMethod("getAssetsFolder");
            Object f = m.invoke(null);
            // A non-File return is treated the same as unreachable, so callers fall back to
            // another folder.
            return (f instanceof File file) ? file : null;
        } catch (Throwable t) {
            BbsServerSync.LOGGER.debug("[bbssync] BBSMod.getAssetsFolder() unavailable: {}", t.toString());
            return null;
        }
    }

    /**
     * Ask every BBS client manager to pick up whatever is now on disk.
     * Failures (e.g. BBS client classes missing) are only logged.
     */
    public static void reloadClientAssets() {
        // Each call fails on its own, so one missing manager does not stop the others from
        // reloading.
        invokeManagerMethod("getModels", "reload");
        invokeManagerMethod("getTextures", "delete");
        invokeManagerMethod("getSounds", "deleteSounds");
    }

    private static void invokeManagerMethod(String staticGetter, String reloadMethod) {
        try {
            Class<?> client = Class.forName("mchorse.bbs_mod.BBSModClient");
            Object manager = client.getMethod(staticGetter).invoke(null);
            // A manager that is not yet created yields null; it is skipped without a warning.
            if (manager == null) return;
            manager.getClass().getMethod(reloadMethod).invoke(manager);
        } catch (Throwable t) {
            BbsServerSync.LOGGER.warn("[bbssync] BBS reload {}().{}() failed: {}",
                    staticGetter, reloadMethod, t.toString());
        }
    }
}
