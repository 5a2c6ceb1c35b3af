/*
 * Holds a user-built light pattern: up to eight tracks, each storing sixteen colour and intensity
 * steps, of which the pattern's length (1 to 16) is played. normalize must run after loading or
 * editing, since it enforces the bounds the step lookups rely on: a trimmed name, a clamped
 * length, a canonical step mode, and 1 to 8 non-null tracks with exactly sixteen masked colours
 * and clamped levels. At render time trackFor picks the track that drives a node, then colorAt and
 * levelAt wrap an absolute step counter onto the pattern length. The step mode resolves, through
 * StepMode, to the pacing the event uses.
 */
package com.draronor.techno.show;

import java.util.ArrayList;
import java.util.List;

/**
 * Pattern personnalisé : une liste de {@link Track tracks} ciblées, de
 * 1 à 16 étapes, chaque étape portant couleur ET intensité 0–1 — donc on
 * compose son rouge + son blanc + son bleu sur les mêmes pas.
 */
public final class CustomPattern {

    /**
     * Upper bound enforced by normalize; tracks past the eighth non-null one are dropped.
     */
    public static final int MAX_TRACKS = 8;

    /**
     * Size of every track's step arrays; length can never exceed it, so wrapped indices always
     * fit.
     */
    public static final int MAX_STEPS = 16;

    /**
     * normalize cuts longer names to this many characters.
     */
    public static final int MAX_NAME_LENGTH = 24;

    /**
     * Pacing des pas du pattern ; AUTO suit le mode de l'event.
     */
    public enum StepMode {
        /** Pas du cycle suivent le type de l'event */
        AUTO("Auto"),
        /** Pacing BPM forcé */
        BPM("BPM"),
        /** Pacing audio forcé */
        AUDIO("Musique");

        /**
         * Cached once so next and byName don't build a fresh values() array on each call.
         */
        public static final StepMode[] VALUES = values();
        private final String label;

        StepMode(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        public StepMode next() {
            // Cycles AUTO → BPM → AUDIO → AUTO in declaration order.
            return VALUES[(ordinal() + 1) % VALUES.length];
        }

        public static StepMode byName(String value) {
            if (value != null) {
                String trimmed = value.trim();
                // "MUSIC" and "MUSIQUE" are extra spellings for AUDIO, matched after trimming and
                // ignoring case; any other text must match a constant name.
                if ("MUSIC".equalsIgnoreCase(trimmed) || "MUSIQUE".equalsIgnoreCase(trimmed)) {
                    return AUDIO;
                }
                for (StepMode mode : VALUES) {
                    if (mode.name().equalsIgnoreCase(trimmed)) {
                        return mode;
                    }
                }
            }
            // Null, blank or unknown text falls back to AUTO.
            return AUTO;
        }

        /**
         * Le pacing effectif d'un event une fois le pas résolu.
         */
        public String resolve(String eventPacing) {
            // Only AUTO defers to LightMode's AUTO resolution of the event pacing; BPM and AUDIO
            // return their own name whatever the event uses.
            return this == AUTO ? LightMode.AUTO.resolve(eventPacing) : name();
        }
    }

    /**
     * May be null or untrimmed until normalize runs; label covers the blank case.
     */
    public String name = "";
    /** Nombre d'étapes (1..16). */
    public int length = 16;
    /** Un mode parmi {@link StepMode#name()}. */
    public String stepMode = StepMode.AUTO.name();
    /** Couleur aléatoire par appui. */
    public boolean randomColor = false;
    /** Pistes ; au moins une après normalisation — entre 1 et MAX_TRACKS. */
    public List<Track> tracks = new ArrayList<>();

    public CustomPattern() {
    }

    public CustomPattern(String name) {
        this.name = name;
        // Normalizing here leaves a new pattern with one "all" track, whereas the no-arg
        // constructor starts with no tracks.
        normalize();
    }

    /**
     * Une piste d'un pattern : une cible (LiveTarget, "all" par défaut) et
     * ses pas. Couleur ET intensité vivent ICI, par étape — donc on compose
     * directement plusieurs pistes sur les mêmes 16 pas.
     */
    public static final class Track {

        /**
         * normalize passes this through LiveTarget, and trackFor matches it against render nodes.
         */
        public String target = "all";

