// Stand-in for Minecraft's Block: see README.
package net.minecraft;

public record class_2248(String name) {

    public class_2680 method_9564() { return new class_2680(this); }
}
