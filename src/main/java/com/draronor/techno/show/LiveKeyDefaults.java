/*
 * Fixed table of default Live keyboard shortcuts, each tying an action id to a key and a modifier,
 * plus checks over that table. The table is built once into an immutable list. of looks actions up
 * in it, conflicts finds pairs sharing a chord, and vanillaConflicts flags unmodified keys from a
 * risky list. groupAction turns a group name into the matching group action id.
 */
package com.draronor.techno.show;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Actions du Live associees aux raccourcis clavier de session. */
public final class LiveKeyDefaults {
	public enum Modifier {
		NONE(""), ALT("Alt+"), CTRL("Ctrl+");
		private final String prefix;
		Modifier(String prefix) { this.prefix = prefix; }
		public String prefix() { return prefix; }
	}

	public record Combo(String action, String key, Modifier modifier) {
		public String label() { return modifier.prefix() + key; }
		/**
		 * Two combos clash when their modifiers are equal and their keys match ignoring case; the
		 * action is not compared.
		 */
		public boolean sameChord(Combo other) { return other != null && modifier == other.modifier && key.equalsIgnoreCase(other.key); }
	}

	public static final String SLOT_PREFIX = "slot_";
	public static final String GROUP_PREFIX = "group_";
	public static final String ID_MODE = "id_mode";
	public static final String SLOT_PREV = "slot_prev";
	public static final String SLOT_NEXT = "slot_next";
	public static final String BLACKOUT = "blackout";
	public static final String TAP_TEMPO = "tap_tempo";
	public static final String NEXT_EFFECT = "next_effect";
	public static final String NEXT_COLOR = "next_color";
	public static final String PAD_PREV = "pad_prev";
	public static final String PAD_NEXT = "pad_next";

	private static final List<Combo> ALL = build();

	private LiveKeyDefaults() { }

	public static List<Combo> all() { return ALL; }

	/**
	 * Linear search by exact, case-sensitive action id that returns null when absent.
	 */
	public static Combo of(String action) {
		for (Combo combo : ALL) if (combo.action().equals(action)) return combo;
		return null;
	}

	public static List<String> conflicts() {
		List<String> result = new ArrayList<>();
		// Compares each unordered pair once and reports it as label = first action / second
		// action. With the table as built every chord is distinct, so the list is empty.
		for (int i = 0; i < ALL.size(); i++)
			for (int j = i + 1; j < ALL.size(); j++)
				if (ALL.get(i).sameChord(ALL.get(j)))
					result.add(ALL.get(i).label() + " = " + ALL.get(i).action() + " / " + ALL.get(j).action());
		return result;
	}

	/** Raccourcis sans modificateur qui recouvrent une touche vanilla courante. */
	public static List<String> vanillaConflicts() {
		List<String> risky = List.of("W", "A", "S", "D", "E", "Q", "T", "G", "1", "2", "3", "4", "5", "6", "7", "8", "9", "F1", "F2", "F3", "F4", "F5", "F11");
		List<String> result = new ArrayList<>();
		// Only combos without a modifier are checked, with keys upper-cased first. None of the
		// built-in unmodified keys is in the risky list, so the result is empty.
		for (Combo combo : ALL)
			if (combo.modifier() == Modifier.NONE && risky.contains(combo.key().toUpperCase(java.util.Locale.ROOT)))
				result.add(combo.action() + ": " + combo.label());
		return result;
	}

	private static List<Combo> build() {
		List<Combo> combos = new ArrayList<>();
		// Alt+1 to Alt+8 select slot_1 to slot_8, one for each LiveData slot.
		for (int i = 1; i <= LiveData.SLOT_COUNT; i++)
			combos.add(new Combo(SLOT_PREFIX + i, String.valueOf(i), Modifier.ALT));
		combos.add(new Combo(GROUP_PREFIX + "a", "A", Modifier.CTRL));
		combos.add(new Combo(GROUP_PREFIX + "b", "B", Modifier.CTRL));
		combos.add(new Combo(GROUP_PREFIX + "c", "C", Modifier.CTRL));
		combos.add(new Combo(GROUP_PREFIX + "d", "D", Modifier.CTRL));
		combos.add(new Combo(GROUP_PREFIX + "all", "0", Modifier.CTRL));
		combos.add(new Combo(ID_MODE, "I", Modifier.ALT));
		combos.add(new Combo(SLOT_PREV, "LEFT", Modifier.ALT));
		combos.add(new Combo(SLOT_NEXT, "RIGHT", Modifier.ALT));
		combos.add(new Combo(BLACKOUT, "F9", Modifier.NONE));
		combos.add(new Combo(TAP_TEMPO, "F10", Modifier.NONE));
		combos.add(new Combo(NEXT_EFFECT, "F6", Modifier.NONE));
		combos.add(new Combo(NEXT_COLOR, "F7", Modifier.NONE));
		combos.add(new Combo(PAD_PREV, "PAGE_UP", Modifier.NONE));
		combos.add(new Combo(PAD_NEXT, "PAGE_DOWN", Modifier.NONE));
		// List.copyOf makes the table unmodifiable, so all() can hand it out directly.
		return List.copyOf(combos);
	}

	public static String groupAction(String group) {
		// Null, blank and the aliases all, tous, tout, * and 0 give group_all; for example, Tous
		// with spaces is trimmed and lower-cased to tous. Other names go through
		// ShowGroup.normalize and are lower-cased.
		if (group == null || group.isBlank()) return GROUP_PREFIX + "all";
		String normalized = group.trim().toLowerCase(java.util.Locale.ROOT);
		if ("all".equals(normalized) || "tous".equals(normalized) || "tout".equals(normalized)
				|| "*".equals(normalized) || "0".equals(normalized))
			return GROUP_PREFIX + "all";
		return GROUP_PREFIX + ShowGroup.normalize(normalized).toLowerCase(java.util.Locale.ROOT);
	}
}
