/*
 * Lists the self-animating beam movements, each with a display label and description. next cycles
 * in declaration order, and byName resolves stored strings, falling back to SWEEP.
 */
package com.draronor.techno.show;

/** Self-animating movement of a moving-head/laser beam. */
public enum BeamPattern {
    STATIC("Fixe", "Faisceau fixe"),
    SWEEP("Balayage", "Balayage horizontal"),
    WAVE("Vague", "Balayage horizontal + vertical"),
    RANDOM("Aleatoire", "Direction aleatoire"),
    STROBE("Strobe", "Eclairs rapides (RGB si defini)"),
    OFF("Off", "Faisceau coupe");

    public static final BeamPattern[] VALUES = values();

    private final String label;
    private final String description;

    BeamPattern(String label, String description) {
        this.label = label;
        this.description = description;
    }

    public String label() { return label; }

    public String description() { return description; }

    public BeamPattern next() {
        // Wraps from the last constant, OFF, back to STATIC. Adding or reordering constants
        // changes the cycle.
        return VALUES[(ordinal() + 1) % VALUES.length];
    }

    public static BeamPattern byName(String name) {
        if (name != null) {
            for (BeamPattern pattern : VALUES) {
                if (pattern.name().equalsIgnoreCase(name)) {
                    return pattern;
                }
            }
        }
        // Null or unknown names give SWEEP, not STATIC.
        return SWEEP;
    }
}
