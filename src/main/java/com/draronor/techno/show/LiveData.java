/*
 * Holds the whole Live-mode state (eight slots, a 32-pad grid laid out as four pages of eight, and
 * the custom patterns) and round-trips it through JSON with Gson. normalize is the central repair
 * step. The constructor, every mutation and both serialization paths run it, so list sizes, null
 * entries, pattern names and the two cursors are brought back into range. Removal paths
 * (releaseGroup, prune, removePattern and the eviction in addPattern) first rewrite references in
 * slots, pads and pattern tracks, then normalize again.
 */
package com.draronor.techno.show;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Donnees partagees du mode Live, serialisees en JSON. */
public final class LiveData {
	public static final int VERSION = 1;
	public static final int SLOT_COUNT = 8;
	public static final int PAD_PAGES = 4;
	public static final int PAD_PAGE_SIZE = 8;
	public static final int PAD_COUNT = PAD_PAGES * PAD_PAGE_SIZE;
	/**
	 * HTML escaping is off, so characters such as <, > and & in names are written literally rather
	 * than as unicode escapes.
	 */
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/**
	 * Always reset to VERSION by normalize, whatever value was read from JSON.
	 */
	public int version = VERSION;
	/** Slot actif, 0..7. */
	public int activeSlot;
	/** Page courante de la grille de 32 pads. */
	public int padPage;
	public boolean hudEnabled = true;

	public List<LiveSlot> slots = new ArrayList<>();
	/** 32 boutons Live : 4 pages x 8 pads. */
	public List<LiveSlot> pads = new ArrayList<>();
	public List<CustomPattern> patterns = new ArrayList<>();

	/**
	 * Runs normalize, so a new instance already holds 8 default slots and 32 default pads.
	 */
	public LiveData() {
		fillMissing();
	}

	/**
	 * Repairs the state in place. Callers rely on it leaving exactly SLOT_COUNT slots and
	 * PAD_COUNT pads with no null entries, and pattern names that are non-blank and unique
	 * ignoring case.
	 */
	public void normalize() {
		version = VERSION;
		if (slots == null) slots = new ArrayList<>();
		if (pads == null) pads = new ArrayList<>();
		if (patterns == null) patterns = new ArrayList<>();
		while (slots.size() < SLOT_COUNT) slots.add(LiveSlot.defaultSlot(slots.size()));
		// The kept sub-list is copied into a new ArrayList so the field does not hold a view of
		// the discarded list.
		if (slots.size() > SLOT_COUNT) slots = new ArrayList<>(slots.subList(0, SLOT_COUNT));
		while (pads.size() < PAD_COUNT) pads.add(LiveSlot.defaultPad(pads.size()));
		if (pads.size() > PAD_COUNT) pads = new ArrayList<>(pads.subList(0, PAD_COUNT));

		for (int i = 0; i < slots.size(); i++) {
			LiveSlot slot = slots.get(i);
			// A null entry is replaced by the default for that position rather than removed, which
			// keeps indexes stable.
			if (slot == null) slots.set(i, LiveSlot.defaultSlot(i));
			else slot.normalize();
		}
		for (int i = 0; i < pads.size(); i++) {
			LiveSlot slot = pads.get(i);
			if (slot == null) pads.set(i, LiveSlot.defaultPad(i));
			else slot.normalize();
		}

		// Null or blank entries are dropped and reserved names are renamed through
		// migratedPatternName. Later duplicates, compared lower-case, are dropped so the first
		// occurrence wins. seen also feeds the renaming, so a migrated name never collides with a
		// name already kept.
		Set<String> seen = new LinkedHashSet<>();
		Map<String, String> migrated = new HashMap<>();
		List<CustomPattern> clean = new ArrayList<>();
		for (CustomPattern pattern : patterns) {
			if (pattern == null || pattern.name == null || pattern.name.isBlank()) continue;
			pattern.normalize();
			if (CustomPattern.isReservedName(pattern.name)) {
				String oldName = pattern.name;
				pattern.name = migratedPatternName(oldName, seen);
				// Only the first rename of a given old name is recorded, so slot references are
				// redirected to that pattern.
				migrated.putIfAbsent(oldName.toLowerCase(Locale.ROOT), pattern.name);
			}
			if (!seen.add(pattern.name.toLowerCase(Locale.ROOT))) continue;
			clean.add(pattern);
		}
		patterns = clean;
		// Slots and pads whose effect named a renamed pattern are pointed at the new name. A null
		// effect maps to the empty key, which never matches because blank names were skipped
		// above.
		if (!migrated.isEmpty()) {
			for (LiveSlot slot : slots) {
				String key = slot.effect == null ? "" : slot.effect.trim().toLowerCase(Locale.ROOT);
				String replacement = migrated.get(key);
				if (replacement != null) {
					slot.effect = replacement;
					slot.normalize();
				}
			}
			for (LiveSlot slot : pads) {
				String key = slot.effect == null ? "" : slot.effect.trim().toLowerCase(Locale.ROOT);
				String replacement = migrated.get(key);
				if (replacement != null) {
					slot.effect = replacement;
					slot.normalize();
				}
			}
		}
		// floorMod wraps rather than clamps: activeSlot -1 becomes 7 and 9 becomes 1, while
		// padPage -1 becomes 3.
		activeSlot = Math.floorMod(activeSlot, SLOT_COUNT);
		padPage = Math.floorMod(padPage, PAD_PAGES);
	}

