// Stand-in for Minecraft's Player (not served here).
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {}
