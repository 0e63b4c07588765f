// Stand-in for NeoForge's IPayloadContext (not served here): the player whose connection carried the payload.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

@FunctionalInterface
public interface IPayloadContext {
    Player player();
}
