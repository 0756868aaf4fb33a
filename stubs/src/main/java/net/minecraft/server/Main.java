// Stand-in for the Minecraft server's console: see README. One command a line; end of input or
// "stop" stops it.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.Loader;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;

public class Main {

    public static void main(String[] args) throws Exception {
        Loader.initServerMods();
        MinecraftServer server = new MinecraftServer();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            String[] words = line.split(" ");
            try {
                switch (words[0]) {
                    case "join" -> {
                        Map<String, String> translations = new HashMap<>();
                        for (int i = 2; i < words.length; i++) {
                            translations.put(words[i].split("=", 2)[0], words[i].split("=", 2)[1]);
                        }
                        server.method_3760().join(words[1], translations);
                    }
                    case "silent" -> server.method_3760().byName(words[1]).silent = true;
                    case "nether" -> server.method_3760().byName(words[1]).world = server.nether;
                    case "leave" -> server.method_3760().byName(words[1]).field_13987
                            .method_52396(class_2561.method_43470("Disconnected"));
                    case "tick" -> {
                        for (int i = Integer.parseInt(words[1]); i > 0; i--) server.tick();
                    }
                    // setblock knows only air, stone and oak_sign, with no namespace, block states
                    // or mode; Minecraft's setblock takes any block and an optional replace,
                    // destroy or keep mode.
                    case "setblock" -> server.world.method_8652(new class_2338(Integer.parseInt(words[1]),
                            Integer.parseInt(words[2]), Integer.parseInt(words[3])), Map.of("air", class_2246.field_10124,
                            "stone", class_2246.field_10340, "oak_sign", class_2246.field_10121).get(words[4]).method_9564(), 3);
                    default -> System.out.println("Unknown command: " + line);
                }
            } catch (RuntimeException e) {
                System.out.println("Bad command: " + line + " (" + e + ")");
            }
        }
    }
}
