/*
 * Mod entry point that wires the sync feature into the loader. The constructor attaches the
 * payload listener to the mod bus, registers the common config spec, and puts the server sync and
 * command handlers on the game event bus. Payload registration declares one serverbound request
 * payload and two clientbound payloads, the manifest and the file chunk. On the client
 * distribution the clientbound payloads go to ClientSync; otherwise they get a no-op handler, so
 * both sides register the same channel layout.
 */
package net.torvatix.bbssync;

import com.mojang.logging.LogUtils;

import net.torvatix.bbssync.client.ClientSync;
import net.torvatix.bbssync.command.SyncCommands;
import net.torvatix.bbssync.net.FileChunkPacket;
import net.torvatix.bbssync.net.ManifestPacket;
import net.torvatix.bbssync.net.RequestFilePacket;
import net.torvatix.bbssync.server.ServerSync;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

/**
 * Server-authoritative BBS asset synchroniser.
 *
 * Flow:
 *   server sends ManifestPacket
 *   client diffs against local folder -> RequestFilePacket(relPath)
 *   server streams FileChunkPackets -> ClientSync writes file
 *   when all needed files are written -> BBS reload
 *
 * All payload registration happens in
 * {@link #registerPayloads} on {@link RegisterPayloadHandlersEvent}.
 */
@Mod(BbsServerSync.MODID)
public class BbsServerSync {
    public static final String MODID = "bbssync";
    public static final Logger LOGGER = LogUtils.getLogger();

    public BbsServerSync(IEventBus modBus, ModContainer container) {
        // registerPayloads runs only when the loader fires RegisterPayloadHandlersEvent on the mod
        // bus, so it is attached as a listener rather than called directly.
        modBus.addListener(this::registerPayloads);
        container.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        NeoForge.EVENT_BUS.register(ServerSync.class);
        NeoForge.EVENT_BUS.register(SyncCommands.class);
        LOGGER.info("[bbssync] initialized (dist={})", FMLEnvironment.dist);
    }

    private void registerPayloads(final RegisterPayloadHandlersEvent event) {
        // Version "1" is the channel version, and optional() lets connections to peers without
        // this mod go ahead instead of being rejected.
        final PayloadRegistrar r = event.registrar("1").optional();
        r.playToServer(RequestFilePacket.TYPE,  RequestFilePacket.CODEC,  ServerSync::handleRequest);
        // The branch keeps the dedicated server from referencing ClientSync, which imports
        // client-only Minecraft classes.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            r.playToClient(ManifestPacket.TYPE,  ManifestPacket.CODEC,  ClientSync::handleManifest);
            r.playToClient(FileChunkPacket.TYPE, FileChunkPacket.CODEC, ClientSync::handleChunk);
        } else {
            // Registering the same types with an empty handler keeps the registered payload set
            // the same as on the client.
            r.playToClient(ManifestPacket.TYPE,  ManifestPacket.CODEC,  BbsServerSync::ignoreClientbound);
            r.playToClient(FileChunkPacket.TYPE, FileChunkPacket.CODEC, BbsServerSync::ignoreClientbound);
        }
    }

    /** On a dedicated server clientbound payloads are ignored. */
    private static void ignoreClientbound(CustomPacketPayload payload, IPayloadContext ctx) {}
}
