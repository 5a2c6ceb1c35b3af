/*
 * Defines the shared set of light patterns, each with a display label and a description, plus
 * helpers that convert a beam pattern or a name into one and step through the set by position.
 * Both byName and fromBeamPattern fall back to FLASH, so callers never receive null. The clamp and
 * next helpers work on positions in VALUES, so next wraps from the last constant, SUBDIVISION at
 * index 18, back to FLASH at 0.
 */
package com.draronor.techno.show;

/**
 * Vocabulaire de motifs commun a tout le rig (PAR, faisceaux, add-ons).
 */
public enum Pattern {
    FLASH("Flash", "Eclair blanc"),
    PULSE("Pulse", "Pulsation"),
    STROBE("Strobe", "Strobe x3"),
    CHASE("Chase", "Chenillard par groupe"),
    RAINBOW("Rainbow", "Arc-en-ciel"),
    RANDOM("Random", "Couleur aleatoire"),
    OFF("Off", "Ne reagit pas"),
    WAVE("Wave", "Vague qui traverse le groupe"),
    COMET("Comete", "Tete et trainee"),
    PING_PONG("Ping-pong", "Balayage aller-retour"),
    SPARKLE("Scintillement", "Points aleatoires"),
    BUILD_UP("Build-up", "Montee sur 4 temps"),
    DROP("Drop", "Noir puis eclat"),
    COLOR_FLOW("Color flow", "Degrade qui defile"),
    FADE_BREATH("Fade breath", "Respiration lente"),
    CHASE_3D("Chase 3D", "Chenillard par groupe et par etage"),
    BLINDER_BURST("Blinder burst", "Eclat large et court"),
    STROBE_ACCEL("Strobe accel.", "Strobe qui accelere"),
    /**
     * Declaration order is significant: VALUES, clamp and next use it, so inserting a constant
     * here shifts the index of every constant after it.
     */
    SUBDIVISION("Subdivision", "Porte rythmique sur la subdivision");

    /**
     * Copie cachee : {@link #values()} en alloue une a chaque appel.
     * Memes valeurs, meme ordre.
     */
    public static final Pattern[] VALUES = values();

    private final String label;
    private final String description;

    Pattern(String label, String description) {
        this.label = label;
        this.description = description;
    }

    public String label() {
        return label;
    }

    public String description() {
        return description;
    }

    /** Motif le plus proche d'un motif de faisceau ; {@link #FLASH} si {@code null}. */
    public static Pattern fromBeamPattern(BeamPattern beamPattern) {
        if (beamPattern == null) {
            return FLASH;
        }
        // This switch expression has no default, so it must name every BeamPattern constant; a new
        // BeamPattern constant will not compile until it is mapped here.
        return switch (beamPattern) {
            case STATIC -> FLASH;
            case SWEEP -> CHASE;
            case WAVE -> WAVE;
            case RANDOM -> RANDOM;
            case STROBE -> STROBE;
            case OFF -> OFF;
        };
    }

    /**
     * @param name nom d'une constante (insensible a la casse)
     * @return la constante correspondante, ou {@link #FLASH} si inconnu
     */
    public static Pattern byName(String name) {
        if (name != null) {
            for (Pattern pattern : VALUES) {
                // Only constant names match, not labels: "chase_3d" finds CHASE_3D, but "Chase 3D"
                // or "Comete" fall back to FLASH.
                if (pattern.name().equalsIgnoreCase(name)) {
                    return pattern;
                }
            }
        }
        return FLASH;
    }

    /** Clamp un index a la plage valide. */
    public static int clamp(int index) {
        // With 19 constants the valid range is 0 to 18, so -3 gives 0 and 42 gives 18.
        return Math.max(0, Math.min(VALUES.length - 1, index));
    }

    /** Index du motif suivant. */
    public static int next(int index) {
        // Clamping first pins out-of-range input to an edge before stepping: next(18) gives 0,
        // next(-5) gives 1, and next(99) gives 0.
        return (clamp(index) + 1) % VALUES.length;
    }
}
