/*
 * Stand-in for Minecraft's KeyEvent: a key press on a screen (GLFW key code, scan code, modifier
 * bits), with the tests screens make on it.
 */
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    /** 0-9 for a digit key (top row or keypad), otherwise -1. */
    public int getDigit() {
        if (key >= 48 && key <= 57) return key - 48;
        if (key >= 320 && key <= 329) return key - 320;
        return -1;
    }

    public boolean isEscape() { return key == 256; }

    public boolean isLeft() { return key == 263; }

    public boolean isRight() { return key == 262; }

    public boolean isUp() { return key == 265; }

    public boolean isDown() { return key == 264; }

    /** Enter, keypad enter or space. */
    public boolean isConfirmation() { return key == 257 || key == 335 || key == 32; }
}
