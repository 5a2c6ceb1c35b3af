/*
 * Group names are the single letters A to Z. These helpers turn free text into a letter by taking
 * its first letter in A to Z, step forward or backward with wrap-around, and give 0-based indexes.
 * letterOrZero is the shared parser, and each caller supplies its own fallback when no letter is
 * found: "A" for normalize, lower and index, and a wrap for next and previous.
 */
package com.draronor.techno.show;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Nomenclature des groupes du show : une lettre de {@code A} a {@code Z}.
 */
public final class ShowGroup {
    /**
     * Premier groupe de la série.
     */
    public static final char FIRST = 'A';

    /**
     * Dernier groupe de la série.
     */
    public static final char LAST = 'Z';

    /**
     * Nombre de groupes disponibles.
     */
    public static final int COUNT = LAST - FIRST + 1;

    /**
     * Built once in the static block and made unmodifiable, so all() can hand out the same list to
     * every caller.
     */
    private static final List<String> ALL;

    static {
        List<String> groups = new ArrayList<>(COUNT);
        for (char letter = FIRST; letter <= LAST; letter++) {
            groups.add(String.valueOf(letter));
        }
        ALL = Collections.unmodifiableList(groups);
    }

    private ShowGroup() {
    }

    /**
     * @return la liste immuable {@code ["A", ..., "Z"]} en ordre
     */
    public static List<String> all() {
        return ALL;
    }

    /**
     * @param group valeur brute, eventuellement avec des espaces
     * @return vrai si la valeur est une lettre {@code A}-{@code Z}
     */
    public static boolean isValid(String group) {
        if (group == null) {
            return false;
        }
        String trimmed = group.trim();
        // Only a single letter after trimming counts: " b " is valid, while "AB" and "1" are not.
        return trimmed.length() == 1 && letterOrZero(trimmed) != 0;
    }

    /**
     * Normalise une valeur libre vers une lettre valide.
     *
     * @param group valeur brute (casse quelconque, premiere lettre utilisee)
     * @return une lettre de groupe (ex. {@code "A"}), jamais {@code null}
     */
    public static String normalize(String group) {
        // The first letter found is used: "2b" gives "B", "groupe c" gives "G", and "" or null
        // gives "A".
        char letter = letterOrZero(group);
        if (letter == 0) {
            letter = FIRST;
        }
        return String.valueOf(letter);
    }

    /**
     * @param group groupe courant
     * @return le suivant ; apres {@code "Z"} revient a {@code "A"}
     */
    public static String next(String group) {
        char letter = letterOrZero(group);
        // Letterless input also returns "A", the same result as stepping past "Z".
        if (letter == 0 || letter == LAST) {
            return String.valueOf(FIRST);
        }
        return String.valueOf((char) (letter + 1));
    }

    /**
     * @param group groupe courant
     * @return le precedent ; avant {@code "A"} revient a {@code "Z"}
     */
    public static String previous(String group) {
        char letter = letterOrZero(group);
        // Letterless input also returns "Z", the same result as stepping back from "A".
        if (letter == 0 || letter == FIRST) {
            return String.valueOf(LAST);
        }
        return String.valueOf((char) (letter - 1));
    }

    /**
     * Index 0-based d'un groupe dans la serie : {@code 0} pour {@code A},
     * {@code 25} pour {@code Z}.
     *
     * @param group groupe valide
     * @return index dans {@code [0, COUNT)}
     */
    public static int index(String group) {
        char letter = letterOrZero(group);
        // Letterless input maps to 0, the same index as "A".
        return letter == 0 ? 0 : letter - FIRST;
    }

    /**
     * @return la lettre extraite ({@code A}-{@code Z} majuscule), ou le caractere nul
     */
    public static char letterOrZero(String group) {
        if (group == null) {
            return 0;
        }
        for (int i = 0; i < group.length(); i++) {
            // Upper-casing comes before the range test, so lowercase letters match while accented
            // letters such as 'é' become 'É', fall outside A..Z and are skipped.
            char upper = Character.toUpperCase(group.charAt(i));
            if (upper >= FIRST && upper <= LAST) {
                return upper;
            }
        }
        return 0;
    }

    public static String lower(String group) {
        // Lower-cases the normalized letter, so "C" gives "c" and null gives "a".
        return normalize(group).toLowerCase(Locale.ROOT);
    }
}
