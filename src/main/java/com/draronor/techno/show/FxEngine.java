/*
 * Turns a lighting pattern and its resolved settings into a timed list of on/off frames for one
 * target on one step. coordinates gives each target a position, group size and per-group call
 * counter, which are the index, size and step that plan reads from its Context. plan builds raw
 * frames for the pattern and may swap them for beam frames. It then rescales the timing by speed,
 * applies envelope, fade and dimmer, adds strobe-off frames, and sorts and truncates the result.
 * The colour helpers work on 24-bit RGB packed into an int.
 */
package com.draronor.techno.show;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;

public final class FxEngine {
    /**
     * Upper bound on frames in one plan; after sorting by delay the earliest MAX_FRAMES are kept
     * and later ones dropped.
     */
    public static final int MAX_FRAMES = 24;

    private FxEngine() {
    }

    /**
     * Groups targets by groupKey in first-seen order and returns one int triple per target.
     * sequenceCounters is changed in place, once per group per call, so its owner must keep the
     * same map across calls for counters to advance.
     */
    public static <T> Map<T, int[]> coordinates(String channel,
                                                List<T> targets,
                                                Function<T, String> groupKey,
                                                Function<T, Pattern> pattern,
                                                Map<String, Integer> sequenceCounters) {
        Map<String, List<T>> scoped = new LinkedHashMap<>();
        Map<String, List<T>> local = new LinkedHashMap<>();
        for (T target : targets) {
            String key = groupKey.apply(target);
            Pattern value = pattern.apply(target);
            // Every target joins its scoped group; only targets whose pattern is positional also
            // join a per-pattern local group.
            scoped.computeIfAbsent(key, ignored -> new ArrayList<>()).add(target);
            if (isPositional(value)) {
                local.computeIfAbsent(channel + ":" + value.name() + ":" + key,
                        ignored -> new ArrayList<>()).add(target);
            }
        }

        // Each target maps to {position in group, group size, group sequence}
        Map<T, int[]> colorCoordinates = new HashMap<>();
        for (Map.Entry<String, List<T>> entry : scoped.entrySet()) {
            // merge returns the incremented count, so subtracting one gives the number of earlier
            // calls for this channel and key: 0 on the first call, 1 on the next.
            int sequence = sequenceCounters.merge(channel + ":" + entry.getKey(), 1, Integer::sum) - 1;
            List<T> group = entry.getValue();
            for (int index = 0; index < group.size(); index++) {
                colorCoordinates.put(group.get(index), new int[]{index, group.size(), sequence});
            }
        }
        // Local groups are processed after scoped ones, so a positional target's triple is
        // overwritten with its place in the narrower pattern group and that group's own counter.
        for (Map.Entry<String, List<T>> entry : local.entrySet()) {
            int sequence = sequenceCounters.merge(entry.getKey(), 1, Integer::sum) - 1;
            List<T> group = entry.getValue();
            for (int index = 0; index < group.size(); index++) {
                colorCoordinates.put(group.get(index), new int[]{index, group.size(), sequence});
            }
        }
        return colorCoordinates;
    }

    /**
     * Patterns whose output depends on a target's position within its group, and so get their own
     * local grouping in coordinates.
     */
    public static boolean isPositional(Pattern pattern) {
        return pattern == Pattern.CHASE || pattern == Pattern.WAVE || pattern == Pattern.COMET
                || pattern == Pattern.PING_PONG || pattern == Pattern.CHASE_3D;
    }

    /**
     * bpm is clamped to 40..220 and 1200/bpm rounded: 128 bpm gives 9 ticks per beat, 40 gives 30
     * and 220 gives 5.
     */
    public static int beatTicks(int bpm) {
        return Math.max(4, (int) Math.round(1200.0D / Math.max(40, Math.min(220, bpm))));
    }

