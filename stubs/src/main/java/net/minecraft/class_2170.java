// Stand-in for Minecraft's CommandManager: see README. It knows "ban NAME REASON", which
// disconnects that player with the reason.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_2170 {

    private final MinecraftServer server;

    public class_2170(MinecraftServer server) { this.server = server; }

    public void method_44252(class_2168 source, String command) {
        System.out.println("Command: " + command);
        String[] words = command.split(" ", 3);
        class_3222 player = words[0].equals("ban") ? server.method_3760().byName(words[1]) : null;
        if (player != null) player.field_13987.method_52396(class_2561.method_43470(words[2]));
    }
}
