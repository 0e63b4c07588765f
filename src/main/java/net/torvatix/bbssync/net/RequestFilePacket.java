/*
 * Names one file, by its path relative to the sync root, that the client asks the server to stream
 * back as FileChunkPacket replies.
 */
package net.torvatix.bbssync.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client → server: "I need this file". */
public record RequestFilePacket(String relPath) implements CustomPacketPayload {
    public static final Type<RequestFilePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("bbssync", "request_file"));

    /**
     * Only the path string travels, and ServerSync resolves it and checks it against the root
     * before reading.
     */
    public static final StreamCodec<FriendlyByteBuf, RequestFilePacket> CODEC = StreamCodec.of(
            (buf, pkt) -> buf.writeUtf(pkt.relPath),
            buf -> new RequestFilePacket(buf.readUtf())
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
