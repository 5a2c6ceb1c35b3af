/*
 * Holds the shared ARGB color constants and small static helpers that techno screens call to draw
 * text, shorten strings to a pixel width, paint a banded swatch and pick a color for a status
 * message. Nothing keeps state; every helper draws through the GuiGraphicsExtractor passed in.
 */
package com.draronor.techno.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * A tiny design kit used across all techno GUIs: shared colors and small
 * drawing helpers for flat semi-transparent surfaces.
 */
public final class Theme {

    private Theme() {}

    // layered surfaces: the screen outside, the panel body and its header bar
    public static final int OUTSIDE = 0xD8080810;
    public static final int PANEL = 0xF012121C;
    public static final int HEADER = 0xFF171726;
    public static final int BORDER = 0xFF00E5FF;
    public static final int ACCENT = 0xFFFF2D95;
    // text
    public static final int TEXT = 0xFFFFFFFF;
    public static final int MUTED = 0xFF9AA0B5;
    // widget fills + states
    public static final int TRACK = 0xFF2A2A3A;
    public static final int OK = 0xFF39FF88;
    public static final int WARN = 0xFFFFCC00;
    public static final int ERROR = 0xFFFF5555;

    public static void label(GuiGraphicsExtractor g, Font font, String text, int x, int y, int color) {
        g.text(font, Component.literal(text), x, y, color);
    }

    public static void centered(GuiGraphicsExtractor g, Font font, String text, int cx, int y, int color) {
        g.centeredText(font, Component.literal(text), cx, y, color);
    }

    /** Width-safe shortening for narrow columns (avoids overspilling other widgets). */
    public static String fit(Font font, String text, int maxWidth) {
        // Keeps only the leading part of text that fits within maxWidth pixels in the given font;
        // no ellipsis is appended.
        return font.plainSubstrByWidth(text, maxWidth);
    }

    /** A saturated rainbow swatch split into equal vertical bands. */
    public static void rainbowSwatch(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        int[] colors = {0xFF3B30, 0xFF9500, 0xFFCC00, 0x34C759, 0x32ADE6, 0x5856D6, 0xAF52DE};
        for (int i = 0; i < colors.length; i++) {
            // Band edges come from integer division of the running total, so bands butt together
            // and the last one ends exactly at x + w; with w = 10 the edges fall at 0, 1, 2, 4, 5,
            // 7, 8, 10.
            int x1 = x + (w * i) / colors.length;
            int x2 = x + (w * (i + 1)) / colors.length;
            // The array entries carry no alpha byte, so OR-ing in 0xFF000000 makes each band fully
            // opaque.
            g.fill(x1, y, x2, y + h, 0xFF000000 | colors[i]);
        }
    }

    /** Color a status line by its meaning: errors red, confirmations green. */
    public static int statusColor(String message) {
        // Classification is by string prefix only; a null message and any unmatched text fall back
        // to MUTED, and the reload success line built by TechnoCommand, which starts with "JSON
        // recharge", comes out OK.
        if (message == null) return MUTED;
        if (message.startsWith("ERREUR") || message.startsWith("Trop")) return Theme.ERROR;
        if (message.startsWith("Import OK") || message.startsWith("JSON recharge")) return Theme.OK;
        return Theme.MUTED;
    }
}
