/*
 * A single static flag: setPools writes it, and LightPoolBlockRenderer reads it through
 * poolsEnabled each time it submits.
 */
package com.draronor.techno.client.render;

/**
 * Client-side toggle for drawing the light pools stage lights throw onto nearby surfaces. Off by
 * default and not persisted; volatile so a change is seen across threads.
 */
public final class LightPoolSettings {

    private static volatile boolean pools = false;

    private LightPoolSettings() {
    }

    public static boolean poolsEnabled() {
        return pools;
    }

    public static void setPools(boolean enabled) {
        pools = enabled;
    }
}
