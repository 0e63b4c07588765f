/*
 * Sends the whole asset manifest to the client as a list of path, size and SHA-1 entries. The
 * encoder writes a count and then each entry's three fields, and the decoder rebuilds the list in
 * the same order, so both sides must change together.
 */
package net.torvatix.bbssync.net;

import java.util.ArrayList;
import java.util.List;

import net.torvatix.bbssync.manifest.FileEntry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server → client: here is the asset manifest. */
public record ManifestPacket(List<FileEntry> files) implements CustomPacketPayload {
    public static final Type<ManifestPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("bbssync", "manifest"));

    public static final StreamCodec<FriendlyByteBuf, ManifestPacket> CODEC = StreamCodec.of(
            (buf, pkt) -> {
                // The count prefix tells the decoder how many entries follow, so an empty manifest
                // encodes as just 0.
                buf.writeVarInt(pkt.files.size());
                for (FileEntry e : pkt.files) {
                    buf.writeUtf(e.relPath());
                    buf.writeVarLong(e.size());
                    buf.writeUtf(e.sha1());
                }
            },
            buf -> {
                // n sizes the list up front, so a count of 3 reads three path, size and hash
                // triples.
                int n = buf.readVarInt();
                List<FileEntry> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    list.add(new FileEntry(buf.readUtf(), buf.readVarLong(), buf.readUtf()));
                }
                return new ManifestPacket(list);
            }
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
