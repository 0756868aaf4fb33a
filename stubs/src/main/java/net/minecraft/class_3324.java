// Stand-in for Minecraft's PlayerManager: see README.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;

public class class_3324 {

    private final MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();

    public class_3324(MinecraftServer server) { this.server = server; }

    public class_3222 method_14602(UUID uuid) {
        return players.stream().filter(player -> player.method_5667().equals(uuid)).findFirst().orElse(null);
    }

    public class_3222 byName(String name) {
        return players.stream().filter(player -> player.method_5477().getString().equals(name)).findFirst().orElse(null);
    }

    public List<class_3222> method_14571() { return players; }

    // A player joins at spawn with a client that holds these translations.
    public class_3222 join(String name, Map<String, String> translations) {
        class_3222 player = new class_3222(server.world, name, translations);
        players.add(player);
        System.out.println(name + " joined the game");
        // The sender handed to listeners has no methods, so nothing can be sent through it, unlike
        // Fabric API's PacketSender.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, new PacketSender() { }, server);
        return player;
    }
}
