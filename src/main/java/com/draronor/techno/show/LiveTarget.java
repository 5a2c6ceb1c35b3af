/*
 * Parses, canonicalises and describes live show targets: strings that address the whole stage, one
 * group letter, one device kind, one device as kind:id, or a bounded set of devices. normalize is
 * the entry point that almost every other method calls first. It reduces free-form input (any
 * case, underscores, French aliases, natural flash phrases) to one canonical string, using
 * normalizeKind, parseId and parseNatural, which normalizeDevice shares. Set targets are always
 * rebuilt through normalizeSet, so toggling or removing devices yields a deduplicated, capped,
 * sorted set, or all when nothing is left. The ShowData methods build catalogs that offer targets
 * and check them against the devices present; the class is static-only and holds no state.
 */
package com.draronor.techno.show;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public final class LiveTarget {
    public static final String ALL = "all";
    public static final String KIND_LIGHT = "light";
    public static final String KIND_BEAM = "beam";
    public static final String KIND_ADDON = "addon";
    public static final String KIND_LASER = "laser";
    public static final String KIND_HEAD = "head";
    public static final String KIND_FLASH = "flash";
    /**
     * Set targets are detected on the trimmed lower-case text before any other parsing, so
     * underscores inside a set are never rewritten.
     */
    public static final String SET_PREFIX = "set:";
    /** Nombre max d'appareils retenus dans une cible {@code set:}. */
    public static final int MAX_SET_DEVICES = 256;

    /**
     * Rank of each kind when sorting set entries: light first, flash last. kindOrder gives unknown
     * kinds this array's length, so they sort after all known kinds.
     */
    private static final String[] KIND_ORDER = {
        KIND_LIGHT, KIND_BEAM, KIND_ADDON, KIND_LASER, KIND_HEAD, KIND_FLASH
    };

    /** Formes naturelles acceptees pour un flash mural : {@code "flash mural 6"}. */
    private static final String[] FLASH_NATURAL_PREFIXES = {
        "flash mural", "flashs muraux", "rampe flash", "rampes flash"
    };

    private LiveTarget() {
    }

    /**
     * Forme canonique d'une cible live : {@code "all"}, {@code "group:a"}, {@code "kind:laser"},
     * {@code "flash:2"} ou {@code "set:light:1,beam:3"}. Tolere les entrees humaines (casse, espaces,
     * formes naturelles, alias "groupe") mais retombe sur "all" si rien n'est reconnu.
     */
    public static String normalize(String raw) {
        if (raw == null) return ALL;
        String trimmed = raw.trim().toLowerCase(Locale.ROOT);
        // The set branch runs before underscores become spaces and before the alias checks, so set
        // entries go only through normalizeDevice.
        if (trimmed.startsWith(SET_PREFIX)) return normalizeSet(trimmed.substring(SET_PREFIX.length()));
        // Underscores count as spaces, so "flash_mural_6" and "moving_head" reach the same
        // branches as their spaced forms.
        String value = trimmed.replace('_', ' ');
        if (value.isEmpty() || value.equals("all") || value.equals("tous") || value.equals("tout")
            || value.equals("*") || value.equals("scene")) {
            return ALL;
        }
        // Both French spellings are rewritten to "group:" so that the single group branch below
        // handles them; substring(7) skips "groupe " or "groupe:".
        if (value.startsWith("groupe ")) {
            value = "group:" + value.substring(7).trim();
        } else if (value.startsWith("groupe:")) {
            value = "group:" + value.substring(7).trim();
        }
        if (value.startsWith("group:")) {
            String letter = value.substring(6).trim();
            if (letter.isEmpty() || letter.equals("all") || letter.equals("tous") || letter.equals("tout") || letter.equals("*")) {
                return ALL;
            }
            // An unrecognised letter falls back to all rather than producing a group target that
            // no device can match; ShowGroup decides what counts as valid.
            if (!ShowGroup.isValid(letter)) return ALL;
            return "group:" + Character.toLowerCase(ShowGroup.letterOrZero(letter));
        }
        if (value.startsWith("kind:")) {
            String kind = normalizeKind(value.substring(5));
            return kind == null ? ALL : "kind:" + kind;
        }
        // Natural flash phrases are tried before the kind:id parsing, because "flash mural 6"
        // contains a space and would otherwise split into three words and fail.
        for (String prefix : FLASH_NATURAL_PREFIXES) {
            String natural = parseNatural(prefix, value);
            if (natural != null) return natural;
        }

        // colon > 0 requires a non-empty kind before the colon. For example, "beams:03" gives kind
        // beam and id 3, so the result is "beam:3". An id outside 1..999 makes parseId return 0,
        // and the input falls through.
        int colon = value.indexOf(':');
        if (colon > 0) {
            String kind = normalizeKind(value.substring(0, colon));
            int id = parseId(value.substring(colon + 1));
            if (kind != null && id > 0) return kind + ":" + id;
        }
        // Handles "kind number" with a space, e.g. "lumiere 2" becomes "light:2". Exactly two
        // words are needed.
        String[] parts = value.trim().split("\\s+");
        if (parts.length == 2) {
            String kind = normalizeKind(parts[0]);
            int id = parseId(parts[1]);
            if (kind != null && id > 0) return kind + ":" + id;
        }
        // This fallback also catches multi-word kind aliases. For "moving head", the two-word
        // split fails because "head" is not a number, and normalizeKind then maps the whole phrase
        // to "kind:head". Anything still unknown becomes all.
        String kind = normalizeKind(value);
        return kind == null ? ALL : "kind:" + kind;
    }

    /**
     * Normalise une liste d'appareils en cible {@code set:} (dedup, borne a {@link #MAX_SET_DEVICES},
     * tri par type puis par numero). Aucune entree valide &rarr; {@code all}.
     */
    public static String normalizeSet(String raw) {
        // Entries may be separated by commas, semicolons or plus signs. For example, "beam:3,
        // light:1;beam:3+foo" gives beam:3 and light:1, drops the duplicate beam:3 and the invalid
        // foo, and sorts the result to "set:light:1,beam:3".
        if (raw == null || raw.isBlank()) return ALL;
        java.util.Set<String> ordered = new java.util.LinkedHashSet<>();
        for (String part : raw.split("[,;+]")) {
            // The cap is checked before each part, so at most MAX_SET_DEVICES distinct valid
            // devices are kept. Duplicates and invalid parts do not count toward it, and entries
            // after the cap are dropped in input order before sorting.
            if (ordered.size() >= MAX_SET_DEVICES) break;
            String device = normalizeDevice(part);
            if (device != null) ordered.add(device);
        }
        if (ordered.isEmpty()) return ALL;
        List<String> list = new ArrayList<>(ordered);
        // Sorting by kind rank and then by numeric id makes equal selections produce the same
        // string whatever their input order. Numeric order puts light:2 before light:10.
        list.sort(java.util.Comparator.comparingInt(LiveTarget::kindOrder)
            .thenComparingInt(LiveTarget::deviceId));
        return SET_PREFIX + String.join(",", list);
    }

    /** Un appareil adressable isole : {@code "light:3"}, {@code "flash:6"}... ou null. Accepte les
     *  formes naturelles flash ({@code "flash mural 6"}), comme {@link #normalize} dont les entrees
     *  de {@code set:} passent par ce meme parseur. */
    public static String normalizeDevice(String raw) {
        if (raw == null) return null;
        // Unlike normalize, underscores are not turned into spaces here.
        String value = raw.trim().toLowerCase(Locale.ROOT);
        for (String prefix : FLASH_NATURAL_PREFIXES) {
            String natural = parseNatural(prefix, value);
            if (natural != null) return natural;
        }
        int colon = value.indexOf(':');
        String kindPart;
        String idPart;
        // A colon at index 0 means there is no kind. In that case, and when there is no colon, the
        // input must be exactly two whitespace-separated words.
        if (colon > 0) {
            kindPart = value.substring(0, colon);
            idPart = value.substring(colon + 1);
        } else {
            String[] parts = value.split("\\s+");
            if (parts.length != 2) return null;
            kindPart = parts[0];
            idPart = parts[1];
        }
        String kind = normalizeKind(kindPart);
        int id = parseId(idPart);
        // Both halves must be valid: a known kind and an id from 1 to 999.
        return kind == null || id <= 0 ? null : kind + ":" + id;
    }

    /** Cible {@code set:} depuis des appareils (liste bornee et normalisee, voir {@link #normalizeSet}). */
    public static String setOf(List<String> devices) {
        if (devices == null || devices.isEmpty()) return ALL;
        // Joining with commas and reparsing sends the list through the same dedup, cap and sort
        // rules as a typed set.
        return normalizeSet(String.join(",", devices));
    }

    /**
     * Appareils vises par une cible normalisee : la liste d'un {@code set:}, l'appareil isole ou
     * vide pour une cible large ({@code all}/{@code group:}/{@code kind:}).
     */
    public static List<String> devices(String target) {
        // The target is normalised again, so raw text is accepted. Set entries are parsed again
        // after normalisation, which keeps only canonical kind:id strings.
        String normalized = normalize(target);
        if (normalized.startsWith(SET_PREFIX)) {
            List<String> list = new ArrayList<>();
            for (String part : normalized.substring(SET_PREFIX.length()).split(",")) {
                String device = normalizeDevice(part);
                if (device != null) list.add(device);
            }
            return list;
        }
        // Broad targets (all, group:, kind:) return an empty immutable list. A single device
        // returns an immutable one-element list.
        return isDevice(normalized) ? List.of(normalized) : List.of();
    }

    public static boolean isSet(String target) {
        // Only the prefix is checked. "set:foo" counts as a set here even though normalize turns
        // it into all.
        return target != null && target.trim().toLowerCase(Locale.ROOT).startsWith(SET_PREFIX);
    }

    public static boolean isDevice(String target) {
        String normalized = normalize(target);
        // After normalisation, a target is a device exactly when it is none of the broad or set
        // forms and still parses as kind:id.
        return !normalized.isEmpty() && !ALL.equals(normalized)
            && !normalized.startsWith(SET_PREFIX) && !normalized.startsWith("group:")
            && !normalized.startsWith("kind:") && normalizeDevice(normalized) != null;
    }

    /** Ajoute l'appareil a la cible s'il n'y est pas, le retire sinon. Ne depasse jamais
     *  {@link #MAX_SET_DEVICES}. */
    public static String toggleDevice(String target, String device) {
        String owner = normalize(target);
        String added = normalizeDevice(device);
        if (added == null) return owner;
        // devices returns an empty list for broad targets, so toggling on all or on a group starts
        // a fresh set. Toggling onto a single-device target such as "beam:2" keeps that device in
        // the new set.
        java.util.Set<String> ordered = new java.util.LinkedHashSet<>(devices(owner));
        // Set.remove returns false when the device was absent, so that one call decides between
        // removing and adding.
        if (!ordered.remove(added)) ordered.add(added);
        // A set left empty becomes all. When the set is full, the new device sits last in
        // insertion order, so normalizeSet's cap drops it and the set stays unchanged.
        return setOf(new ArrayList<>(ordered));
    }

    /** Retire un appareil de la cible ; une cible videe redevient {@code all}. */
    public static String removeDevice(String target, String kind, int id) {
        String owner = normalize(target);
        // The device key is built from the normalised kind and the raw id, so it matches entries
        // in the canonical kind:id form.
        String device = normalizeKind(kind) + ":" + id;
        List<String> current = new ArrayList<>(devices(owner));
        // Broad targets have no device list, and a device not in the target changes nothing; both
        // return the normalised target. Removing a single device, or the last device of a set,
        // gives all through setOf.
        if (current.isEmpty() || !current.remove(device)) return owner;
        return setOf(current);
    }

    /** Cibles proposees : all, puis groupes utilises, puis par type. */
    public static List<String> catalog(ShowData data) {
        // Order of entries: all, then one entry per used group (lower-case letters), then for each
        // kind in KIND_ORDER its kind: entry followed by its devices in ShowData order.
        List<String> out = new ArrayList<>();
        out.add(ALL);
        for (String letter : usedGroups(data)) out.add("group:" + letter.toLowerCase(Locale.ROOT));
        out.add("kind:" + KIND_LIGHT);
        if (data != null) for (LightSpec light : data.lights) out.add(KIND_LIGHT + ":" + light.id);
        out.add("kind:" + KIND_BEAM);
        if (data != null) for (BeamSpec beam : data.beams) out.add(KIND_BEAM + ":" + beam.id);
        out.add("kind:" + KIND_ADDON);
        if (data != null) for (AddonSpec addon : data.addons) out.add(KIND_ADDON + ":" + addon.id);
        out.add("kind:" + KIND_LASER);
        if (data != null) for (LaserSpec laser : data.lasers) out.add(KIND_LASER + ":" + laser.id);
        out.add("kind:" + KIND_HEAD);
        if (data != null) for (MovingHeadSpec head : data.movingHeads) out.add(KIND_HEAD + ":" + head.id);
        out.add("kind:" + KIND_FLASH);
        if (data != null && data.flashes != null) {
            for (FlashSpec flash : data.flashes) out.add(KIND_FLASH + ":" + flash.id);
        }
        return out;
    }

    /** Catalogue sans les flashs muraux ni les groupes qui n'hebergent que des flashs. */
    public static List<String> patternCatalog(ShowData data) {
        List<String> out = new ArrayList<>();
        for (String target : catalog(data)) {
            // Flash entries are removed by prefix, which covers both "kind:flash" and every
            // "flash:N".
            if (target.equals("kind:" + KIND_FLASH) || target.startsWith(KIND_FLASH + ":")) continue;
            // A group is dropped only when it has no non-flash device and hosts at least one
            // flash. Groups with no devices at all, such as an unused default group, stay in the
            // list.
            if (target.startsWith("group:")
                && !hasPatternDevices(data, target)
                && hasFlashDevices(data, target.substring(6))) continue;
            out.add(target);
        }
        return out;
    }

    /** Un groupe ou une cible adresse-t-il au moins un appareil couvert par les programmes ? */
    public static boolean hasPatternDevices(ShowData data, String target) {
        if (data == null) return false;
        String normalized = normalize(target);
        // all always counts as covered when data is present, even if the stage has no pattern
        // devices.
        if (ALL.equals(normalized)) return true;
        if (normalized.startsWith("group:")) {
            // Group letters are compared as the chars returned by ShowGroup.letterOrZero. A 0
            // result marks an unusable group, which never matches.
            char group = ShowGroup.letterOrZero(normalized.substring(6));
            if (group == 0) return false;
            if (data.lights != null) for (LightSpec item : data.lights)
                if (item != null && ShowGroup.letterOrZero(item.groupOrDefault()) == group) return true;
            if (data.beams != null) for (BeamSpec item : data.beams)
                if (item != null && ShowGroup.letterOrZero(item.groupOrDefault()) == group) return true;
            if (data.addons != null) for (AddonSpec item : data.addons)
                if (item != null && ShowGroup.letterOrZero(item.groupOrDefault()) == group) return true;
            if (data.lasers != null) for (LaserSpec item : data.lasers)
                if (item != null && ShowGroup.letterOrZero(item.groupOrDefault()) == group) return true;
            if (data.movingHeads != null) for (MovingHeadSpec item : data.movingHeads)
                if (item != null && ShowGroup.letterOrZero(item.groupOrDefault()) == group) return true;
            return false;
        }
        if (normalized.startsWith("kind:")) return patternKind(normalized.substring(5));
        // A set is covered as soon as one of its devices is of a non-flash kind. A set holding
        // only flashes is not covered.
        if (normalized.startsWith(SET_PREFIX)) {
            for (String device : devices(normalized)) {
                int colon = device.indexOf(':');
                if (patternKind(colon > 0 ? device.substring(0, colon) : device)) return true;
            }
            return false;
        }
        int colon = normalized.indexOf(':');
        return patternKind(colon > 0 ? normalized.substring(0, colon) : normalized);
    }

    private static boolean patternKind(String kind) {
        // Flash is the only kind left out, so flashes are the devices outside the programs.
        return KIND_LIGHT.equals(kind) || KIND_BEAM.equals(kind) || KIND_ADDON.equals(kind)
            || KIND_LASER.equals(kind) || KIND_HEAD.equals(kind);
    }

    /** Le groupe heberge-t-il au moins un flash mural ? */
    public static boolean hasFlashDevices(ShowData data, String group) {
        if (data == null || data.flashes == null) return false;
        char target = ShowGroup.letterOrZero(group);
        // An unrecognised group letter yields 0, and such a group never hosts a flash.
        if (target == 0) return false;
        for (FlashSpec flash : data.flashes) {
            if (flash != null && ShowGroup.letterOrZero(flash.groupOrDefault()) == target) return true;
        }
        return false;
    }

    /**
     * Index suivant dans une liste de taille {@code size} (cycle selon {@code step}) : un index hors
     * liste repart de la fin si le pas est negatif, du debut sinon. Liste vide → -1.
     */
    public static int nextIndex(int index, int size, int step) {
        // Examples with size 5: index 0 and step -1 give floorMod(-1, 5) = 4; index 7 and step 1
        // give 0, while step -1 gives 4; an index in range with step 0 stays unchanged.
        if (size <= 0) return -1;
        if (index < 0 || index >= size) return step < 0 ? size - 1 : 0;
        return Math.floorMod(index + step, size);
    }

    /** La cible reste-t-elle jouable, ou sa derniere entree a-t-elle ete effacee du parc ? */
    public static boolean isAvailable(ShowData data, String target) {
        String normalized = normalize(target);
        if (normalized.startsWith(SET_PREFIX)) {
            // Un set n'est jouable que si tous ses appareils sont encore au parc.
            List<String> catalogDevices = deviceCatalog(data);
            List<String> devices = devices(normalized);
            // A set of one device that is no longer present, or any set when data is null (empty
            // catalog), is reported unavailable.
            return !devices.isEmpty() && !catalogDevices.isEmpty() && catalogDevices.containsAll(devices);
        }
        // Any unrecognised input normalises to all, which is always in the catalog, so it counts
        // as available. A group or device target is available only if catalog still lists it.
        return catalog(data).contains(normalized);
    }

    /**
     * Groupes utilises par les appareils, complete par A/B/C/D.
     */
    public static List<String> usedGroups(ShowData data) {
        // Letters A to D are always offered, even with no devices. The TreeSet removes duplicates
        // and sorts letters alphabetically, and the groups keep the letter case given by
        // groupOrDefault.
        TreeSet<String> groups = new TreeSet<>(List.of("A", "B", "C", "D"));
        if (data != null) {
            if (data.lights != null) for (LightSpec value : data.lights) if (value != null) groups.add(value.groupOrDefault());
            if (data.beams != null) for (BeamSpec value : data.beams) if (value != null) groups.add(value.groupOrDefault());
            if (data.addons != null) for (AddonSpec value : data.addons) if (value != null) groups.add(value.groupOrDefault());
            if (data.lasers != null) for (LaserSpec value : data.lasers) if (value != null) groups.add(value.groupOrDefault());
            if (data.movingHeads != null) for (MovingHeadSpec value : data.movingHeads) if (value != null) groups.add(value.groupOrDefault());
            if (data.flashes != null) for (FlashSpec value : data.flashes) if (value != null) groups.add(value.groupOrDefault());
        }
        return new ArrayList<>(groups);
    }

    /** Appareils du parc identifies (lumieres, projecteurs, accessoires, lasers, tetes, flashs) :
     *  base de validation des sets. */
    public static List<String> deviceCatalog(ShowData data) {
        // Only concrete kind:id entries are listed, with no all, group or kind entries, so
        // isAvailable can check set members with containsAll. Flashes are optional in the data,
        // which is why they alone are null-checked.
        List<String> out = new ArrayList<>();
        if (data == null) return out;
        for (LightSpec light : data.lights) out.add(KIND_LIGHT + ":" + light.id);
        for (BeamSpec beam : data.beams) out.add(KIND_BEAM + ":" + beam.id);
        for (AddonSpec addon : data.addons) out.add(KIND_ADDON + ":" + addon.id);
        for (LaserSpec laser : data.lasers) out.add(KIND_LASER + ":" + laser.id);
        for (MovingHeadSpec head : data.movingHeads) out.add(KIND_HEAD + ":" + head.id);
        if (data.flashes != null) for (FlashSpec flash : data.flashes) out.add(KIND_FLASH + ":" + flash.id);
        return out;
    }

    /** Forme canonique d'un type d'appareil ({@code null} si inconnu), alias francais compris. */
    public static String normalizeKind(String raw) {
        if (raw == null) return null;
        // Input is trimmed and lower-cased, so "Lumieres " maps to light. Multi-word aliases such
        // as "moving head" match only when the whole string is that phrase.
        return switch (raw.trim().toLowerCase(Locale.ROOT)) {
            case KIND_LIGHT, "lights", "lum", "lumiere", "lumieres" -> KIND_LIGHT;
            case KIND_BEAM, "beams", "projecteur", "projecteurs" -> KIND_BEAM;
            case KIND_ADDON, "addons", "accessoire", "accessoires" -> KIND_ADDON;
            case KIND_LASER, "lasers" -> KIND_LASER;
            case KIND_HEAD, "heads", "tete", "tetes", "moving_head", "moving head", "moving heads", "movinghead" -> KIND_HEAD;
            case KIND_FLASH, "flashs", "flashes", "flash mural", "flashs muraux",
                "rampe", "rampes", "rampe flash", "rampes flash", "blind", "blinders" -> KIND_FLASH;
            default -> null;
        };
    }

    /** La cible vise-t-elle cet appareil ? */
    public static boolean matches(String target, String kind, int id, String group) {
        String normalizedKind = normalizeKind(kind);
        if (normalizedKind == null) return false;
        String deviceId = normalizedKind + ":" + id;
        // Les entrees d'un set:... sont comparees telles quelles, sans normalisation.
        String raw = target == null ? "" : target.trim().toLowerCase(Locale.ROOT);
        if (raw.startsWith(SET_PREFIX)) {
            for (String part : raw.substring(SET_PREFIX.length()).split(",")) {
                // Only the device's kind is normalised. "set:beam:3" matches kind "projecteurs"
                // with id 3, but an entry written "beam 3" never matches.
                if (part.trim().equals(deviceId)) return true;
            }
            return false;
        }
        String normalized = normalize(target);
        if (ALL.equals(normalized)) return true;
        if (normalized.startsWith("group:")) {
            char wanted = ShowGroup.letterOrZero(normalized.substring(6));
            // Both the wanted letter and the device's group go through letterOrZero. An
            // unrecognised target letter (0) never matches, even when the device's own group also
            // gives 0.
            return wanted != 0 && wanted == ShowGroup.letterOrZero(group);
        }
        if (normalized.startsWith("kind:")) return normalized.substring(5).equals(normalizedKind);
        // The device key uses the int id, so target "beam:03", normalised to "beam:3", matches id
        // 3.
        return normalized.equals(deviceId);
    }

    /** all 0, groupe 1, type 2, appareil isole 3, set 4. */
    public static int specificity(String target) {
        // Higher numbers mean narrower targets. Unrecognised input ranks 0 because it normalises
        // to all.
        String normalized = normalize(target);
        if (ALL.equals(normalized)) return 0;
        if (normalized.startsWith(SET_PREFIX)) return 4;
        if (normalized.startsWith("group:")) return 1;
        if (normalized.startsWith("kind:")) return 2;
        return 3;
    }

    public static String label(String target) {
        String raw = target == null ? "" : target.trim();
        // The count comes from the raw text after the prefix and is not validated or deduplicated.
        // "set:" gives "Selection 0 appareils", and "set:beam:3,beam:3" counts 2.
        if (raw.toLowerCase(Locale.ROOT).startsWith(SET_PREFIX)) {
            String ids = raw.substring(SET_PREFIX.length()).trim();
            int count = ids.isEmpty() ? 0 : ids.split(",").length;
            return "Selection " + count + (count == 1 ? " appareil" : " appareils");
        }
        String normalized = normalize(target);
        if (ALL.equals(normalized)) return "Toute la scene";
        // Group letters are shown in upper case, e.g. "group:b" gives "Groupe B".
        if (normalized.startsWith("group:")) return "Groupe " + normalized.substring(6).toUpperCase(Locale.ROOT);
        if (normalized.startsWith("kind:")) {
            return switch (normalized.substring(5)) {
                case KIND_LIGHT -> "Toutes les lumieres";
                case KIND_BEAM -> "Tous les projecteurs";
                case KIND_ADDON -> "Tous les accessoires";
                case KIND_LASER -> "Tous les lasers";
                case KIND_HEAD -> "Toutes les tetes";
                case KIND_FLASH -> "Tous les flashs muraux";
                default -> normalized;
            };
        }
        int colon = normalized.indexOf(':');
        String kind = colon > 0 ? normalized.substring(0, colon) : normalized;
        String name = switch (kind) {
            case KIND_LIGHT -> "Lumiere";
            case KIND_BEAM -> "Projecteur";
            case KIND_ADDON -> "Accessoire";
            case KIND_LASER -> "Laser";
            case KIND_HEAD -> "Tete";
            case KIND_FLASH -> "Flash mural";
            default -> kind;
        };
        // A device such as "beam:3" is labelled "Projecteur #3".
        return name + " #" + (colon > 0 ? normalized.substring(colon + 1) : "?");
    }

    /**
     * Used only as a sort key. Kinds are compared against KIND_ORDER by exact string, so entries
     * must already be canonical.
     */
    private static int kindOrder(String device) {
        int colon = device.indexOf(':');
        String kind = colon > 0 ? device.substring(0, colon) : device;
        for (int i = 0; i < KIND_ORDER.length; i++) if (KIND_ORDER[i].equals(kind)) return i;
        return KIND_ORDER.length;
    }

    private static int deviceId(String device) {
        int colon = device.indexOf(':');
        // A device without a colon, or with an invalid id, sorts as id 0, ahead of valid ids of
        // the same kind.
        return colon < 0 ? 0 : parseId(device.substring(colon + 1));
    }

    private static int parseId(String raw) {
        try {
            int id = Integer.parseInt(raw.trim());
            // Valid ids run from 1 to 999. Anything outside that range, or not numeric, gives 0,
            // which callers read as "no id". For example, " 12 " gives 12, "1000" gives 0 and
            // "abc" gives 0.
            return id >= 1 && id <= 999 ? id : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /** Reconnait "forme naturelle numero" et renvoie la cible flash correspondante. */
    private static String parseNatural(String prefix, String value) {
        // The prefix must be followed by a space and then a number: "flash mural 6" gives
        // "flash:6", while "flash mural6" and "flash mural" alone give null.
        if (!value.startsWith(prefix + " ")) return null;
        int id = parseId(value.substring(prefix.length() + 1));
        return id > 0 ? KIND_FLASH + ":" + id : null;
    }
}
