/*
 * Maps the age of a flash to a brightness between 0 and 1: a short ramp then a linear fade for a
 * simple flash, or an on/off square wave for a strobe. Strobe durations and periods are in ticks
 * at 20 per second, converted from seconds inside intensity. Every strobe input goes through the
 * clamp helpers, so out-of-range settings still give a bounded shape.
 */
package com.draronor.techno.show;

/**
 * Courbe temporelle d'un flash. Stateless.
 *
 * <ul>
 *   <li>simple : attaque brève puis décroissance linéaire sur
 *       {@link #FLASH_SECONDS} (rendu {@link #FLASH_RENDER_TICKS} ticks)</li>
 *   <li>strobe : bursts configurables sur une durée configurable → noir</li>
 * </ul>
 *
 * Distance d'atténuation : {@link #FALLOFF_DISTANCE} blocs.
 */
public final class FlashPulse {

    private FlashPulse() {
    }

    /**
     * 5 ticks (0,25 s).
     */
    public static final int FLASH_LIGHT_TICKS = 5;

    /**
     * Durée de rendu d'un flash simple, en ticks.
     */
    public static final int FLASH_RENDER_TICKS = (int) Math.ceil(0.5 * 22.0);

    /**
     * 1,2 s de strobe.
     */
    public static final double STROBE_SECONDS = 1.2;
    /**
     * Durée de strobe par défaut : même durée que {@link #STROBE_SECONDS},
     * exprimée en ticks.
     */
    public static final int STROBE_TICKS = 24;
    /**
     * Un burst lumineux toutes les 3 ticks.
     */
    public static final int STROBE_PERIOD_TICKS = 3;
    /**
     * Un tick allumé dans chaque motif de 3.
     */
    public static final int STROBE_ON_TICKS = 1;
    /**
     * Bounds used by clampStrobeTicks: 0.4 s to 4 s at 20 ticks per second.
     */
    public static final int MIN_STROBE_TICKS = 8;
    public static final int MAX_STROBE_TICKS = 80;
    /**
     * Bounds for the burst spacing, giving 10 Hz down to about 1.7 Hz.
     */
    public static final int MIN_STROBE_PERIOD_TICKS = 2;
    public static final int MAX_STROBE_PERIOD_TICKS = 12;

    /**
     * Distance d'atténuation, en blocs.
     */
    public static final double FALLOFF_DISTANCE = 72.0;

    public static double intensity(boolean strobe, double ageSeconds) {
        // Uses the default 24-tick duration and 3-tick spacing.
        return intensity(strobe, ageSeconds, STROBE_TICKS, STROBE_PERIOD_TICKS);
    }

    public static double intensity(boolean strobe, double ageSeconds, int strobeTicks, int strobePeriodTicks) {
        if (ageSeconds < 0) {
            return 0;
        }
        if (!strobe) {
            if (ageSeconds >= FLASH_SECONDS) {
                return 0;
            }
            // attaque quasi sèche (0,035 s) puis décroissance linéaire
            double attack = 0.035;
            if (ageSeconds < attack) {
                // Linear ramp from 0 to 1 over the attack, e.g. age 0.0175 s gives 0.5.
                return clamp01(ageSeconds / attack);
            }
            // Linear fade reaching 0 at FLASH_SECONDS, e.g. age 0.2925 s gives 1 − 0.2575 / 0.515
            // = 0.5.
            return clamp01(1.0 - (ageSeconds - attack) / (FLASH_SECONDS - attack));
        }
        double ticksAge = ageSeconds * 20.0;
        if (ticksAge >= clampStrobeTicks(strobeTicks)) {
            return 0;
        }
        int period = clampStrobePeriod(strobePeriodTicks);
        // Lit for the first strobeOnTicks of each period, e.g. period 3 gives 1 tick on and 2 off,
        // and period 6 gives 3 on and 3 off.
        return ticksAge % period < strobeOnTicks(period) ? 1.0 : 0;
    }

    public static final double FLASH_SECONDS = 0.55;

    public static int clampStrobeTicks(int ticks) {
        return Math.max(MIN_STROBE_TICKS, Math.min(MAX_STROBE_TICKS, ticks));
    }

    public static int clampStrobePeriod(int ticks) {
        return Math.max(MIN_STROBE_PERIOD_TICKS, Math.min(MAX_STROBE_PERIOD_TICKS, ticks));
    }

    public static int strobeOnTicks(int periodTicks) {
        // Integer half of the clamped period, at least 1; for the default period 3 this is 1.
        return Math.max(1, clampStrobePeriod(periodTicks) / 2);
    }

    public static double strobeSeconds(int ticks) {
        // e.g. 24 ticks give 1.2 s, and 100 is clamped to 80, giving 4 s.
        return clampStrobeTicks(ticks) / 20.0;
    }

    public static double strobeHz(int periodTicks) {
        // e.g. period 3 gives about 6.67 Hz, and period 1 is clamped to 2, giving 10 Hz.
        return 20.0 / clampStrobePeriod(periodTicks);
    }

    public static int lifespanTicks(boolean strobe, int strobeTicks) {
        // A strobe lives for its clamped duration; a simple flash always lives 11 ticks.
        return strobe ? clampStrobeTicks(strobeTicks) : FLASH_RENDER_TICKS;
    }

    private static double clamp01(double value) {
        return Math.max(0, Math.min(1, value));
    }
}
