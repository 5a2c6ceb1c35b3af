/*
 * One Live assignment, used for both slots and pads. It holds a display name, an effect that is
 * either a built-in Pattern or a custom pattern name, a palette or fixed colour, a trigger mode,
 * and a target with an optional starting target. normalize canonicalizes these string fields and
 * is run by the full constructor. The label methods derive display text from the fields, and the
 * device-selection pair records and restores the target that existed before a device set was
 * picked.
 */
package com.draronor.techno.show;

public final class LiveSlot {
	public String name = "";
	/** Nom d'un Pattern, ou nom exact d'un pattern personnalise sur les slots. */
	public String effect = Pattern.FLASH.name();
	/** Vide ou nom d'une FxPalette. */
	public String palette = "";
	/**
	 * A negative value means no fixed colour, and colorLabel then falls back to the palette.
	 */
	public int rgb = -1;
	public String trigger = LightMode.AUTO.name();
	/** Jeton {@link LiveTarget} normalise. */
	public String target = "all";
	/** Cible de depart avant une selection d'appareils. */
	public String baseTarget = "";

	public LiveSlot() { }

	public LiveSlot(String name, String effect, String palette, int rgb, String target) {
		this.name = name;
		this.effect = effect;
		this.palette = palette;
		this.rgb = rgb;
		this.target = target;
		normalize();
	}

	public static LiveSlot defaultSlot(int index) {
		// The index wraps, so 9 gives the same default as 1.
		return switch (Math.floorMod(index, LiveData.SLOT_COUNT)) {
			case 0 -> new LiveSlot("Ping-pong A", Pattern.PING_PONG.name(), "", -1, "group:a");
			case 1 -> new LiveSlot("Vague B", Pattern.WAVE.name(), "", -1, "group:b");
			case 2 -> new LiveSlot("Comete C", Pattern.COMET.name(), "", -1, "group:c");
			case 3 -> new LiveSlot("Strobe D", Pattern.STROBE.name(), "", -1, "group:d");
			case 4 -> new LiveSlot("Flash tous", Pattern.FLASH.name(), "", -1, "all");
			case 5 -> new LiveSlot("Rainbow club", Pattern.RAINBOW.name(), FxPalette.CLUB.name(), -1, "all");
			case 6 -> new LiveSlot("Color flow froid", Pattern.COLOR_FLOW.name(), FxPalette.COLD.name(), -1, "all");
			default -> new LiveSlot("Build-up chaud", Pattern.BUILD_UP.name(), FxPalette.WARM.name(), -1, "all");
		};
	}

	public static LiveSlot defaultPad(int index) {
		// The first page reuses the slot defaults with a Pad prefix, so index 2 becomes Pad 3 -
		// Comete C. Later pads take the pattern at index * 3 + 1 and the palette at index, both
		// modulo the array lengths. Targets cycle by index modulo 5, so pad 8 targets group:c.
		if (index < LiveData.PAD_PAGE_SIZE) {
			LiveSlot slot = defaultSlot(index);
			slot.name = "Pad " + (index + 1) + " - " + slot.name;
			return slot;
		}
		Pattern pattern = Pattern.VALUES[Math.floorMod(index * 3 + 1, Pattern.VALUES.length)];
		// The RGB palette is stored as an empty palette name.
		FxPalette palette = FxPalette.VALUES[Math.floorMod(index, FxPalette.VALUES.length)];
		return new LiveSlot("Pad " + (index + 1) + " - " + pattern.label(),
				pattern.name(),
				palette == FxPalette.RGB ? "" : palette.name(),
				-1,
				switch (Math.floorMod(index, 5)) {
					case 0 -> "all";
					case 1 -> "group:a";
					case 2 -> "group:b";
					case 3 -> "group:c";
					default -> "group:d";
				});
	}

