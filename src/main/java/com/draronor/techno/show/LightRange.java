/*
 * Holds the bounds and step sizes for light radius and intensity; the clamps turn NaN or infinity
 * into the defaults.
 */
package com.draronor.techno.show;

/** Portée globale (logicielle) des spots de lumière. */
public final class LightRange {
    public static final double DEFAULT_RADIUS = 40.0;
    public static final double MIN_RADIUS = 2.0;
    public static final double MAX_RADIUS = 48.0;
    public static final double RADIUS_STEP = 4.0;

    public static final double DEFAULT_INTENSITY = 1.0;
    public static final double MIN_INTENSITY = 0.0;
    public static final double MAX_INTENSITY = 2.0;
    public static final double INTENSITY_STEP = 0.1;

    private LightRange() {}

    /**
     * Non-finite input yields the default of 40 rather than a bound; finite values are held to
     * 2..48.
     */
    public static double radius(double value) {
        if (!Double.isFinite(value)) return DEFAULT_RADIUS;
        return Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, value));
    }

    /**
     * Multiplicateur global de puissance, borné à
     * {@link #MIN_INTENSITY}..{@link #MAX_INTENSITY}.
     */
    public static double intensity(double value) {
        if (!Double.isFinite(value)) return DEFAULT_INTENSITY;
        return Math.max(MIN_INTENSITY, Math.min(MAX_INTENSITY, value));
    }

    /**
     * Direction 0 counts as +1; any other value scales the step by its sign and size. Example:
     * current 46 with direction 1 gives 50, which is clamped to 48.
     */
    public static double stepRadius(double current, int direction) {
        return Math.round(radius(radius(current) + RADIUS_STEP * (direction == 0 ? 1 : direction)));
    }

    public static double stepIntensity(double current, int direction) {
        // Rounding to one decimal removes the float drift of repeated 0.1 steps, e.g.
        // 0.30000000000000004 becomes 0.3.
        double stepped = intensity(intensity(current) + INTENSITY_STEP * (direction == 0 ? 1 : direction));
        return Math.round(stepped * 10.0) / 10.0;
    }
}