        /** Couleur de chaque pas (RGB). */
        public int[] rgb = new int[MAX_STEPS];

        /**
         * Intensité de chaque pas (0–1).
         */
        public double[] intensity = new double[MAX_STEPS];

        public Track() {
            for (int s = 0; s < MAX_STEPS; s++) {
                // A fresh track is full white at full level on all sixteen steps.
                rgb[s] = 0xffffff;
                intensity[s] = 1.0;
            }
        }

        public Track(String target) {
            this();
            this.target = target;
        }

        public void normalize() {
            target = LiveTarget.normalize(target);
            // A null or wrongly sized array is rebuilt to exactly sixteen entries; otherwise it is
            // fixed in place.
            if (rgb == null || rgb.length != MAX_STEPS) {
                rgb = normalizeRgb(rgb);
            } else {
                for (int s = 0; s < MAX_STEPS; s++) {
                    // Masks to 24 bits, dropping anything above the RGB channels, e.g. 0xFF123456
                    // becomes 0x123456.
                    rgb[s] &= 0xffffff;
                }
            }
            if (intensity == null || intensity.length != MAX_STEPS) {
                intensity = normalizeIntensity(intensity);
            } else {
                for (int s = 0; s < MAX_STEPS; s++) {
                    intensity[s] = Math.max(0.0, Math.min(1.0, intensity[s]));
                }
            }
        }

        public int colorAt(int absoluteStep) {
            // Wraps on all sixteen stored steps, not on the pattern length: absolute step 13 reads
            // index 13 here, while CustomPattern.colorAt with length 12 reads index 1. Negative
            // steps wrap too, e.g. -1 gives 15.
            return rgb[stepIndex(absoluteStep, MAX_STEPS)] & 0xffffff;
        }

        public double levelAt(int absoluteStep) {
            return intensity[stepIndex(absoluteStep, MAX_STEPS)];
        }

        public Track copy() {
            // Arrays are cloned so edits to the copy never reach this track.
            Track copy = new Track(target);
            copy.rgb = rgb.clone();
            copy.intensity = intensity.clone();
            return copy;
        }
    }

    public void normalize() {
        name = name == null ? "" : name.trim();
        if (name.length() > MAX_NAME_LENGTH) {
            name = name.substring(0, MAX_NAME_LENGTH);
        }
        // Clamps to 1..16, e.g. 0 becomes 1 and 20 becomes 16.
        length = Math.max(1, Math.min(MAX_STEPS, length));
        // Rewrites aliases or unknown text to a constant name, e.g. "musique" becomes AUDIO and
        // "xyz" becomes AUTO.
        stepMode = stepModeValue().name();
        if (tracks == null) {
            tracks = new ArrayList<>();
        }
        // Nulls are skipped without counting toward the cap, so the first eight non-null tracks
        // are kept in order, each normalized.
        List<Track> kept = new ArrayList<>();
        for (Track track : tracks) {
            if (track != null && kept.size() < MAX_TRACKS) {
                track.normalize();
                kept.add(track);
            }
        }
        // Guarantees the track list is never empty after normalizing.
        if (kept.isEmpty()) {
            kept.add(new Track("all"));
        }
        tracks = kept;
    }

    /**
     * La piste qui pilote un nœud de rendu : le sélecteur le plus spécifique
     * l'emporte, à spécificité égale la dernière l'emporte. Null = pattern
     * muet sur ce nœud.
     */
    public Track trackFor(String dim, int id, String name) {
        Track best = null;
        int bestSpecificity = -1;
        // Because the comparison is >=, a later matching track with equal specificity replaces an
        // earlier one. When no target matches the result is null, which colorAt and levelAt treat
        // as white at level 0.
        for (Track track : tracks) {
            if (!LiveTarget.matches(track.target, dim, id, name)) {
                continue;
            }
            int specificity = LiveTarget.specificity(track.target);
            if (specificity >= bestSpecificity) {
                best = track;
                bestSpecificity = specificity;
            }
        }
        return best;
    }

    public StepMode stepModeValue() {
        return StepMode.byName(stepMode);
    }

    public String effectiveEventMode(String eventPacing) {
        return stepModeValue().resolve(eventPacing);
    }

    public String stepModeLabel() {
        return stepModeValue().label();
    }

