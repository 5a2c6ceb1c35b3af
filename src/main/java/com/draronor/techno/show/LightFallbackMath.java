/*
 * Holds the fallback light mode names and the formula for a light level at a given squared
 * distance.
 */
package com.draronor.techno.show;

public final class LightFallbackMath {
    public static final java.lang.String VANILLA = "VANILLA";
    public static final java.lang.String POOL = "POOL";

    private LightFallbackMath() {}

    /**
     * Anything other than POOL in any letter case, including null, becomes VANILLA.
     */
    public static java.lang.String normalizeMode(java.lang.String mode) {
        return POOL.equalsIgnoreCase(mode) ? POOL : VANILLA;
    }

    /**
     * The level falls linearly with squared distance, from full at the source to half at the edge
     * of the radius, and is 0 beyond it. Example: intensity 1 at distanceSq = radiusSq / 2 gives
     * round(15 × 0.75) = 11.
     */
    public static int level(double intensity, double distanceSq, double radiusSq) {
        if (radiusSq <= 0.0 || distanceSq < 0.0 || distanceSq > radiusSq) return 0;
        double falloff = 1.0 - 0.5 * (distanceSq / radiusSq);
        return (int)Math.round(15.0 * Math.max(0.0, Math.min(1.0, intensity)) * falloff);
    }
}
