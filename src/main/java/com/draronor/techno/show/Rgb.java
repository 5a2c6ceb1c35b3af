/*
 * Packed 0xRRGGBB colour helpers shared by the specs, the show engine and the screens. A negative
 * value means "no custom colour" and survives clamp as -1; every colour made here is a plain
 * 24-bit value with no alpha byte.
 */
package com.draronor.techno.show;

import java.util.Locale;
import java.util.Random;

public final class Rgb {
    private Rgb() {}

    /** -1 for any negative value, otherwise the low 24 bits. */
    public static int clamp(int rgb) {
        return rgb < 0 ? -1 : rgb & 0xFFFFFF;
    }

    /** Hue as a fraction of a full turn (wrapped into 0..1), saturation and value 0..1. */
    public static int hsv(float h, float s, float v) {
        float hue = (float) (h - Math.floor(h));
        float sat = Math.max(0F, Math.min(1F, s));
        float val = Math.max(0F, Math.min(1F, v));
        float sector = hue * 6F;
        int i = (int) Math.floor(sector) % 6;
        float f = sector - (float) Math.floor(sector);
        float p = val * (1F - sat);
        float q = val * (1F - sat * f);
        float t = val * (1F - sat * (1F - f));
        float r, g, b;
        switch (i) {
            case 0 -> { r = val; g = t; b = p; }
            case 1 -> { r = q; g = val; b = p; }
            case 2 -> { r = p; g = val; b = t; }
            case 3 -> { r = p; g = q; b = val; }
            case 4 -> { r = t; g = p; b = val; }
            default -> { r = val; g = p; b = q; }
        }
        return (Math.round(r * 255F) << 16) | (Math.round(g * 255F) << 8) | Math.round(b * 255F);
    }

    /** A vivid colour: random hue, the same saturation as the desk's own random RGB action. */
    public static int random(Random random) {
        return hsv(random.nextFloat(), 0.85F, 1.0F);
    }

    /** "#RRGGBB", six uppercase digits of the low 24 bits. */
    public static String hex(int rgb) {
        return String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF);
    }
}
