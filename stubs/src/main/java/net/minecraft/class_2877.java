// Stand-in for Minecraft's UpdateSignC2SPacket: see README.
package net.minecraft;

public record class_2877(class_2338 method_12510, String[] method_12508) { }
