// Stand-in for Minecraft's SignText: see README.
package net.minecraft;

public record class_8242(class_2561... lines) {

    public class_8242 method_49857(int line, class_2561 text) {
        class_2561[] copy = lines.clone();
        copy[line] = text;
        return new class_8242(copy);
    }
}
