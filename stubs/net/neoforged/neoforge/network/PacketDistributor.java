// Stand-in for NeoForge's PacketDistributor (not served here): sends through the player's or the
// client's connection.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // NeoForge bundles several payloads for a player into one packet. This stub sends each one
        // separately.
        send(player.connection, payload, payloads);
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(Minecraft.getInstance().connection, payload, payloads);
    }

    private static void send(Connection connection, CustomPacketPayload payload, CustomPacketPayload[] payloads) {
        connection.send(payload);
        for (CustomPacketPayload p : payloads) connection.send(p);
    }
}
