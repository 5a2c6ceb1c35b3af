/*
 * Builds and draws the live-performance panel of a desk block, with five pages (performance, help,
 * targets, devices, patterns) chosen by the page field. init lays out the buttons for the current
 * page, and extractRenderState draws that page's labels, slot cards and pads. Most buttons pass
 * the active slot index to LiveControls. Wherever LiveControls has state it is preferred over the
 * ShowData parsed from the last DeskDataS2C. apply only swaps data and show and sets
 * pendingRebuild when the pattern or target catalog changed; tick performs that rebuild, and the
 * mouse handlers select slots and trigger, assign or drag-swap pads.
 */
package com.draronor.techno.client.screen;

import com.draronor.techno.ModRegistry;
import com.draronor.techno.client.LiveControls;
import com.draronor.techno.client.LiveKeys;
import com.draronor.techno.net.DeskDataS2C;
import com.draronor.techno.show.CustomPattern;
import com.draronor.techno.show.FxPalette;
import com.draronor.techno.show.FxSpec;
import com.draronor.techno.show.LiveData;
import com.draronor.techno.show.LiveSlot;
import com.draronor.techno.show.LiveTarget;
import com.draronor.techno.show.ShowData;
import com.draronor.techno.show.ShowGroup;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/** Ecran LIVE du pupitre : slots, pads, cibles, appareils et patterns perso. */
public final class LiveScreen extends Screen implements TechnoScreen {
    /**
     * Full-size panel dimensions. panelW clamps the width to the screen, and compact mode starts
     * when the screen is narrower than PANEL_W or shorter than 300.
     */
    private static final int PANEL_W = 420, PANEL_H = 300;
    /**
     * Page ids compared in init and extractRenderState; when drawing, any value other than help,
     * targets, devices or patterns falls through to the performance page.
     */
    private static final int PAGE_PERFORMANCE = 0, PAGE_HELP = 1, PAGE_TARGETS = 2,
            PAGE_DEVICES = 3, PAGE_PATTERNS = 4;
    /**
     * TARGET_PAGE_SIZE is shared by the target, device and pattern lists: 14 buttons laid out in
     * two columns, so seven rows per page.
     */
    private static final int PAD_COLS = 4, TARGET_PAGE_SIZE = 14;
    /**
     * Accent colours for group targets, indexed by ShowGroup.index modulo the array length in
     * liveAccent, which also forces the alpha byte to opaque.
     */
    private static final int[] GROUP_ACCENTS = {-53867, -13904641, -11414, -4961025, -12976248, -34280, -9794305,
            -43691, -16718400, -5317, -45096, -8585393, -11549697, -24804, -3703297, -16723836, -38037, -10556716,
            -757066, -6035915, -10443270, -278748, -13315175, -1541639, -290244, -14494738};
    private final DeskScreen parent;
    /**
     * Latest desk packet, replaced by apply; the block position and fallback status text come from
     * it.
     */
    private DeskDataS2C data;
    /**
     * Null when the packet JSON failed to parse, so every reader checks it before use.
     */
    private ShowData show;
    /**
     * targetPage, devicePage and patternPage are re-clamped in their init methods, so an index
     * left over after a catalog shrinks is pulled back to the last page.
     */
    private int page = PAGE_PERFORMANCE, targetPage, devicePage, patternPage;
    /**
     * Device signature captured at init, compared in tick while the device page is open.
     */
    private String lastDeviceSignature = "";
    private Button hudButton, modeButton;
    /**
     * livePad is the last clicked pad as an absolute index (pad page * 8 + position), dragPad is a
     * pad pressed with the left button and not yet released; -1 means none for both.
     */
    private int livePad = -1, dragPad = -1;
    /**
     * Press coordinates used to measure how far a pad drag has moved.
     */
    private double dragX, dragY;
    /**
     * dragMoved turns true once a drag passes the 4 px threshold; pendingRebuild is consumed by
     * tick.
     */
    private boolean dragMoved, pendingRebuild;
    private String lastPatternSignature = "", lastCatalogSignature = "";
    /**
     * selectedSlot is 0..7, or -1 until activeSlot first resolves it; selectedByUser stops
     * activeSlot from following LiveControls once the user picked a slot on this screen.
     */
    private int selectedSlot = -1;
    private boolean selectedByUser;

    /**
     * Only stores references; widgets are created later in init, once the screen has a size and
     * font.
     */
    public LiveScreen(DeskScreen parent, DeskDataS2C data, ShowData show) {
        super(Component.literal("Draronor Techno LIVE"));
        this.parent = parent;
        this.data = data;
        this.show = show;
    }

    /**
     * Block position of the desk, taken from the current packet so it stays correct after apply.
     */
    @Override public long targetPos() { return data.targetPos(); }

    @Override
    public boolean accepts(DeskDataS2C candidate) {
        // Only desk-kind packets for the same block position are accepted, so updates for another
        // desk never replace this screen's data.
        return "desk".equals(candidate.kind()) && candidate.targetPos() == data.targetPos();
    }

    @Override
    public void apply(DeskDataS2C next) {
        // The packet is stored before parsing so status and BPM update even if the JSON is
        // invalid.
        data = next;
        // Any parse failure leaves show null instead of keeping the previous show.
        try { show = ShowData.fromJson(next.json()); }
        catch (Exception ignored) { show = null; }
        // Compared against the signatures captured at the end of init; a new or renamed pattern,
        // or a changed target list, schedules a rebuild on the next tick so the preset buttons and
        // lists match the data.
        if (!patternSignature().equals(lastPatternSignature)
                || !catalogSignature().equals(lastCatalogSignature)) pendingRebuild = true;
    }

