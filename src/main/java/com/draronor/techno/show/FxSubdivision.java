/*
 * Lists beat subdivisions with a display label and a step count per beat, converts a beat count
 * into a step count, and parses loose names into a value.
 */
package com.draronor.techno.show;

public enum FxSubdivision {
    ONE("1/1", 1),
    HALF("1/2", 2),
    QUARTER("1/4", 4),
    EIGHTH("1/8", 8),
    TRIPLET("1/8T", 3);

    public static final FxSubdivision[] VALUES = values();
    private final java.lang.String label;
    private final int stepsPerBeat;

    private FxSubdivision(java.lang.String label, int stepsPerBeat) {
        this.label = label;
        this.stepsPerBeat = stepsPerBeat;
    }

    public java.lang.String label() {
        return this.label;
    }

    public int stepsPerBeat() {
        return this.stepsPerBeat;
    }

    /**
     * Rounds beats × stepsPerBeat and never returns less than 1. Example: 1.5 beats at EIGHTH
     * gives 12, while 0.1 beats at QUARTER rounds to 0 and becomes 1.
     */
    public int stepsIn(double beats) {
        return Math.max(1, (int)Math.round(beats * this.stepsPerBeat));
    }

    /**
     * Matches the enum name case-insensitively or the label such as "1/8T", then a few spelled-out
     * triplet words; null or any other text falls back to QUARTER.
     */
    public static FxSubdivision byName(java.lang.String name) {
        if (name != null) {
            java.lang.String normalized = name.trim().toUpperCase(java.util.Locale.ROOT);
            for (FxSubdivision value : VALUES) {
                if (value.name().equals(normalized) || value.label.equalsIgnoreCase(name.trim())) {
                    return value;
                }
            }
            if (normalized.equals("TRIOLET") || normalized.equals("TRIOLETS") || normalized.equals("TRIPLETS")) {
                return TRIPLET;
            }
        }
        return QUARTER;
    }
}
