// Stand-in for Minecraft's LocalPlayer (not served here): chat lines go to standard output.
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public void displayClientMessage(Component message, boolean overlay) {
        // overlay is ignored here. Minecraft shows overlay text above the hotbar, not in chat.
        System.out.println("[CHAT] " + message.getString());
    }
}
