/*
 * Draws a small two-line live panel in the lower left while the game view is showing. The first
 * line is the active-slot summary; the second is the temporary status, or else a key hint built
 * from LiveKeys labels.
 */
package com.draronor.techno.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Rappel live leger affiche en bas a gauche de l'ecran. */
public final class LiveHud {
    private LiveHud() {
    }

    public static void render(GuiGraphicsExtractor context) {
        Minecraft minecraft = Minecraft.getInstance();
        // Hidden while any screen is open, before a server state exists, or when the server has
        // turned the HUD off.
        if (minecraft.player == null || minecraft.screen != null || !LiveControls.hasState() || !LiveControls.hudVisible()) {
            return;
        }
        Font font = minecraft.font;
        String main = "LIVE  " + LiveControls.summary();
        String sub = LiveControls.status();
        if (sub.isEmpty()) {
            sub = LiveKeys.label("id_mode") + " : cibler un ID   "
                    + LiveKeys.label("slot_1") + ".." + LiveKeys.label("slot_8") + " : slots   "
                    + LiveKeys.label("group_a") + " : groupes";
        }
        // The width fits the longer line plus padding but never exceeds the screen width minus 12.
        int width = Math.min(context.guiWidth() - 12, Math.max(font.width(main), font.width(sub)) + 10);
        int x = 6;
        int y = context.guiHeight() - 52;
        // A translucent background box with a 4-pixel accent bar on its left edge.
        context.fill(x - 2, y - 2, x + width, y + font.lineHeight * 2 + 5, 0x99000000);
        context.fill(x - 2, y - 2, x + 2, y + font.lineHeight * 2 + 5, 0xFF00E5FF);
        context.text(font, main, x + 4, y + 1, 0xFF00E5FF);
        context.text(font, sub, x + 4, y + font.lineHeight + 3, 0xFF9AA0B5);
    }
}
