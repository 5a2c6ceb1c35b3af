/*
 * Holds the settings of an automatic pattern rotation as public mutable fields: target groups,
 * trigger, cadence, random color and the pattern pool. It also turns them into valid values and
 * display labels. The normalize method repairs groups, trigger, every and patterns, and the pool
 * methods call it before reading patterns, so values set directly or loaded from a file are fixed
 * first. The random-pick methods draw from the pool and can avoid given patterns. togglePattern
 * always leaves at least one pattern, and signature gives a string for comparing two
 * configurations.
 */
package com.draronor.techno.show;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Rotation automatique de motifs appliquee a un ou plusieurs groupes.
 */
public final class PatternRotation {
    /** Motifs par defaut de la rotation. */
    public static final List<String> DEFAULT_PATTERNS = List.of(
            "FLASH", "PULSE", "STROBE", "CHASE", "RAINBOW", "RANDOM");

    public boolean enabled = false;

    /** Cibles : "A".."Z" concatenees, ou "*" pour tous les groupes. */
    public String groups = "A";

    /** Declencheur : "TIME" (minutes, temps reel) ou "BPM" (temps musicaux). */
    public String trigger = "TIME";

    /** Cadence : minutes si TIME, temps si BPM. */
    public int every = 5;

    /** Nouvelle couleur aleatoire a chaque bascule. */
    public boolean randomColor = true;

    /** Motifs en rotation (noms de l'enum {@link Pattern}). */
    public List<String> patterns = new ArrayList<>(DEFAULT_PATTERNS);

    /** Normalise groups, trigger, every et patterns a des valeurs valides. */
    public void normalize() {
        this.groups = normalizeGroups(this.groups);
        this.trigger = "BPM".equalsIgnoreCase(this.trigger) ? "BPM" : "TIME";
        // The trigger is normalized on the line above, so this test only ever sees BPM or TIME.
        // BPM cadence is held to 1..256 beats and TIME to 1..60 minutes: every=0 with TIME becomes
        // 1, and every=300 with BPM becomes 256.
        this.every = trigger.equals("BPM") ? clamp(every, 1, 256) : clamp(every, 1, 60);
        LinkedHashSet<String> chosen = new LinkedHashSet<>();
        if (patterns != null) {
            for (String name : patterns) {
                // byName returns FLASH for an unknown or null name, so such entries add FLASH to
                // the pool. The LinkedHashSet drops duplicates and keeps first-seen order: [pulse,
                // PULSE, x] becomes [PULSE, FLASH].
                Pattern pattern = Pattern.byName(name);
                if (pattern != null) {
                    chosen.add(pattern.name());
                }
            }
        }
        // A null or empty list falls back to the six default patterns, so the random picks below
        // always have a non-empty pool.
        if (chosen.isEmpty()) {
            chosen.addAll(DEFAULT_PATTERNS);
        }
        this.patterns = new ArrayList<>(chosen);
    }

    /** Signature de la configuration, pour detecter un changement. */
    public String signature() {
        // Joins every field with "|", and the list is printed through its toString. Two
        // configurations compare equal only when all these printed values match, so the comparison
        // is most useful after normalize.
        return enabled + "|" + groups + "|" + trigger + "|" + every + "|" + randomColor + "|" + patterns;
    }

    /**
     * @param group nom de groupe (ex. {@code "A"})
     * @return vrai si le groupe est dans les cibles
     */
    public boolean matchesGroup(String group) {
        // After normalize, groups is either "*" or sorted letters, so a single-letter contains
        // test is enough. The argument is reduced to its first letter, and null or letterless
        // input counts as "A".
        return groups.contains("*") || groups.contains(ShowGroup.normalize(group));
    }

    // ------------------------------------------------------------------
    // Presentations
    // ------------------------------------------------------------------

    /** Prochain jeu de groupes dans le cycle A -> B -> ... -> Z -> TOUS. */
    public String nextGroups() {
        if ("*".equals(groups)) {
            return "A";
        }
        // ShowGroup.normalize keeps only the first letter of groups, so a multi-letter set steps
        // from that letter: "CD" gives "D" and "Z" gives "*".
        return ShowGroup.normalize(groups).equals(String.valueOf(ShowGroup.LAST)) ? "*" : ShowGroup.next(groups);
    }