    @Override
    protected void init() {
        // Panel origin; every button position below is an offset from it.
        int x = panelX(), y = panelY();
        // Close button in the top-right corner; it and RETOUR both go through onClose.
        addRenderableWidget(Button.builder(Component.literal("X"), button -> onClose())
                .bounds(x + panelW() - 24, y + 4, 20, controlH()).build());
        addControl("RETOUR", x + panelW() - 104, y + 4, 76, this::onClose, true);
        // Below 360 px the tabs get shorter labels and widths, each tab starting 4 px after the
        // previous one: 10+52+4 = 66, 66+40+4 = 110, 110+40+4 = 154 (wide: 10, 126, 200, 262).
        if (panelW() < 360) {
            addControl(pageButtonLabel("LIVE", PAGE_PERFORMANCE), x + 10, y + tabY(), 52,
                    () -> switchPage(PAGE_PERFORMANCE), true);
            addControl(pageButtonLabel("CIB", PAGE_TARGETS), x + 66, y + tabY(), 40,
                    this::openTargets, true);
            addControl(pageButtonLabel("AIDE", PAGE_HELP), x + 110, y + tabY(), 40,
                    () -> switchPage(PAGE_HELP), true);
            // Kept in a field so extractRenderState can relabel it every frame as the HUD state
            // changes.
            hudButton = addControl(hudLabel(), x + 154, y + tabY(), 46,
                    LiveControls::hudToggle, true);
        } else {
            addControl(pageButtonLabel("PERFORMANCE", PAGE_PERFORMANCE), x + 10, y + tabY(), 112,
                    () -> switchPage(PAGE_PERFORMANCE), true);
            addControl(pageButtonLabel("CIBLE", PAGE_TARGETS), x + 126, y + tabY(), 70,
                    this::openTargets, true);
            addControl(pageButtonLabel("AIDE", PAGE_HELP), x + 200, y + tabY(), 58,
                    () -> switchPage(PAGE_HELP), true);
            hudButton = addControl(hudLabel(), x + 262, y + tabY(), 54,
                    LiveControls::hudToggle, true);
        }
        // The help page only adds the tabs; its content is drawn, not built from widgets.
        if (page == PAGE_PERFORMANCE) initPerformance(x, y);
        else if (page == PAGE_TARGETS) initTargets(x, y);
        else if (page == PAGE_DEVICES) initDevices(x, y);
        else if (page == PAGE_PATTERNS) initPatterns(x, y);
        // Signatures are recorded after building, so later comparisons in apply and tick are
        // relative to what the widgets currently show.
        lastPatternSignature = patternSignature();
        lastCatalogSignature = catalogSignature();
        lastDeviceSignature = deviceSignature();
    }

    /**
     * The current page's tab gets a "> " prefix and the others two spaces, keeping the labels
     * aligned; since labels are fixed at init, a page change must rebuild, which switchPage does.
     */
    private String pageButtonLabel(String name, int target) {
        return (page == target ? "> " : "  ") + name;
    }

    /**
     * Does nothing when the page is already open; otherwise clears pendingRebuild because
     * rebuildWidgets reruns init, which also refreshes the signatures.
     */
    private void switchPage(int nextPage) {
        if (page == nextPage) return;
        page = nextPage;
        pendingRebuild = false;
        rebuildWidgets();
    }

    /**
     * Four button rows sit at fixed offsets from the content top: pad page navigation, editor
     * actions, slot options and presets (110/130/150/170 compact, 157/179/201/223 otherwise).
     */
    private void initPerformance(int x, int y) {
        int top = contentY(y); x += 10;
        int row = top + pageYOffset();
        // The arrows move the pad page through changePage, which also drops the local pad
        // selection.
        addControl("<", x, row, 22, () -> changePage(-1), true);
        addControl(">", x + 26, row, 22, () -> changePage(1), true);
        boolean compact = panelW() < 360;
        // The emergency buttons start far enough right to leave room for the PAGE label drawn
        // between the arrows and NOIR.
        int emergencyX = x + (compact ? 94 : 108), emergencyW = compact ? 46 : 60;
        addControl("NOIR", emergencyX, row, emergencyW, LiveControls::blackout, true);
        int stopX = emergencyX + emergencyW + 4, stopW = compact ? 40 : 52;
        addControl("STOP", stopX, row, stopW, LiveControls::patternStop, true);
        int patternX = stopX + stopW + 4;
        // PATTERNS fills what is left up to 10 px from the right edge, at least 24 px; wide
        // example: patternX = x+228, so width = x+400-(x+228) = 172.
        int patternW = Math.max(24, x + panelW() - 20 - patternX);
        addControl(compact ? "PAT." : "PATTERNS", patternX, row, patternW,
                this::openPatternPicker, true);
        // Five editor buttons share the width minus margins and gaps: (420-20-16)/5 = 76 px each,
        // at least 40.
        int buttonW = Math.max(40, (panelW() - 20 - 16) / 5), buttonX = x;
        int editor = top + editorYOffset();
        // Each action calls activeSlot() when clicked, not when built, so the buttons follow slot
        // changes without a rebuild.
        addControl("JOUER", buttonX, editor, buttonW,
                () -> LiveControls.triggerSlot(activeSlot()), true);
        buttonX += buttonW + 4;
        addControl("CAP.SLOT", buttonX, editor, buttonW,
                () -> LiveControls.captureSlot(activeSlot()), true);
        buttonX += buttonW + 4;
        addControl("CAP.PAD", buttonX, editor, buttonW, this::captureSelectedPad, true);
        buttonX += buttonW + 4;
        addControl("ASSIGNER", buttonX, editor, buttonW, this::assignSelectedPad, true);
        buttonX += buttonW + 4;
        addControl("APP. +", buttonX, editor, buttonW,
                () -> LiveControls.slotId(activeSlot(), 1), true);
        buttonX = x; row = top + optionYOffset();
        // Six option buttons: (420-20-20)/6 = 66 px wide, with a minimum of 30 compact or 42
        // otherwise.
        buttonW = Math.max(compact ? 30 : 42, (panelW() - 20 - 20) / 6);
        addControl(compact ? "Fx-" : "EFFET -", buttonX, row, buttonW,
                () -> LiveControls.slotEffect(activeSlot(), -1), true);
        buttonX += buttonW + 4;
        addControl(compact ? "Fx+" : "EFFET +", buttonX, row, buttonW,
                () -> LiveControls.slotEffect(activeSlot(), 1), true);
        buttonX += buttonW + 4;
        addControl(compact ? "COL" : "COULEUR", buttonX, row, buttonW,
                () -> LiveControls.slotColor(activeSlot(), 1), true);
        buttonX += buttonW + 4;
        // Created as "MODE" but relabelled every frame from the active slot's trigger.
        modeButton = addControl("MODE", buttonX, row, buttonW,
                () -> LiveControls.slotMode(activeSlot(), 1), true);
        buttonX += buttonW + 4;
        addControl(compact ? "CIB" : "CIBLE", buttonX, row, buttonW, this::openTargets, true);
        buttonX += buttonW + 4;
        addControl(compact ? "SEL" : "SELECT", buttonX, row, buttonW, this::openDevices, true);
        // Preset buttons are a third of the usable width: (420-20-8)/3 = 130, at least 72.
        int presetW = Math.max(72, (panelW() - 20 - 8) / 3);
        buttonX = x;
        int presets = top + patternYOffset();
        // Only the first three saved patterns get quick buttons; each lambda captures its own
        // pattern and assigns its name to whichever slot is active when clicked.
        if (show != null && !show.live.patterns.isEmpty()) {
            for (int i = 0; i < Math.min(3, show.live.patterns.size()); i++) {
                CustomPattern saved = show.live.patterns.get(i);
                addControl("SLOT " + saved.label(), buttonX, presets, presetW,
                        () -> LiveControls.slotPattern(activeSlot(), saved.name), true);
                buttonX += presetW + 4;
            }
        }
    }

