// Stand-in for Minecraft's ServerCommandSource: see README.
package net.minecraft;

public class class_2168 { }