    /**
     * Frame delays are ticks from the start of the step, and beat is the tick length of one beat.
     * OFF or a non-positive dimmer returns the empty plan with no frames and restoreDelay -1.
     */
    public static Plan plan(Pattern pattern, FxData.Resolved fx, Context context) {
        if (pattern == Pattern.OFF || fx.dimmer() <= 0.0D) {
            return Plan.empty();
        }

        int beat = beatTicks(context.bpm());
        // size is forced to at least 1 and index wrapped into 0..size-1, so every floorMod below
        // has a positive divisor.
        int size = Math.max(1, context.size());
        int index = Math.floorMod(context.index(), size);
        int sequence = Math.max(0, context.step());
        int layer = Math.max(0, context.layer());
        int color = colorFor(pattern, fx, context, index, size);
        List<Frame> frames = new ArrayList<>();
        int beamRestore = -1;
        boolean active = true;
        // Shifts the step by fx.phase as a fraction of the group: size 4, step 5, phase 0.5 gives
        // (5 + 2) mod 4 = 3.
        int phase = Math.floorMod(sequence + (int) Math.round(fx.phase() * size), size);

        switch (pattern) {
            case OFF -> {
                return Plan.empty();
            }
            case FLASH -> {
                frames.add(new Frame(0, true, color, 1.0D));
                frames.add(new Frame(2, false, color, 0.0D));
            }
            case PULSE -> {
                frames.add(new Frame(0, true, color, 1.0D));
                frames.add(new Frame(4, false, color, 0.0D));
            }
            case STROBE -> {
                // Six on/off pairs one tick apart cover ticks 0..11, followed by a closing off
                // frame at 13.
                for (int pulse = 0; pulse < 6; pulse++) {
                    frames.add(new Frame(pulse * 2, true, color, 1.0D));
                    frames.add(new Frame(pulse * 2 + 1, false, color, 0.0D));
                }
                frames.add(new Frame(13, false, color, 0.0D));
                beamRestore = 14;
            }
            case CHASE -> {
                int activeIndex = phase;
                if (fx.direction() == FxDirection.BACKWARD) {
                    activeIndex = size - 1 - activeIndex;
                } else if (fx.direction() == FxDirection.PING_PONG) {
                    int period = Math.max(1, (size * 2) - 2);
                    int raw = Math.floorMod(sequence + (int) Math.round(fx.phase() * size), period);
                    activeIndex = raw < size ? raw : period - raw;
                }
                // Only the target at activeIndex is lit; every other target gets a single off
                // frame at tick 0 and is dark for the step.
                active = activeIndex == index;
                if (active) {
                    frames.add(new Frame(0, true, color, 1.0D));
                    frames.add(new Frame(2, false, color, 0.0D));
                } else {
                    frames.add(new Frame(0, false, color, 0.0D));
                }
            }
            case RAINBOW, RANDOM -> {
                frames.add(new Frame(0, true, color, 1.0D));
                frames.add(new Frame(4, false, color, 0.0D));
            }
            case WAVE -> {
                int waveOffset = Math.floorMod((int) Math.round(fx.phase() * size), size);
                // fx.phase rotates which target leads the wave, and PING_PONG mirrors the order
                // during the second half of each 2*size-step cycle.
                int delayIndex = Math.floorMod(index + waveOffset, size);
                if (fx.direction() == FxDirection.BACKWARD) {
                    delayIndex = size - 1 - delayIndex;
                } else if (fx.direction() == FxDirection.PING_PONG) {
                    int period = Math.max(1, size * 2);
                    int raw = Math.floorMod(sequence + waveOffset, period);
                    if (raw >= size) {
                        delayIndex = size - 1 - delayIndex;
                    }
                }
                // Delays spread evenly over the beat. With beat 9 and size 4, delayIndex 3 gives
                // delay round(3*8/3) = 8, duration min(9-8, 9/4) = 1, and level 1 - 3/5 = 0.4.
                int delay = size <= 1 ? 0
                        : Math.min(beat - 1, (int) Math.round((delayIndex * (beat - 1.0D)) / (size - 1.0D)));
                int duration = Math.max(1, Math.min(beat - delay, Math.max(1, beat / size)));
                frames.add(new Frame(delay, true, color, 1.0D - (delayIndex / (size + 1.0D))));
                frames.add(new Frame(delay + duration, false, color, 0.0D));
            }
            case COMET -> {
                int activeIndex = phase;
                if (fx.direction() == FxDirection.BACKWARD) {
                    activeIndex = size - 1 - activeIndex;
                } else if (fx.direction() == FxDirection.PING_PONG) {
                    int period = Math.max(1, (size * 2) - 2);
                    int raw = Math.floorMod(sequence + (int) Math.round(fx.phase() * size), period);
                    activeIndex = raw < size ? raw : period - raw;
                }
                // age counts how many positions the target trails the head. Ages 0, 1 and 2 light
                // at levels 1.0, 0.72 and 0.44 and switch off at ticks 2, 4 and 6.
                int age = Math.floorMod(activeIndex - index, size);
                active = age < 3;
                if (active) {
                    frames.add(new Frame(0, true, color, 1.0D - (age * 0.28D)));
                    frames.add(new Frame(2 + age * 2, false, color, 0.0D));
                } else {
                    frames.add(new Frame(0, false, color, 0.0D));
                }
            }
            case PING_PONG -> {
                int period = Math.max(1, (size * 2) - 2);
                // Bounces over a period of 2*size-2 steps: with size 4 the period is 6 and steps
                // 0..5 light indices 0,1,2,3,2,1. Size 1 gives period 1, so index 0 is always lit.
                int raw = sequence % period;
                int activeIndex = raw < size ? raw : period - raw;
                active = index == activeIndex;
                if (active) {
                    frames.add(new Frame(0, true, color, 1.0D));
                    frames.add(new Frame(2, false, color, 0.0D));
                } else {
                    frames.add(new Frame(0, false, color, 0.0D));
                }
            }
            case SPARKLE -> {
                // fx.strobe raises the chance of lighting from 28 percent: strobe 0.5 gives 28 +
                // 25 = 53, so nextInt(100) < 53 lights about half the time.
                int chance = 28 + (int) Math.round(fx.strobe() * 50.0D);
                active = context.random().nextInt(100) < chance;
                if (active) {
                    frames.add(new Frame(0, true, color, 1.0D));
                    frames.add(new Frame(2, false, color, 0.0D));
                } else {
                    frames.add(new Frame(0, false, color, 0.0D));
                }
            }
            case BUILD_UP -> {
                int bars = Math.max(1, Math.min(8, fx.length()));
                // The level climbs over bars steps and then restarts: bars 4 gives 0.25, 0.5, 0.75
                // and 1.0 for steps 0..3.
                double level = (Math.floorMod(sequence, bars) + 1.0D) / bars;
                frames.add(new Frame(0, true, color, level));
                frames.add(new Frame(Math.max(2, beat - 1), false, color, 0.0D));
            }
            case DROP -> {
                frames.add(new Frame(0, false, color, 0.0D));
                frames.add(new Frame(1, false, color, 0.0D));
                // Stays dark for two ticks, then hits at tick 2 with the colour pushed 55 percent
                // toward white.
                frames.add(new Frame(2, true, mixWhite(color, 0.55D), 1.0D));
                frames.add(new Frame(Math.max(4, beat - 1), false, color, 0.0D));
            }
            case COLOR_FLOW -> {
                // Gives at least two colour steps per beat, each with its own flowColor at
                // fraction step/steps. Delays are capped at beat-1 so they stay within the beat.
                int steps = Math.max(2, fx.subdivision().stepsIn(1.0D));
                int delta = Math.max(1, beat / steps);
                for (int step = 0; step < steps; step++) {
                    int flow = flowColor(fx, context, index, size, step / (double) steps);
                    frames.add(new Frame(Math.min(beat - 1, step * delta), true, flow, 1.0D));
                }
                frames.add(new Frame(Math.max(2, beat - 1), false, color, 0.0D));
            }
            case FADE_BREATH -> {
                int steps = Math.max(2, Math.min(8, fx.subdivision().stepsIn(1.0D)));
                int delta = Math.max(1, beat / steps);
                // Index and time shift the sine, so neighbours and successive steps breathe out of
                // step. The level ranges from 0.25 to 1.0.
                double offset = fx.phase() + index / (double) size * 0.15D + context.time() * 0.006D;
                for (int step = 0; step < steps; step++) {
                    double breath = 0.5D + 0.5D * Math.sin(Math.PI * 2.0D * (step / (double) steps + offset));
                    frames.add(new Frame(Math.min(beat - 1, step * delta), true, color, 0.25D + breath * 0.75D));
                }
            }
            case CHASE_3D -> {
                // layer shifts which index matches the phase, so each layer lights a different
                // target on the same step.
                int activeIndex = Math.floorMod(index + layer, size);
                int activePhase = Math.floorMod(phase, size);
                if (fx.direction() == FxDirection.BACKWARD) {
                    activePhase = size - 1 - activePhase;
                } else if (fx.direction() == FxDirection.PING_PONG) {
                    int period = Math.max(1, (size * 2) - 2);
                    int raw = Math.floorMod(sequence + (int) Math.round(fx.phase() * size), period);
                    activePhase = raw < size ? raw : period - raw;
                }
                active = activePhase == activeIndex;
                if (active) {
                    frames.add(new Frame(0, true, color, 1.0D));
                    frames.add(new Frame(2, false, color, 0.0D));
                } else {
                    frames.add(new Frame(0, false, color, 0.0D));
                }
            }
            case BLINDER_BURST -> {
                frames.add(new Frame(0, true, mixWhite(color, 0.70D), 1.0D));
                frames.add(new Frame(1, false, color, 0.0D));
                frames.add(new Frame(2, true, color, 0.60D));
                frames.add(new Frame(4, false, color, 0.0D));
                beamRestore = beat;
            }
            case STROBE_ACCEL -> {
                // Gaps shrink by 20 percent, but never below 1. With beat 30, pulses start at 0,
                // 7, 13, 18, 22, 25, 27 and 29, and beamRestore is min(30, 33) = 30. With small
                // beats the gap stays at 2.
                int gap = Math.max(2, beat / 4);
                int delay = 0;
                for (int pulse = 0; pulse < 8; pulse++) {
                    frames.add(new Frame(delay, true, color, 1.0D));
                    frames.add(new Frame(delay + 1, false, color, 0.0D));
                    delay += gap;
                    gap = Math.max(1, (int) Math.round(gap * 0.80D));
                }
                beamRestore = Math.min(beat, delay + 2);
            }
            case SUBDIVISION -> {
                int divisions = Math.max(1, Math.min(8, fx.subdivision().stepsIn(1.0D)));
                int delta = Math.max(1, beat / divisions);
                for (int pulse = 0; pulse < divisions; pulse++) {
                    // Each pulse stays on for half a division (at least one tick), and start and
                    // end are both capped at beat-1.
                    int start = Math.min(beat - 1, pulse * delta);
                    frames.add(new Frame(start, true, color, 1.0D));
                    frames.add(new Frame(Math.min(beat - 1, start + Math.max(1, delta / 2)), false, color, 0.0D));
                }
            }
        }

        // Beam targets replace the frames built above for FLASH, PULSE, CHASE, STROBE, RAINBOW and
        // RANDOM, and reuse them for other patterns.
        if (context.beam()) {
            List<Frame> beamFrames = new ArrayList<>(4);
            switch (pattern) {
                case FLASH -> {
                    beamFrames.add(new Frame(0, true, color, 1.0D));
                    beamFrames.add(new Frame(2, true, color, 1.0D));
                }
                case PULSE -> {
                    beamFrames.add(new Frame(0, false, color, 0.0D));
                    beamFrames.add(new Frame(2, true, color, 1.0D));
                }
                case CHASE -> beamFrames.add(new Frame(0, active, color, active ? 1.0D : 0.0D));
                case STROBE, RAINBOW, RANDOM -> beamFrames.add(new Frame(0, true, color, 1.0D));
                default -> beamFrames.addAll(frames);
            }
            frames = beamFrames;
            // When beam is set, the fixed table in beamRestore replaces any restore delay the
            // pattern set above.
            beamRestore = beamRestore(pattern, beat);
        }

        // Speed divides every delay and is clamped to 0.25..4: speed 2 turns delay 4 into 2, and
        // speed 0.5 turns it into 8.
        double pace = Math.max(0.25D, Math.min(4.0D, fx.speed()));
        List<Frame> shaped = new ArrayList<>(frames.size() + 4);
        for (Frame frame : frames) {
            int delay = Math.max(0, (int) Math.round(frame.delay() / pace));
            double level = frame.on() ? frame.level() : 0.0D;
            if (frame.on()) {
                // Progress is the scaled delay as a fraction of the beat, capped at 1, so frames
                // pushed past the beat by a slow speed all read the envelope's end.
                double envelopeProgress = Math.min(1.0D, delay / (double) beat);
                double envelope = 1.0D;
                if (envelopeShapes(pattern)) {
                    envelope *= fx.envelope().level(envelopeProgress);
                }
                envelope *= fade(envelopeProgress, fx.fadeIn(), fx.fadeOut());
                // On frames are kept at or above 0.15 before the dimmer is applied, so an envelope
                // or fade never blanks them completely.
                level = Math.max(0.15D, Math.min(1.0D, level * envelope)) * fx.dimmer();
            }
            // Off frames get level 0, and so rgb 0, after scaling; on frames carry rgb already
            // dimmed to their level.
            shaped.add(new Frame(delay, frame.on(), scale(frame.rgb(), level), level));
        }
        if (fx.strobe() > 0.0D && !isStrobe(pattern)) {
            List<Frame> strobe = new ArrayList<>();
            // Adds an off frame after each on frame: strobe 0.5 gives gap round(0.5*4) = 2 ticks,
            // and strobe near 1 gives a gap of 1.
            int gap = Math.max(1, (int) Math.round((1.0D - fx.strobe()) * 4.0D));
            for (Frame frame : shaped) {
                strobe.add(frame);
                if (frame.on()) {
                    strobe.add(new Frame(frame.delay() + gap, false, frame.rgb(), 0.0D));
                }
            }
            shaped = strobe;
        }
        // List.sort is stable, so frames with equal delay keep their insertion order, and the
        // later of two equal-delay frames wins if applied in order.
        shaped.sort(Comparator.comparingInt(Frame::delay));
        if (shaped.size() > MAX_FRAMES) {
            shaped = new ArrayList<>(shaped.subList(0, MAX_FRAMES));
        }
        if (beamRestore >= 0) {
            beamRestore = Math.max(1, (int) Math.round(beamRestore / pace));
        }
        // The plan's level is the brightest on frame after all shaping, or 0 when no frame is on.
        double peak = 0.0D;
        for (Frame frame : shaped) {
            if (frame.on()) {
                peak = Math.max(peak, frame.level());
            }
        }
        return new Plan(color, shaped, beamRestore, active, peak);
    }

