/*
 * Registers one hotkey per default combo from LiveKeyDefaults and stores it by action name in an
 * insertion-ordered map. Each client tick drains the clicks of every mapping, drops presses while
 * a screen is open or the combo's modifier is not held, and dispatches the rest to LiveControls or
 * the ID target screen. init must run before tick or label. Until then no mapping is found, so
 * tick skips every combo and label shows "?".
 */
package com.draronor.techno.client;

import com.draronor.techno.client.screen.IdTargetScreen;
import com.draronor.techno.show.LiveKeyDefaults;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/** Hotkeys for the Live HUD actions. */
public final class LiveKeys {
	/**
	 * Filled only by init. A non-empty map also marks that registration has already happened.
	 */
	private static final Map<String, KeyMapping> MAPPINGS = new LinkedHashMap<>();

	private LiveKeys() {
	}

	public static void init() {
		// A repeated init returns here, so no key mapping is registered twice.
		if (!MAPPINGS.isEmpty()) {
			return;
		}
		for (LiveKeyDefaults.Combo combo : LiveKeyDefaults.all()) {
			// The translation key is the action appended to a fixed prefix, for example
			// "key.draronor_techno.live.blackout". A key name that keyCode does not know yields
			// -1.
			KeyMapping mapping = KeyMappingHelper.registerKeyMapping(new KeyMapping(
					"key.draronor_techno.live." + combo.action(),
					InputConstants.Type.KEYSYM,
					keyCode(combo.key()),
					FlashKeys.category()));
			MAPPINGS.put(combo.action(), mapping);
		}
	}

	public static void tick(Minecraft minecraft) {
		// Pending clicks are dropped on this early return, so presses made meanwhile never fire later.
		if (minecraft.player == null || LiveControls.denied()) {
			MAPPINGS.values().forEach(mapping -> { while (mapping.consumeClick()) { } });
			return;
		}
		for (LiveKeyDefaults.Combo combo : LiveKeyDefaults.all()) {
			KeyMapping mapping = MAPPINGS.get(combo.action());
			if (mapping == null) {
				continue;
			}
			// The loop drains every queued press, so two presses within one tick fire twice.
			// Presses rejected below are still consumed and discarded.
			while (mapping.consumeClick()) {
				if (minecraft.screen != null || minecraft.player == null) {
					continue; // keys must not fire while a screen is open
				}
				// The modifier is checked when the press is drained, not when it happened.
				if (!modifierDown(minecraft, combo.modifier())) {
					continue;
				}
				action(combo.action());
			}
		}
	}

	/** Label of the action's key, prefixed by its modifier. */
	public static String label(String action) {
		// When init has not run, the key part is "?". For an unknown combo there is no modifier
		// prefix.
		KeyMapping mapping = MAPPINGS.get(action);
		LiveKeyDefaults.Combo combo = LiveKeyDefaults.of(action);
		String key = mapping == null ? "?" : mapping.getTranslatedKeyMessage().getString();
		return combo == null ? key : combo.modifier().prefix() + key;
	}

	private static void action(String action) {
		// "slot_3" parses to 3 and triggers index 2. "slot_prev" and "slot_next" fail to parse and
		// fall through to the switch.
		if (action.startsWith("slot_")) {
			try {
				LiveControls.triggerSlot(Integer.parseInt(action.substring(5)) - 1);
				return;
			} catch (NumberFormatException ignored) {
				// fall through to the switch below
			}
		}
		switch (action) {
			case "group_a" -> LiveControls.applyGroup('A');
			case "group_b" -> LiveControls.applyGroup('B');
			case "group_c" -> LiveControls.applyGroup('C');
			case "group_d" -> LiveControls.applyGroup('D');
			case "group_all" -> LiveControls.applyGroup('0');
			case "id_mode" -> Minecraft.getInstance().setScreen(new IdTargetScreen());
			case "slot_prev" -> LiveControls.cycleSlot(-1);
			case "slot_next" -> LiveControls.cycleSlot(1);
			case "blackout" -> LiveControls.blackout();
			case "tap_tempo" -> LiveControls.tapTempo();
			case "next_effect" -> LiveControls.nextEffect();
			case "next_color" -> LiveControls.nextColor();
			case "pad_prev" -> LiveControls.page(-1);
			case "pad_next" -> LiveControls.page(1);
			// Unrecognised actions are ignored.
			default -> {
			}
		}
	}

	private static boolean modifierDown(Minecraft minecraft, LiveKeyDefaults.Modifier m) {
		Window window = minecraft.getWindow();
		// ALT and CTRL each accept either of two key codes.
		return switch (m) {
			case NONE -> true;
			case ALT -> InputConstants.isKeyDown(window, 342) || InputConstants.isKeyDown(window, 346);
			case CTRL -> InputConstants.isKeyDown(window, 341) || InputConstants.isKeyDown(window, 345);
		};
	}

	private static int keyCode(String name) {
		// Matching ignores case. Any name not listed returns -1.
		return switch (name.toUpperCase(java.util.Locale.ROOT)) {
			case "0" -> 48;
			case "1" -> 49;
			case "2" -> 50;
			case "3" -> 51;
			case "4" -> 52;
			case "5" -> 53;
			case "6" -> 54;
			case "7" -> 55;
			case "8" -> 56;
			case "A" -> 65;
			case "B" -> 66;
			case "C" -> 67;
			case "D" -> 68;
			case "I" -> 73;
			case "LEFT" -> 263;
			case "RIGHT" -> 262;
			case "PAGE_UP" -> 266;
			case "PAGE_DOWN" -> 267;
			case "F6" -> 295;
			case "F7" -> 296;
			case "F9" -> 298;
			case "F10" -> 299;
			default -> -1;
		};
	}
}
