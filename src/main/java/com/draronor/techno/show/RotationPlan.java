/*
 * Applies a PatternRotation to the fixtures of a ShowData. count reports how many fixtures the
 * rotation targets. apply draws one new pattern for each targeted group, writes it into that
 * group's fixtures (with a random color when enabled) and returns the fixtures it changed. Light,
 * beam and add-on specs receive the Pattern name, while laser and moving-head specs receive the
 * BeamPattern chosen by beamPatternFor. Specs are changed in place, so the returned lists hold the
 * same objects as the show's lists.
 */
package com.draronor.techno.show;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class RotationPlan {
    private RotationPlan() {
    }

    /**
     * Groups the fixtures changed by one apply call, by kind; fixtures() returns their total.
     */
    public record Applied(List<LightSpec> lights, List<BeamSpec> beams,
                          List<LaserSpec> lasers, List<MovingHeadSpec> heads,
                          List<AddonSpec> addons) {
        public int fixtures() {
            return lights.size() + beams.size() + lasers.size() + heads.size() + addons.size();
        }
    }

    public static int count(ShowData show, PatternRotation rotation) {
        int count = 0;
        // Lights are counted without an enabled test, and the other kinds only when enabled. apply
        // checks no enabled flag, so its fixtures() total can exceed this count when disabled
        // fixtures sit in a targeted group.
        for (LightSpec spec : show.lights) {
            if (rotation.matchesGroup(spec.groupOrDefault())) {
                count++;
            }
        }
        for (BeamSpec spec : show.beams) {
            if (spec.enabled && rotation.matchesGroup(spec.groupOrDefault())) {
                count++;
            }
        }
        for (LaserSpec spec : show.lasers) {
            if (spec.enabled && rotation.matchesGroup(spec.groupOrDefault())) {
                count++;
            }
        }
        for (MovingHeadSpec spec : show.movingHeads) {
            if (spec.enabled && rotation.matchesGroup(spec.groupOrDefault())) {
                count++;
            }
        }
        for (AddonSpec spec : show.addons) {
            if (spec.enabled && rotation.matchesGroup(spec.groupOrDefault())) {
                count++;
            }
        }
        return count;
    }

    public static Applied apply(ShowData show, PatternRotation rotation, Random random) {
        List<LightSpec> lights = new ArrayList<>();
        List<BeamSpec> beams = new ArrayList<>();
        List<LaserSpec> lasers = new ArrayList<>();
        List<MovingHeadSpec> movingHeads = new ArrayList<>();
        List<AddonSpec> addons = new ArrayList<>();
        // Groups are visited from A to Z, so the random draws happen in that order; a Random with
        // a fixed seed gives the same result for the same show.
        for (String group : ShowGroup.all()) {
            if (!rotation.matchesGroup(group)) {
                continue;
            }
            List<LightSpec> groupLights = new ArrayList<>();
            for (LightSpec spec : show.lights) {
                if (group.equals(spec.groupOrDefault())) {
                    groupLights.add(spec);
                }
            }
            List<BeamSpec> groupBeams = new ArrayList<>();
            for (BeamSpec spec : show.beams) {
                if (group.equals(spec.groupOrDefault())) {
                    groupBeams.add(spec);
                }
            }
            List<LaserSpec> groupLasers = new ArrayList<>();
            for (LaserSpec spec : show.lasers) {
                if (group.equals(spec.groupOrDefault())) {
                    groupLasers.add(spec);
                }
            }
            List<MovingHeadSpec> groupHeads = new ArrayList<>();
            for (MovingHeadSpec spec : show.movingHeads) {
                if (group.equals(spec.groupOrDefault())) {
                    groupHeads.add(spec);
                }
            }
            List<AddonSpec> groupAddons = new ArrayList<>();
            for (AddonSpec spec : show.addons) {
                if (group.equals(spec.groupOrDefault())) {
                    groupAddons.add(spec);
                }
            }
            // Groups with no fixtures are skipped before any draw, so they consume no random
            // numbers.
            if (groupLights.isEmpty() && groupBeams.isEmpty() && groupLasers.isEmpty()
                    && groupHeads.isEmpty() && groupAddons.isEmpty()) {
                continue;
            }
            // Collects the current patterns of the group's lights, beams and add-ons so the new
            // pick avoids them; laser and moving-head patterns are not included.
            List<Pattern> used = new ArrayList<>();
            for (LightSpec spec : groupLights) {
                used.add(spec.patternValue());
            }
            for (BeamSpec spec : groupBeams) {
                used.add(spec.patternValue());
            }
            for (AddonSpec spec : groupAddons) {
                used.add(spec.patternValue());
            }
            // Example: group B has lights on CHASE and an add-on on FLASH, with pool [FLASH,
            // PULSE, CHASE], so PULSE is picked. With pool [CHASE] the fallback picks CHASE again.
            Pattern pattern = rotation.randomPatternExcept(random, used);
            // The mapping is computed once per group, so all lasers and heads follow the same
            // pick; COMET gives SWEEP.
            BeamPattern beamPattern = beamPatternFor(pattern);
            for (LightSpec spec : groupLights) {
                spec.pattern = pattern.name();
                if (rotation.randomColor) {
                    // Rgb.random is called once per fixture, so each fixture in a group can get a
                    // different color.
                    spec.setRgb(Rgb.random(random));
                }
                lights.add(spec);
            }
            for (BeamSpec spec : groupBeams) {
                spec.pattern = pattern.name();
                if (rotation.randomColor) {
                    spec.setRgb(Rgb.random(random));
                }
                beams.add(spec);
            }
            for (LaserSpec spec : groupLasers) {
                spec.pattern = beamPattern.name();
                if (rotation.randomColor) {
                    spec.setRgb(Rgb.random(random));
                }
                lasers.add(spec);
            }
            for (MovingHeadSpec spec : groupHeads) {
                spec.pattern = beamPattern.name();
                if (rotation.randomColor) {
                    spec.setRgb(Rgb.random(random));
                }
                movingHeads.add(spec);
            }
            for (AddonSpec spec : groupAddons) {
                spec.pattern = pattern.name();
                if (rotation.randomColor) {
                    spec.setRgb(Rgb.random(random));
                }
                addons.add(spec);
            }
        }
        return new Applied(lights, beams, lasers, movingHeads, addons);
    }

    /**
     * Sorts every Pattern into one of the six beam patterns by its kind of motion. This switch is
     * exhaustive, so a new Pattern constant must be mapped here before the code compiles.
     */
    public static BeamPattern beamPatternFor(Pattern pattern) {
        return switch (pattern) {
            case FLASH, PULSE, FADE_BREATH -> BeamPattern.STATIC;
            case BUILD_UP -> BeamPattern.STATIC;
            case DROP, STROBE_ACCEL, BLINDER_BURST, SUBDIVISION -> BeamPattern.STROBE;
            case STROBE -> BeamPattern.STROBE;
            case CHASE, COMET, PING_PONG, CHASE_3D -> BeamPattern.SWEEP;
            case RAINBOW, WAVE, COLOR_FLOW -> BeamPattern.WAVE;
            case SPARKLE -> BeamPattern.RANDOM;
            case RANDOM -> BeamPattern.RANDOM;
            case OFF -> BeamPattern.OFF;
        };
    }
}