    /**
     * Restore ticks for beam targets before pace scaling; -1 means no restore, as plan only
     * rescales values of 0 and above.
     */
    private static int beamRestore(Pattern pattern, int beat) {
        return switch (pattern) {
            case FLASH, PULSE, OFF -> -1;
            case RANDOM, RAINBOW -> 8;
            case CHASE, CHASE_3D -> 3;
            case STROBE -> 14;
            default -> beat + 2;
        };
    }

    /**
     * These four patterns build their own level curve in plan, so the envelope is not applied on
     * top; fade still is.
     */
    public static boolean envelopeShapes(Pattern pattern) {
        return pattern != Pattern.BUILD_UP && pattern != Pattern.FADE_BREATH
                && pattern != Pattern.COLOR_FLOW && pattern != Pattern.WAVE;
    }

    /**
     * Patterns that already pulse, so plan adds no extra strobe-off frames to them.
     */
    public static boolean isStrobe(Pattern pattern) {
        return pattern == Pattern.STROBE || pattern == Pattern.STROBE_ACCEL
                || pattern == Pattern.BLINDER_BURST || pattern == Pattern.SUBDIVISION
                || pattern == Pattern.SPARKLE;
    }

    /**
     * An explicit fx.rgb of 0 or more wins, masked to 24 bits; a negative one falls through to the
     * palette, then to per-pattern colours, then to the context base colour.
     */
    public static int colorFor(Pattern pattern, FxData.Resolved fx, Context context, int index, int size) {
        if (fx.rgb() >= 0) {
            return fx.rgb() & 0xffffff;
        }
        double paletteOffset = fx.phase() + context.step() * 0.07D;
        if (fx.palette() != null) {
            return fx.palette().colorAt(index, size, paletteOffset);
        }
        return switch (pattern) {
            case RANDOM -> Rgb.random(context.random());
            case RAINBOW -> Rgb.hsv((float) ((context.time() * 0.006D + context.id() * 0.07D) % 1.0D), 0.9F, 1.0F);
            case COLOR_FLOW -> Rgb.hsv((float) ((context.time() * 0.004D + index * 0.08D) % 1.0D), 0.9F, 1.0F);
            default -> context.baseRgb() & 0xffffff;
        };
    }

