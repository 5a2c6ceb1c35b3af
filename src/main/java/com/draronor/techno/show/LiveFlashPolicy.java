/*
 * Rules for how a single flash device reacts to Live effects and targets: which effects are
 * allowed on the all scope, which flash style an effect maps to, and whether the flash fires or
 * passes a test.
 */
package com.draronor.techno.show;

/** Compatibilite Live entre un flash isole et les effets du Live. */
public final class LiveFlashPolicy {
	private LiveFlashPolicy() { }

	/** Effets qu'un flash accepte quand la cible est "all". */
	public static boolean allScopeAllows(Pattern pattern) {
		return pattern == Pattern.FLASH || pattern == Pattern.STROBE
				|| pattern == Pattern.STROBE_ACCEL || pattern == Pattern.OFF;
	}

	/** Vrai si la cible vise ce flash. */
	public static boolean matches(String target, FlashSpec flash) {
		return target != null && !target.isBlank() && flash != null
				&& LiveTarget.matches(target, "flash", flash.id, flash.groupOrDefault());
	}

	/** Transfere l'effet choisi en Live vers son mode de pilotage canonique. */
	public static FlashStyle style(Pattern pattern, FlashStyle current) {
		// OFF yields null, meaning no style. Effects without a flash equivalent keep the current
		// style, or FLASH when there is none.
		if (pattern == Pattern.OFF) return null;
		if (pattern == Pattern.STROBE || pattern == Pattern.STROBE_ACCEL) return FlashStyle.STROBE;
		if (pattern == Pattern.FLASH) return FlashStyle.FLASH;
		return current == null ? FlashStyle.FLASH : current;
	}

	/** Evalue si le flash se declenche sur ce temps. */
	public static boolean fires(FlashSpec flash, boolean forced, String mode,
			String playlistBeat, long beat, boolean freshBeat, boolean audioKick) {
		if (flash == null) return false;
		// A forced flash takes its mode from the Live mode and the playlist beat; otherwise it uses
		// its own configured mode.
		var value = forced ? flash.liveMode(mode, playlistBeat) : flash.modeValue();
		return flash.firesOn(value, beat, freshBeat, audioKick);
	}

	/** Verdict d'un test ; la variante forcee l'emporte toujours. */
	public static boolean test(FlashSpec flash, boolean canSend, String target, boolean forced) {
		if (flash == null) return false;
		if (forced) return true;
		// Forcing is checked before canSend, and all is compared literally rather than normalized.
		return canSend && ("all".equals(target) || LiveTarget.matches(target, "flash", flash.id, flash.groupOrDefault()));
	}
}
