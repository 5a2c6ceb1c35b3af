/*
 * Turns captured PCM into the fixed 48 kHz mono 960-sample frames used by the rest of the
 * pipeline. It also applies gain to frames and measures their loudness. Callers run decode, then
 * resample, then gain, and use rms for the level meter.
 */
package com.draronor.techno.audio;

import javax.sound.sampled.AudioFormat;

/** PCM helpers for mono 48 kHz frames of 960 samples (20 ms). */
public final class AudioFrames {
    private AudioFrames() {}

    public static final int RATE = 48000;
    public static final int FRAME = 960;

    /**
     * Averages all channels of each 16-bit frame into one sample, reading sample bytes at (i*ch +
     * c)*2. A short buffer stops the summing but still divides by ch. For example, stereo samples
     * 1000 and -200 give 400.
     */
    public static short[] decode(byte[] buf, int frameCount, AudioFormat format) {
        int ch = Math.max(1, format.getChannels());
        boolean big = format.isBigEndian();
        short[] out = new short[Math.max(0, frameCount)];
        for (int i = 0; i < out.length; i++) {
            int sum = 0;
            for (int c = 0; c < ch; c++) {
                int p = (i * ch + c) * 2;
                if (p + 1 >= buf.length) {
                    break;
                }
                int lo = buf[p] & 0xff;
                int hi = buf[p + 1] & 0xff;
                short s = (short) (big ? (lo << 8) | hi : (hi << 8) | lo);
                sum += s; // mono mixdown
            }
            out[i] = (short) (sum / ch);
        }
        return out;
    }

    /** Resample to 48k / 960 samples with linear interpolation, identity fast path. */
    public static short[] resample(short[] in, float srcRate) {
        // For example, 882 samples at 44.1 kHz give a step of 0.91875. The last output sits near
        // input 881, where i1 is clamped to the final input sample.
        if (in.length == FRAME && Math.abs(srcRate - RATE) < 1f) {
            return in;
        }
        short[] out = new short[FRAME];
        if (in.length == 0) {
            return out;
        }
        double step = srcRate / (double) RATE;
        double pos = 0;
        for (int i = 0; i < out.length; i++) {
            int i0 = (int) pos;
            int i1 = Math.min(i0 + 1, in.length - 1);
            double frac = pos - i0;
            double v = in[Math.min(i0, in.length - 1)] * (1 - frac) + in[i1] * frac;
            out[i] = (short) Math.max(-32768, Math.min(32767, Math.round(v)));
            pos += step;
        }
        return out;
    }

    /** In-place linear gain with saturation. */
    public static void gain(short[] pcm, double gain) {
        // Gains within 0.001 of 1 are skipped. Otherwise each value is rounded and clipped, so
        // 20000 × 2 becomes 32767.
        if (Math.abs(gain - 1.0) < 0.001) {
            return;
        }
        for (int i = 0; i < pcm.length; i++) {
            int v = (int) Math.round(pcm[i] * gain);
            pcm[i] = (short) Math.max(-32768, Math.min(32767, v));
        }
    }

    /**
     * Root mean square of the samples scaled to [-1, 1). An empty frame yields 0 instead of
     * dividing by zero.
     */
    public static double rms(short[] pcm) {
        double s = 0;
        for (short value : pcm) {
            double x = value / 32768.0;
            s += x * x;
        }
        return Math.sqrt(s / Math.max(1, pcm.length));
    }
}
