/*
 * Registers the /bbssync command tree and hands each subcommand to ServerSync, which owns the
 * shared manifest, root folder and sending. Only rebuild and push need permission level 2, and
 * every handler returns 1.
 */
package net.torvatix.bbssync.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.torvatix.bbssync.server.ServerSync;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Server-side admin commands.
 *
 *  /bbssync            → push your own manifest again (as player)
 *  /bbssync status     → show manifest size & root
 *  /bbssync rebuild    → re-scan the asset folder and rebuild the manifest (async)
 *  /bbssync push       → send the manifest to ALL online players
 */
public final class SyncCommands {
    private SyncCommands() {}

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Plain /bbssync runs pushSelf, and requires hides the admin subcommands from sources
        // below level 2.
        dispatcher.register(Commands.literal("bbssync")
                .executes(SyncCommands::pushSelf)
                .then(Commands.literal("status").executes(SyncCommands::status))
                .then(Commands.literal("rebuild").requires(s -> s.hasPermission(2))
                        .executes(SyncCommands::rebuild))
                .then(Commands.literal("push").requires(s -> s.hasPermission(2))
                        .executes(SyncCommands::pushAll)));
    }

    private static int pushSelf(CommandContext<CommandSourceStack> ctx) {
        // Console and command blocks get the failure reply. The count comes from MANIFEST even if
        // sendManifest skipped a player whose connection lacks the channel.
        if (ctx.getSource().getEntity() instanceof ServerPlayer sp) {
            ServerSync.sendManifest(sp);
            ctx.getSource().sendSuccess(() -> Component.literal(
                    "[BBS Sync] Manifest gesendet (" + ServerSync.MANIFEST.entries().size() + " Dateien)"), false);
        } else {
            ctx.getSource().sendFailure(Component.literal("[BBS Sync] Nur als Spieler nutzbar."));
        }
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> ctx) {
        // Integer division, so 1536 bytes shows 1 KB and anything under 1024 shows 0 KB.
        ctx.getSource().sendSuccess(() -> Component.literal(
                "[BBS Sync] " + ServerSync.MANIFEST.entries().size() + " Dateien, "
                        + (ServerSync.MANIFEST.totalBytes() / 1024) + " KB  root=" + ServerSync.syncRoot()), false);
        return 1;
    }

    private static int rebuild(CommandContext<CommandSourceStack> ctx) {
        // Resolving first lets a changed override apply. The reply is sent before the scan on the
        // io executor finishes, and nothing is pushed to players afterwards.
        ServerSync.resolveRoot();
        ServerSync.rebuildAsync();
        ctx.getSource().sendSuccess(() -> Component.literal(
                "[BBS Sync] Manifest wird neu aufgebaut..."), true);
        return 1;
    }

    private static int pushAll(CommandContext<CommandSourceStack> ctx) {
        // One-element array because the lambda can only capture an effectively final local. The
        // tally includes players that sendManifest skips.
        int[] count = {0};
        for (ServerPlayer sp : ctx.getSource().getServer().getPlayerList().getPlayers()) {
            ServerSync.sendManifest(sp);
            count[0]++;
        }
        // true also relays the message to other operators, unlike the status reply.
        ctx.getSource().sendSuccess(() -> Component.literal(
                "[BBS Sync] Manifest an " + count[0] + " Spieler gesendet"), true);
        return 1;
    }
}
