/*
 * Reads and writes settings across all flashes of a show that share a group name; the group exists
 * only as a field on each FlashSpec. members collects the flashes whose normalized group matches.
 * The common* readers compare the members' parsed or clamped values and return a sentinel when the
 * group is mixed or empty. The set* writers and adoptFromGroup take such a member list, usually
 * obtained from members first, and write canonical names or clamped numbers onto each flash.
 */
package com.draronor.techno.show;

import java.util.ArrayList;
import java.util.List;

/**
 * Opérations par groupe sur les flashes partagés : le groupe N'EST PAS un
 * store, juste un attribut de FlashSpec — mode/style/intervalle se lisent
 * (valeur commune ou null = mixte) et se posent sur tous les membres d'un
 * coup.
 */
public final class FlashGroup {

    private FlashGroup() {
    }

    /**
     * Les flashes du show appartenant au groupe (normalisé).
     */
    public static List<FlashSpec> members(ShowData show, String group) {
        // A null show or flash list gives an empty list; null entries are skipped, and matching
        // goes through FlashSpec.inGroup, so names that normalize alike share a group.
        List<FlashSpec> out = new ArrayList<>();
        if (show == null || show.flashes == null) {
            return out;
        }
        for (FlashSpec flash : show.flashes) {
            if (flash != null && flash.inGroup(group)) {
                out.add(flash);
            }
        }
        return out;
    }

    /**
     * Mode commun des membres, ou null si mixte (ou groupe vide).
     */
    public static FlashMode commonMode(ShowData show, String group) {
        // modeValue never yields null, so common stays null only until the first member is seen;
        // an empty group therefore also returns null.
        FlashMode common = null;
        for (FlashSpec flash : members(show, group)) {
            FlashMode mode = flash.modeValue();
            if (common == null) {
                common = mode;
            } else if (common != mode) {
                return null;
            }
        }
        return common;
    }

    /**
     * Durée de strobe commune des membres, ou -1 si mixte.
     */
    public static int commonStrobeTicks(ShowData show, String group) {
        int common = -1;
        for (FlashSpec flash : members(show, group)) {
            // Values are compared after clamping, e.g. stored 5 and 8 both read as 8 and count as
            // common. -1 is below the clamp minimum, so it cannot clash with a real duration; an
            // empty group also returns -1.
            int ticks = FlashPulse.clampStrobeTicks(flash.strobeTicks);
            if (common < 0) {
                common = ticks;
            } else if (common != ticks) {
                return -1;
            }
        }
        return common;
    }

    /**
     * Spacing de strobe commun des membres, ou -1 si mixte.
     */
    public static int commonStrobePeriod(ShowData show, String group) {
        int common = -1;
        for (FlashSpec flash : members(show, group)) {
            // Same comparison for the burst spacing, each value first clamped to 2..12.
            int period = FlashPulse.clampStrobePeriod(flash.strobePeriod);
            if (common < 0) {
                common = period;
            } else if (common != period) {
                return -1;
            }
        }
        return common;
    }

    /**
     * Style commun des membres, ou null si mixte (ou groupe vide).
     */
    public static FlashStyle commonStyle(ShowData show, String group) {
        FlashStyle common = null;
        for (FlashSpec flash : members(show, group)) {
            FlashStyle style = flash.styleValue();
            if (common == null) {
                common = style;
            } else if (common != style) {
                return null;
            }
        }
        return common;
    }

    /**
     * Le style à utiliser pour un tir groupé : le style COMMUN du groupe s'il
     * existe ; groupe mixte → repli sur le fallback, qui lui-même vaut FLASH
     * par défaut.
     */
    public static FlashStyle fireStyle(ShowData show, String group, FlashStyle fallback) {
        FlashStyle common = commonStyle(show, group);
        // A mixed or empty group uses the fallback, or FLASH when that is null too.
        return common != null ? common : (fallback == null ? FlashStyle.FLASH : fallback);
    }

    /**
     * Aligne {@code origin} sur le premier autre membre du groupe : mode,
     * style, intervalle et strobe. False si aucun autre membre (rien à copier).
     */
    public static boolean adoptFromGroup(FlashSpec origin, List<FlashSpec> members) {
        if (origin == null || members == null) {
            return false;
        }
        FlashSpec model = null;
        // The first non-null member that is not origin itself, compared by reference, becomes the
        // model, so list order decides.
        for (FlashSpec member : members) {
            if (member != null && member != origin) {
                model = member;
                break;
            }
        }
        if (model == null) {
            return false;
        }
        // Only mode, style, interval and strobe fields are copied; position, group and light
        // settings stay as they were. Names are written in canonical form and numbers are clamped,
        // even if the model's raw fields are not.
        origin.mode = model.modeValue().name();
        origin.style = model.styleValue().name();
        origin.intervalBeats = Math.max(FlashSpec.MIN_BEATS, Math.min(FlashSpec.MAX_BEATS, model.intervalBeats));
        origin.strobeTicks = FlashPulse.clampStrobeTicks(model.strobeTicks);
        origin.strobePeriod = FlashPulse.clampStrobePeriod(model.strobePeriod);
        return true;
    }

    /**
     * Applique un mode à chaque membre du groupe ; retourne le nombre touché.
     */
    public static int setMode(List<FlashSpec> members, FlashMode mode) {
        if (members == null || mode == null) {
            return 0;
        }
        for (FlashSpec flash : members) {
            if (flash != null) {
                flash.mode = mode.name();
            }
        }
        // Returns the list size, which counts null entries too.
        return members.size();
    }

    /**
     * Applique un style à chaque membre du groupe ; retourne le nombre touché.
     */
    public static int setStyle(List<FlashSpec> members, FlashStyle style) {
        if (members == null || style == null) {
            return 0;
        }
        for (FlashSpec flash : members) {
            if (flash != null) {
                flash.style = style.name();
            }
        }
        return members.size();
    }

    /**
     * Applique un intervalle (clampé 1..32) à chaque membre du groupe.
     */
    public static int setInterval(List<FlashSpec> members, int beats) {
        if (members == null) {
            return 0;
        }
        // Clamps to 1..32, e.g. 0 becomes 1 and 40 becomes 32.
        int clamped = Math.max(FlashSpec.MIN_BEATS, Math.min(FlashSpec.MAX_BEATS, beats));
        for (FlashSpec flash : members) {
            if (flash != null) {
                flash.intervalBeats = clamped;
            }
        }
        return members.size();
    }

    /**
     * Applique la durée de strobe à chaque membre du groupe.
     */
    public static int setStrobeTicks(List<FlashSpec> members, int ticks) {
        if (members == null) {
            return 0;
        }
        // Clamped once before the loop so every member gets the same in-range value.
        int clamped = FlashPulse.clampStrobeTicks(ticks);
        for (FlashSpec flash : members) {
            if (flash != null) {
                flash.strobeTicks = clamped;
            }
        }
        return members.size();
    }

    /**
     * Applique le spacing de strobe à chaque membre du groupe.
     */
    public static int setStrobePeriod(List<FlashSpec> members, int period) {
        if (members == null) {
            return 0;
        }
        // Clamped to 2..12 before writing, e.g. 1 becomes 2.
        int clamped = FlashPulse.clampStrobePeriod(period);
        for (FlashSpec flash : members) {
            if (flash != null) {
                flash.strobePeriod = clamped;
            }
        }
        return members.size();
    }
}
