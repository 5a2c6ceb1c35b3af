/*
 * Defines the curves for an envelope's attack and release, mapping progress in 0..1 to a shaped
 * value in 0..1.
 */
package com.draronor.techno.show;

/** Courbes pour l'attack/release de l'enveloppe des effets. */
public enum FxEasing {
    LINEAR("Lineaire"),
    EASE_IN("Ease in"),
    EASE_OUT("Ease out"),
    EASE_IN_OUT("Ease in-out");

    public static final FxEasing[] VALUES = values();

    private final String label;

    FxEasing(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    /**
     * Input is clamped to 0..1 first. At 0.25, EASE_IN gives 0.0625, EASE_OUT gives 0.4375 and
     * EASE_IN_OUT gives 0.125. At 0.75, EASE_IN_OUT gives 1 - 0.25/2 = 0.875.
     */
    public double apply(double value) {
        double x = Math.max(0.0, Math.min(1.0, value));
        return switch (this) {
            case LINEAR -> x;
            case EASE_IN -> x * x;
            case EASE_OUT -> 1.0 - (1.0 - x) * (1.0 - x);
            case EASE_IN_OUT -> x < 0.5 ? 2.0 * x * x : 1.0 - Math.pow(-2.0 * x + 2.0, 2.0) / 2.0;
        };
    }

    /**
     * Matches without regard to case; null or unknown names give LINEAR.
     */
    public static FxEasing byName(String name) {
        if (name != null) {
            for (FxEasing easing : VALUES) {
                if (easing.name().equalsIgnoreCase(name)) {
                    return easing;
                }
            }
        }
        return LINEAR;
    }
}
