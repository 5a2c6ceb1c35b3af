/*
 * Tests of the kick detector on synthetic 48 kHz kick tracks cut into 960-sample frames, as the
 * capture paths feed it: kicks and tempo found, tempo kept outside 60..200, spacing, rising edge.
 */
package com.draronor.techno.audio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class KickDetectorTest {
    /** Frame numbers of the kicks found in a track of kicks every gap frames over a bass hum. */
    static List<Integer> run(KickDetector d, int gap, int frames, List<KickDetector.Kick> out) {
        List<Integer> at = new ArrayList<>();
        for (int f = 0; f < frames; f++) {
            short[] pcm = new short[KickDetector.FRAME_SIZE];
            for (int i = 0; i < pcm.length; i++) {
                long n = (long) f * pcm.length + i;
                double t = (n % (gap * 960L)) / 48000.0;
                double kick = 20000 * Math.exp(-t / 0.04) * Math.sin(2 * Math.PI * 55 * t);
                pcm[i] = (short) (kick + 600 * Math.sin(2 * Math.PI * 40 * n / 48000.0));
            }
            KickDetector.Kick k = d.process(pcm);
            if (k != null) {
                at.add(f);
                if (out != null) out.add(k);
            }
        }
        return at;
    }

    @Test
    void findsKicksOf120BpmTrack() {
        KickDetector d = new KickDetector();
        List<KickDetector.Kick> kicks = new ArrayList<>();
        List<Integer> at = run(d, 25, 400, kicks);
        assertTrue(at.size() >= 14, at.toString());
        for (int i = 1; i < at.size(); i++) assertEquals(25, at.get(i) - at.get(i - 1), at.toString());
        assertEquals(120, d.getBpm());
        assertEquals(120, kicks.get(kicks.size() - 1).bpm());
        assertTrue(kicks.get(0).strength() > 0);
    }

    @Test
    void tempoOutside60To200IsKeptAndSpacingThinsKicks() {
        KickDetector d = new KickDetector();
        run(d, 25, 200, null);
        // 300 BPM: every kick is found, but the tempo stays at the last one in range
        assertEquals(20, run(d, 10, 200, null).size());
        assertEquals(120, d.getBpm());
        KickDetector spaced = new KickDetector();
        spaced.setMinIntervalMs(300);
        List<Integer> at = run(spaced, 10, 300, null);
        for (int i = 1; i < at.size(); i++) assertEquals(20, at.get(i) - at.get(i - 1), at.toString());
        assertEquals(150, spaced.getBpm());
    }

    @Test
    void steadyLoudToneFiresOnlyAtItsOnset() {
        KickDetector d = new KickDetector();
        List<Integer> at = new ArrayList<>();
        for (int f = 0; f < 200; f++) {
            short[] pcm = new short[960];
            for (int i = 0; i < 960; i++) {
                pcm[i] = (short) ((f < 50 ? 600 : 20000) * Math.sin(2 * Math.PI * 55 * (f * 960 + i) / 48000.0));
            }
            if (d.process(pcm) != null) at.add(f);
        }
        assertEquals(List.of(50), at);
    }

    @Test
    void resetStartsOver() {
        KickDetector d = new KickDetector();
        run(d, 25, 200, null);
        d.reset();
        assertEquals(0, d.getBpm());
        assertEquals(run(new KickDetector(), 25, 200, null), run(d, 25, 200, null));
    }
}
