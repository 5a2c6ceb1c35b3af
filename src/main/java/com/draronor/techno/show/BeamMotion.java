/*
 * Computes a beam head's yaw and pitch purely from pattern, slot, seed and tick, so the same
 * inputs always give the same aim with no stored state. The slot spreads heads around the circle,
 * and the tick drives sine motion or a seeded random walk. quantize and quantizePitch turn an aim
 * into 16 yaw slots and 17 tilt slots, and pitchDegrees maps a tilt slot back to degrees.
 * lerpAngle and the RANDOM pattern share the same shortest-arc rule.
 */
package com.draronor.techno.show;

import java.util.Random;

/** Stateless beam aim for patterns whose heading is procedural (sweep, wave and random wandering). */
public final class BeamMotion {
    private BeamMotion() {
    }

    public static Aim aim(BeamPattern pattern, int slot, long seed, long tick, Random random) {
        return aim(pattern, slot, seed, tick, random, HeadMount.CENTER);
    }

    /**
     * Head aim for the given pattern, slot and tick. A mount other than CENTER turns the pitch into a world pitch,
     * clamped to plus or minus 90 degrees. STATIC/STROBE/OFF hold still.
     */
    public static Aim aim(BeamPattern pattern, int slot, long seed, long tick, Random random, HeadMount mount) {
        // Each slot offsets the base yaw by 22.5 degrees, wrapping every 16 slots. Slot 17 gives
        // 22.5, and slot -1 gives 337.5.
        double base = Math.floorMod(slot, 16) * 22.5;
        Aim aim = switch (pattern) {
            case STATIC ->
                new Aim(base, 0);
            // Swings ±62 degrees around the base yaw with a fixed pitch of 3. The seed shifts the
            // phase so that heads do not move in lockstep.
            case SWEEP ->
                new Aim(base + Math.sin((tick + seed * 0.01) * 0.16) * 62, 3);
            // Yaw swings ±38 degrees and pitch ±24 degrees, at different frequencies, so the path
            // does not repeat on a short loop.
            case WAVE ->
                new Aim(base + Math.sin((tick + seed * 0.013) * 0.09) * 38, Math.sin((tick + seed * 0.017) * 0.13) * 24);
            case RANDOM ->
                randomAim(seed, tick);
            case STROBE ->
                new Aim(base, 0); // a strobe holds its aim
            case OFF ->
                new Aim(base, 0);
        };
        // A null mount is treated as CENTER. CENTER returns the pattern pitch unchanged, without
        // the ±90 clamp.
        HeadMount effectiveMount = mount == null ? HeadMount.CENTER : mount;
        if (effectiveMount == HeadMount.CENTER) {
            return aim;
        }
        double pitch = Math.max(-90, Math.min(90, effectiveMount.worldPitch(aim.pitch())));
        return new Aim(aim.yaw(), pitch);
    }

    /** Quantized 16-slot head index from a procedural yaw. */
    public static int quantize(double yaw) {
        // Rounds to the nearest slot and wraps. Yaw 350 gives 15.56, which rounds to 16 and wraps
        // to 0; yaw -30 gives -1, which wraps to 15.
        return Math.floorMod((int) Math.round(yaw / 22.5), 16);
    }

    public static final int PITCH_CENTER = 8;
    public static final int PITCH_MAX = 16;
    public static final double PITCH_STEP = 3.0;
    public static final double PITCH_MIN = -24.0;

    /** Quantized 17-slot vertical tilt from a procedural pitch: 8 is level and each slot is 3 degrees. */
    public static int quantizePitch(double pitch) {
        // Shifts by 24 so that slot 0 is -24 degrees. Pitch 0 gives 8, pitch 30 gives 18, which is
        // clamped to 16, and pitch -30 gives 0.
        return Math.max(0, Math.min(PITCH_MAX, (int) Math.round((pitch - PITCH_MIN) / PITCH_STEP)));
    }

    /** Pitch of a 17-slot tilt index in degrees, spanning plus or minus 24. */
    public static double pitchDegrees(int tiltIndex) {
        // Inverse of quantizePitch: index 8 gives 0, index 16 gives 24, and out-of-range indexes
        // are clamped first.
        return (Math.max(0, Math.min(PITCH_MAX, tiltIndex)) - PITCH_CENTER) * PITCH_STEP;
    }

    public static double radians(double degrees) {
        return degrees * Math.PI / 180.0;
    }

    /** Shortest-arc interpolation between two yaw values in degrees. */
    public static double lerpAngle(double from, double to, double t) {
        // Wraps the difference into -180..180 and the result into 0..360. From 350 to 10 the delta
        // is 20, so t = 0.5 gives 0 rather than 180.
        double delta = ((to - from + 540.0) % 360.0) - 180.0;
        return (((from + delta * t) % 360.0) + 360.0) % 360.0;
    }

    private static Aim randomAim(long seed, long tick) {
        long t = tick + seed;
        // A new target is picked every 24 ticks. floorDiv and floorMod keep the cells consistent
        // when tick plus seed is negative.
        long cell = Math.floorDiv(t, 24L);
        double s = Math.floorMod(t, 24L) / 24.0;
        // Smoothstep eases motion in and out at each target. Yaw then takes the shorter arc and
        // pitch moves linearly.
        s = s * s * (3.0 - 2.0 * s); // smoothstep between this target and the next
        Aim a = randomTarget(seed, cell);
        Aim b = randomTarget(seed, cell + 1);
        double delta = ((b.yaw() - a.yaw() + 540.0) % 360.0) - 180.0;
        return new Aim(a.yaw() + delta * s, a.pitch() + (b.pitch() - a.pitch()) * s);
    }

    private static Aim randomTarget(long seed, long cell) {
        // Mixes seed and cell into one generator seed, so each pair gives the same target every
        // time: yaw 0..360, pitch -24..24.
        Random r = new Random(seed * -7046029254386353131L + cell * -4417276706812531889L);
        return new Aim(r.nextDouble() * 360.0, -24.0 + r.nextDouble() * 48.0);
    }

    public record Aim(double yaw, double pitch) {
    }
}
