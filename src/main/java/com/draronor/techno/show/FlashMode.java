/*
 * Names which clock triggers a flash display and parses stored text into a mode, defaulting to
 * MANUAL.
 */
package com.draronor.techno.show;

import java.util.Locale;

/**
 * Mode d'un BlockDisplay flash : quel métronome le déclenche.
 */
public enum FlashMode {

    /** Jamais de déclenchement auto. */
    MANUAL("Manuel"),
    /** Déclenche tous les N temps. */
    BPM("BPM"),
    /** Déclenche sur la musique. */
    AUDIO("Musique");

    private static final FlashMode[] VALUES = values();

    private final String label;

    FlashMode(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public FlashMode next() {
        // Cycles MANUAL → BPM → AUDIO → MANUAL.
        return VALUES[(ordinal() + 1) % VALUES.length];
    }

    public static FlashMode byName(String value) {
        if (value == null) {
            return MANUAL;
        }
        String trimmed = value.trim();
        for (FlashMode mode : VALUES) {
            if (mode.name().equalsIgnoreCase(trimmed)) {
                return mode;
            }
        }
        // After exact names, lower-cased aliases map to AUDIO; Locale.ROOT keeps the lowering
        // independent of the default locale. Null and any other text give MANUAL, so unknown input
        // never fires automatically.
        return switch (trimmed.toLowerCase(Locale.ROOT)) {
            case "musique", "music", "audio", "kick", "son" -> AUDIO;
            default -> MANUAL;
        };
    }
}
