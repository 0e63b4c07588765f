// Stand-in for Minecraft's network connection (not served here): frames of (id, bytes) over a
// loopback socket. A payload crosses as the bytes of the codec registered for its type; the other
// ids ("login", "chat", "command") carry UTF-8 text between the stand-in server and client.
package net.minecraft.network;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class Connection {
    /** The payload ids that the peer registered, from its login. */
    public final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final DataInputStream in;
    private final DataOutputStream out;

    public Connection(InputStream in, OutputStream out) {
        this.in = new DataInputStream(new BufferedInputStream(in));
        this.out = new DataOutputStream(new BufferedOutputStream(out));
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type.id().toString());
    }

    public void send(CustomPacketPayload payload) {
        ByteBuf buf = Unpooled.buffer();
        PayloadRegistrar.encode(new FriendlyByteBuf(buf), payload);
        send(payload.type().id().toString(), ByteBufUtil.getBytes(buf));
    }

    public void send(String id, String text) {
        send(id, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Any thread may send; a failed write means the peer is gone, which its reader sees too. */
    public synchronized void send(String id, byte[] data) {
        try {
            out.writeUTF(id);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads frames until the peer goes. A payload registered in inbound is decoded and handled on
     * the main thread, with player as its context; any other frame goes to onText.
     */
    public void readLoop(Map<String, PayloadRegistrar.Registration<?>> inbound, Executor mainThread, Player player,
                         BiConsumer<String, String> onText) throws IOException {
        while (true) {
            String id = in.readUTF();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            PayloadRegistrar.Registration<?> registration = inbound.get(id);
            if (registration != null) registration.receive(data, mainThread, () -> player);
            else onText.accept(id, new String(data, StandardCharsets.UTF_8));
        }
    }
}
