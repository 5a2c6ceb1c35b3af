/*
 * Stand-in for Minecraft's Minecraft (the client): one per JVM, holding the open screen, the local
 * player and the client level, a fixed-width font, a 640 x 360 window (the GUI size), the clipboard,
 * the game renderer and a task queue. setScreen removes the old screen, then initialises the new
 * one at the window size. execute runs a task at once on the client thread (the thread that last
 * connected) and queues it from any other. tick is one client tick: queued tasks, the screen's
 * tick, the end-tick listeners, then the keys the stand-in game held are let go.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final Window window = new Window(640, 360);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread = Thread.currentThread();

    public static Minecraft getInstance() { return INSTANCE; }

    public void setScreen(Screen next) {
        Screen old = screen;
        if (old != null) old.removed();
        screen = next;
        if (next != null) next.init(window.getWidth(), window.getHeight());
    }

    public Window getWindow() { return window; }

    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else tasks.add(task);
    }

    /** The stand-in game joins a world: the calling thread becomes the client thread. */
    public void connect(LocalPlayer player, ClientLevel level) {
        thread = Thread.currentThread();
        tasks.clear();
        this.player = player;
        this.level = level;
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public void tick() {
        runTasks();
        if (screen != null) screen.tick();
        for (ClientTickEvents.EndTick listener : ClientTickEvents.END_CLIENT_TICK.listeners()) listener.onEndTick(this);
        window.releaseKeys();
    }
}