    /**
     * Clears the local pad selection and any pending drag so neither refers to a pad from the page
     * being left.
     */
    private void changePage(int delta) {
        LiveControls.page(delta);
        livePad = -1;
        dragPad = -1;
    }

    private void openTargets() {
        switchPage(PAGE_TARGETS);
    }

    private void openDevices() {
        switchPage(PAGE_DEVICES);
    }

    /**
     * Wraps within 0..7 with floorMod, e.g. slot 0 with delta -1 becomes 7. Marks the choice as
     * the user's and schedules a rebuild so the list marks for the new slot's target appear.
     */
    private void changeSlot(int delta) {
        selectedByUser = true;
        selectedSlot = Math.floorMod(activeSlot() + delta, LiveData.SLOT_COUNT);
        LiveControls.selectSlot(selectedSlot);
        pendingRebuild = true;
    }

    /**
     * Lists the target catalog in pages of 14.
     */
    private void initTargets(int x, int y) {
        List<String> targets = targetCatalog();
        // Ceiling division with at least one page for an empty catalog; e.g. 30 targets gives
        // (30+13)/14 = 3 pages, and the last page starts at 28 with 2 visible.
        int pages = Math.max(1, (targets.size() + TARGET_PAGE_SIZE - 1) / TARGET_PAGE_SIZE);
        targetPage = Math.max(0, Math.min(targetPage, pages - 1));
        int top = contentY(y); x += 10;
        int width = Math.max(80, (panelW() - 20 - 8) / 2), start = targetPage * TARGET_PAGE_SIZE;
        // With an empty catalog start is 0 and visible is 0, so no target buttons are added.
        int visible = Math.min(TARGET_PAGE_SIZE, targets.size() - start);
        int row = compact() ? 18 : 24, list = top + (compact() ? 26 : 30);
        // Even indices go in the left column, odd in the right, and index / 2 selects the row.
        for (int index = 0; index < visible; index++) {
            String target = targets.get(start + index);
            // Marks the entry equal to the active slot's current target.
            String mark = target.equals(activeTarget()) ? "> " : "  ";
            addControl(mark + LiveTarget.label(target),
                    x + (index % 2) * (width + 8), list + (index / 2) * row, width,
                    () -> chooseTarget(target), true);
        }
        // Slot -/+ at the top right change which slot this list edits without leaving the page.
        addControl("SLOT -", x + panelW() - 130, top, 56,
                () -> changeSlot(-1), true);
        addControl("SLOT +", x + panelW() - 72, top, 56,
                () -> changeSlot(1), true);
        // Footer row shared with the page label drawn in drawTargets.
        int footer = targetPageY(top);
        addControl("<", x, footer, 22, () -> changeTargetPage(-1), true);
        addControl(">", x + 26, footer, 22, () -> changeTargetPage(1), true);
    }

    /**
     * Pages are recomputed from the current catalog; when clamping leaves the page unchanged, e.g.
     * > on the last page, nothing is rebuilt.
     */
    private void changeTargetPage(int delta) {
        int count = targetCatalog().size();
        int pages = Math.max(1, (count + TARGET_PAGE_SIZE - 1) / TARGET_PAGE_SIZE);
        int next = Math.max(0, Math.min(targetPage + delta, pages - 1));
        if (next == targetPage) return;
        targetPage = next;
        pendingRebuild = false;
        rebuildWidgets();
    }

    /**
     * When show is known and the target is not available, only a message is shown and the list is
     * refreshed; when show is null availability cannot be checked and the target is set anyway.
     */
    private void chooseTarget(String target) {
        if (show != null && !LiveTarget.isAvailable(show, target)) {
            LiveControls.flash("Cible absente : " + LiveTarget.label(target));
            pendingRebuild = true;
            return;
        }
        LiveControls.slotTargetSet(activeSlot(), target);
        // Returns to the performance page after a successful choice.
        switchPage(PAGE_PERFORMANCE);
    }

    /**
     * Same paging and two-column layout as the target list, applied to the scene's devices.
     */
    private void initDevices(int x, int y) {
        List<String> devices = sceneDevices();
        int pages = Math.max(1, (devices.size() + TARGET_PAGE_SIZE - 1) / TARGET_PAGE_SIZE);
        devicePage = Math.max(0, Math.min(devicePage, pages - 1));
        int top = contentY(y); x += 10;
        int width = Math.max(80, (panelW() - 20 - 8) / 2), start = devicePage * TARGET_PAGE_SIZE;
        int visible = Math.min(TARGET_PAGE_SIZE, devices.size() - start);
        int row = compact() ? 18 : 24, list = top + (compact() ? 26 : 30);
        // Devices already covered by the active target are marked "[x]".
        List<String> selected = LiveTarget.devices(activeTarget());
        for (int index = 0; index < visible; index++) {
            String id = devices.get(start + index);
            String mark = selected.contains(id) ? "[x] " : "[ ] ";
            // Toggling does not rebuild here; the marks refresh when tick sees deviceSignature
            // change.
            addControl(mark + LiveTarget.label(id), x + (index % 2) * (width + 8),
                    list + (index / 2) * row, width,
                    () -> LiveControls.slotDeviceToggle(activeSlot(), id), true);
        }
        addControl("SLOT -", x + panelW() - 130, top, 56,
                () -> changeSlot(-1), true);
        addControl("SLOT +", x + panelW() - 72, top, 56,
                () -> changeSlot(1), true);
        int footer = targetPageY(top);
        addControl("<", x, footer, 22, () -> changeDevicePage(-1), true);
        addControl(">", x + 26, footer, 22, () -> changeDevicePage(1), true);
        // TOUT is disabled when the scene has no devices.
        addControl("TOUT", x + panelW() - 180, footer, 76,
                () -> LiveControls.slotDevicesAll(activeSlot()), !devices.isEmpty());
        addControl("EFFACER", x + panelW() - 100, footer, 80,
                () -> LiveControls.slotDevicesClear(activeSlot()), true);
    }

    /**
     * Same clamping as changeTargetPage, applied to the device catalog.
     */
    private void changeDevicePage(int delta) {
        int pages = Math.max(1, (sceneDevices().size() + TARGET_PAGE_SIZE - 1)
                / TARGET_PAGE_SIZE);
        int next = Math.max(0, Math.min(devicePage + delta, pages - 1));
        if (next == devicePage) return;
        devicePage = next; pendingRebuild = false; rebuildWidgets();
    }

    private List<String> sceneDevices() { return LiveTarget.deviceCatalog(show); }

    /**
     * Combines active slot, active target and device count; tick rebuilds the device page when
     * this differs from the value stored at init.
     */
    private String deviceSignature() {
        return activeSlot() + "|" + activeTarget() + "|" + sceneDevices().size();
    }

