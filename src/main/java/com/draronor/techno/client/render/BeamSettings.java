/*
 * Holds one global beam transparency that BeamRenderer reads as an opacity factor for every beam
 * alpha. Setters clamp it to [0, 0.9], so opacity stays within [0.1, 1].
 */
package com.draronor.techno.client.render;

import com.draronor.techno.show.ShowData;

/** Client-side beam rendering knobs. */
public final class BeamSettings {

    /** Starting/fallback transparency. */
    public static final float DEFAULT_TRANSPARENCY = 0.3f;
    /** Upper bound so beams never become nearly invisible. */
    public static final float MAX_TRANSPARENCY = 0.9f;

    /**
     * Volatile, so a value written by one thread is seen by the next read on another.
     */
    private static volatile float transparency = DEFAULT_TRANSPARENCY;

    private BeamSettings() {
    }

    /** Multiplier applied to every rendered beam's alpha (1 = opaque, 0 = invisible). */
    public static float opacity() {
        return 1f - transparency;
    }

    /** Set the beam transparency, clamped to [0, {@link #MAX_TRANSPARENCY}]. */
    public static void setTransparency(float value) {
        transparency = clamp(value);
    }

    /**
     * Roll a new transparency with {@link ShowData#nextBeamTransparency} and apply it clamped;
     * returns the rolled value.
     */
    public static float next(double unit) {
        // Returns the rolled value, not the clamped one actually stored: a roll of 1.2 returns 1.2
        // but applies 0.9.
        float value = (float) ShowData.nextBeamTransparency(unit);
        transparency = clamp(value);
        return value;
    }

    public static float clamp(float value) {
        // NaN would pass through Math.min and Math.max unchanged, so it is replaced with the
        // default.
        if (Float.isNaN(value)) {
            return DEFAULT_TRANSPARENCY;
        }
        return Math.max(0f, Math.min(MAX_TRANSPARENCY, value));
    }
}
