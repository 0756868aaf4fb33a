// Stand-in for Minecraft's ServerWorld: see README.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;

public class class_3218 {

    private final MinecraftServer server;
    private final Map<class_2338, class_2680> states = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();

    public class_3218(MinecraftServer server) { this.server = server; }

    public class_2680 method_8320(class_2338 pos) {
        return states.getOrDefault(pos, class_2246.field_10124.method_9564());
    }

    // A sign state brings a sign block entity; any other state removes the one there.
    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        // Flags are ignored and true is always returned; Minecraft returns false when the state
        // does not change.
        states.put(pos, state);
        blockEntities.remove(pos);
        if (state.block() == class_2246.field_10121) blockEntities.put(pos, new class_2625(pos));
        System.out.println("Block at " + pos.x() + " " + pos.y() + " " + pos.z() + " set to " + state.block().name());
        return true;
    }

    public class_2586 method_8321(class_2338 pos) { return blockEntities.get(pos); }

    public void method_8413(class_2338 pos, class_2680 oldState, class_2680 newState, int flags) { }

    public MinecraftServer method_8503() { return server; }
}
