// Stand-in for Minecraft's ServerPlayerEntity and its client: see README.
package net.minecraft;

import java.util.Map;
import java.util.UUID;

public class class_3222 {

    public final class_3244 field_13987 = new class_3244(this);
    public class_3218 world;
    private final String name;
    private final UUID uuid;
    // The client: the translations its mods provide (none for a vanilla client). A silent client
    // never answers.
    private final Map<String, String> translations;
    public boolean silent;
    boolean disconnected;
    private class_2625 openSign;

    public class_3222(class_3218 world, String name, Map<String, String> translations) {
        this.world = world;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(name.getBytes());
        this.translations = translations;
    }

    public UUID method_5667() { return uuid; }

    public class_2561 method_5477() { return class_2561.method_43470(name); }

    public class_3218 method_51469() { return world; }

    // Players stand at spawn.
    public class_2338 method_24515() { return new class_2338(0, 64, 0); }

    public boolean method_14239() { return disconnected; }

    public void method_7311(class_2625 sign, boolean front) { openSign = sign; }

    // On closing the editor the client sends the front lines as it renders them; the packet
    // reaches the handler on a later tick, as over a network.
    public void method_7346() {
        class_2625 sign = openSign;
        openSign = null;
        if (sign == null || silent) return;
        String[] lines = new String[4];
        for (int i = 0; i < 4; i++) {
            class_2561 line = sign.frontText.lines()[i];
            lines[i] = line.key() == null ? line.fallback() : translations.getOrDefault(line.key(), line.fallback());
        }
        world.method_8503().receive(() -> {
            if (!disconnected) field_13987.method_12071(new class_2877(sign.pos, lines));
        });
    }

    public void method_64398(class_2561 message) { System.out.println("[to " + name + "] " + message.getString()); }
}
