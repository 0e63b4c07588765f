// Stand-in for Minecraft's Entity (not served here).
package net.minecraft.world.entity;

public abstract class Entity {}
