// Stand-in for Minecraft's client (not served here), started in its own game folder:
//   java -cp ... net.minecraft.client.Minecraft [NAME] [PORT]
// It loads the mod, joins the server on loopback (port 25565 by default) with its name and the
// payload ids it registered, prints the chat it gets, and sends each typed "/..." line as a
// command; end of standard input disconnects.
package net.minecraft.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.util.thread.BlockableEventLoop;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class Minecraft extends BlockableEventLoop {
    private static Minecraft instance;
    public LocalPlayer player;
    /** The connection to the server. */
    public Connection connection;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public static void main(String[] args) throws Exception {
        ModLoader.loadMods(Dist.CLIENT);
        Minecraft mc = new Minecraft();
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), args.length > 1 ? Integer.parseInt(args[1]) : 25565);
        Connection c = mc.connection = new Connection(socket.getInputStream(), socket.getOutputStream());
        mc.player = new LocalPlayer();
        List<String> login = new ArrayList<>(List.of(args.length > 0 ? args[0] : "Player"));
        login.addAll(PayloadRegistrar.TO_SERVER.keySet());
        login.addAll(PayloadRegistrar.TO_CLIENT.keySet());
        c.send("login", String.join("\n", login));
        startDaemon("network", () -> {
            try {
                c.readLoop(PayloadRegistrar.TO_CLIENT, mc, mc.player, (id, text) -> {
                    if (id.equals("chat")) mc.execute(() -> mc.player.displayClientMessage(Component.literal(text), false));
                });
            } catch (IOException e) {
                mc.execute(() -> {
                    System.out.println("Disconnected");
                    System.exit(0);
                });
            }
        });
        startDaemon("input", () -> {
            new BufferedReader(new InputStreamReader(System.in)).lines()
                    .filter(line -> line.startsWith("/")).forEach(line -> c.send("command", line.substring(1)));
            mc.execute(() -> System.exit(0));
        });
        mc.runTasks();
    }
}
