// Stand-in for Minecraft's ServerPlayNetworkHandler: see README.
package net.minecraft;

import java.util.Arrays;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;

public class class_3244 {

    public class_3222 field_14140;

    public class_3244(class_3222 player) { field_14140 = player; }

    public void method_52396(class_2561 reason) {
        if (field_14140.disconnected) return;
        field_14140.disconnected = true;
        MinecraftServer server = field_14140.method_51469().method_8503();
        server.method_3760().method_14571().remove(field_14140);
        System.out.println(field_14140.method_5477().getString() + " left the game: " + reason.getString());
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, server);
    }

    // The sign-update handler.
    public void method_12071(class_2877 packet) {
        // Only prints the packet; Minecraft's handler filters the lines and writes them to the
        // sign.
        System.out.println(field_14140.method_5477().getString() + " sent sign " + packet.method_12510()
                + ": " + Arrays.toString(packet.method_12508()));
    }
}