    /**
     * Title and status are fitted to width-130 so they do not run under the SLOT -/+ buttons at
     * the right.
     */
    private void drawDevices(GuiGraphicsExtractor g, int top) {
        int x = panelX();
        int width = panelW();
        Theme.label(g, font, Theme.fit(font, "SELECT DEVICE - SLOT " + (activeSlot() + 1),
                width - 130), x + 10, top, Theme.ACCENT);
        int pages = Math.max(1, (sceneDevices().size() + TARGET_PAGE_SIZE - 1)
                / TARGET_PAGE_SIZE);
        String status = sceneDevices().isEmpty()
                ? "Aucun appareil sur la scene" : "Cible : "
                + LiveTarget.label(activeTarget());
        Theme.label(g, font, Theme.fit(font, status, width - 130), x + 10, top + 12,
                Theme.MUTED);
        // Page number is shown 1-based and clamped, drawn just above the footer buttons.
        Theme.label(g, font, "PAGE " + (Math.min(devicePage, pages - 1) + 1) + "/" + pages,
                x + 10, targetPageY(top) - 10, Theme.MUTED);
    }

    /**
     * Used for the wide tab label; compact mode uses HUD+/HUD- in extractRenderState.
     */
    private String hudLabel() { return hudEnabled() ? "HUD ON" : "HUD OFF"; }

    /**
     * Prefers LiveControls, then the show's flag, and reports enabled when neither exists.
     */
    private boolean hudEnabled() {
        if (LiveControls.hasState()) return LiveControls.hudVisible();
        return show == null || show.live.hudEnabled;
    }

    /**
     * Header for the target list, showing the slot being edited and its current target.
     */
    private void drawTargets(GuiGraphicsExtractor g, int top) {
        int x = panelX();
        int width = panelW();
        Theme.label(g, font, Theme.fit(font, "CHOISIR UNE CIBLE - SLOT " + (activeSlot() + 1),
                width - 130), x + 10, top, Theme.ACCENT);
        String status = LiveTarget.label(activeTarget());
        Theme.label(g, font, Theme.fit(font, "Actuelle : " + status, width - 130), x + 10,
                top + 12, Theme.MUTED);
        int pages = Math.max(1, (targetCatalog().size() + TARGET_PAGE_SIZE - 1)
                / TARGET_PAGE_SIZE);
        int footer = targetPageY(top);
        // The page label sits 54 px right of the footer's arrow buttons (22 + 4 + 22 wide).
        Theme.label(g, font, "PAGE " + (Math.min(targetPage, pages - 1) + 1) + "/" + pages,
                x + 10 + 54, footer + 4, Theme.MUTED);
    }

    /**
     * The pattern list always opens on its first page.
     */
    private void openPatternPicker() {
        patternPage = 0;
        switchPage(PAGE_PATTERNS);
    }

    /**
     * Opens the pattern builder with this screen as parent and the show's live pattern list and
     * catalog; does nothing without a show or client.
     */
    private void openPatternEditor() {
        if (show == null || minecraft == null) return;
        minecraft.setScreen(new PatternBuilderScreen(this,
                show.live.patterns, LiveTarget.patternCatalog(show)));
    }

    /**
     * Same two-column paged layout as the target list, over the show's saved patterns.
     */
    private void initPatterns(int x, int y) {
        List<CustomPattern> patterns = patternCatalog();
        int pages = Math.max(1, (patterns.size() + TARGET_PAGE_SIZE - 1) / TARGET_PAGE_SIZE);
        patternPage = Math.max(0, Math.min(patternPage, pages - 1));
        int top = contentY(y); x += 10;
        int width = Math.max(80, (panelW() - 20 - 8) / 2);
        int start = patternPage * TARGET_PAGE_SIZE;
        int visible = Math.min(TARGET_PAGE_SIZE, patterns.size() - start);
        int row = compact() ? 18 : 24, list = top + (compact() ? 26 : 30);
        for (int index = 0; index < visible; index++) {
            CustomPattern pattern = patterns.get(start + index);
            // A slot's pattern is stored in its effect field, so the match against the pattern
            // name is case-insensitive.
            String mark = pattern.name.equalsIgnoreCase(activeSlotPattern()) ? "> " : "  ";
            addControl(mark + pattern.label(), x + (index % 2) * (width + 8),
                    list + (index / 2) * row, width,
                    () -> choosePattern(pattern.name), true);
        }
        addControl("SLOT -", x + panelW() - 130, top, 56,
                () -> changeSlot(-1), true);
        addControl("SLOT +", x + panelW() - 72, top, 56,
                () -> changeSlot(1), true);
        int footer = targetPageY(top);
        addControl("<", x, footer, 22, () -> changePatternPage(-1), true);
        addControl(">", x + 26, footer, 22, () -> changePatternPage(1), true);
        addControl("EDITEUR", x + panelW() - 100, footer, 80, this::openPatternEditor, true);
    }

    /**
     * Empty when no show is parsed, which gives one empty page.
     */
    private List<CustomPattern> patternCatalog() {
        return show == null ? List.of() : show.live.patterns;
    }

    /**
     * Prefers LiveControls' slot, then the show's slot, and returns an empty string when neither
     * is available.
     */
    private String activeSlotPattern() {
        return LiveControls.hasState() ? LiveControls.slot(activeSlot()).effect
                : show == null ? "" : show.live.slot(activeSlot()).effect;
    }

    /**
     * Assigns the pattern to the active slot and goes back to the performance page.
     */
    private void choosePattern(String name) {
        LiveControls.slotPattern(activeSlot(), name);
        switchPage(PAGE_PERFORMANCE);
    }

    /**
     * Clamped like the other list pagers; rebuilds only when the page actually changes.
     */
    private void changePatternPage(int delta) {
        int pages = Math.max(1, (patternCatalog().size() + TARGET_PAGE_SIZE - 1)
                / TARGET_PAGE_SIZE);
        int next = Math.max(0, Math.min(patternPage + delta, pages - 1));
        if (next != patternPage) { patternPage = next; rebuildWidgets(); }
    }

    /**
     * Header for the pattern list; the status line tells the user to open EDITEUR when there is
     * nothing to pick.
     */
    private void drawPatterns(GuiGraphicsExtractor g, int top) {
        int x = panelX();
        int width = panelW();
        Theme.label(g, font, Theme.fit(font, "PATTERNS - SLOT " + (activeSlot() + 1),
                width - 130), x + 10, top, Theme.ACCENT);
        List<CustomPattern> patterns = patternCatalog();
        String status = patterns.isEmpty()
                ? "Aucun pattern perso : ouvrir EDITEUR"
                : "Choisir un pattern : ses pistes et groupes restent actifs.";
        Theme.label(g, font, Theme.fit(font, status, width - 130), x + 10, top + 12,
                Theme.MUTED);
        int pages = Math.max(1, (patterns.size() + TARGET_PAGE_SIZE - 1) / TARGET_PAGE_SIZE);
        Theme.label(g, font, "PAGE " + (Math.min(patternPage, pages - 1) + 1) + "/" + pages,
                x + 10 + 54, targetPageY(top) + 4, Theme.MUTED);
    }

