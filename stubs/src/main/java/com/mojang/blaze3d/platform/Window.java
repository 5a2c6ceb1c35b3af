/*
 * Stand-in for blaze3d's Window: a fixed size (the GUI is drawn at that size, scale 1) and the keys
 * the stand-in game holds down; the client tick lets them go once it has run.
 */
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Window {
    private final int width;
    private final int height;
    private final Set<Integer> held = ConcurrentHashMap.newKeySet();

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public boolean isKeyDown(int key) { return held.contains(key); }

    /** The stand-in game holds a key down. */
    public void holdKey(int key) { held.add(key); }

    public void releaseKeys() { held.clear(); }
}
