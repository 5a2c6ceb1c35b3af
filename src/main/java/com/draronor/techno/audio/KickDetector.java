/*
 * Detects kicks in 48 kHz mono frames passed one per call to process. Each sample goes through a
 * one-pole low-pass filter whose state carries across calls, and the frame's mean filtered energy
 * is tested against a tracked baseline, a rising edge and a minimum spacing. The frame numbers of
 * accepted kicks feed computeBpm, whose result rides along in each Kick and in getBpm. Timing
 * assumes each call spans 20 ms, whatever the array length. Only the two setter fields are
 * volatile; the rest is unsynchronized state shared by process and reset.
 */
package com.draronor.techno.audio;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Détecteur de kicks sur l'énergie des basses. Chaque trame passe par un
 * filtre passe-bas (110 Hz par défaut) ; son énergie moyenne est comparée à
 * une baseline lissée multipliée par la sensibilité ({@link #setSensitivity}).
 * Un kick exige aussi un front montant et un écart minimal depuis le
 * précédent.
 *
 * <p>Le BPM est la médiane des écarts entre les derniers kicks, retenue
 * seulement entre 60 et 200.
 */
public final class KickDetector {

    public static final int SAMPLE_RATE = 48_000;
    /** Taille d'une trame d'analyse (20 ms à 48 kHz). */
    public static final int FRAME_SIZE = 960;
    /** 20 ms par trame. */
    public static final double FRAMES_PER_SECOND = 1000.0 / 20.0;

    /** Trames d'apprentissage de la baseline avant toute détection (0,5 s). */
    private static final int PRIME_FRAMES = 25;
    /** Décroissance par trame de la baseline. */
    private static final double BASE_DECAY = 0.985;

    /**
     * One-pole coefficient 1 - exp(-2π·fc/48000); for 110 Hz that is about 0.0143, so each sample
     * moves lowPass roughly 1.4% toward the input.
     */
    private final float alpha;
    private float lowPass;
    private double baseline;
    private double previousEnergy;

    private int primed;
    private long frame;
    /**
     * Starting at half of Long.MIN_VALUE keeps frame - lastKickFrame large and positive without
     * overflow, so spacing never blocks the first kick.
     */
    private long lastKickFrame = Long.MIN_VALUE / 2;

    private volatile double sensitivity = 2.0;
    /** Écart minimal entre deux kicks (100 ms). */
    private volatile int minIntervalFrames = 5;

    private int bpm;
    /**
     * Holds the frame numbers of at most the last nine kicks, not gaps, so computeBpm sees up to
     * eight gaps.
     */
    private final Deque<Long> kickFrames = new ArrayDeque<>();

    public record Kick(double strength, int bpm, double energy) {
    }

    public KickDetector() {
        this(110.0);
    }

    public KickDetector(double cutoffHz) {
        this.alpha = (float) (1.0 - Math.exp(-2.0 * Math.PI * cutoffHz / SAMPLE_RATE));
    }

    public void reset() {
        lowPass = 0f;
        baseline = 0;
        previousEnergy = 0;
        primed = 0;
        frame = 0;
        lastKickFrame = Long.MIN_VALUE / 2;
        kickFrames.clear();
        bpm = 0;
    }

    public void setSensitivity(double value) {
        this.sensitivity = Math.max(0.6, Math.min(6.0, value));
    }

    public void setMinIntervalMs(int ms) {
        // 100 ms gives 5 frames, 30 ms rounds 1.5 up to 2, and anything under 10 ms rounds to 0
        // and is held at 1.
        this.minIntervalFrames = Math.max(1, (int) Math.round(ms / 20.0));
    }

    public int getBpm() {
        return bpm;
    }

    /** Détection d'une image entière de samples 48 kHz mono. */
    public Kick process(short[] frame) {
        // Empty or null input returns before the frame counter advances, so it does not count as
        // elapsed time.
        if (frame == null || frame.length == 0) {
            return null;
        }
        double energy = 0;
        for (short s : frame) {
            lowPass += alpha * ((s / 32768f) - lowPass);
            energy += (double) lowPass * lowPass;
        }
        energy /= frame.length;
        this.frame++;

        if (primed < PRIME_FRAMES) {
            // For the first 25 frames the baseline is seeded with the first nonzero energy and
            // then averaged with weight 0.2, and no kick can fire.
            baseline = baseline == 0 ? energy : baseline * 0.8 + energy * 0.2;
            primed++;
            previousEnergy = energy;
            return null;
        }

        // After priming the baseline moves 1.5% toward every frame's energy, kick frames included,
        // so it follows level changes over about 67 frames, roughly 1.3 s.
        baseline = baseline * BASE_DECAY + energy * 0.015;
        // With a zero baseline the threshold is still 2e-7, so near-silent frames cannot fire.
        double threshold = baseline * sensitivity + 2e-7;
        // Energy must beat the previous frame by 12%, so a loud passage above the threshold does
        // not fire on every frame unless it keeps climbing.
        boolean rising = energy > previousEnergy * 1.12;
        boolean spaced = this.frame - lastKickFrame >= minIntervalFrames;
        double ratio = energy / Math.max(threshold, 1e-12);

        Kick out = null;
        if (energy > threshold && rising && spaced) {
            lastKickFrame = this.frame;
            kickFrames.addLast(this.frame);
            while (kickFrames.size() > 9) {
                kickFrames.removeFirst();
            }
            bpm = computeBpm();
            // force : dépassement relatif du seuil, borné à [0, 1]
            double strength = Math.max(0, Math.min(1, (ratio - 1) / 2.5));
            out = new Kick(strength, bpm, energy);
        }
        previousEnergy = energy;
        return out;
    }

    /**
     * Tempo tiré de la médiane des écarts entre les derniers kicks ; hors de
     * 60–200 BPM, la valeur précédente est conservée.
     */
    private int computeBpm() {
        if (kickFrames.size() < 3) {
            return bpm;
        }
        long[] gaps = new long[kickFrames.size() - 1];
        int n = 0;
        long prev = -1;
        for (long f : kickFrames) {
            if (prev >= 0) {
                gaps[n++] = f - prev;
            }
            prev = f;
        }
        if (n == 0) {
            return bpm;
        }
        // médiane des écarts entre kicks
        Arrays.sort(gaps);
        // With an even gap count this takes the upper middle value; for gaps 24 and 26 it picks
        // 26.
        long rawFrames = gaps[gaps.length / 2];
        if (rawFrames <= 0) {
            return bpm;
        }
        // At 50 frames per second a 25-frame gap gives 60·50/25 = 120 BPM; only gaps of 15 to 50
        // frames land in 60–200, so a 10-frame gap (300) keeps the previous value.
        double raw = 60 * FRAMES_PER_SECOND / rawFrames;
        if (raw < 60 || raw > 200) {
            return bpm;
        }
        return (int) Math.round(raw);
    }
}