    /**
     * Order matters: the device check can set pendingRebuild, which is then applied in the same
     * tick, at most one rebuild per tick however many triggers occurred.
     */
    @Override
    public void tick() {
        super.tick();
        if (page == PAGE_DEVICES && !deviceSignature().equals(lastDeviceSignature))
            pendingRebuild = true;
        if (pendingRebuild) { pendingRebuild = false; rebuildWidgets(); }
        // The block check needs a client level.
        if (minecraft == null || minecraft.level == null) return;
        // Ferme l'ecran si le bloc, encore charge, n'est plus un laptop.
        BlockPos pos = BlockPos.of(data.targetPos());
        // onClose returns to the parent desk screen instead of closing to the game.
        if (minecraft.level.isLoaded(pos)
                && minecraft.level.getBlockState(pos).getBlock()
                != ModRegistry.LAPTOP) onClose();
    }

    /**
     * Dims the whole screen behind the panel.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY,
                                  float partialTick) {
        g.fill(0, 0, width, height, Theme.OUTSIDE);
    }

    /**
     * Draws panel body, header, outline and separator, then the current page, then refreshes
     * button labels before super draws the widgets so new text shows in the same frame.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY,
                                   float partialTick) {
        int x = panelX(), y = panelY(), width = panelW(), top = contentY(y);
        int panelHeight = panelH();
        g.fill(x, y, x + width, y + panelHeight, Theme.PANEL);
        g.fill(x, y, x + width, y + headerH(), Theme.HEADER);
        g.outline(x, y, x + width, y + panelHeight, Theme.BORDER);
        g.fill(x, y + headerH(), x + width, y + headerH() + 1, Theme.BORDER);
        Theme.label(g, font, "DRARONOR // LIVE", x + 10, y + (compact() ? 4 : 7), Theme.ACCENT);
        // A non-empty LiveControls status wins over the packet's status; a null status is drawn as
        // empty.
        String status = LiveControls.status().isEmpty() ? data.status() : LiveControls.status();
        Theme.label(g, font, Theme.fit(font, status == null ? "" : status, width - 140),
                x + 10, y + (compact() ? 13 : 18), Theme.statusColor(status));
        if (page == PAGE_HELP) drawHelp(g, top);
        else if (page == PAGE_TARGETS) drawTargets(g, top);
        else if (page == PAGE_DEVICES) drawDevices(g, top);
        else if (page == PAGE_PATTERNS) drawPatterns(g, top);
        else drawPerformance(g, top);
        if (hudButton != null) {
            // Compact tabs use the two-character forms to fit the narrower button.
            String hudText = panelW() < 360 ? hudEnabled() ? "HUD+" : "HUD-" : hudLabel();
            hudButton.setMessage(Component.literal(Theme.fit(font, hudText,
                    hudButton.getWidth() - 8)));
        }
        if (modeButton != null) {
            // Trigger label comes from LiveControls for the active slot; wide mode prefixes "MODE
            // ".
            String triggerShort = LiveControls.slot(activeSlot()).triggerShortLabel();
            String modeText = panelW() < 360 ? triggerShort : "MODE " + triggerShort;
            modeButton.setMessage(Component.literal(Theme.fit(font, modeText,
                    modeButton.getWidth() - 8)));
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /**
     * Summary line for the active slot, then slot cards, pads and the pad page label.
     */
    private void drawPerformance(GuiGraphicsExtractor g, int top) {
        int x = panelX(), width = panelW();
        LiveSlot active = LiveControls.slot(activeSlot());
        String summary = "SLOT " + (activeSlot() + 1) + "/8  " + active.name + "  |  "
                + data.bpm() + " BPM  |  " + active.effectLabel() + "  |  "
                + active.triggerLabel() + "  |  " + LiveTarget.label(active.target)
                + "  |  " + active.colorLabel();
        Theme.label(g, font, Theme.fit(font, summary, width - 20), x + 10, top, Theme.TEXT);
        // The FX line is skipped in compact mode, where the slot cards start only 14 px below the
        // summary.
        if (!compact()) Theme.label(g, font, Theme.fit(font, fxSummary(), width - 20),
                x + 10, top + 12, Theme.MUTED);
        drawSlotCards(g, top); drawPads(g, top);
        // Pad page is shown 1-based out of 4, placed right after the arrow buttons (48 px compact,
        // 54 otherwise).
        Theme.label(g, font, "PAGE " + (livePadPage() + 1) + "/4",
                x + 10 + (panelW() < 360 ? 48 : 54), top + pageYOffset() + 3, Theme.MUTED);
        // The hint sits where the preset buttons would be when there are none.
        if (show == null || show.live.patterns.isEmpty())
            Theme.label(g, font, "Aucun pattern perso - PATTERNS pour en creer un",
                    x + 10, top + patternYOffset() + 5, Theme.MUTED);
    }

    /**
     * Draws all eight slots from LiveControls: a top strip in the slot's accent and a pink outline
     * and "> " marker on the active slot.
     */
    private void drawSlotCards(GuiGraphicsExtractor g, int top) {
        for (int index = 0; index < LiveData.SLOT_COUNT; index++) {
            int[] bounds = slotBounds(index, top);
            LiveSlot live = LiveControls.slot(index);
            int color = liveAccent(live);
            boolean highlighted = index == activeSlot();
            int x = bounds[0], y = bounds[1];
            g.fill(x, y, x + bounds[2], y + bounds[3], 0xFF101018);
            g.fill(x, y, x + bounds[2], y + 2, color);
            if (highlighted)
                g.outline(x, y, x + bounds[2], y + bounds[3], Theme.ACCENT);
            Theme.label(g, font, Theme.fit(font, (highlighted ? "> " : "  ")
                    + "S" + (index + 1) + "  " + live.name, bounds[2] - 6), x + 3,
                    y + (compact() ? 2 : 3), highlighted ? Theme.ACCENT : Theme.TEXT);
            Theme.label(g, font, Theme.fit(font, live.effectLabel() + "  |  "
                    + LiveTarget.label(live.target), bounds[2] - 6), x + 3,
                    y + (compact() ? 9 : 13), Theme.MUTED);
        }
    }

