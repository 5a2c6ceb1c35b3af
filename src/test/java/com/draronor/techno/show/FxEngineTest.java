/*
 * Tests of FX planning as ShowEngine drives it: coordinates place each fixture in its group and
 * step, then plan turns the resolved effect into timed frames, shaped by speed, strobe and dimmer.
 */
package com.draronor.techno.show;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.junit.jupiter.api.Test;

class FxEngineTest {
    /**
     * Builds a resolved effect in which only pattern, direction, dimmer, strobe and speed vary;
     * the quarter subdivision, the envelope and the other arguments stay fixed as shown.
     */
    static FxData.Resolved fx(Pattern p, FxDirection dir, double dimmer, double strobe, double speed) {
        return new FxData.Resolved(p, -1, null, FxSubdivision.QUARTER, dir, dimmer, strobe, 0, 0, speed, 0, 4,
                new FxEnvelope(0, 1, 0, "LINEAR"));
    }

    /**
     * Every context uses 128 BPM, the colour 0xFF0000 and Random seeded with 1, so random choices
     * repeat from run to run.
     */
    static FxEngine.Context ctx(int index, int size, int step, boolean beam) {
        return new FxEngine.Context(index, size, step, 0, 128, 0L, new Random(1), 0xFF0000, 1, beam);
    }

    @Test
    void flashOfAResolvedLight() {
        FxData data = new FxData();
        // normalize fills in the defaults that resolve relies on.
        data.normalize();
        FxData.Resolved r = data.resolve("light", 1, "A", Pattern.FLASH);
        FxEngine.Plan plan = FxEngine.plan(r.effect(), r, ctx(0, 1, 0, false));
        // The flash goes on at tick 0 at full level and off at tick 2; a fixture that is not a
        // beam gets a restoreDelay of -1.
        assertEquals(List.of(new FxEngine.Frame(0, true, 0xFF0000, 1.0), new FxEngine.Frame(2, false, 0, 0.0)), plan.frames());
        assertTrue(plan.hit());
        assertEquals(-1, plan.restoreDelay());
    }

    static FxEngine.Plan plan(Pattern p, FxData.Resolved r, int index, int size, int step, boolean beam) {
        return FxEngine.plan(p, r, ctx(index, size, step, beam));
    }

    @Test
    void chaseWalksTheGroupStepByStep() {
        List<String> lights = List.of("a1", "a2", "a3", "a4", "b1");
        Map<String, Integer> counters = new HashMap<>();
        // Group a's four lights take turns in the chase, while b1, alone in its group, is lit on
        // every call.
        Map<FxDirection, String> expected = Map.of(FxDirection.FORWARD, "a1b1 a2b1 a3b1 a4b1 a1b1 a2b1 ",
                FxDirection.BACKWARD, "a4b1 a3b1 a2b1 a1b1 a4b1 a3b1 ", FxDirection.PING_PONG, "a1b1 a2b1 a3b1 a4b1 a3b1 a2b1 ");
        for (FxDirection dir : FxDirection.VALUES) {
            StringBuilder lit = new StringBuilder();
            for (int call = 0; call < 6; call++) {
                // The shared counters map advances the step on each call, and putting dir in the
                // key gives each direction its own counter; the group is the first character of
                // the name.
                Map<String, int[]> coords = FxEngine.coordinates("light:" + dir, lights, s -> s.substring(0, 1),
                        s -> Pattern.CHASE, counters);
                for (String light : lights) {
                    int[] c = coords.get(light);
                    // c holds index in group, group size and step, in that order.
                    if (plan(Pattern.CHASE, fx(Pattern.CHASE, dir, 1, 0, 1), c[0], c[1], c[2], false).hit()) lit.append(light);
                }
                lit.append(' ');
            }
            assertEquals(expected.get(dir), lit.toString(), dir.name());
        }
    }

