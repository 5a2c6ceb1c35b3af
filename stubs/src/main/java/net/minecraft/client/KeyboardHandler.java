/* Stand-in for Minecraft's KeyboardHandler: the system clipboard, here a string kept in memory. */
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public void setClipboard(String text) { clipboard = text; }

    public String getClipboard() { return clipboard; }
}