    /**
     * Draws the eight pads of the current pad page; base is page * 8, e.g. page 2 shows pads
     * 16..23.
     */
    private void drawPads(GuiGraphicsExtractor g, int top) {
        int base = livePadPage() * LiveData.PAD_PAGE_SIZE;
        for (int index = 0; index < LiveData.PAD_PAGE_SIZE; index++) {
            int[] bounds = padBounds(index, top);
            int padIndex = base + index;
            // Uses the show's pad data when parsed, otherwise LiveControls.slot with the pad
            // index.
            LiveSlot pad = show == null ? LiveControls.slot(padIndex)
                    : show.live.pad(padIndex);
            int color = liveAccent(pad), x = bounds[0], y = bounds[1];
            g.fill(x, y, x + bounds[2], y + bounds[3], 0xFF101018);
            g.fill(x, y, x + bounds[2], y + 3, color);
            // Both the selected pad and the pad being dragged get the outline.
            if (padIndex == livePad || padIndex == dragPad)
                g.outline(x, y, x + bounds[2], y + bounds[3], Theme.ACCENT);
            Theme.label(g, font, Theme.fit(font, pad.name, bounds[2] - 6), x + 3,
                    y + (compact() ? 2 : 5), Theme.TEXT);
            Theme.label(g, font, Theme.fit(font, pad.effectLabel(), bounds[2] - 6), x + 3,
                    y + (compact() ? 8 : 14), color);
            Theme.label(g, font, Theme.fit(font, LiveTarget.label(pad.target) + "  "
                    + pad.colorLabel(), bounds[2] - 6), x + 3,
                    y + (compact() ? 14 : 23), Theme.MUTED);
        }
    }

    /**
     * Compact screens get a single narrow column; otherwise two columns, each at least 150 px.
     */
    private void drawHelp(GuiGraphicsExtractor g, int top) {
        if (compact()) { drawCompactHelp(g, top); return; }
        int x = panelX(), width = panelW();
        int column = Math.max(150, (width - 30) / 2), rightX = x + 20 + column;
        Theme.label(g, font, "AIDE DU MODE LIVE", x + 10, top, Theme.ACCENT);
        Theme.label(g, font, Theme.fit(font, "Chaque action part au serveur et revient avec l'etat.",
                width - 20), x + 10, top + 12, Theme.MUTED);
        String[] left = {"SOURIS", "- Clic pad : jouer",
                "- Clic droit pad : assigner",
                "- Glisser : echanger deux pads",
                "- Clic slot : choisir",
                "- Double-clic ou clic droit : jouer le slot",
                "- Cliquez un pad : pad actif",
                "- Maj+clic : cibler un bloc",
                "BOUTONS", "- JOUER : slot actif",
                "- CAP.SLOT : capture preset",
                "- CAP.PAD : capture pad",
                "- ASSIGNER : slot -> pad",
                "- EFFET -/+  COULEUR  MODE",
                "- MODE : Auto / BPM / Musique",
                "- CIBLE : liste des cibles",
                "- SELECT : appareils",
                "- APP. + : appareil suivant",
                "- HUD : bandeau LIVE",
                "- NOIR  STOP"};
        // Key labels are read from LiveKeys each frame, so rebound keys show up without reopening.
        String[] right = {"CLAVIER (en jeu, hors menu)",
                "Slots : " + LiveKeys.label("slot_1") + " .. "
                        + LiveKeys.label("slot_8"),
                "Groupes : " + LiveKeys.label("group_a") + ".."
                        + LiveKeys.label("group_d") + "  (E-Z appareils dans CIBLE)",
                "Tout : " + LiveKeys.label("group_all"),
                "Cible un ID : " + LiveKeys.label("id_mode"),
                "Slot prec./suiv. : " + LiveKeys.label("slot_prev") + " / "
                        + LiveKeys.label("slot_next"),
                "Blackout : " + LiveKeys.label("blackout"),
                "Tap tempo : " + LiveKeys.label("tap_tempo"),
                "Effet / couleur : " + LiveKeys.label("next_effect") + " / "
                        + LiveKeys.label("next_color"),
                "Pads : " + LiveKeys.label("pad_prev") + " "
                        + LiveKeys.label("pad_next"),
                "PATTERNS : liste complete, puis EDITEUR.",
                "REGLES", "Un slot = effet + couleur + cible + mode.",
                "Un pad = un slot fige, rejouable.",
                "HUD et LIVE : operateurs (niveau 2).", "Echap ou RETOUR pour revenir."};
        drawHelpColumn(g, left, x + 10, top + 24, column, 11);
        drawHelpColumn(g, right, rightX, top + 24, column, 11);
    }

    /**
     * Wraps each line to width: break at the last space at or before index min(length-1, 64), step
     * back through earlier spaces until the prefix fits, and cut up to 64 characters when no space
     * works.
     */
    private void drawHelpColumn(GuiGraphicsExtractor g, String[] lines,
                                int x, int y, int width, int lineHeight) {
        int row = y;
        for (String line : lines) {
            boolean heading = helpHeader(line), first = true;
            String remaining = line;
            // count is always at least 1 here, so each pass consumes text and the loop ends;
            // trimming keeps leading spaces from producing blank rows.
            while (!remaining.isEmpty()) {
                int count = remaining.length();
                if (font.width(remaining) > width) {
                    count = remaining.lastIndexOf(' ', Math.min(remaining.length() - 1, 64));
                    while (count > 0 && font.width(remaining.substring(0, count)) > width)
                        count = remaining.lastIndexOf(' ', count - 1);
                    if (count <= 0) count = Math.min(remaining.length(), 64);
                }
                String part = remaining.substring(0, count).trim();
                // Only the first wrapped piece of a header line is white; its continuation and
                // normal lines are grey.
                Theme.label(g, font, part, x, row, first && heading
                        ? Theme.TEXT : Theme.MUTED);
                row += lineHeight; remaining = remaining.substring(count).trim();
                first = false;
            }
        }
    }

    /**
     * Header lines are matched by exact text or prefix, so the CLAVIER heading with its suffix
     * still counts.
     */
    private boolean helpHeader(String line) {
        return line.equals("SOURIS") || line.startsWith("BOUTONS")
                || line.startsWith("CLAVIER") || line.equals("REGLES");
    }

