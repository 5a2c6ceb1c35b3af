/*
 * Holds beam reach to 4..256 and steps it in increments of 16. The migrate methods replace the old
 * default ranges of configs older than version 6 with the current default of 256, and clamp every
 * other value.
 */
package com.draronor.techno.show;

/** Beam reach limits and migration of old defaults. */
public final class BeamRange {
    public static final double MIN = 4;
    public static final double MAX = 256;
    public static final double STEP = 16;
    public static final double DEFAULT_LASER = 256;
    public static final double DEFAULT_MOVING_HEAD = 256;
    /** Defaults of configs older than version 6; migrated to the current defaults. */
    public static final double LEGACY_LASER = 32;
    public static final double LEGACY_MOVING_HEAD = 18;

    private BeamRange() {
    }

    public static double clamp(double range) {
        return Math.max(MIN, Math.min(MAX, range));
    }

    public static double step(double current, int steps) {
        // A step count of 0 counts as one step up; for example, 250 plus 16 gives 266, which is
        // clamped to 256.
        return clamp(current + (steps == 0 ? 1 : steps) * STEP);
    }

    public static float clamp(float range) {
        return Math.max((float) MIN, Math.min((float) MAX, range));
    }

    public static double migrateLaser(double range, int version) {
        // Only an exact stored 32 in a config older than version 6 is replaced. Any other value,
        // or 32 in version 6 and later, is just clamped.
        return version < 6 && Math.abs(range - LEGACY_LASER) < 1e-9 ? DEFAULT_LASER : clamp(range);
    }

    public static double migrateMovingHead(double range, int version) {
        return version < 6 && Math.abs(range - LEGACY_MOVING_HEAD) < 1e-9 ? DEFAULT_MOVING_HEAD : clamp(range);
    }
}
