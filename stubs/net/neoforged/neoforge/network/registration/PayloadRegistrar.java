// Stand-in for NeoForge's PayloadRegistrar (not served here): the codec and handler of each
// payload id, for the payloads a server receives and those a client receives.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    public static final Map<String, Registration<?>> TO_SERVER = new ConcurrentHashMap<>();
    public static final Map<String, Registration<?>> TO_CLIENT = new ConcurrentHashMap<>();

    public record Registration<T extends CustomPacketPayload>(StreamCodec<? super FriendlyByteBuf, T> codec,
                                                              IPayloadHandler<T> handler) {
        /** Decodes the payload and runs its handler on the receiving side's main thread. */
        public void receive(byte[] data, Executor mainThread, IPayloadContext context) {
            T payload = codec.decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(data)));
            mainThread.execute(() -> handler.handle(payload, context));
        }
    }

    public PayloadRegistrar optional() {
        // A no-op here; NeoForge marks these payloads optional so a peer lacking them can still
        // connect.
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_SERVER.put(type.id().toString(), new Registration<>(codec, handler));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        TO_CLIENT.put(type.id().toString(), new Registration<>(codec, handler));
        return this;
    }

    /** Writes the payload with the codec registered for its type. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void encode(FriendlyByteBuf buf, CustomPacketPayload payload) {
        String id = payload.type().id().toString();
        Registration<?> registration = TO_CLIENT.containsKey(id) ? TO_CLIENT.get(id) : TO_SERVER.get(id);
        ((StreamCodec) registration.codec()).encode(buf, payload);
    }
}