    /**
     * Single-column help with 9 px line spacing, using drawHelpColumn's wrapping for the long key
     * lines.
     */
    private void drawCompactHelp(GuiGraphicsExtractor g, int top) {
        int x = panelX() + 10, width = panelW() - 20;
        Theme.label(g, font, "AIDE DU MODE LIVE", x, top, Theme.ACCENT);
        Theme.label(g, font, Theme.fit(font, "Tout est applique par le serveur.", width),
                x, top + 11, Theme.MUTED);
        drawHelpColumn(g, new String[] {
                "SOURIS", "- Clic pad : jouer | droit : assigner",
                "- Glisser : echanger | Maj+clic : cibler",
                "- Clic slot : choisir | double-clic : jouer",
                "- Cliquez un pad : il devient actif",
                "BOUTONS : JOUER / CAP.SLOT / CAP.PAD",
                "- ASSIGNER  EFFET  COULEUR  MODE  HUD",
                "- CIBLE  SELECT  APP.+  PATTERNS",
                "- PATTERNS : liste puis EDITEUR",
                "CLAVIER (en jeu, hors menu)",
                "Slots : " + LiveKeys.label("slot_1") + " .. "
                        + LiveKeys.label("slot_8"),
                "Groupes : " + LiveKeys.label("group_a") + ".."
                        + LiveKeys.label("group_d") + " (E-Z appareils via CIBLE) / "
                        + LiveKeys.label("group_all"),
                "Cible : " + LiveKeys.label("id_mode") + "   Slots : "
                        + LiveKeys.label("slot_prev") + " / "
                        + LiveKeys.label("slot_next"),
                "Blackout : " + LiveKeys.label("blackout") + "   Tap : "
                        + LiveKeys.label("tap_tempo"),
                "Fx : " + LiveKeys.label("next_effect") + " / "
                        + LiveKeys.label("next_color") + "   Pads : "
                        + LiveKeys.label("pad_prev") + "/"
                        + LiveKeys.label("pad_next"),
                "REGLES", "- Un slot = effet + couleur + cible + mode.",
                "- Un pad = un slot fige, rejouable.",
                "- Echap ou RETOUR pour revenir."}, x, top + 24, width, 9);
    }

    /**
     * Slot cards in 4 columns and 2 rows; width (420-20-12)/4 = 97, at least 50. Returns {x, y,
     * width, height}.
     */
    private int[] slotBounds(int index, int top) {
        int width = Math.max(50, (panelW() - 20 - 12) / 4);
        int x = panelX() + 10 + (index % 4) * (width + 4);
        int y = top + (compact() ? 14 : 28) + (index / 4) * (compact() ? 20 : 28);
        return new int[] {x, y, width, compact() ? 18 : 24};
    }

    /**
     * Pads use the slot column layout but start lower (86, compact 56) with taller rows (36 apart,
     * 32 high).
     */
    private int[] padBounds(int index, int top) {
        int width = Math.max(50, (panelW() - 20 - 12) / PAD_COLS);
        int x = panelX() + 10 + (index % PAD_COLS) * (width + 4);
        int y = top + (compact() ? 56 : 86) + (index / PAD_COLS) * (compact() ? 26 : 36);
        return new int[] {x, y, width, compact() ? 24 : 32};
    }

    /**
     * Hit test with the same bounds used for drawing, half-open on the right and bottom edges so
     * adjacent cards never both match.
     */
    private int slotAt(double mouseX, double mouseY) {
        for (int index = 0; index < LiveData.SLOT_COUNT; index++) {
            int[] b = slotBounds(index, contentY(panelY()));
            if (mouseX >= b[0] && mouseX < b[0] + b[2]
                    && mouseY >= b[1] && mouseY < b[1] + b[3]) return index;
        }
        return -1;
    }

    /**
     * Returns the absolute pad index for the current pad page, not the on-screen position.
     */
    private int padAt(double mouseX, double mouseY) {
        for (int index = 0; index < LiveData.PAD_PAGE_SIZE; index++) {
            int[] b = padBounds(index, contentY(panelY()));
            if (mouseX >= b[0] && mouseX < b[0] + b[2]
                    && mouseY >= b[1] && mouseY < b[1] + b[3])
                return livePadPage() * 8 + index;
        }
        return -1;
    }

    /**
     * livePad only counts when it lies on the page being shown, e.g. page 1 covers 8..15;
     * otherwise -1.
     */
    private int selectedVisiblePad() {
        int base = livePadPage() * 8;
        return livePad >= base && livePad < base + 8 ? livePad : -1;
    }

    /**
     * Requires a visible selected pad; otherwise the user is asked to click one first.
     */
    private void captureSelectedPad() {
        int pad = selectedVisiblePad();
        if (pad < 0) LiveControls.flash("Cliquez d'abord un pad");
        else LiveControls.padCapture(pad);
    }

    /**
     * Assigns the active slot to the selected visible pad, with the same guard as capture.
     */
    private void assignSelectedPad() {
        int pad = selectedVisiblePad();
        if (pad < 0) LiveControls.flash("Cliquez d'abord un pad");
        else LiveControls.padAssign(pad, activeSlot());
    }

    /**
     * Until the user picks a slot, the value follows LiveControls on every call; after that the
     * local choice is kept. Without LiveControls state it is set once from serverActiveSlot.
     */
    private int activeSlot() {
        if (!selectedByUser && LiveControls.hasState()) selectedSlot = LiveControls.activeSlot();
        else if (selectedSlot < 0) selectedSlot = serverActiveSlot();
        return selectedSlot;
    }

    /**
     * Falls back to slot 0 when neither LiveControls state nor a show exists.
     */
    private int serverActiveSlot() {
        if (LiveControls.hasState()) return LiveControls.activeSlot();
        return show == null ? 0 : show.live.activeSlot;
    }

    /**
     * Prefers LiveControls, then the show; with neither, LiveControls.slot is still asked.
     */
    private String activeTarget() {
        int index = activeSlot();
        if (LiveControls.hasState()) return LiveControls.slot(index).target;
        return show != null ? show.live.slot(index).target
                : LiveControls.slot(index).target;
    }

    /**
     * Joins the catalog with "|" so any added, removed or reordered target changes the string.
     */
    private String catalogSignature() {
        return String.join("|", targetCatalog());
    }

    private List<String> targetCatalog() { return LiveTarget.catalog(show); }

    /**
     * Footer row below the lists (top+210, compact 170), clamped so a button still fits inside the
     * panel with 2 px to spare.
     */
    private int targetPageY(int top) {
        return Math.min(top + (compact() ? 170 : 210),
                panelY() + panelH() - controlH() - 2);
    }

    /**
     * Pad page from LiveControls, else from the show, else 0.
     */
    private int livePadPage() {
        if (LiveControls.hasState()) return LiveControls.padPage();
        return show == null ? 0 : show.live.padPage;
    }

    /**
     * Accent priority: explicit rgb when not negative, then the palette's first colour, then the
     * group colour, then grey. Example: rgb 0x123456 gives 0xFF123456.
     */
    private int liveAccent(LiveSlot slot) {
        if (slot == null) return Theme.MUTED;
        if (slot.rgb >= 0) return 0xFF000000 | (slot.rgb & 0xFFFFFF);
        if (slot.palette != null && !slot.palette.isBlank()) {
            FxPalette palette = FxPalette.byName(slot.palette);
            if (palette != null)
                return 0xFF000000 | (palette.colorAt(0, 1, 0.0) & 0xFFFFFF);
        }
        if (slot.target != null && slot.target.startsWith("group:")) {
            // Strips the 6-character "group:" prefix before looking up the group index.
            int index = ShowGroup.index(slot.target.substring(6)) % GROUP_ACCENTS.length;
            return 0xFF000000 | GROUP_ACCENTS[index];
        }
        return Theme.MUTED;
    }

