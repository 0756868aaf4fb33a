// Stand-in for Minecraft's Text: see README. key is null for a literal text.
package net.minecraft;

public record class_2561(String key, String fallback) {

    public static class_2561 method_43470(String text) { return new class_2561(null, text); }

    public static class_2561 method_48321(String key, String fallback) { return new class_2561(key, fallback); }

    // The server knows only vanilla's language, so a translatable text gives its fallback here.
    public String getString() { return fallback; }
}