	public void normalize() {
		name = name == null ? "" : name.trim();
		// Names are capped at 32 characters after trimming.
		if (name.length() > 32) name = name.substring(0, 32);
		effect = effect == null ? "" : effect.trim();
		if (effect.isEmpty()) effect = Pattern.FLASH.name();
		Pattern pattern = patternValue();
		// A built-in pattern name is rewritten in its canonical case, so strobe becomes STROBE;
		// custom pattern names are kept as typed.
		if (pattern != null) effect = pattern.name();
		FxPalette parsed = FxPalette.byName(palette);
		palette = parsed == null ? "" : parsed.name();
		rgb = Rgb.clamp(rgb);
		trigger = triggerValue().name();
		target = LiveTarget.normalize(target);
		baseTarget = baseTarget == null ? "" : baseTarget.trim();
		// A base that normalizes to a device set is dropped, so the base only ever holds a target
		// that is not a set.
		if (!baseTarget.isEmpty()) {
			String normalizedBase = LiveTarget.normalize(baseTarget);
			baseTarget = LiveTarget.isSet(normalizedBase) ? "" : normalizedBase;
		}
	}

	/** Memorise la cible de depart d'une selection d'appareils, une seule fois. */
	public void beginDeviceSelection() {
		// Records only when the current target is not a set and no base is stored yet, so repeated
		// calls keep the first starting point.
		if (!LiveTarget.isSet(target) && (baseTarget == null || baseTarget.isBlank()))
			baseTarget = LiveTarget.normalize(target);
	}

	/** Abandonne la selection d'appareils et restaure le depart stocke. */
	public String clearDeviceSelection() {
		// Prefers the stored base, then all when the current target is a set, and otherwise the
		// current target normalized.
		String next = baseTarget != null && !baseTarget.isBlank()
				? LiveTarget.normalize(baseTarget)
				: LiveTarget.isSet(target) ? "all" : LiveTarget.normalize(target);
		baseTarget = "";
		target = next;
		return target;
	}

	public Pattern patternValue() {
		if (effect == null || effect.isBlank()) return null;
		for (Pattern pattern : Pattern.VALUES)
			if (pattern.name().equalsIgnoreCase(effect.trim())) return pattern;
		return null;
	}

	public Pattern effectivePattern() {
		// Custom pattern names fall back to FLASH here, while effectLabel shows them by name.
		Pattern pattern = patternValue();
		return pattern == null ? Pattern.FLASH : pattern;
	}

	public String effectLabel() {
		Pattern pattern = patternValue();
		return pattern == null ? effect : pattern.label();
	}

	public String colorLabel() {
		if (rgb >= 0) return String.format(java.util.Locale.ROOT, "#%06X", rgb & 0xFFFFFF);
		FxPalette found = FxPalette.byName(palette);
		return found == null ? "Couleur appareil" : found.label();
	}

	public LightMode triggerValue() { return LightMode.byName(trigger); }
	public String triggerLabel() { LightMode value = triggerValue(); return value == LightMode.AUDIO ? "Musique" : value.label(); }
	public String triggerShortLabel() {
		return switch (triggerValue()) { case AUTO -> "AUTO"; case BPM -> "BPM"; default -> "MUS"; };
	}
	public LightMode nextTrigger() {
		// Cycles AUTO, BPM, AUDIO and back to AUTO. previousTrigger walks the same cycle backward,
		// and both treat any other mode like AUDIO.
		return switch (triggerValue()) { case AUTO -> LightMode.BPM; case BPM -> LightMode.AUDIO; default -> LightMode.AUTO; };
	}
	public LightMode previousTrigger() {
		return switch (triggerValue()) { case AUTO -> LightMode.AUDIO; case BPM -> LightMode.AUTO; default -> LightMode.BPM; };
	}
	public String summary() {
		String title = name == null || name.isBlank() ? effectLabel() : name;
		return title + "  " + effectLabel() + "  " + colorLabel() + "  " + LiveTarget.label(target)
				+ "  " + triggerLabel();
	}

	public LiveSlot copy() {
		// The constructor normalizes name, effect, palette, rgb and target. trigger and baseTarget
		// are then copied as they stand on the source.
		LiveSlot copy = new LiveSlot(name, effect, palette, rgb, target);
		copy.trigger = trigger;
		copy.baseTarget = baseTarget;
		return copy;
	}
}
