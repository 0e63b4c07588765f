/*
 * Encodes each of the three packet types with its codec, decodes it again, and checks that the
 * result equals the input and that no bytes were left unread.
 */
package net.torvatix.bbssync.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.torvatix.bbssync.manifest.FileEntry;
import org.junit.jupiter.api.Test;

class PacketCodecTest {
    @Test
    void packetsComeBackEqualThroughTheirCodecs() {
        // A size of 5,000,000,000 is beyond int range, the "ä" needs more than one byte in UTF-8,
        // and empty.txt has size 0.
        ManifestPacket manifest = new ManifestPacket(List.of(
                new FileEntry("models/äpfel.json", 5_000_000_000L, "a9993e364706816aba3e25717850c26c9cd0d89d"),
                new FileEntry("empty.txt", 0, "da39a3ee5e6b4b0d3255bfef95601890afd80709")));
        assertEquals(manifest, roundTrip(ManifestPacket.CODEC, manifest));

        RequestFilePacket request = new RequestFilePacket("models/robot/model.json");
        assertEquals(request, roundTrip(RequestFilePacket.CODEC, request));

        FileChunkPacket chunk = new FileChunkPacket("big.png", 2, 300, new byte[] {1, -2, 3});
        // Arrays' equals compares identity, so the bytes are compared with assertArrayEquals and
        // the other fields as a list; -2 checks that negative bytes keep their sign.
        FileChunkPacket back = roundTrip(FileChunkPacket.CODEC, chunk);
        assertEquals(List.of("big.png", 2, 300), List.of(back.relPath(), back.chunkIndex(), back.totalChunks()));
        assertArrayEquals(chunk.data(), back.data());
    }

    /** Encodes and decodes the value, and checks that the decoder read every byte. */
    private static <T> T roundTrip(StreamCodec<FriendlyByteBuf, T> codec, T value) {
        ByteBuf raw = Unpooled.buffer();
        codec.encode(new FriendlyByteBuf(raw), value);
        // Decoding reads from the same buffer the encoder wrote into.
        T back = codec.decode(new FriendlyByteBuf(raw));
        // Bytes left over would mean the decoder read less than the encoder wrote.
        assertEquals(0, raw.readableBytes());
        return back;
    }
}