    /**
     * A live spec with an effect wins; otherwise lists up to four used groups, then "+N groupes",
     * e.g. six groups show four entries followed by "+2 groupes".
     */
    private String fxSummary() {
        if (show == null || show.fx == null) return "FX indisponible";
        if (show.fx.liveSpec != null && show.fx.liveSpec.hasEffect())
            return "LIVE " + LiveTarget.label(show.fx.liveTarget) + " : "
                    + shortEffect(show.fx.liveSpec.effect);
        StringBuilder builder = new StringBuilder("FX ");
        List<String> groups = LiveTarget.usedGroups(show);
        int shown = 0;
        for (String group : groups) {
            if (shown >= 4) { builder.append('+').append(groups.size() - 4)
                    .append(" groupes"); break; }
            String key = "group:" + group.toLowerCase(Locale.ROOT);
            // Groups without pattern devices show FLASH or "-" instead of an effect name.
            if (!LiveTarget.hasPatternDevices(show, key)) {
                builder.append(group).append(':')
                        .append(LiveTarget.hasFlashDevices(show, group)
                                ? "FLASH" : "-").append("  ");
                shown++;
                continue;
            }
            FxSpec fx = show.fx.targets.get(key);
            // A group without its own effect falls back to the "all" target's effect.
            if (fx == null || !fx.hasEffect()) fx = show.fx.targets.get("all");
            builder.append(group).append(':')
                    .append(fx != null && fx.hasEffect() ? shortEffect(fx.effect) : "-")
                    .append("  ");
            shown++;
        }
        return builder.toString().trim();
    }

    /**
     * Effect names are cut to 8 characters to fit the summary line.
     */
    private String shortEffect(String effect) {
        return effect.length() > 8 ? effect.substring(0, 8) : effect;
    }

    /**
     * Name and length of each saved pattern in order, "" without a show; apply compares it to
     * detect pattern edits.
     */
    private String patternSignature() {
        if (show == null) return "";
        StringBuilder builder = new StringBuilder();
        for (CustomPattern pattern : show.live.patterns)
            builder.append(pattern.name).append(':').append(pattern.length).append('|');
        return builder.toString();
    }

    /**
     * On the performance page slot cards are tested before pads. A right click or double click on
     * a slot triggers it, another click selects it. A right click on a pad assigns the active slot
     * and a left click starts a possible drag. Handled clicks return true so widgets do not also
     * get them.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubleClick) {
        if (page == PAGE_PERFORMANCE) {
            int slot = slotAt(click.x(), click.y());
            if (slot >= 0) {
                selectedByUser = true; selectedSlot = slot;
                if (click.button() == 1 || doubleClick) LiveControls.triggerSlot(slot);
                else LiveControls.selectSlot(slot);
                return true;
            }
            int pad = padAt(click.x(), click.y());
            if (pad >= 0) {
                livePad = pad;
                if (click.button() == 1) LiveControls.padAssign(pad, activeSlot());
                else if (click.button() == 0) {
                    dragPad = pad; dragX = click.x(); dragY = click.y(); dragMoved = false;
                    LiveControls.flash("Pad " + (pad + 1) + " selectionne");
                }
                return true;
            }
        }
        return super.mouseClicked(click, doubleClick);
    }

    /**
     * Only records whether the pointer moved more than 4 px (horizontal plus vertical distance);
     * the swap itself happens on release.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent click, double offsetX, double offsetY) {
        if (page == PAGE_PERFORMANCE && dragPad >= 0) {
            if (Math.abs(click.x() - dragX) + Math.abs(click.y() - dragY) > 4)
                dragMoved = true;
            return true;
        }
        return super.mouseDragged(click, offsetX, offsetY);
    }

    /**
     * Releasing over another pad swaps the two and moves the selection to the target; releasing
     * without moving triggers the pressed pad; a moved drag released outside the pads does
     * nothing.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        if (page == PAGE_PERFORMANCE && dragPad >= 0 && click.button() == 0) {
            int target = padAt(click.x(), click.y());
            int source = dragPad; dragPad = -1;
            if (target >= 0 && target != source) {
                LiveControls.padSwap(source, target);
                livePad = target;
            } else if (!dragMoved) LiveControls.padTrigger(source);
            return true;
        }
        return super.mouseReleased(click);
    }

    @Override
    public boolean keyPressed(KeyEvent key) {
        // Escape is routed through onClose so the parent is told before it is shown again.
        if (key.isEscape()) { onClose(); return true; }
        return super.keyPressed(key);
    }

    /**
     * Shows the parent desk screen instead of closing to the game, after notifying it.
     */
    @Override
    public void onClose() { parent.returnFromLive(); if (minecraft != null) minecraft.setScreen(parent); }

    /**
     * Keeps the game running while the panel is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    /**
     * Fits the label to the button width minus 8 px; enabled false leaves the button visible but
     * inactive.
     */
    private Button addControl(String label, int x, int y, int width,
                              Runnable action, boolean enabled) {
        Button button = Button.builder(Component.literal(Theme.fit(font, label, width - 8)),
                clicked -> action.run()).bounds(x, y, width, controlH()).build();
        button.active = enabled;
        addRenderableWidget(button);
        return button;
    }

    /**
     * Compact when the screen is shorter than 300 px or narrower than the full panel.
     */
    private boolean compact() { return height < PANEL_H || panelW() < PANEL_W; }
    private int panelW() { return Math.min(PANEL_W, width); }
    /**
     * Compact height follows the screen minus 4 px, never below 0, up to PANEL_H.
     */
    private int panelH() { return compact() ? Math.min(PANEL_H, Math.max(0, height - 4)) : PANEL_H; }
    /**
     * Centres the panel, clamped to 0 when the screen is smaller than it.
     */
    private int panelX() { return Math.max(0, (width - panelW()) / 2); }
    private int panelY() { return Math.max(0, (height - panelH()) / 2); }
    private int headerH() { return compact() ? 26 : 28; }
    private int tabY() { return compact() ? 28 : 34; }
    private int controlH() { return compact() ? 16 : 18; }
    /**
     * Content starts below the header and tab row.
     */
    private int contentY(int y) { return y + (compact() ? 48 : 58); }
    /**
     * These offsets place the pad-page, editor, option and preset rows below the pad grid, 20 px
     * apart in compact mode and 22 px otherwise.
     */
    private int pageYOffset() { return compact() ? 110 : 157; }
    private int editorYOffset() { return compact() ? 130 : 179; }
    private int optionYOffset() { return compact() ? 150 : 201; }
    private int patternYOffset() { return compact() ? 170 : 223; }
}
