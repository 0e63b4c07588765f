// Stand-in for NeoForge's Dist (not served here): which program the mod runs in.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
