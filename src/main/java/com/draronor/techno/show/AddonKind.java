/*
 * Enumerates the kinds of decorative add-on that can be placed. Each kind carries a fixed row of
 * defaults that AddonSpec reads when it creates or normalizes a spec: key, label, family, light
 * level, palette colour, optional exact RGB, beam flag, segments, range, spread, speed, idle and
 * flash flags. Lookups by key, enum name or ordinal never fail, because unknown input resolves to
 * WASH.
 */
package com.draronor.techno.show;

/** Decorative light add-ons and their default settings. */
public enum AddonKind {
    /**
     * Arguments follow the constructor order: key, label, family, light level, default colour
     * index, default RGB (-1 for none), beams, segments, range, spread, speed, idle-lit, flashes.
     */
    SUNSTRIP("led_bar", "Barre LED", "B", 8, 14, -1, true, 4, 8, 0.55, 8, true, false),
    WASH("wash_light", "Wash light", "W", 10, 3, -1, true, 1, 14, 2.4, 0, true, false),
    BLINDER("blinder", "Blinder", "F", 15, 0, -1, true, 1, 7, 2.6, 0, false, true),
    CEILING("ceiling_light", "Plafonnier", "W", 15, 0, -1, false, 0, 0, 1.0, 0, true, false),
    WALL("wall_light", "Applique murale", "W", 12, 4, -1, false, 0, 0, 1.0, 0, true, false),
    FLOOR_LAMP("floor_lamp", "Lampe sur pied", "W", 12, 8, -1, false, 0, 0, 1.0, 0, true, false),
    STRIP("led_strip", "Ruban LED", "B", 12, 5, -1, false, 0, 0, 1.0, 6, true, false),
    GARLAND("garland", "Guirlande", "B", 8, 0, -1, true, 5, 2, 0.25, 4, true, false),
    DISCO_BALL("disco_ball", "Boule a facettes", "E", 6, 0, -1, true, 12, 12, 0.30, 6, true, false),
    WORKLIGHT("worklight", "Lampe de chantier", "W", 15, 0, -1, true, 1, 26, 1.9, 0, true, false),
    UV("uv_lamp", "Lampe UV", "W", 10, 10, 0x8A2BE2, true, 1, 16, 0.45, 0, true, false),
    BEACON("beacon", "Gyrophare", "E", 12, 14, -1, true, 1, 20, 1.2, 6, false, false),
    EXIT("exit_light", "Lampe de secours", "W", 8, 13, -1, false, 0, 0, 1.0, 0, true, false);

    /**
     * Cached once, since values() builds a new array on every call. byKey and byOrdinal share it,
     * so callers must not write into it.
     */
    public static final AddonKind[] VALUES = values();

    private final String key;
    private final String label;
    private final String family;
    private final int lightLevel;
    private final int defaultColor;
    private final int defaultRgb;
    private final boolean beams;
    private final int segments;
    private final double defaultRange;
    private final double defaultSpread;
    private final int defaultSpeed;
    private final boolean idleLit;
    private final boolean flashes;

    AddonKind(String key, String label, String family, int lightLevel, int defaultColor, int defaultRgb, boolean beams, int segments,
            double defaultRange, double defaultSpread, int defaultSpeed, boolean idleLit, boolean flashes) {
        this.key = key;
        this.label = label;
        this.family = family;
        this.lightLevel = lightLevel;
        this.defaultColor = defaultColor;
        this.defaultRgb = defaultRgb;
        this.beams = beams;
        this.segments = segments;
        this.defaultRange = defaultRange;
        this.defaultSpread = defaultSpread;
        this.defaultSpeed = defaultSpeed;
        this.idleLit = idleLit;
        this.flashes = flashes;
    }

    public String key() {
        return key;
    }

    public String label() {
        return label;
    }

    public String family() {
        return family;
    }

    public int lightLevel() {
        return lightLevel;
    }

    public int defaultColor() {
        return defaultColor;
    }

    public int defaultRgb() {
        return defaultRgb;
    }

    public boolean beams() {
        return beams;
    }

    public int segments() {
        return segments;
    }

    public double defaultRange() {
        return defaultRange;
    }

    public double defaultSpread() {
        return defaultSpread;
    }

    public int defaultSpeed() {
        return defaultSpeed;
    }

    public boolean idleLit() {
        return idleLit;
    }

    public boolean flashes() {
        return flashes;
    }

    /**
     * Rotation is tied to these two constants by identity rather than to a constructor argument,
     * so a new rotating kind must be added here.
     */
    public boolean rotating() {
        return this == DISCO_BALL || this == BEACON;
    }

    public boolean wallOnly() {
        return this == WALL;
    }

    /** Looks a kind up by key or enum name, ignoring case; falls back to WASH. */
    public static AddonKind byKey(String name) {
        if (name != null) {
            for (AddonKind kind : VALUES) {
                // Matches either the stored key, such as "disco_ball", or the constant name, such
                // as "DISCO_BALL", ignoring case. The first match in declaration order wins.
                if (kind.key.equalsIgnoreCase(name) || kind.name().equalsIgnoreCase(name)) {
                    return kind;
                }
            }
        }
        // Null, empty or unrecognised names all land here, so a spec with a bad type string acts
        // as a wash light.
        return WASH;
    }

    public static AddonKind byOrdinal(int ordinal) {
        // Any out-of-range ordinal, negative ones included, gives WASH. Ordinals follow
        // declaration order, so reordering the constants changes what stored ordinals mean.
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : WASH;
    }
}
