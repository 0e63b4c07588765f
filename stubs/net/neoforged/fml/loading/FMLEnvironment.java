// Stand-in for FML's FMLEnvironment (not served here): set by the loader before the mod is built.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist;
}
