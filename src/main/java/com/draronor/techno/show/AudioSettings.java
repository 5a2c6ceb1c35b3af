/*
 * Holds the sound-to-light options as public fields with declared defaults. normalize clamps each
 * number into its range and maps source onto SERVER or CLIENT. The light delay is stored in
 * milliseconds, snapped to 10 ms steps, and converted to 50 ms game ticks by delayTicks. copy
 * returns a separate instance with the same field values.
 */
package com.draronor.techno.show;

import java.util.Locale;

/** Sound-to-light tuning: which audio device feeds the analysis and how strongly it hits the fixtures. */
public final class AudioSettings {
    public static final double DEFAULT_GAIN = 1.0;
    public static final double DEFAULT_SENSITIVITY = 2.0;
    public static final int DEFAULT_MIN_INTERVAL_MS = 100;
    public static final int DEFAULT_LIGHT_DELAY_MS = 100;
    public static final int LIGHT_DELAY_STEP_MS = 10;
    public static final int MILLIS_PER_TICK = 50;

    /** Chosen input device ("" when none is set). */
    public String device = "";
    /** Where the audio is analysed: SERVER or CLIENT. */
    public String source = "SERVER";
    /** Gain, 0 to 4. */
    public double gain = DEFAULT_GAIN;
    /** Sensitivity, 0.6 to 6. */
    public double sensitivity = DEFAULT_SENSITIVITY;
    /** Minimum interval, 80 to 600 ms. */
    public int minIntervalMs = DEFAULT_MIN_INTERVAL_MS;
    /** Light delay in ms, 0 to 500 in steps of 10. */
    public int lightDelayMs = DEFAULT_LIGHT_DELAY_MS;
    /** Sound-to-light enabled. Off by default. */
    public boolean enabled = false;

    public AudioSettings copy() {
        AudioSettings copy = new AudioSettings();
        copy.device = device;
        copy.source = source;
        copy.gain = gain;
        copy.sensitivity = sensitivity;
        copy.minIntervalMs = minIntervalMs;
        copy.lightDelayMs = lightDelayMs;
        copy.enabled = enabled;
        return copy;
    }

    public int delayTicks() {
        return delayTicksFor(lightDelayMs);
    }

    public static int delayTicksFor(int delayMs) {
        // The delay is normalized first, then divided by 50 and rounded. For example, 130 ms gives
        // 2.6, which rounds to 3 ticks, and 500 ms gives 10 ticks.
        return (int) Math.round(normalizeDelayMs(delayMs) / (double) MILLIS_PER_TICK);
    }

    public static int normalizeDelayMs(int delayMs) {
        // Held to 0..500 before snapping, so -20 becomes 0 and 505 becomes 500.
        int clamped = (int) Math.round(clamp(delayMs, 0, 500));
        // Rounds to the nearest 10 ms step: 137 gives 13.7, which rounds to 14 steps, or 140 ms.
        return (int) Math.round(clamped / (double) LIGHT_DELAY_STEP_MS) * LIGHT_DELAY_STEP_MS;
    }

    public void normalize() {
        if (device == null) {
            device = "";
        }
        if (source == null || source.isBlank()) {
            source = "SERVER";
        }
        // Trimming and upper-casing first means input like " client " still matches CLIENT.
        source = source.trim().toUpperCase(Locale.ROOT);
        // "DJ" is accepted as another name for CLIENT. Any other text falls back to SERVER.
        if (source.equals("DJ")) {
            source = "CLIENT";
        } else if (!source.equals("CLIENT")) {
            source = "SERVER";
        }
        gain = clamp(gain, 0.0, 4.0);
        sensitivity = clamp(sensitivity, 0.6, 6.0);
        // The ints pass through the double clamp and are rounded back, so values outside 80..600
        // land on the nearest bound.
        minIntervalMs = (int) Math.round(clamp(minIntervalMs, 80, 600));
        lightDelayMs = normalizeDelayMs(lightDelayMs);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
