// Stand-in for FML's ModConfig (not served here).
package net.neoforged.fml.config;

public class ModConfig {
    public enum Type { COMMON }
}
