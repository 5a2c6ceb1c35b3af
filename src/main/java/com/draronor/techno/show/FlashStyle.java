/*
 * Chooses between a simple decaying flash and a strobe for a single display, and parses stored
 * text back into a style.
 */
package com.draronor.techno.show;

/**
 * Style de déclenchement d'un flash individuel, réglable par display :
 * décroissance simple ou strobe. Le mode choisit QUAND ça part, le style
 * QUOI.
 */
public enum FlashStyle {

    FLASH("Flash"),
    STROBE("Strobe");

    private static final FlashStyle[] VALUES = values();

    private final String label;

    FlashStyle(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public FlashStyle next() {
        // Toggles between FLASH and STROBE.
        return VALUES[(ordinal() + 1) % VALUES.length];
    }

    public static FlashStyle byName(String value) {
        if (value != null) {
            for (FlashStyle style : VALUES) {
                // Matches ignoring case but without trimming, so padded text, null and unknown
                // names all fall back to FLASH.
                if (style.name().equalsIgnoreCase(value)) {
                    return style;
                }
            }
        }
        return FLASH;
    }
}
