// Stand-in for FML's mod loading (not served here), the part the stand-in server and client
// share: set the dist, build the mod bus, construct the mod with its container, and post the
// payload registration on the mod bus.
package net.neoforged.fml;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.torvatix.bbssync.BbsServerSync;

public final class ModLoader {
    private ModLoader() {}

    public static void loadMods(Dist dist) {
        FMLEnvironment.dist = dist;
        IEventBus modBus = BusBuilder.builder().build();
        new BbsServerSync(modBus, new ModContainer(BbsServerSync.MODID));
        modBus.post(new RegisterPayloadHandlersEvent());
    }
}
