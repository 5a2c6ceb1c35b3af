/*
 * Registers the manual-flash key binding in the mod's key category when the class loads, and turns
 * each queued press into a request to the server. Calling init is enough to force that static
 * registration.
 */
package com.draronor.techno.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class FlashKeys {
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(Identifier.fromNamespaceAndPath("draronor_techno", "main"));
    private static final KeyMapping MANUAL_FLASH = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.draronor_techno.manual_flash",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_G,
            CATEGORY));

    private FlashKeys() {}

    /**
     * Empty on purpose: calling it triggers class initialisation, which registers the mapping.
     */
    public static void init() {
    }

    public static KeyMapping.Category category() {
        return CATEGORY;
    }

    public static String boundKeyName() {
        return MANUAL_FLASH.getTranslatedKeyMessage().getString();
    }

    /**
     * Drains every queued click. Presses made while a screen is open or without a player are
     * consumed and discarded.
     */
    public static void tick(Minecraft minecraft) {
        while (MANUAL_FLASH.consumeClick()) {
            if (minecraft.screen == null && minecraft.player != null) {
                ClientNetworking.sendManualFlash();
            }
        }
    }
}
