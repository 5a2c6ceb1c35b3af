/*
 * Stand-in for Minecraft's MinecraftServer (the integrated server): its levels (overworld and the
 * nether), its players, and its task queue. execute runs a task at once on the server thread (the
 * thread that made the server) and queues it from any other thread; tickServer runs one tick:
 * levels (game time, block-entity tickers), then the end-tick listeners, then the queued tasks.
 */
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread = Thread.currentThread();

    public MinecraftServer() {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
    }

    public PlayerList getPlayerList() { return playerList; }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) task.run();
        else tasks.add(task);
    }

    public void tickServer() {
        for (ServerLevel level : levels.values()) level.tick();
        for (ServerTickEvents.EndTick listener : ServerTickEvents.END_SERVER_TICK.listeners()) listener.onEndTick(this);
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
