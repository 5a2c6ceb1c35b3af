/*
 * Stand-in for blaze3d's InputConstants: the key codes the mod names and isKeyDown, which asks the
 * stand-in window whether the console holds that key (a modifier given to the console's press).
 */
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_G = 71;
    public static final int KEY_RETURN = 257;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_NUMPADENTER = 335;

    private InputConstants() {}

    public enum Type { KEYSYM }

    public static boolean isKeyDown(Window window, int key) { return window.isKeyDown(key); }
}
