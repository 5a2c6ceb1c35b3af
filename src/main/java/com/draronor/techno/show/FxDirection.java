/*
 * Lists the directions an effect can scroll in, each with a display label, and maps stored names
 * back to values without regard to case.
 */
package com.draronor.techno.show;

/** Sens de defilement des effets (forward, backward, ping-pong). */
public enum FxDirection {
    FORWARD("Avant"),
    BACKWARD("Arriere"),
    PING_PONG("Aller-retour");

    public static final FxDirection[] VALUES = values();

    private final String label;

    FxDirection(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    /**
     * Matches the enum name without regard to case; null or unknown names fall back to FORWARD.
     */
    public static FxDirection byName(String name) {
        if (name != null) {
            for (FxDirection direction : VALUES) {
                if (direction.name().equalsIgnoreCase(name)) {
                    return direction;
                }
            }
        }
        return FORWARD;
    }
}
