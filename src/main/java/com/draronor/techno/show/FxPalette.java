/*
 * Named colour sets that map a target's index and a rotating offset to a packed RGB colour. byName
 * finds a palette by its enum name or label.
 */
package com.draronor.techno.show;

public enum FxPalette {
    WARM("Warm", 0xff7a18, 0xffb43c, 0xffd36a, 0xe04a1a),
    COLD("Cold", 0x2e6bff, 0x2bd4ff, 0x8a5cff, 0x1b3fa0),
    UV("UV", 0x8a2be2, 0xb44cff, 0x5a1fa0),
    SUNSET("Sunset", 0xff5e5b, 0xff9e4f, 0xffc857, 0xc44569),
    CLUB("Club", 0xff2e88, 0x00e5ff, 0xffe600, 0x7a00ff),
    MONO("Mono", 0xffffff, 0xf2f2f2, 0xd9d9d9),
    RGB("RGB libre");

    public static final FxPalette[] VALUES = values();

    private final String label;
    private final int[] colors;

    FxPalette(String label, int... colors) {
        this.label = label;
        this.colors = colors;
    }

    public String label() {
        return label;
    }

    /**
     * RGB, or a palette with no colours, spreads hues across the group instead of picking from a
     * list.
     */
    public int colorAt(int index, int size, double offset) {
        if (this == RGB || colors.length == 0) {
            return Rgb.hsv((float) ((offset + index / (double) Math.max(1, size)) % 1.0D), 0.9F, 1.0F);
        }
        // The offset rotates the list: with 4 colours and offset 0.6 the shift is 2, so index 3
        // picks colour (3 + 2) mod 4 = 1.
        int shift = (int) Math.floor(offset * colors.length);
        return colors[Math.floorMod(index + shift, colors.length)] & 0xffffff;
    }

    /**
     * Case-insensitive, trimmed match on the enum name or label; blank, null or unknown input
     * returns null.
     */
    public static FxPalette byName(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        for (FxPalette palette : VALUES) {
            if (palette.name().equalsIgnoreCase(value.trim())
                    || palette.label.equalsIgnoreCase(value.trim())) {
                return palette;
            }
        }
        return null;
    }
}
