// Stand-in for Minecraft's Blocks: see README.
package net.minecraft;

public class class_2246 {

    public static final class_2248 field_10124 = new class_2248("air");
    public static final class_2248 field_10340 = new class_2248("stone");
    public static final class_2248 field_10121 = new class_2248("oak_sign");
}