    /** Libelle pret a afficher : {@code "TOUS"}, {@code "A-Z"}, ou {@code groups}. */
    public String groupsLabel() {
        if ("*".equals(groups)) {
            return "TOUS";
        }
        // After normalize, a length of 26 means every letter is listed, so the label shortens it
        // to "A-Z".
        if (groups.length() >= ShowGroup.COUNT) {
            return "A-Z";
        }
        return groups;
    }

    /** Prochain declencheur : TIME -> BPM -> TIME. */
    public String nextTrigger() {
        return trigger.equals("TIME") ? "BPM" : "TIME";
    }

    public String triggerLabel() {
        return trigger.equals("TIME") ? "TEMPS" : "BPM";
    }

    public String everyLabel() {
        return trigger.equals("TIME") ? every + " min" : every + " temps";
    }

    /** @return un motif aleatoire parmi ceux actifs de la rotation */
    public Pattern randomPattern(Random random) {
        return randomPatternExcept(random, List.of());
    }

    /**
     * Choisit un motif aleatoire parmi ceux de la rotation en evitant ceux de
     * {@code avoid}. Si tous les motifs actifs sont exclus, tire parmi tous.
     */
    public Pattern randomPatternExcept(Random random, Collection<Pattern> avoid) {
        // Normalizing first guarantees patterns is non-null and non-empty, which random.nextInt
        // needs because it rejects a size of zero.
        normalize();
        List<Pattern> available = new ArrayList<>();
        for (String name : patterns) {
            Pattern pattern = Pattern.byName(name);
            // Example: pool [FLASH, PULSE, STROBE] while avoiding [PULSE] draws from [FLASH,
            // STROBE], each with probability 1/2.
            if (avoid == null || !avoid.contains(pattern)) {
                available.add(pattern);
            }
        }
        if (available.isEmpty()) {
            // Tous les motifs sont exclus : on retire la contrainte.
            for (String name : patterns) {
                available.add(Pattern.byName(name));
            }
        }
        return available.get(random.nextInt(available.size()));
    }

    // ------------------------------------------------------------------
    // Palette des motifs en rotation
    // ------------------------------------------------------------------

    /** @return vrai si le motif fait partie de la rotation */
    public boolean hasPattern(Pattern pattern) {
        normalize();
        return patterns.contains(pattern.name());
    }

    /** Bascule un motif dans la rotation (au moins un doit rester). */
    public void togglePattern(Pattern pattern) {
        normalize();
        if (patterns.contains(pattern.name())) {
            // The last remaining pattern cannot be removed, so toggling it changes nothing.
            if (patterns.size() > 1) {
                patterns.remove(pattern.name());
            }
        } else {
            patterns.add(pattern.name());
        }
        normalize();
    }

    /** Libelle court de la palette : {@code "TOUS"} ou la liste des motifs actifs. */
    public String patternsLabel() {
        normalize();
        boolean all = true;
        for (Pattern pattern : Pattern.VALUES) {
            // OFF is skipped in this test, so a pool holding every other pattern reads "TOUS"
            // whether or not OFF is in it.
            if (pattern != Pattern.OFF && !patterns.contains(pattern.name())) {
                all = false;
                break;
            }
        }
        if (all) {
            return "TOUS";
        }
        StringBuilder out = new StringBuilder();
        for (String name : patterns) {
            if (out.length() > 0) {
                out.append(' ');
            }
            // Otherwise the labels are joined by spaces in pool order, for example "Flash Pulse
            // Strobe".
            out.append(Pattern.byName(name).label());
        }
        return out.toString();
    }

    // ------------------------------------------------------------------
    // Normalisation interne
    // ------------------------------------------------------------------

    private static String normalizeGroups(String raw) {
        if (raw == null || raw.isBlank()) {
            return "A";
        }
        String upper = raw.toUpperCase(Locale.ROOT);
        // This check runs before the letter scan, so "TOUS" is not read as the letters O, S, T and
        // U.
        if (upper.contains("*") || upper.contains("ALL") || upper.contains("TOUS")) {
            return "*";
        }
        StringBuilder out = new StringBuilder();
        // Letters are collected in alphabet order, and duplicates and other characters are
        // dropped: "c, a , C" becomes "AC".
        for (char letter = ShowGroup.FIRST; letter <= ShowGroup.LAST; letter++) {
            if (upper.indexOf(letter) >= 0) {
                out.append(letter);
            }
        }
        return out.length() == 0 ? "A" : out.toString();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