	private void fillMissing() { normalize(); }

	/**
	 * Normalizes lazily when the list is short, then wraps the index, so slot(-1) returns slot 7.
	 */
	public LiveSlot slot(int index) {
		if (slots == null || slots.size() < SLOT_COUNT) normalize();
		return slots.get(Math.floorMod(index, SLOT_COUNT));
	}

	/**
	 * Same as slot but over the 32 pads, so pad(-1) returns pad 31.
	 */
	public LiveSlot pad(int index) {
		if (pads == null || pads.size() < PAD_COUNT) normalize();
		return pads.get(Math.floorMod(index, PAD_COUNT));
	}

	/**
	 * Case-insensitive lookup of the trimmed name that returns null for null, blank or unknown
	 * names. It relies on normalize having kept only non-null patterns with non-null names.
	 */
	public CustomPattern pattern(String name) {
		if (patterns == null) normalize();
		if (name == null || name.isBlank()) return null;
		for (CustomPattern pattern : patterns) {
			if (pattern.name.equalsIgnoreCase(name.trim())) return pattern;
		}
		return null;
	}

	public boolean isPatternName(String name) { return pattern(name) != null; }
	/**
	 * Wraps each part before flattening: page 5, pad 9 gives 1 * 8 + 1 = 9.
	 */
	public int pagePad(int page, int pad) { return Math.floorMod(page, PAD_PAGES) * PAD_PAGE_SIZE + Math.floorMod(pad, PAD_PAGE_SIZE); }

	/** Supprime les references a un groupe disparu. Les groupes standards sont ignores. */
	public void releaseGroup(String group) {
		// Groups at indexes below 4 return early, so their references are left untouched.
		int index = ShowGroup.index(group);
		if (index < 4) return;
		String token = "group:" + ShowGroup.lower(group);
		for (LiveSlot slot : slots) {
			if (slot == null) continue;
			// A slot aimed at the group falls back to all and loses its base. A slot that only
			// started from the group keeps its current target but drops the base.
			if (token.equals(LiveTarget.normalize(slot.target))) {
				slot.target = "all";
				slot.baseTarget = "";
				slot.normalize();
			} else if (token.equals(LiveTarget.normalize(slot.baseTarget))) {
				slot.baseTarget = "";
			}
		}
		for (LiveSlot slot : pads) {
			if (slot == null) continue;
			if (token.equals(LiveTarget.normalize(slot.target))) {
				slot.target = "all";
				slot.baseTarget = "";
				slot.normalize();
			} else if (token.equals(LiveTarget.normalize(slot.baseTarget))) {
				slot.baseTarget = "";
			}
		}
		// Pattern tracks aimed at the group are retargeted to all rather than removed.
		for (CustomPattern pattern : patterns) {
			if (pattern == null) continue;
			for (CustomPattern.Track track : pattern.tracks) {
				if (track == null) continue;
				if (token.equals(LiveTarget.normalize(track.target))) {
					track.target = "all";
					track.normalize();
				}
			}
		}
		normalize();
	}

	/** Nettoie chaque cible Live apres la suppression d'un appareil. Une piste qui retombe sur "all" est retiree. */
	public void prune(String mac, int entity) {
		// Every slot and pad has the device removed from its target, and from its base when that
		// is non-blank.
		for (LiveSlot slot : slots) {
			if (slot == null) continue;
			slot.target = LiveTarget.removeDevice(slot.target, mac, entity);
			if (slot.baseTarget != null && !slot.baseTarget.isBlank())
				slot.baseTarget = LiveTarget.removeDevice(slot.baseTarget, mac, entity);
		}
		for (LiveSlot slot : pads) {
			if (slot == null) continue;
			slot.target = LiveTarget.removeDevice(slot.target, mac, entity);
			if (slot.baseTarget != null && !slot.baseTarget.isBlank())
				slot.baseTarget = LiveTarget.removeDevice(slot.baseTarget, mac, entity);
		}
		for (CustomPattern pattern : patterns) {
			for (var it = pattern.tracks.iterator(); it.hasNext();) {
				CustomPattern.Track track = it.next();
				String next = LiveTarget.removeDevice(track.target, mac, entity);
				// A track is touched only when removal changed its target. If only all is left the
				// track is deleted; otherwise it keeps the reduced target.
				if (!next.equals(track.target)) {
					if ("all".equals(next)) it.remove();
					else track.target = next;
				}
			}
			// Re-adds a single all track when the last one was removed, so every pattern keeps at
			// least one track.
			if (pattern.tracks.isEmpty()) pattern.tracks.add(new CustomPattern.Track("all"));
			pattern.normalize();
		}
		normalize();
	}

