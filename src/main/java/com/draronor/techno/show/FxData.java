/*
 * Holds the show's effect data and turns it into one fully resolved effect per fixture. normalize
 * repairs loaded data: it clamps the transition, keeps one library definition per pattern and
 * fills the missing ones from built-in defaults, lower-cases target keys and drops an incomplete
 * live effect. resolve picks the effect from the live spec or the most specific target, then
 * layers the factory defaults, the library definition, the target overrides from broadest to
 * narrowest and the live spec. Unset values are then filled with fallbacks. The three live fields
 * are shared by resolve, liveTriggerFor, isLiveOff and clearLive.
 */
package com.draronor.techno.show;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Donnees completes des effets du show: la bibliotheque des effets, les overrides de cible (fixture,
 * groupe, type ou global) et l'effet en direct. Une cascade de specs partials est resolue dans
 * {@link #resolve}: factory -> bibliotheque -> all -> group -> kind -> fixture -> live.
 */
public final class FxData {

    /**
     * Written into version by every normalize call, whatever value was loaded.
     */
    public static final int VERSION = 1;
    /**
     * Upper bound applied to transitionTicks by normalize; the lower bound is zero.
     */
    public static final int MAX_TRANSITION_TICKS = 20;

    public int version = VERSION;
    /**
     * Kept in 0..MAX_TRANSITION_TICKS by normalize, so a loaded 35 becomes 20 and -3 becomes 0.
     */
    public int transitionTicks = 4;
    /**
     * After normalize, holds exactly one definition per pattern: loaded ones first in their
     * original order, then defaults for any pattern that was missing.
     */
    public List<Definition> definitions = new ArrayList<>();
    /**
     * Keys take the forms built by targetKeys; normalize trims and lower-cases them and drops
     * entries with blank keys or null specs.
     */
    public Map<String, FxSpec> targets = new LinkedHashMap<>();
    /**
     * liveTarget, liveSpec and liveTrigger form one unit: normalize and clearLive reset all three
     * together.
     */
    public String liveTarget = "";
    public FxSpec liveSpec;
    /**
     * After normalize this is either empty, meaning AUTO, or the name of an explicit LightMode.
     */
    public String liveTrigger = "";

    /**
     * One library entry: a pattern name plus the spec that resolve layers over that pattern's
     * factory spec.
     */
    public static final class Definition {
        public String name = "";
        public FxSpec spec = new FxSpec();

        /**
         * Leaves the name empty, which normalize treats as blank and discards.
         */
        public Definition() {
        }

        public Definition(String name, FxSpec spec) {
            this.name = name;
            this.spec = spec;
        }
    }

    /** Spec entierement resolu: pattern + couleur + palette + cadences + enveloppe + controles et motion avances. */
    public record Resolved(
            Pattern effect,
            int rgb,
            FxPalette palette,
            FxSubdivision subdivision,
            FxDirection direction,
            double dimmer,
            double strobe,
            double fadeIn,
            double fadeOut,
            double speed,
            double phase,
            int length,
            FxEnvelope envelope) {
    }

    /**
     * Built-in spec per pattern, filled once from defaultDefinition in the static block below;
     * resolve merges it first, so every later layer overrides it.
     */
    private static final Map<Pattern, FxSpec> FACTORY = new EnumMap<>(Pattern.class);

    static {
        for (Pattern pattern : Pattern.VALUES) {
            FACTORY.put(pattern, defaultDefinition(pattern).spec);
        }
    }

    /** Complete les donnees incompletes. */
    public void normalize() {
        version = VERSION;
        // Math.min caps the value at 20 first, then Math.max lifts negatives to 0.
        transitionTicks = Math.max(0, Math.min(MAX_TRANSITION_TICKS, transitionTicks));
        if (definitions == null) {
            definitions = new ArrayList<>();
        }
        Set<String> seen = new LinkedHashSet<>();
        List<Definition> normalizedDefinitions = new ArrayList<>();
        // Null entries, null names and blank names are dropped without replacement here; the loop
        // below then re-adds defaults for their patterns.
        for (Definition definition : definitions) {
            if (definition == null || definition.name == null || definition.name.isBlank()) {
                continue;
            }
            Pattern pattern = Pattern.byName(definition.name);
            // The duplicate check uses the canonical pattern name, so a second entry that maps to
            // a pattern already seen is skipped and the first one wins.
            if (!seen.add(pattern.name())) {
                continue;
            }
            if (definition.spec == null) {
                definition.spec = new FxSpec();
            }
            // The stored name is replaced with the canonical enum name.
            definition.name = pattern.name();
            definition.spec.normalize();
            normalizedDefinitions.add(definition);
        }
        // Every pattern without a loaded definition gets a fresh default, so definition() can find
        // each pattern after normalize.
        for (Pattern pattern : Pattern.VALUES) {
            if (!seen.contains(pattern.name())) {
                normalizedDefinitions.add(defaultDefinition(pattern));
            }
        }
        // The list is rebuilt rather than edited in place, so skipped entries simply disappear.
        definitions = normalizedDefinitions;

        if (targets == null) {
            targets = new LinkedHashMap<>();
        }
        Map<String, FxSpec> normalizedTargets = new LinkedHashMap<>();
        for (Map.Entry<String, FxSpec> entry : targets.entrySet()) {
            if (entry.getKey() == null || entry.getKey().isBlank() || entry.getValue() == null) {
                continue;
            }
            // Keys are trimmed and lower-cased in the ROOT locale to match targetKeys. If two raw
            // keys collapse to the same key, the later spec replaces the earlier one but keeps the
            // earlier one's position.
            String key = entry.getKey().trim().toLowerCase(Locale.ROOT);
            FxSpec spec = entry.getValue();
            spec.normalize();
            normalizedTargets.put(key, spec);
        }
        targets = normalizedTargets;

        // A live effect needs both a spec and a non-blank target; otherwise all three live fields
        // are cleared.
        if (liveSpec == null || liveTarget == null || liveTarget.isBlank()) {
            liveTarget = "";
            liveSpec = null;
            liveTrigger = "";
        } else {
            liveTarget = LiveTarget.normalize(liveTarget);
            liveSpec.normalize();
            // An AUTO trigger is stored as an empty string, so only explicit modes are kept.
            LightMode trig = LightMode.byName(liveTrigger);
            liveTrigger = trig == LightMode.AUTO ? "" : trig.name();
        }
    }

    /**
     * Compares patterns through Pattern.byName on both sides, so any name that maps to the same
     * pattern matches; returns null when no definition matches.
     */
    public Definition definition(String name) {
        Pattern pattern = Pattern.byName(name);
        for (Definition definition : definitions) {
            if (Pattern.byName(definition.name) == pattern) {
                return definition;
            }
        }
        return null;
    }

    /** Liste des cles candidates style "kind:lyre", ordonnee du moins au plus specifique. */
    public static List<String> targetKeys(String kind, int index, String group) {
        String safeGroup = ShowGroup.lower(group);
        String safeKind = kind == null ? "light" : kind.toLowerCase(Locale.ROOT);
        List<String> keys = new ArrayList<>(4);
        keys.add("all");
        keys.add("group:" + safeGroup);
        keys.add("kind:" + safeKind);
        keys.add(safeKind + ":" + index);
        return keys;
    }

    /**
     * The pattern comes from the live spec when it targets this fixture and names an effect.
     * Otherwise it comes from the most specific target that names one, then from autoPattern, and
     * finally FLASH.
     */
    public Resolved resolve(String kind, int index, String group, Pattern autoPattern) {
        List<String> keys = targetKeys(kind, index, group);

        Pattern effect = autoPattern == null ? Pattern.FLASH : autoPattern;
        FxSpec live = liveSpec != null && !liveTarget.isBlank()
                && LiveTarget.matches(liveTarget, kind, index, group) ? liveSpec : null;
        if (live != null && live.hasEffect()) {
            effect = Pattern.byName(live.effect);
        } else {
            // Scans from the fixture key back to all, so an effect on lyre:3 wins over one on
            // kind:lyre or on all.
            for (int i = keys.size() - 1; i >= 0; i--) {
                FxSpec target = targets.get(keys.get(i));
                if (target != null && target.hasEffect()) {
                    effect = Pattern.byName(target.effect);
                    break;
                }
            }
        }

        // Layering order: factory, then library, then targets from all to the fixture key, then
        // live. Later layers override earlier ones, so a fixture key beats a group key.
        FxSpec merged = new FxSpec();
        merged.mergeFrom(FACTORY.get(effect));
        Definition definition = definition(effect.name());
        if (definition != null) {
            merged.mergeFrom(definition.spec);
        }
        for (String key : keys) {
            merged.mergeFrom(targets.get(key));
        }
        if (live != null) {
            merged.mergeFrom(live);
        }
        merged.normalize();

        // A blank subdivision falls back to QUARTER here instead of going through
        // FxSubdivision.byName.
        FxSubdivision subdivision = merged.subdivision == null || merged.subdivision.isBlank()
                ? FxSubdivision.QUARTER : FxSubdivision.byName(merged.subdivision);
        // A missing envelope becomes a default FxEnvelope; the easing override below is written
        // only into this local result.
        FxEnvelope envelope = merged.envelope == null ? new FxEnvelope() : merged.envelope.copy();
        envelope.normalize();
        // A spec-level easing overrides the envelope's own easing; it goes through
        // FxEasing.byName, so an unknown name becomes LINEAR.
        if (merged.easing != null && !merged.easing.isBlank()) {
            envelope.easing = FxEasing.byName(merged.easing).name();
        }

        // Negative numbers mean unset and get fallbacks: dimmer becomes 1.0, and strobe, fades and
        // phase become 0.0. Speed must be strictly positive, so 0 becomes 1.0. Length must be at
        // least 1, so 0 becomes 4.
        return new Resolved(
                effect,
                merged.rgb,
                FxPalette.byName(merged.palette),
                subdivision,
                merged.direction == null || merged.direction.isBlank() ? FxDirection.FORWARD : FxDirection.byName(merged.direction),
                merged.dimmer >= 0.0 ? merged.dimmer : 1.0,
                merged.strobe >= 0.0 ? merged.strobe : 0.0,
                merged.fadeIn >= 0.0 ? merged.fadeIn : 0.0,
                merged.fadeOut >= 0.0 ? merged.fadeOut : 0.0,
                merged.speed > 0.0 ? merged.speed : 1.0,
                merged.phase >= 0.0 ? merged.phase : 0.0,
                merged.length >= 1 ? merged.length : 4,
                envelope);
    }

    /**
     * Clears the three live fields together, giving the same empty state that normalize produces.
     */
    public void clearLive() {
        liveTarget = "";
        liveSpec = null;
        liveTrigger = "";
    }

    /** Trigger live (BPM ou AUDIO) applicable a cette fixture; chaine vide sinon. */
    public String liveTriggerFor(String kind, int index, String group) {
        // Uses the same target match as resolve, so a trigger is returned only for fixtures that
        // the live effect covers.
        if (liveSpec == null || liveTarget == null || liveTarget.isBlank()
                || !LiveTarget.matches(liveTarget, kind, index, group)) {
            return "";
        }
        // Only BPM and AUDIO are reported; any other stored mode yields an empty string.
        return "BPM".equals(liveTrigger) || "AUDIO".equals(liveTrigger) ? liveTrigger : "";
    }

    /**
     * True only when a live spec targets this fixture and its effect maps to OFF.
     */
    public boolean isLiveOff(String kind, int index, String group) {
        return liveSpec != null && !liveTarget.isBlank()
                && LiveTarget.matches(liveTarget, kind, index, group)
                && Pattern.byName(liveSpec.effect) == Pattern.OFF;
    }

    /**
     * Builds the factory spec for a pattern: forward direction, full dimmer, no strobe, fades or
     * phase offset, and speed 1. Each case then sets its own subdivision and envelope.
     */
    public static Definition defaultDefinition(Pattern pattern) {
        FxSpec spec = new FxSpec();
        spec.effect = pattern.name();
        spec.direction = FxDirection.FORWARD.name();
        spec.dimmer = 1.0;
        spec.strobe = 0.0;
        spec.fadeIn = 0.0;
        spec.fadeOut = 0.0;
        spec.speed = 1.0;
        spec.phase = 0.0;
        switch (pattern) {
            case FLASH -> {
                spec.subdivision = FxSubdivision.ONE.name();
                spec.envelope = new FxEnvelope(0.00, 0.15, 0.15, FxEasing.LINEAR.name());
            }
            case PULSE -> {
                spec.subdivision = FxSubdivision.ONE.name();
                spec.envelope = new FxEnvelope(0.00, 0.45, 0.55, FxEasing.EASE_OUT.name());
            }
            case STROBE -> {
                spec.subdivision = FxSubdivision.EIGHTH.name();
                spec.envelope = new FxEnvelope(0.00, 0.90, 0.10, FxEasing.LINEAR.name());
            }
            case CHASE -> {
                spec.subdivision = FxSubdivision.QUARTER.name();
                spec.envelope = new FxEnvelope(0.00, 0.30, 0.30, FxEasing.LINEAR.name());
            }
            case RAINBOW, RANDOM -> {
                spec.subdivision = FxSubdivision.HALF.name();
                spec.envelope = new FxEnvelope(0.00, 0.50, 0.50, FxEasing.LINEAR.name());
            }
            case WAVE -> {
                spec.subdivision = FxSubdivision.EIGHTH.name();
                spec.envelope = new FxEnvelope(0.10, 0.60, 0.30, FxEasing.EASE_IN_OUT.name());
            }
            case COMET -> {
                spec.subdivision = FxSubdivision.QUARTER.name();
                spec.envelope = new FxEnvelope(0.00, 0.55, 0.45, FxEasing.EASE_OUT.name());
            }
            case PING_PONG -> {
                spec.subdivision = FxSubdivision.QUARTER.name();
                spec.envelope = new FxEnvelope(0.00, 0.40, 0.40, FxEasing.EASE_IN_OUT.name());
            }
            case SPARKLE -> {
                spec.subdivision = FxSubdivision.EIGHTH.name();
                // SPARKLE is the only pattern with a nonzero factory strobe.
                spec.strobe = 0.20;
                spec.envelope = new FxEnvelope(0.00, 0.70, 0.30, FxEasing.LINEAR.name());
            }
            case BUILD_UP -> {
                // BUILD_UP is the only pattern whose factory spec sets length.
                spec.length = 4;
                spec.subdivision = FxSubdivision.QUARTER.name();
                spec.envelope = new FxEnvelope(0.70, 0.30, 0.00, FxEasing.EASE_IN.name());
            }
            case DROP -> {
                spec.subdivision = FxSubdivision.ONE.name();
                spec.envelope = new FxEnvelope(0.00, 0.20, 0.50, FxEasing.EASE_OUT.name());
            }
            case COLOR_FLOW -> {
                spec.subdivision = FxSubdivision.EIGHTH.name();
                spec.envelope = new FxEnvelope(0.00, 0.60, 0.40, FxEasing.LINEAR.name());
            }
            case FADE_BREATH -> {
                spec.subdivision = FxSubdivision.QUARTER.name();
                spec.envelope = new FxEnvelope(0.30, 0.40, 0.30, FxEasing.EASE_IN_OUT.name());
            }
            case CHASE_3D -> {
                spec.subdivision = FxSubdivision.QUARTER.name();
                spec.envelope = new FxEnvelope(0.00, 0.30, 0.30, FxEasing.LINEAR.name());
            }
            case BLINDER_BURST -> {
                spec.subdivision = FxSubdivision.ONE.name();
                spec.envelope = new FxEnvelope(0.00, 0.05, 0.20, FxEasing.EASE_OUT.name());
            }
            case STROBE_ACCEL -> {
                spec.subdivision = FxSubdivision.EIGHTH.name();
                spec.envelope = new FxEnvelope(0.00, 0.80, 0.20, FxEasing.LINEAR.name());
            }
            case SUBDIVISION -> {
                spec.subdivision = FxSubdivision.QUARTER.name();
                spec.envelope = new FxEnvelope(0.00, 0.50, 0.50, FxEasing.LINEAR.name());
            }
            case OFF -> {
                spec.subdivision = FxSubdivision.ONE.name();
                spec.envelope = new FxEnvelope(0.00, 1.00, 0.00, FxEasing.LINEAR.name());
            }
            // Any other pattern keeps only the common values, with no subdivision or envelope set.
            default -> {
            }
        }
        return new Definition(pattern.name(), spec);
    }
}
