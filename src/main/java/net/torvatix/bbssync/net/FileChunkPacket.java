/*
 * Carries one slice of a requested file to the client. ServerSync sends total 0 with empty data to
 * mean the file can't be delivered, and chunk 0 of 1 with empty data for an empty file.
 */
package net.torvatix.bbssync.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server → client: one chunk of a requested file. */
public record FileChunkPacket(String relPath, int chunkIndex, int totalChunks, byte[] data)
        implements CustomPacketPayload {
    public static final Type<FileChunkPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("bbssync", "file_chunk"));

    /**
     * Field order must match the decoder below, and the byte array carries its own length prefix.
     */
    public static final StreamCodec<FriendlyByteBuf, FileChunkPacket> CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeUtf(pkt.relPath);
                buf.writeVarInt(pkt.chunkIndex);
                buf.writeVarInt(pkt.totalChunks);
                buf.writeByteArray(pkt.data);
            },
            buf -> new FileChunkPacket(buf.readUtf(), buf.readVarInt(), buf.readVarInt(), buf.readByteArray())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
