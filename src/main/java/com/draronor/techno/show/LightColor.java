/*
 * Maps the sixteen dye indexes to a label and a packed 0xRRGGBB value, and offers index lookup,
 * clamping, cycling and nearest-colour matching.
 */
package com.draronor.techno.show;

public enum LightColor {
    WHITE(0, "Blanc", 15921906),
    ORANGE(1, "Orange", 16351261),
    MAGENTA(2, "Magenta", 13061821),
    LIGHT_BLUE(3, "Bleu clair", 3847130),
    YELLOW(4, "Jaune", 16701501),
    LIME(5, "Vert clair", 8439583),
    PINK(6, "Rose", 15961002),
    GRAY(7, "Gris", 4673362),
    LIGHT_GRAY(8, "Gris clair", 10329495),
    CYAN(9, "Cyan", 1481884),
    PURPLE(10, "Violet", 8991416),
    BLUE(11, "Bleu", 3949738),
    BROWN(12, "Marron", 8606770),
    GREEN(13, "Vert", 6192150),
    RED(14, "Rouge", 11546150),
    BLACK(15, "Noir", 1908001);

    public static final LightColor[] VALUES = LightColor.values();
    private final int index;
    private final java.lang.String label;
    private final int rgb;

    private LightColor(int index, java.lang.String label, int rgb) {
        this.index = index;
        this.label = label;
        this.rgb = rgb;
    }

    public int index() {
        return this.index;
    }

    public java.lang.String label() {
        return this.label;
    }

    public int rgb() {
        return this.rgb;
    }

    public static LightColor byIndex(int index) {
        // Wraps rather than clamps: index 16 gives WHITE and -1 gives BLACK.
        return VALUES[Math.floorMod(index, VALUES.length)];
    }

    /**
     * Picks the entry with the smallest squared RGB distance; only a strictly smaller distance
     * replaces the current best, so ties go to the earlier entry.
     */
    public static LightColor nearest(int rgb) {
        int targetR = rgb >> 16 & 0xFF;
        int targetG = rgb >> 8 & 0xFF;
        int targetB = rgb & 0xFF;
        LightColor best = WHITE;
        long bestDistance = Long.MAX_VALUE;
        for (LightColor color : VALUES) {
            int r = color.rgb >> 16 & 0xFF;
            int g = color.rgb >> 8 & 0xFF;
            int b = color.rgb & 0xFF;
            // The differences are widened to long before squaring, and the sum is at most 3 ×
            // 255², which is well inside range.
            long dr = targetR - r;
            long dg = targetG - g;
            long db = targetB - b;
            long distance = dr * dr + dg * dg + db * db;
            if (distance >= bestDistance) continue;
            bestDistance = distance;
            best = color;
        }
        return best;
    }

    /**
     * Clamps rather than wraps, unlike byIndex: 20 becomes 15 and -3 becomes 0.
     */
    public static int clamp(int index) {
        return Math.max(0, Math.min(VALUES.length - 1, index));
    }

    /**
     * Cycles through the indexes and wraps 15 to 0; an out-of-range input is clamped first, so 99
     * becomes 15 and then 0.
     */
    public static int next(int index) {
        return (LightColor.clamp(index) + 1) % VALUES.length;
    }
}
