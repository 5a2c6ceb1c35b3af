/*
 * Names where a fixture takes its timing from, and parses or cycles that choice.
 */
package com.draronor.techno.show;

public enum LightMode {
    AUTO("Auto"),
    AUDIO("Audio"),
    BPM("BPM");

    public static final LightMode[] VALUES = LightMode.values();
    private final java.lang.String label;

    private LightMode(java.lang.String label) {
        this.label = label;
    }

    public java.lang.String label() {
        return this.label;
    }

    public LightMode next() {
        return VALUES[(this.ordinal() + 1) % VALUES.length];
    }

    /**
     * Matching ignores case; MUSIC and MUSIQUE are aliases for AUDIO, and null or unknown text
     * gives AUTO.
     */
    public static LightMode byName(java.lang.String value) {
        if (value != null) {
            if ("MUSIC".equalsIgnoreCase(value) || "MUSIQUE".equalsIgnoreCase(value)) {
                return AUDIO;
            }
            for (LightMode mode : VALUES) {
                if (!mode.name().equalsIgnoreCase(value)) continue;
                return mode;
            }
        }
        return AUTO;
    }

    /**
     * Only AUTO looks at the show mode: BPM stays BPM, TEMPS becomes TIME, and anything else,
     * including null, gives AUDIO. TIME is returned as a string and has no constant in this enum.
     */
    public java.lang.String resolve(java.lang.String showMode) {
        if (this != AUTO) {
            return this.name();
        }
        if ("BPM".equalsIgnoreCase(showMode)) {
            return "BPM";
        }
        if ("TEMPS".equalsIgnoreCase(showMode)) {
            return "TIME";
        }
        return "AUDIO";
    }
}