    public String stepModeShortLabel() {
        return switch (stepModeValue()) {
            case AUTO -> "AUTO";
            case BPM -> "BPM";
            case AUDIO -> "MUS";
        };
    }

    public int stepIndex(int absoluteStep) {
        // Wraps onto the pattern length, e.g. with length 12 absolute step 13 maps to 1; every
        // index below length exists because normalize left each track with sixteen steps.
        return stepIndex(absoluteStep, length);
    }

    public int colorAt(int absoluteStep, Track track) {
        int index = stepIndex(absoluteStep);
        // A null track yields white; the colour is masked again in case the array was edited after
        // normalize.
        return track == null ? 0xffffff : track.rgb[index] & 0xffffff;
    }

    public double levelAt(int absoluteStep, Track track) {
        int index = stepIndex(absoluteStep);
        // A null track yields level 0, so the node stays dark even though its colour reads as
        // white.
        return track == null ? 0 : track.intensity[index];
    }

    public String label() {
        // Null or blank names show a fixed placeholder instead.
        return name != null && !name.isBlank() ? name : "Pattern perso";
    }

    public CustomPattern copy() {
        // Deep copy: each track and its step arrays are duplicated, so the copy can be edited
        // independently.
        CustomPattern copy = new CustomPattern();
        copy.name = name;
        copy.length = length;
        copy.stepMode = stepMode;
        copy.randomColor = randomColor;
        copy.tracks = new ArrayList<>();
        for (Track track : tracks) {
            copy.tracks.add(track.copy());
        }
        return copy;
    }

    public static Track newTrack(String seedTarget) {
        // The target is normalized up front, so the track is usable before the pattern itself is
        // normalized.
        return new Track(LiveTarget.normalize(seedTarget));
    }

    /**
     * Un nom qui collisionne un pattern builtin (à éviter dans l'UI).
     */
    public static boolean isReservedName(String input) {
        if (input == null) {
            return false;
        }
        String trimmed = input.trim();
        // Compares the trimmed input, ignoring case, with every Pattern constant name; null input
        // is never reserved.
        for (Pattern builtin : Pattern.values()) {
            if (builtin.name().equalsIgnoreCase(trimmed)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Premier "PERSO n" libre (n de 1 à 99), sinon "PERSO".
     */
    public static String suggestName(List<CustomPattern> existing) {
        // Tries "PERSO 1", "PERSO 2", … and returns the first name no existing pattern uses,
        // ignoring case; e.g. with "PERSO 1" and "perso 2" taken it returns "PERSO 3". Null
        // entries are skipped.
        int n = 1;
        while (true) {
            String candidate = "PERSO " + n;
            boolean taken = false;
            for (CustomPattern pattern : existing) {
                if (pattern != null && candidate.equalsIgnoreCase(pattern.name)) {
                    taken = true;
                    break;
                }
            }
            if (!taken) {
                return candidate;
            }
            // After n = 99 is tested, the post-increment check ends the loop, so when all 99 names
            // are taken the bare "PERSO" is returned.
            if (n++ >= 99) {
                return "PERSO";
            }
        }
    }

    static int stepIndex(int absoluteStep, int length) {
        // Length is clamped again to 1..16, so a zero or out-of-range length cannot divide by zero
        // or index past the arrays; floorMod keeps negative steps in range.
        int clampedLength = Math.min(MAX_STEPS, Math.max(1, length));
        return Math.floorMod(absoluteStep, clampedLength);
    }

    private static int[] normalizeRgb(int[] rgb) {
        int[] copy = new int[MAX_STEPS];
        for (int s = 0; s < MAX_STEPS; s++) {
            // Copies up to sixteen entries, fills missing ones with white and masks each; e.g. an
            // 8-entry array gets white on steps 8 to 15, and a longer one is truncated.
            copy[s] = (rgb != null && s < rgb.length ? rgb[s] : 0xffffff) & 0xffffff;
        }
        return copy;
    }

    private static double[] normalizeIntensity(double[] intensity) {
        double[] copy = new double[MAX_STEPS];
        for (int s = 0; s < MAX_STEPS; s++) {
            // Same reshaping for levels: missing steps get 1.0 and every value is clamped to 0..1.
            copy[s] = Math.max(0, Math.min(1, intensity != null && s < intensity.length ? intensity[s] : 1.0));
        }
        return copy;
    }
}
