/*
 * Stand-in for Minecraft's KeyMapping: a named key binding with a default key. Each press the
 * stand-in game gives it (click) queues one click for consumeClick; its translated message is the
 * name of its key.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private final String name;
    private final int key;
    private int clicks;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.key = key;
    }

    public String getName() { return name; }

    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    /** One press of the key. */
    public void click() { clicks++; }

    public Component getTranslatedKeyMessage() { return Component.literal(keyName(key)); }

    private static String keyName(int key) {
        if (key >= 48 && key <= 57 || key >= 65 && key <= 90) return String.valueOf((char) key);
        if (key >= 290 && key <= 314) return "F" + (key - 289);
        return switch (key) {
            case 262 -> "Right";
            case 263 -> "Left";
            case 264 -> "Down";
            case 265 -> "Up";
            case 266 -> "Page Up";
            case 267 -> "Page Down";
            default -> "Not bound";
        };
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) { return new Category(id); }
    }
}