    /**
     * An explicit rgb is brightened and dimmed along a sine between 0.10 and 1.0 of its value.
     * Otherwise the hue advances with time, step fraction and index.
     */
    private static int flowColor(FxData.Resolved fx, Context context, int index, int size, double phase) {
        if (fx.rgb() >= 0) {
            return scale(fx.rgb(), 0.55D + 0.45D * Math.sin(Math.PI * 2.0D * phase));
        }
        double hue = fx.phase() + context.time() * 0.003D + phase + index / (double) size * 0.25D;
        if (fx.palette() != null) {
            return fx.palette().colorAt(index, size, hue);
        }
        return Rgb.hsv((float) (hue % 1.0D), 0.9F, 1.0F);
    }

    /**
     * Ramps the level up over the first in fraction and down over the last out fraction: in 0.2 at
     * progress 0.1 gives 0.5. The result is kept within 0.10..1.
     */
    private static double fade(double progress, double in, double out) {
        double value = 1.0D;
        if (in > 0.0001D && progress < in) {
            value *= progress / in;
        }
        if (out > 0.0001D && progress > 1.0D - out) {
            value *= (1.0D - progress) / out;
        }
        return Math.max(0.10D, Math.min(1.0D, value));
    }

    /**
     * Multiplies each channel by level clamped to 0..1: a channel of 200 at level 0.5 becomes 100.
     */
    public static int scale(int rgb, double level) {
        double factor = Math.max(0.0D, Math.min(1.0D, level));
        int red = (int) Math.round(((rgb >> 16) & 0xff) * factor);
        int green = (int) Math.round(((rgb >> 8) & 0xff) * factor);
        int blue = (int) Math.round((rgb & 0xff) * factor);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Linear mix per channel, with amount clamped to 0..1: 0 returns first's channels and 1
     * returns second's.
     */
    public static int blend(int first, int second, double amount) {
        double mix = Math.max(0.0D, Math.min(1.0D, amount));
        int red = (int) Math.round(((first >> 16) & 0xff) * (1.0D - mix) + ((second >> 16) & 0xff) * mix);
        int green = (int) Math.round(((first >> 8) & 0xff) * (1.0D - mix) + ((second >> 8) & 0xff) * mix);
        int blue = (int) Math.round((first & 0xff) * (1.0D - mix) + (second & 0xff) * mix);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * Moves each channel toward 255 by amount: a channel of 100 with amount 0.5 becomes round(100
     * + 155*0.5) = 178.
     */
    public static int mixWhite(int rgb, double amount) {
        double mix = Math.max(0.0D, Math.min(1.0D, amount));
        int red = (rgb >> 16) & 0xff;
        int green = (rgb >> 8) & 0xff;
        int blue = rgb & 0xff;
        red = (int) Math.round(red + (255 - red) * mix);
        green = (int) Math.round(green + (255 - green) * mix);
        blue = (int) Math.round(blue + (255 - blue) * mix);
        return (red << 16) | (green << 8) | blue;
    }

    /**
     * One scheduled change: delay in ticks from the step start, on/off state, packed colour
     * already scaled by level.
     */
    public record Frame(int delay, boolean on, int rgb, double level) {
    }

    /**
     * restoreDelay of -1 means no beam restore; hit mirrors whether the target was selected, and
     * level is the peak on-frame level.
     */
    public record Plan(int rgb, List<Frame> frames, int restoreDelay, boolean hit, double level) {
        public static Plan empty() {
            return new Plan(0xffffff, List.of(), -1, false, 0.0D);
        }
    }

    /**
     * Per-target inputs to plan: position and group size, step counter, layer, tempo, time, random
     * source for SPARKLE and RANDOM, fallback colour, id for RAINBOW hue, and the beam flag.
     */
    public record Context(int index,
                          int size,
                          int step,
                          int layer,
                          int bpm,
                          long time,
                          Random random,
                          int baseRgb,
                          int id,
                          boolean beam) {
    }
}