	/**
	 * Builds PERSO plus the trimmed old name, capped at 24 characters, then appends a counter from
	 * 2 upward until the lower-case form is absent from seen. For X, PERSO X is used unless taken,
	 * then PERSO X 2, PERSO X 3 and so on.
	 */
	private static String migratedPatternName(String original, Set<String> seen) {
		String prefix = "PERSO ";
		String base = prefix + (original == null ? "" : original.trim());
		String candidate = base.length() > CustomPattern.MAX_NAME_LENGTH ? base.substring(0, CustomPattern.MAX_NAME_LENGTH).trim() : base;
		String key = candidate.toLowerCase(Locale.ROOT);
		int suffix = 2;
		while (seen.contains(key)) {
			String add = " " + suffix++;
			// With a suffix, the stem is shortened so the total stays at 24: a 36-character base
			// with a space and 2 keeps its first 22 characters.
			String stem = base.length() + add.length() > CustomPattern.MAX_NAME_LENGTH ? base.substring(0, CustomPattern.MAX_NAME_LENGTH - add.length()) : base;
			candidate = stem + add;
			key = candidate.toLowerCase(Locale.ROOT);
		}
		return candidate;
	}

	/** Ajoute ou remplace un pattern personnalise. Retourne false si le pattern est nul ou si le nom est reserve. */
	public boolean addPattern(CustomPattern pattern) {
		if (pattern == null) return false;
		// Normalizes first so that patterns is non-null and holds no null or blank names before
		// the lookups below.
		normalize();
		pattern.normalize();
		if (pattern.name.isBlank()) pattern.name = CustomPattern.suggestName(patterns);
		if (CustomPattern.isReservedName(pattern.name)) return false;
		for (int i = 0; i < patterns.size(); i++) {
			// A case-insensitive name match replaces the stored pattern in place and keeps its
			// position in the list.
			if (patterns.get(i).name.equalsIgnoreCase(pattern.name)) {
				patterns.set(i, pattern);
				normalize();
				return true;
			}
		}
		// Au-dela de 64 patterns, le plus ancien est retire.
		if (patterns.size() >= 64) {
			// New patterns are appended, so index 0 holds the oldest; slots and pads using it
			// revert to FLASH. With 64 stored, adding one keeps the count at 64.
			CustomPattern removed = patterns.remove(0);
			releasePatternReferences(removed == null ? "" : removed.name);
		}
		patterns.add(pattern);
		normalize();
		return true;
	}

	public void removePattern(String name) {
		normalize();
		// Removes every case-insensitive match, then slots and pads that used the name fall back
		// to FLASH.
		patterns.removeIf(pattern -> pattern != null && pattern.name.equalsIgnoreCase(name));
		releasePatternReferences(name);
		normalize();
	}

	private void releasePatternReferences(String name) {
		if (name == null || name.isBlank()) return;
		// Matches effects ignoring case and resets them to FLASH; pattern tracks are not touched.
		// It expects normalized slots whose effect is non-null.
		for (LiveSlot slot : slots) {
			if (slot != null && slot.effect.equalsIgnoreCase(name)) {
				slot.effect = Pattern.FLASH.name();
				slot.normalize();
			}
		}
		for (LiveSlot slot : pads) {
			if (slot != null && slot.effect.equalsIgnoreCase(name)) {
				slot.effect = Pattern.FLASH.name();
				slot.normalize();
			}
		}
	}

	public String toJson() {
		// Normalizing before writing means the JSON always carries 8 slots, 32 pads and the
		// current version; Gson skips the static constants.
		normalize();
		return GSON.toJson(this);
	}

	public static LiveData fromJson(String json) throws JsonSyntaxException {
		// Null, blank or null-literal input yields a fresh default instance, while malformed JSON
		// throws JsonSyntaxException. Decoded data is normalized before it is returned, so short,
		// long or partly null lists are repaired.
		if (json == null || json.isBlank()) return new LiveData();
		LiveData data = GSON.fromJson(json, LiveData.class);
		if (data == null) return new LiveData();
		data.normalize();
		return data;
	}
}
