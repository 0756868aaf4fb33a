// Stand-in for the Minecraft server: see README.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3218;
import net.minecraft.class_3324;

public class MinecraftServer {

    public final class_3218 world = new class_3218(this);
    public final class_3218 nether = new class_3218(this);
    private final class_3324 playerManager = new class_3324(this);
    private final class_2170 commandManager = new class_2170(this);
    private final class_2168 commandSource = new class_2168();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private List<Runnable> packets = new ArrayList<>();
    private int ticks;

    public int method_3780() { return ticks; }

    public class_3324 method_3760() { return playerManager; }

    public class_2170 method_3734() { return commandManager; }

    public class_2168 method_3739() { return commandSource; }

    public void execute(Runnable task) { tasks.add(task); }

    // A client packet, handled on the next tick.
    public void receive(Runnable packet) { packets.add(packet); }

    // A tick: the packets that have arrived, the queued tasks (and those they queue), then
    // END_SERVER_TICK.
    public void tick() {
        ticks++;
        List<Runnable> arrived = packets;
        packets = new ArrayList<>();
        arrived.forEach(Runnable::run);
        while (!tasks.isEmpty()) tasks.poll().run();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}
