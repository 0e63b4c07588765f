// Stand-in for Minecraft's ServerPlayer (not served here): a joined client and its connection.
package net.minecraft.server.level;

import net.minecraft.network.Connection;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final Connection connection;

    public ServerPlayer(Connection connection) {
        this.connection = connection;
    }
}
