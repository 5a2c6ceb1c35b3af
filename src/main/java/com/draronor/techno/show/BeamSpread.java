/*
 * Holds beam spread to 0.2..3.0, steps it by 0.15, and converts it to a diameter at 16 cm per
 * unit. It also holds the default spreads for lasers, moving heads and fixed beams.
 */
package com.draronor.techno.show;

/** Beam spread limits, stepping and conversion to a diameter in centimetres. */
public final class BeamSpread {
    public static final double MIN = 0.2;
    public static final double MAX = 3.0;
    public static final double STEP = 0.15;
    public static final double CM_PER_UNIT = 16.0;
    public static final double DEFAULT_LASER = 0.5;
    public static final double DEFAULT_MOVING_HEAD = 0.8;
    public static final double DEFAULT_BEAM = 0.55;

    private BeamSpread() {
    }

    public static double clamp(double spread) {
        return Math.max(MIN, Math.min(MAX, spread));
    }

    public static float clamp(float spread) {
        return Math.max((float) MIN, Math.min((float) MAX, spread));
    }

    public static double step(double current, int steps) {
        // A step count of 0 counts as one step up; for example, 0.5 becomes 0.65.
        return clamp(current + (steps == 0 ? 1 : steps) * STEP);
    }

    public static int diameterCm(double spread) {
        // Clamps first, then scales: 0.55 gives 8.8, which rounds to 9 cm, and 5.0 is clamped to
        // 3.0, giving 48 cm.
        return (int) Math.round(clamp(spread) * CM_PER_UNIT);
    }
}
