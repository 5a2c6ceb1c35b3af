/*
 * Edits a step-sequencer pattern of up to eight tracks by sixteen steps, sends it to LiveControls
 * to save, preview, play, delete or bind to a slot, and mirrors saved patterns in a local list.
 * Layout is computed from the screen size by shared helpers, so init, extractRenderState and
 * mouseClicked agree on where the grid and button rows sit. Buttons whose labels show state are
 * only refreshed through rebuildWidgets, which reruns init. selectedTrack() clamps the selection
 * before any per-step edit, so each edit goes through it rather than through the raw indices.
 */
package com.draronor.techno.client.screen;

import com.google.gson.Gson;
import com.draronor.techno.client.LiveControls;
import com.draronor.techno.show.CustomPattern;
import com.draronor.techno.show.FxEngine;
import com.draronor.techno.show.LiveTarget;
import com.draronor.techno.show.Rgb;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class PatternBuilderScreen extends Screen {
    /**
     * Upper bounds only; panelW and panelH shrink these to the screen size.
     */
    private static final int PANEL_W = 420;
    private static final int PANEL_H = 300;
    /**
     * Horizontal offset of the grid inside the panel; track names are drawn to its left.
     */
    private static final int GRID_X = 78;

    /**
     * Palette stepped through by cycleColor. Values have no alpha byte, and the grid adds one when
     * drawing.
     */
    private static final int[] COLORS = {
            0xFFFFFF, 0xFF2D95, 0x00E5FF, 0xFFD36A,
            0x8A5CFF, 0x39FF88, 0xFF7A18, 0xFF5555,
            0x2E6BFF, 0xB44CFF, 0x00FFAA, 0xFFE600
    };

    private final Screen parent;
    private final Random random = new Random();
    /**
     * Local copies of saved patterns. save, loadSaved and deleteSaved keep this list in step with
     * the calls they send to LiveControls.
     */
    private final List<CustomPattern> saved = new ArrayList<>();
    private final List<String> targetOptions = new ArrayList<>();
    private CustomPattern pattern = new CustomPattern("PERSO 1");
    private int selectedTrack;
    private int selectedStep;
    /**
     * May point past the end after a deletion, so each use wraps it with floorMod first.
     */
    private int savedIndex;
    private EditBox nameField;
    private String hint = "";
    /**
     * Wall-clock time in milliseconds until which the hint replaces the status line.
     */
    private long hintUntil;

    public PatternBuilderScreen(final Screen parent, final List<CustomPattern> saved) {
        this(parent, saved, LiveTarget.catalog(null));
    }

    public PatternBuilderScreen(final Screen parent, final List<CustomPattern> saved,
            final List<String> targetOptions) {
        super(Component.literal("Pattern Builder"));
        this.parent = parent;
        // Stores copy() of each non-null entry rather than the caller's objects, so that edits
        // here go to the copies.
        if (saved != null) {
            for (final CustomPattern item : saved) {
                if (item != null) {
                    this.saved.add(item.copy());
                }
            }
        }
        if (targetOptions != null && !targetOptions.isEmpty()) {
            this.targetOptions.addAll(targetOptions);
        } else {
            this.targetOptions.addAll(LiveTarget.catalog(null));
        }
        // Replaces the field's initial pattern with one whose suggested name accounts for the
        // saved list.
        this.pattern = new CustomPattern(CustomPattern.suggestName(this.saved));
        this.pattern.normalize();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        final int x = this.panelX();
        final int y = this.panelY();
        final int top = this.contentY(y);
        // Width tiers for the four top buttons. With a 420-wide panel, small is 56, and nameWidth
        // is 420-20-4*56-16 = 160; the 16 pays for the four 4-pixel gaps.
        final int smallWidth = this.panelW() >= 380 ? 56 : this.panelW() >= 300 ? 44 : 36;
        final int nameWidth = Math.max(50, this.panelW() - 20 - smallWidth * 4 - 16);
        this.nameField = this.addRenderableWidget(new EditBox(this.font, x + 10, top, nameWidth, 18,
                Component.literal("Nom du pattern")));
        this.nameField.setMaxLength(CustomPattern.MAX_NAME_LENGTH);
        this.nameField.setValue(this.pattern.name);
        // Keeps pattern.name in step with each keystroke. Because of this, the setValue in a later
        // rebuild restores the typed name instead of an older one.
        this.nameField.setResponder(value -> this.pattern.name = value == null ? "" : value);

        int cx = x + 10 + nameWidth + 4;
        final boolean shortButtons = this.panelW() < 380;
        this.addControl(shortButtons ? "L-" : "LONG -", cx, top, smallWidth, () -> {
            // The loop length is held to 1..16 by these two buttons.
            this.pattern.length = Math.max(1, this.pattern.length - 1);
            this.hint("Boucle " + this.pattern.length + " pas");
        });
        cx += smallWidth + 4;
        this.addControl(shortButtons ? "L+" : "LONG +", cx, top, smallWidth, () -> {
            this.pattern.length = Math.min(CustomPattern.MAX_STEPS, this.pattern.length + 1);
            this.hint("Boucle " + this.pattern.length + " pas");
        });
        cx += smallWidth + 4;
        this.addControl(shortButtons ? "P+" : "PISTE +", cx, top, smallWidth, this::addTrack);
        cx += smallWidth + 4;
        this.addControl(shortButtons ? "P-" : "PISTE -", cx, top, smallWidth, this::removeTrack);

        final int row2 = this.controlsY(y);
        // Five tools share the row: (420-20-16)/5 = 76 pixels each on a full-width panel.
        final int toolWidth = Math.max(40, (this.panelW() - 20 - 16) / 5);
        cx = x + 10;
        this.addControl(shortButtons ? "Coul" : "Couleur", cx, row2, toolWidth, this::cycleColor);
        cx += toolWidth + 4;
        this.addControl(shortButtons ? "Int-" : "Intens -", cx, row2, toolWidth, () -> this.changeIntensity(-0.10));
        cx += toolWidth + 4;
        this.addControl(shortButtons ? "Int+" : "Intens +", cx, row2, toolWidth, () -> this.changeIntensity(0.10));
        cx += toolWidth + 4;
        this.addControl("Cible", cx, row2, toolWidth, this::cycleTarget);
        cx += toolWidth + 4;
        this.addControl(shortButtons ? "Piste" : "Piste suiv.", cx, row2, toolWidth,
                () -> {
                    if (!this.pattern.tracks.isEmpty()) {
                        this.selectedTrack = (this.selectedTrack + 1) % this.pattern.tracks.size();
                    }
                });

        final int row2b = this.optionsY(y);
        final int optionWidth = Math.max(56, (this.panelW() - 20 - 8) / 3);
        cx = x + 10;
        // These two labels show the current mode, which is why the handlers that change it call
        // rebuildWidgets.
        this.addControl(shortButtons ? "Ryth. " + this.pattern.stepModeShortLabel()
                : "Rythme " + this.pattern.stepModeLabel(), cx, row2b, optionWidth, this::cycleStepMode);
        cx += optionWidth + 4;
        this.addControl(this.pattern.randomColor
                ? (shortButtons ? "ALEA ON" : "Coul. alea ON")
                : (shortButtons ? "ALEA OFF" : "Coul. alea OFF"), cx, row2b, optionWidth,
                this::toggleRandomColor);
        cx += optionWidth + 4;
        this.addControl("RAND. PAS", cx, row2b, optionWidth, this::randomizeStep);

        final int savedY = this.savedY(y);
        final int savedWidth = Math.max(44, (this.panelW() - 20 - 12) / 4);
        cx = x + 10;
        this.addControl("Charger", cx, savedY, savedWidth, this::loadSaved);
        cx += savedWidth + 4;
        this.addControl("Jouer", cx, savedY, savedWidth, this::playSaved);
        cx += savedWidth + 4;
        this.addControl(shortButtons ? "Suppr." : "Supprimer", cx, savedY, savedWidth,
                this::deleteSaved);
        cx += savedWidth + 4;
        this.addControl(shortButtons ? "Suiv." : "Suivant", cx, savedY, savedWidth,
                () -> {
                    if (!this.saved.isEmpty()) {
                        this.savedIndex = (this.savedIndex + 1) % this.saved.size();
                    }
                });

        final int actionsY = this.actionY(y);
        final int actionWidth = Math.max(44, (this.panelW() - 20 - 12) / 4);
        cx = x + 10;
        this.addControl(shortButtons ? "Save" : "Enregistrer", cx, actionsY, actionWidth,
                () -> this.save());
        cx += actionWidth + 4;
        this.addControl("Apercu", cx, actionsY, actionWidth, this::preview);
        cx += actionWidth + 4;
        this.addControl("Slot", cx, actionsY, actionWidth, this::assignToSlot);
        cx += actionWidth + 4;
        this.addControl("Fermer", cx, actionsY, actionWidth, this::onClose);
    }

    /**
     * Stores the next mode's enum name as a string in the pattern.
     */
    private void cycleStepMode() {
        this.pattern.stepMode = this.pattern.stepModeValue().next().name();
        this.hint("Pas : " + this.pattern.stepModeLabel());
        this.rebuildWidgets();
    }

    private void toggleRandomColor() {
        this.pattern.randomColor = !this.pattern.randomColor;
        this.hint(this.pattern.randomColor ? "Couleur aleatoire a chaque pas"
                : "Couleurs des pas conservees");
        this.rebuildWidgets();
    }

    private void randomizeStep() {
        final CustomPattern.Track track = this.selectedTrack();
        if (track == null) {
            return;
        }
        // selectedTrack() has already clamped selectedStep to 0..15 before this index is used.
        track.rgb[this.selectedStep] = Rgb.random(this.random);
        this.hint("Couleur aleatoire pas " + (this.selectedStep + 1));
    }

    private void assignToSlot() {
        // The pattern is bound to a slot only if it saved; a reserved name stops the binding.
        if (!this.save()) {
            return;
        }
        LiveControls.slotPattern(LiveControls.activeSlot(), this.pattern.name);
        this.hint("Pattern " + this.pattern.label() + " -> slot " + (LiveControls.activeSlot() + 1));
    }

    private void addTrack() {
        if (this.pattern.tracks.size() >= CustomPattern.MAX_TRACKS) {
            this.hint("Huit pistes maximum");
            return;
        }
        // A new track always starts with target "group:a". normalize runs before the new track is
        // selected.
        this.pattern.tracks.add(new CustomPattern.Track("group:a"));
        this.pattern.normalize();
        this.selectedTrack = this.pattern.tracks.size() - 1;
    }

    private void removeTrack() {
        // At least one track is always kept, so the grid and selectedTrack() always have a row to
        // work with.
        if (this.pattern.tracks.size() <= 1) {
            return;
        }
        this.pattern.tracks.remove(this.selectedTrack);
        // Pulls the selection back when the last track was the one removed; for example, removing
        // track index 3 of 4 selects index 2.
        this.selectedTrack = Math.max(0, Math.min(this.selectedTrack, this.pattern.tracks.size() - 1));
        this.pattern.normalize();
    }

    private void cycleColor() {
        final CustomPattern.Track track = this.selectedTrack();
        if (track == null) {
            return;
        }
        // The alpha byte is masked off before comparing with the palette. A colour not in the
        // palette leaves index at 0, so it becomes the second palette entry. The last entry wraps
        // to the first.
        final int current = track.rgb[this.selectedStep] & 0xFFFFFF;
        int index = 0;
        for (int i = 0; i < COLORS.length; i++) {
            if (COLORS[i] == current) {
                index = i;
                break;
            }
        }
        track.rgb[this.selectedStep] = COLORS[(index + 1) % COLORS.length];
        this.hint("Couleur pas " + (this.selectedStep + 1));
    }

    private void changeIntensity(final double delta) {
        final CustomPattern.Track track = this.selectedTrack();
        if (track == null) {
            return;
        }
        // Kept in 0..1. For example, 0.95 + 0.10 gives 1.0, and the hint then shows 100%.
        track.intensity[this.selectedStep] = Math.max(0.0,
                Math.min(1.0, track.intensity[this.selectedStep] + delta));
        this.hint("Intensite " + Math.round(track.intensity[this.selectedStep] * 100.0) + "%");
    }

    private void cycleTarget() {
        final CustomPattern.Track track = this.selectedTrack();
        if (track == null) {
            return;
        }
        // Refills the options if the list has been emptied, so the modulo below never divides by
        // zero.
        if (this.targetOptions.isEmpty()) {
            this.targetOptions.addAll(LiveTarget.catalog(null));
        }
        final int index = this.targetOptions.indexOf(track.target);
        // An unknown target (indexOf -1) moves to the first option; otherwise the next one is
        // chosen, wrapping at the end.
        track.target = this.targetOptions.get((index < 0 ? 0 : index + 1) % this.targetOptions.size());
        track.normalize();
        this.hint("Cible " + LiveTarget.label(track.target));
    }

    /**
     * Returns null only when there are no tracks. Otherwise it writes clamped indices back, so a
     * caller can index the track's step arrays at selectedStep.
     */
    private CustomPattern.Track selectedTrack() {
        if (this.pattern.tracks.isEmpty()) {
            return null;
        }
        this.selectedTrack = Math.max(0, Math.min(this.selectedTrack, this.pattern.tracks.size() - 1));
        this.selectedStep = Math.max(0, Math.min(this.selectedStep, 15));
        return this.pattern.tracks.get(this.selectedTrack);
    }

    /**
     * Returns false only for a reserved name. On success it sends the pattern as JSON and then
     * updates the local list: an entry with the same name, ignoring case, is replaced, and
     * otherwise a new entry is added. Each stored entry is copy() of the pattern, not the pattern
     * itself.
     */
    private boolean save() {
        // The name is read back from the field before normalize, so the saved name is the one on
        // screen.
        this.pattern.name = this.nameField == null ? this.pattern.name : this.nameField.getValue();
        this.pattern.normalize();
        if (this.pattern.name.isBlank()) {
            this.pattern.name = CustomPattern.suggestName(this.saved);
        }
        if (CustomPattern.isReservedName(this.pattern.name)) {
            this.hint("Nom reserve par un effet integre : " + this.pattern.name);
            return false;
        }
        LiveControls.patternSave(new Gson().toJson(this.pattern));
        boolean replaced = false;
        for (int i = 0; i < this.saved.size(); i++) {
            if (this.saved.get(i).name.equalsIgnoreCase(this.pattern.name)) {
                this.saved.set(i, this.pattern.copy());
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            this.saved.add(this.pattern.copy());
        }
        this.hint("Pattern " + this.pattern.name + " enregistre");
        return true;
    }

    /**
     * Sends the current pattern for preview without the reserved-name check and without touching
     * the saved list.
     */
    private void preview() {
        this.pattern.name = this.nameField == null ? this.pattern.name : this.nameField.getValue();
        this.pattern.normalize();
        LiveControls.patternPreview(new Gson().toJson(this.pattern));
        this.hint("Apercu " + this.pattern.label());
    }

    private void loadSaved() {
        if (this.saved.isEmpty()) {
            this.hint("Aucun pattern sauve");
            return;
        }
        // Wraps the index in case deletions shortened the list since it was last set.
        this.savedIndex = Math.floorMod(this.savedIndex, this.saved.size());
        this.pattern = this.saved.get(this.savedIndex).copy();
        this.pattern.normalize();
        this.selectedTrack = 0;
        this.selectedStep = 0;
        if (this.nameField != null) {
            this.nameField.setValue(this.pattern.name);
        }
        this.hint("Charge " + this.pattern.label());
        // Rebuilds so the option buttons show the loaded pattern's step mode and random-colour
        // state.
        this.rebuildWidgets();
    }

    private void playSaved() {
        if (this.saved.isEmpty()) {
            this.hint("Aucun pattern sauve");
            return;
        }
        this.savedIndex = Math.floorMod(this.savedIndex, this.saved.size());
        LiveControls.patternPlay(this.saved.get(this.savedIndex).name);
        this.hint("Lecture " + this.saved.get(this.savedIndex).label());
    }

    private void deleteSaved() {
        if (this.saved.isEmpty()) {
            return;
        }
        this.savedIndex = Math.floorMod(this.savedIndex, this.saved.size());
        final CustomPattern removed = this.saved.remove(this.savedIndex);
        LiveControls.patternDelete(removed.name);
        // max(1, ...) avoids a modulo by zero once the last pattern is deleted, leaving the index
        // at 0.
        this.savedIndex = Math.floorMod(this.savedIndex, Math.max(1, this.saved.size()));
        this.hint("Pattern " + removed.name + " supprime");
    }

    private void hint(final String value) {
        this.hint = value;
        // The message stays visible for 2.5 seconds.
        this.hintUntil = System.currentTimeMillis() + 2500L;
    }

    private void addControl(final String label, final int x, final int y, final int width,
            final Runnable action) {
        // The label is shortened to fit 8 pixels inside the button. All controls are 18 pixels
        // tall.
        this.addRenderableWidget(Button.builder(
                Component.literal(Theme.fit(this.font, label, width - 8)), b -> action.run())
                .bounds(x, y, width, 18).build());
    }

    @Override
    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX,
            final int mouseY, final float delta) {
        graphics.fill(0, 0, this.width, this.height, Theme.OUTSIDE);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX,
            final int mouseY, final float partialTick) {
        final int x = this.panelX();
        final int y = this.panelY();
        final int top = this.contentY(y);
        final int width = this.panelW();
        final int height = this.panelH();
        graphics.fill(x, y, x + width, y + height, Theme.PANEL);
        graphics.fill(x, y, x + width, y + 28, Theme.HEADER);
        graphics.outline(x, y, x + width, y + height, Theme.BORDER);
        graphics.fill(x, y + 28, x + width, y + 29, Theme.BORDER);
        Theme.label(graphics, this.font, "NEONDECK // PATTERN BUILDER", x + 10, y + 7, Theme.ACCENT);
        // The hint is shown until it expires, and the pattern label is shown after that.
        final String status = this.hint != null && System.currentTimeMillis() < this.hintUntil
                ? this.hint
                : "Pattern " + this.pattern.label();
        Theme.label(graphics, this.font, Theme.fit(this.font, status, width - 44), x + 10, y + 19,
                Theme.MUTED);

        final int gridX = x + GRID_X;
        final int gridY = top + this.gridYOffset();
        final int cellW = this.cellWidth();
        final int cellH = this.cellHeight();
        // Step numbers are drawn only when a cell is at least 13 pixels wide; narrower grids get
        // one "Pas 1-16" caption instead.
        Theme.label(graphics, this.font, cellW >= 13 ? "Pas" : "Pas 1-16", x + 8, gridY - 10, Theme.MUTED);
        if (cellW >= 13) {
            for (int step = 0; step < CustomPattern.MAX_STEPS; step++) {
                Theme.label(graphics, this.font, String.valueOf(step + 1),
                        gridX + step * cellW + Math.max(2, (cellW - 5) / 2), gridY - 10, Theme.MUTED);
            }
        }
        for (int t = 0; t < this.pattern.tracks.size(); t++) {
            final CustomPattern.Track track = this.pattern.tracks.get(t);
            final int ty = gridY + t * cellH;
            final String targetLabel = this.trackLabel(track);
            Theme.label(graphics, this.font, Theme.fit(this.font, targetLabel, GRID_X - 14),
                    x + 8, ty + 3, t == this.selectedTrack ? Theme.ACCENT : Theme.TEXT);
            for (int s = 0; s < CustomPattern.MAX_STEPS; s++) {
                final int cx = gridX + s * cellW;
                // Steps past the loop length are drawn in a fixed dim colour. Active steps are
                // drawn at an intensity of at least 0.08, so a zero-intensity step still shows its
                // hue.
                final int color = s < this.pattern.length
                        ? 0xFF000000 | FxEngine.scale(track.rgb[s], Math.max(0.08, track.intensity[s]))
                        : 0xFF202028;
                // Cells are drawn two pixels short of the cell size, which leaves the gaps between
                // them.
                graphics.fill(cx, ty, cx + cellW - 2, ty + cellH - 2, color);
                if (s == this.selectedStep && t == this.selectedTrack) {
                    graphics.outline(cx, ty, cx + cellW - 2, ty + cellH - 2, 0xFFFFFFFF);
                }
            }
        }

        final String selected = "Boucle " + this.pattern.length
                + " pas  |  Piste " + (this.selectedTrack + 1) + "/" + this.pattern.tracks.size()
                + "  |  Cible " + LiveTarget.label(this.selectedTrack().target)
                + "  |  Pas " + (this.selectedStep + 1)
                + "  |  " + this.pattern.stepModeLabel()
                + (this.pattern.randomColor ? "  |  ALEA" : "");
        Theme.label(graphics, this.font, Theme.fit(this.font, selected, width - 20), x + 10,
                gridY + CustomPattern.MAX_TRACKS * cellH + (this.compact() ? 1 : 4), Theme.MUTED);
        if (!this.compact()) {
            final String savedState = this.saved.isEmpty()
                    ? "Cliquer une case ; Couleur, RAND. PAS et Intensite modifient le pas."
                    : "Sauves: " + this.saved.size() + "  |  "
                    + this.saved.get(Math.floorMod(this.savedIndex, this.saved.size())).label()
                    + "  |  Cliquer une case pour la selectionner";
            Theme.label(graphics, this.font, Theme.fit(this.font, savedState, width - 20), x + 10,
                    this.actionY(y) + 24, Theme.MUTED);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Shortens target labels to fit the narrow column: a "Groupe " prefix is stripped, and the
     * known whole-scene labels map to short tags.
     */
    private String trackLabel(final CustomPattern.Track track) {
        final String label = LiveTarget.label(track.target);
        if (label.startsWith("Groupe ")) {
            return label.substring("Groupe ".length());
        }
        return switch (label) {
            case "Toute la scene" -> "TOUS";
            case "Toutes les lumieres" -> "LUM";
            case "Tous les projecteurs" -> "BEAM";
            case "Tous les accessoires" -> "ADD";
            case "Tous les lasers" -> "LASER";
            case "Toutes les tetes" -> "TETE";
            default -> label;
        };
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean consumed) {
        final int gridX = this.panelX() + GRID_X;
        final int gridY = this.contentY(this.panelY()) + this.gridYOffset();
        // Uses the same grid origin and cell sizes as drawing. With 20-pixel cells, a click 45
        // pixels right of gridX selects step 2 (shown as step 3).
        final int step = (int) Math.floor((event.x() - gridX) / this.cellWidth());
        final int track = (int) Math.floor((event.y() - gridY) / this.cellHeight());
        if (step >= 0 && step < CustomPattern.MAX_STEPS && track >= 0 && track < this.pattern.tracks.size()
                && event.x() < gridX + CustomPattern.MAX_STEPS * this.cellWidth()
                && event.y() < gridY + this.pattern.tracks.size() * this.cellHeight()) {
            this.selectedTrack = track;
            this.selectedStep = step;
            // A click on a cell is consumed here and does not reach the widgets.
            return true;
        }
        return super.mouseClicked(event, consumed);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (event.isEscape()) {
            this.onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Returns to the screen that opened this one instead of closing to the game.
     */
    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parent);
        }
    }

    private int panelW() {
        return Math.min(PANEL_W, this.width);
    }

    private int panelH() {
        return Math.min(PANEL_H, this.height);
    }

    private int panelX() {
        return Math.max(0, (this.width - this.panelW()) / 2);
    }

    private int panelY() {
        return Math.max(0, (this.height - this.panelH()) / 2);
    }

    /**
     * Compact mode is used when the panel is under 380 wide or the screen under 270 tall. It
     * tightens row gaps and hides the saved-pattern line.
     */
    private boolean compact() {
        return this.panelW() < 380 || this.height < 270;
    }

    private int contentY(final int y) {
        return y + 34;
    }

    private int gridYOffset() {
        return 30;
    }

    private int cellWidth() {
        // On a full 420-wide panel, (420-78-12)/16 = 20 pixels per step; it never goes below 6.
        return Math.max(6, (this.panelW() - GRID_X - 12) / CustomPattern.MAX_STEPS);
    }

    private int cellHeight() {
        // Row height shrinks in tiers as the screen gets shorter, so the eight reserved rows and
        // the button rows fit.
        return this.height < 216 ? 6 : this.height < 230 ? 8 : this.compact() ? 10 : 14;
    }

    private int controlsY(final int y) {
        // Full-size example: y+34+30+8*14+18 = y+194. The next rows follow at +218, +242 and +266,
        // and the saved line at +290 stays inside the 300-high panel.
        return this.contentY(y) + this.gridYOffset() + CustomPattern.MAX_TRACKS * this.cellHeight() + (this.compact() ? 10 : 18);
    }

    private int optionsY(final int y) {
        return this.controlsY(y) + (this.compact() ? 18 : 24);
    }

    private int savedY(final int y) {
        return this.optionsY(y) + (this.compact() ? 18 : 24);
    }

    private int actionY(final int y) {
        return this.savedY(y) + (this.compact() ? 18 : 24);
    }
}
