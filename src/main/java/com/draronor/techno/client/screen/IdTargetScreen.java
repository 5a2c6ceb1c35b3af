/*
 * Shows a non-pausing overlay where the user types a light ID of up to three digits, or steps
 * through the IDs that LiveControls.lightIds() returned when the screen opened, then applies it
 * with Enter. The typed text lives in one buffer. Key handling, rendering, parse and cycleId all
 * read that buffer, so the arrow keys overwrite whatever was typed. A successful apply calls
 * LiveControls.applyId and then closes the screen; Escape closes without applying.
 */
package com.draronor.techno.client.screen;

import com.draronor.techno.client.LiveControls;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class IdTargetScreen extends Screen {
    /**
     * Snapshot taken once in the constructor, so IDs that appear later are not offered until the
     * screen is reopened.
     */
    private final int[] ids;
    private String buffer = "";

    public IdTargetScreen() {
        super(Component.literal("Ciblage ID"));
        this.ids = LiveControls.lightIds();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        // Width stays between 220 and 320: a 200-wide screen still gets 220, and a 400-wide one
        // gets 320.
        final int w = Math.min(320, Math.max(220, this.width - 12));
        final int h = 112;
        final int x = 6;
        final int y = Math.max(6, this.height - h - 36);
        graphics.fill(x, y, x + w, y + h, Theme.PANEL);
        graphics.outline(x, y, x + w, y + h, Theme.BORDER);
        graphics.fill(x, y, x + w, y + 22, Theme.HEADER);
        Theme.label(graphics, this.font, "NEONDECK // CIBLAGE PAR ID", x + 8, y + 7, Theme.ACCENT);
        // The cursor underscore toggles every 400 ms.
        Theme.label(graphics, this.font, "ID > " + this.buffer + (System.currentTimeMillis() / 400 % 2 == 0 ? "_" : ""), x + 10, y + 34, Theme.TEXT);
        final String slot = "Slot " + (LiveControls.activeSlot() + 1) + " : " + LiveControls.active().effectLabel();
        Theme.label(graphics, this.font, Theme.fit(this.font, slot, w - 20), x + 10, y + 50, Theme.MUTED);
        Theme.label(graphics, this.font, Theme.fit(this.font, "Chiffres, Entree = appliquer, Echap = annuler", w - 20), x + 10, y + 66, Theme.MUTED);
        if (this.ids.length > 0) {
            final StringBuilder preview = new StringBuilder("IDs : ");
            // Only the first 14 IDs are listed, and a trailing "..." marks any others.
            for (int i = 0; i < Math.min(14, this.ids.length); i++) {
                if (i > 0) {
                    preview.append(' ');
                }
                preview.append(this.ids[i]);
            }
            if (this.ids.length > 14) {
                preview.append(" ...");
            }
            Theme.label(graphics, this.font, Theme.fit(this.font, preview.toString(), w - 20), x + 10, y + 84, Theme.MUTED);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        // Digits are checked first. Because every digit key returns here, the later branches never
        // see one, and any digit typed after the third is swallowed.
        final int digit = event.getDigit();
        if (digit >= 0) {
            if (this.buffer.length() < 3) {
                this.buffer += digit;
            }
            return true;
        }
        if (event.isEscape()) {
            this.onClose();
            return true;
        }
        if (event.isLeft() || event.isRight()) {
            this.cycleId(event.isRight() ? 1 : -1);
            return true;
        }
        if (event.isUp() || event.isDown()) {
            this.cycleId(event.isDown() ? 1 : -1);
            return true;
        }
        // Enter is consumed even when nothing parses; the screen then stays open with its buffer
        // unchanged.
        if (event.isConfirmation() || event.key() == InputConstants.KEY_RETURN || event.key() == InputConstants.KEY_NUMPADENTER) {
            final int id = this.parse();
            if (id > 0) {
                LiveControls.applyId(id);
                this.onClose();
            }
            return true;
        }
        if (event.key() == InputConstants.KEY_BACKSPACE) {
            if (!this.buffer.isEmpty()) {
                this.buffer = this.buffer.substring(0, this.buffer.length() - 1);
            }
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Clamps the typed value to 1..999. An empty buffer makes parseInt throw, and 0 is returned,
     * which both callers treat as no ID.
     */
    private int parse() {
        try {
            return Math.max(1, Math.min(999, Integer.parseInt(this.buffer)));
        } catch (final NumberFormatException exception) {
            return 0;
        }
    }

    /**
     * Moves through ids with wraparound. For example, with ids [3,7,9] and buffer "9", delta +1
     * gives index (2+1) mod 3 = 0, which is "3". From "3", delta -1 gives floorMod(-1,3) = 2,
     * which is "9". If the buffer is not in the list, the first ID is chosen whatever the delta.
     */
    private void cycleId(final int delta) {
        if (this.ids.length == 0) {
            return;
        }
        final int current = this.parse();
        int index = -1;
        for (int i = 0; i < this.ids.length; i++) {
            if (this.ids[i] == current) {
                index = i;
                break;
            }
        }
        index = Math.floorMod(index < 0 ? 0 : index + delta, this.ids.length);
        this.buffer = String.valueOf(this.ids[index]);
    }
}
