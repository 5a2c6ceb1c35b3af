/*
 * Stand-in for Minecraft's GuiGraphicsExtractor: nothing is drawn; the texts and the rectangles
 * (fills and outlines) it is asked for are recorded, in order, for the stand-in game to print.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    public record Text(int x, int y, int color, String text) {}

    public record Rect(String kind, int x1, int y1, int x2, int y2, int color) {}

    private final int width;
    private final int height;
    private final List<Text> texts = new ArrayList<>();
    private final List<Rect> rects = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }

    public int guiHeight() { return height; }

    public void fill(int x1, int y1, int x2, int y2, int color) { rects.add(new Rect("fill", x1, y1, x2, y2, color)); }

    public void outline(int x1, int y1, int x2, int y2, int color) { rects.add(new Rect("outline", x1, y1, x2, y2, color)); }

    /**
     * The font is ignored here, where Minecraft draws the glyphs with it; only centeredText uses
     * it, to measure the width.
     */
    public void text(Font font, String text, int x, int y, int color) { texts.add(new Text(x, y, color, text)); }

    public void text(Font font, Component text, int x, int y, int color) { text(font, text.getString(), x, y, color); }

    public void centeredText(Font font, Component text, int centerX, int y, int color) {
        String s = text.getString();
        text(font, s, centerX - font.width(s) / 2, y, color);
    }

    public List<Text> texts() { return texts; }

    public List<Rect> rects() { return rects; }
}