    @Test
    void positionalPatternsFollowTheirIndex() {
        // step 4 in a group of 4 bounces back to index 2
        FxData.Resolved comet = fx(Pattern.COMET, FxDirection.PING_PONG, 1, 0, 1);
        // With ping-pong, step 4 over 4 lights bounces to index 2, which is full; index 1 trails
        // at 0.72 and index 3 is not hit.
        assertEquals(1.0, plan(Pattern.COMET, comet, 2, 4, 4, false).level());
        assertEquals(0.72, plan(Pattern.COMET, comet, 1, 4, 4, false).level(), 1e-9);
        assertFalse(plan(Pattern.COMET, comet, 3, 4, 4, false).hit());
        assertTrue(plan(Pattern.CHASE_3D, fx(Pattern.CHASE_3D, FxDirection.PING_PONG, 1, 0, 1), 2, 4, 4, false).hit());
        // wave: delays spread over the 9-tick beat of 128 BPM, fading along the group
        FxData.Resolved wave = fx(Pattern.WAVE, FxDirection.FORWARD, 1, 0, 1);
        int[] delays = new int[4];
        for (int i = 0; i < 4; i++) {
            FxEngine.Plan p = plan(Pattern.WAVE, wave, i, 4, 0, false);
            delays[i] = p.frames().get(0).delay();
            assertEquals(1.0 - i / 5.0, p.level(), 1e-9);
        }
        // The delays come out as 0, 3, 5 and 8 ticks, and the levels asserted above fall 1.0, 0.8,
        // 0.6, 0.4 as 1 − i/5.
        assertArrayEquals(new int[] {0, 3, 5, 8}, delays);
    }

    @Test
    void speedStrobeDimmerAndBeamsShapeThePlan() {
        // OFF plans no frames, and neither does FLASH at dimmer 0.
        assertTrue(plan(Pattern.OFF, fx(Pattern.OFF, FxDirection.FORWARD, 1, 0, 1), 0, 1, 0, false).frames().isEmpty());
        assertTrue(plan(Pattern.FLASH, fx(Pattern.FLASH, FxDirection.FORWARD, 0, 0, 1), 0, 1, 0, false).frames().isEmpty());
        for (double[] c : new double[][] {{2, 2}, {0.5, 8}, {10, 1}}) {
            List<FxEngine.Frame> f = plan(Pattern.PULSE, fx(Pattern.PULSE, FxDirection.FORWARD, 1, 0, c[0]), 0, 1, 0, false).frames();
            // The second pulse comes sooner as speed rises: 2 gives 2 ticks, 0.5 gives 8, and 10
            // still gets 1 tick rather than 0.
            assertEquals((int) c[1], f.get(1).delay(), "speed " + c[0]);
        }
        FxEngine.Plan dim = plan(Pattern.FLASH, fx(Pattern.FLASH, FxDirection.FORWARD, 0.5, 0, 1), 0, 1, 0, false);
        // Dimmer 0.5 scales the colour's top byte from 0xFF to 0x80 and the level to 0.5.
        assertEquals(new FxEngine.Frame(0, true, 0x800000, 0.5), dim.frames().get(0));
        List<FxEngine.Frame> strobed = plan(Pattern.BUILD_UP, fx(Pattern.BUILD_UP, FxDirection.FORWARD, 1, 0.5, 1), 0, 1, 3, false).frames();
        // BUILD_UP at step 3 with strobe 0.5 plans on at 0, then off at 2 and at 8.
        assertEquals("0on 2off 8off", String.join(" ", strobed.stream().map(f -> f.delay() + (f.on() ? "on" : "off")).toList()));
        List<FxEngine.Frame> pulses = plan(Pattern.STROBE, fx(Pattern.STROBE, FxDirection.FORWARD, 1, 0.5, 1), 0, 1, 0, false).frames();
        assertEquals(13, pulses.size());
        // the last pulse falls past the 9-tick beat: an envelope with no release still holds it at full level
        assertEquals(1.0, pulses.get(10).level());
        FxEngine.Plan beam = plan(Pattern.STROBE, fx(Pattern.STROBE, FxDirection.FORWARD, 1, 0, 2), 0, 1, 0, true);
        // A beam gets one on frame and a restoreDelay in place of timed off frames; a strobe at
        // speed 2 restores after 7 ticks.
        assertEquals(List.of(new FxEngine.Frame(0, true, 0xFF0000, 1.0)), beam.frames());
        assertEquals(7, beam.restoreDelay());
        FxEngine.Plan dark = plan(Pattern.CHASE, fx(Pattern.CHASE, FxDirection.FORWARD, 1, 0, 1), 1, 4, 0, true);
        // A beam the chase does not hit (index 1 at step 0) is sent dark and restored after 3
        // ticks.
        assertEquals(List.of(new FxEngine.Frame(0, false, 0, 0.0)), dark.frames());
        assertEquals(3, dark.restoreDelay());
        assertEquals(11, plan(Pattern.DROP, fx(Pattern.DROP, FxDirection.FORWARD, 1, 0, 1), 0, 1, 0, true).restoreDelay());
    }
}
