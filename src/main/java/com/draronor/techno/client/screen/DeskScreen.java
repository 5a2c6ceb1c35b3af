/*
 * Client-side control console for one laptop block. It holds the latest DeskDataS2C snapshot from
 * the server, parses its show JSON into a ShowData, and builds a tabbed panel of buttons whose
 * clicks go back to the server as named actions through ClientNetworking. Updates arrive through
 * apply, which reparses the show, repairs the selected light, flash and addon ids, and compares
 * per-tab signature strings to decide whether widgets must be rebuilt; tick performs that rebuild
 * later. Buttons are built in init, while text, swatches and level bars are painted every frame by
 * the draw methods. A JSON tab edits, imports and exports the raw show, guarded by dirty, stale
 * and pending flags so server pushes do not wipe local edits.
 */
package com.draronor.techno.client.screen;

import com.draronor.techno.ModRegistry;
import com.draronor.techno.client.ClientNetworking;
import com.draronor.techno.client.DjCapture;
import com.draronor.techno.client.FlashKeys;
import com.draronor.techno.client.render.BeamSettings;
import com.draronor.techno.net.DeskDataS2C;
import com.draronor.techno.show.AddonKind;
import com.draronor.techno.show.AddonSpec;
import com.draronor.techno.show.AudioSettings;
import com.draronor.techno.show.BeamSpec;
import com.draronor.techno.show.FlashGroup;
import com.draronor.techno.show.FlashMode;
import com.draronor.techno.show.FlashSpec;
import com.draronor.techno.show.FlashStyle;
import com.draronor.techno.show.LaserSpec;
import com.draronor.techno.show.LightColor;
import com.draronor.techno.show.LightSpec;
import com.draronor.techno.show.MovingHeadSpec;
import com.draronor.techno.show.Pattern;
import com.draronor.techno.show.PatternRotation;
import com.draronor.techno.show.ShowData;
import com.draronor.techno.show.ShowGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Desk console for the DJ laptop, at most 420px wide and centered.
 * Tabs: LIGHTS / FLASH / AUDIO / DETECT / FX / JSON / ADDONS / LIVE.
 *
 * <p>The <b>LIVE</b> tab opens {@link LiveScreen}.
 */
public final class DeskScreen extends Screen implements TechnoScreen {
    /**
     * Panel width is the smaller of this and the screen width; PANEL_H is used only when the
     * screen is at least that tall, otherwise the panel switches to the compact layout.
     */
    private static final int MAX_PANEL_W = 420;
    /**
     * Pattern toggles on the FX tab are laid out ten per page, as two rows of five.
     */
    private static final int FX_PAGE_SIZE = 10;
    private static final int PANEL_H = 300;
    private static final int RIGHT_W = 200;

    /**
     * Tab ids select what init builds and draw paints; id 7 is LIVE, which has no constant because
     * it opens another screen instead of becoming the current tab.
     */
    private static final int TAB_LIGHTS = 0;
    private static final int TAB_FLASH = 1;
    private static final int TAB_AUDIO = 2;
    private static final int TAB_DETECT = 3;
    private static final int TAB_FX = 4;
    private static final int TAB_JSON = 5;
    private static final int TAB_ADDONS = 6;
    /**
     * Rows per page in the light, flash and addon lists; with an 18px row pitch the sixth row ends
     * at y + 111, just above the paging buttons at y + 114.
     */
    private static final int PAGE_SIZE = 6;

    /**
     * Latest server snapshot; apply replaces it whole, so every value read from it reflects the
     * most recent packet.
     */
    private DeskDataS2C data;
    /**
     * Parsed form of data.json(); null when parsing failed, in which case selections fall back to
     * 0 and most controls are disabled.
     */
    private ShowData show;
    private int tab = TAB_LIGHTS;
    /**
     * Selected ids are show-object ids, not list indexes, so they survive sorting and paging; 0
     * stands for no selection because the constructor and apply fall back to 0 on an empty list.
     */
    private int selectedId;
    private int selectedFlashId;
    private int selectedAddonId;
    /**
     * Page indexes are clamped by the matching init method on every rebuild, so a list that
     * shrinks cannot leave them past its last page.
     */
    private int page;
    private int flashPage;
    private int addonPage;
    private int fxPage;
    /**
     * Signatures recorded at the end of init; apply compares freshly computed ones against them to
     * decide whether the visible tab's widgets are out of date.
     */
    private String lastSignature = "";
    private String lastFlashSignature = "";
    private String lastAudioSignature = "";
    private String lastDetectSignature = "";
    private String lastFxSignature = "";
    private String lastAddonSignature = "";
    /**
     * Set by requestRebuild and consumed by tick, so several rebuild requests within one tick
     * collapse into a single rebuildWidgets call.
     */
    private boolean pendingRebuild;
    /**
     * True while LiveScreen replaces this screen, so removed does not close the desk session
     * during that hand-over.
     */
    private boolean liveOpen;
    /**
     * Editor text kept across rebuilds: initJson loads it into each new editor, and it is the copy
     * and import source when no editor exists.
     */
    private String jsonText;
    private Button renderModeButton;
    /**
     * Temporary message shown in the header instead of data.status() until hintUntil, in epoch
     * milliseconds.
     */
    private String hint;
    private long hintUntil;

    /**
     * jsonDirty means the user changed the editor text since it was last loaded; jsonStale means
     * the server show changed while the text was dirty, which blocks Importer; suppressJson is set
     * around programmatic setValue calls so the listener ignores them; importPending means an
     * import was sent and its status reply is awaited.
     */
    private boolean jsonDirty;
    private boolean jsonStale;
    private boolean suppressJson;
    private boolean importPending;
    /**
     * Dimension id captured in init and passed to DjCapture.sync with the target position; stays
     * empty until a level is present.
     */
    private String targetDim = "";
    /**
     * Non-null only while the JSON tab is built; init resets it before building any tab.
     */
    private MultiLineEditBox jsonEditor;

    public DeskScreen(DeskDataS2C data) {
        super(Component.literal("Draronor Techno Desk"));
        this.data = data;
        parseShow();
        // Each category starts on its lowest id; sorting happens on a copy, so the show's own
        // lists keep their order.
        selectedId = show != null && !show.lights.isEmpty() ? sortedLights().getFirst().id : 0;
        selectedFlashId = show != null && !show.flashes.isEmpty() ? sortedFlashes().getFirst().id : 0;
        selectedAddonId = show != null && !show.addons.isEmpty() ? sortedAddons().getFirst().id : 0;
        // Seeded once here; afterwards jsonText changes through apply, the editor listener, paste
        // and a successful import.
        this.jsonText = prettyJson();
    }

    @Override
    public long targetPos() {
        // Packed block position of the laptop; tick decodes it with BlockPos.of.
        return data.targetPos();
    }

    @Override
    public boolean accepts(DeskDataS2C data) {
        // Packets of another screen kind or for another laptop are rejected, so desks on different
        // blocks never mix their data.
        return "desk".equals(data.kind()) && data.targetPos() == this.data.targetPos();
    }

    @Override
    public void apply(DeskDataS2C data) {
        // The previous JSON must be read before data is replaced; comparing it with the new JSON
        // is how a show change is detected.
        String previousJson = this.data.json();
        this.data = data;
        // Capture is requested only when the source is CLIENT and audio is on; calling sync on
        // every packet passes a flip of either flag to DjCapture straight away.
        DjCapture.sync(data.targetPos(), "CLIENT".equals(data.source()) && data.audioOn(), targetDim);
        boolean jsonChanged = !data.json().equals(previousJson);
        // A null show also forces a reparse, so a show that failed to parse is tried again on
        // every packet even when the JSON text is unchanged.
        if (jsonChanged || show == null) {
            parseShow();
            // Dirty editor text is never overwritten by a server push; the check below marks it
            // stale instead.
            if (!jsonDirty) {
                this.jsonText = prettyJson();
            }
        }
        if (jsonChanged && jsonDirty) {
            jsonStale = true;
        }
        // The import outcome is read from the status prefix: "Import OK" treats the editor as
        // clean and reloads the formatted show, "ERREUR" only ends the wait so the user's text
        // stays for correction, and any other status leaves the import pending.
        if (importPending) {
            if (data.status().startsWith("Import OK")) {
                importPending = false;
                jsonDirty = false;
                jsonStale = false;
                jsonText = prettyJson();
            } else if (data.status().startsWith("ERREUR")) {
                importPending = false;
            }
        }
        // A positive focusId names a light to select, a negative one names an addon by its negated
        // id (-12 selects addon 12), and 0 focuses nothing. A focus on a missing light is ignored;
        // if the current light vanished, selection falls back to the lowest light id.
        if (data.focusId() > 0 && findLight(data.focusId()) != null) {
            selectedId = data.focusId();
        } else if (findLight(selectedId) == null) {
            selectedId = show != null && !show.lights.isEmpty() ? sortedLights().getFirst().id : 0;
        }
        // Flash selection has no focus path; it only falls back to the lowest flash id when the
        // selected flash disappears.
        if (findFlash(selectedFlashId) == null) {
            selectedFlashId = show != null && !show.flashes.isEmpty() ? sortedFlashes().getFirst().id : 0;
        }
        if (data.focusId() < 0) {
            AddonSpec focused = findAddon(-data.focusId());
            if (focused != null) {
                selectedAddonId = focused.id;
            }
        }
        if (findAddon(selectedAddonId) == null) {
            selectedAddonId = show != null && !show.addons.isEmpty() ? sortedAddons().getFirst().id : 0;
        }
        // Only the visible tab's signature is compared; the other tabs are built from scratch
        // anyway when the user switches to them.
        if (tab == TAB_JSON) {
            // On the JSON tab the editor is updated in place rather than rebuilt, so the widget is
            // not recreated; dirty text is left untouched.
            if (!jsonDirty) {
                jsonText = prettyJson();
                setEditorValue();
            }
        } else if (tab == TAB_LIGHTS) {
            if (!signature().equals(lastSignature)) {
                requestRebuild();
            }
        } else if (tab == TAB_FLASH) {
            if (!flashSignature().equals(lastFlashSignature)) {
                requestRebuild();
            }
        } else if (tab == TAB_AUDIO) {
            if (!audioSignature().equals(lastAudioSignature)) {
                requestRebuild();
            }
        } else if (tab == TAB_DETECT) {
            if (!detectSignature().equals(lastDetectSignature)) {
                requestRebuild();
            }
        } else if (tab == TAB_FX) {
            if (!fxSignature().equals(lastFxSignature)) {
                requestRebuild();
            }
        } else if (tab == TAB_ADDONS && !addonSignature().equals(lastAddonSignature)) {
            requestRebuild();
        }
    }

    /**
     * Joins the selected addon and every addon field used by the ADDONS list labels and button
     * states, sorted by id, so changing any of them changes the string and triggers a rebuild;
     * radius and intensity are read by drawAddons each frame and are left out.
     */
    private String addonSignature() {
        StringBuilder builder = new StringBuilder(selectedAddonId + "/");
        for (AddonSpec addon : sortedAddons()) {
            builder.append(addon.id).append(':').append(addon.type).append(':').append(addon.enabled)
                    .append(':').append(addon.pattern).append(':').append(addon.mode).append(':')
                    .append(addon.rainbow).append(':').append(addon.speed).append(':')
                    .append(addon.group).append(':').append(addon.color).append(':')
                    .append(addon.diameterCm()).append('|');
        }
        return builder.toString();
    }

    private String flashSignature() {
        // Starts with the show-wide values that affect the FLASH tab (BPM, manual flash style, and
        // lighting mode, which gates the POOL radius buttons), then adds one entry per flash.
        StringBuilder builder = new StringBuilder(show == null ? "" : show.bpm + "/" + show.manualFlashStyle + "/" + show.lightingMode);
        for (FlashSpec flash : sortedFlashes()) {
            builder.append('|').append(flash.id).append(':').append(flash.mode).append(':')
                    .append(flash.intervalBeats).append(':').append(flash.style).append(':')
                    .append(flash.strobeTicks).append(':').append(flash.strobePeriod).append(':')
                    .append(flash.groupOrDefault());
        }
        return builder.toString();
    }

    /**
     * Mixes packet state, local DjCapture state and show audio settings, because the AUDIO
     * buttons' labels and enabled states depend on all three.
     */
    private String audioSignature() {
        return data.audioOn() + "/" + data.mode() + "/" + data.source() + "/"
                + DjCapture.enabled() + "/" + DjCapture.status() + "/" + DjCapture.isCapturing() + "/"
                + (show == null ? "" : show.bpm + "/" + show.audio.lightDelayMs + "/" + show.audio.enabled);
    }

    /**
     * Empty when there is no show, so a failed parse followed by a good one compares unequal and
     * rebuilds.
     */
    private String detectSignature() {
        if (show == null) {
            return "";
        }
        return show.audio.sensitivity + "/" + show.audio.minIntervalMs + "/"
                + show.audio.gain + "/" + show.audio.lightDelayMs;
    }

    /**
     * Covers the rotation state, the per-group device counts and, for each group in
     * ShowGroup.all() order, the pattern of every device of every type in that group, so a pattern
     * change on any device refreshes the FX toggles.
     */
    private String fxSignature() {
        PatternRotation rotation = rotation();
        StringBuilder builder = new StringBuilder(rotation.signature());
        builder.append("|counts=").append(groupCountsLabel());
        for (String group : ShowGroup.all()) {
            builder.append('|').append(group).append(':');
            if (show != null) {
                for (var light : show.lights) {
                    if (group.equals(light.groupOrDefault())) {
                        builder.append(light.pattern).append(',');
                    }
                }
                for (var beam : show.beams) {
                    if (group.equals(beam.groupOrDefault())) {
                        builder.append(beam.pattern).append(',');
                    }
                }
                for (var laser : show.lasers) {
                    if (group.equals(laser.groupOrDefault())) {
                        builder.append(laser.pattern).append(',');
                    }
                }
                for (var head : show.movingHeads) {
                    if (group.equals(head.groupOrDefault())) {
                        builder.append(head.pattern).append(',');
                    }
                }
                for (var addon : show.addons) {
                    if (group.equals(addon.groupOrDefault())) {
                        builder.append(addon.pattern).append(',');
                    }
                }
            }
        }
        return builder.toString();
    }

    /**
     * Counts devices of all five types per group and lists only non-empty groups, two spaces
     * apart: three devices in A and one in C give "A 3  C 1". Returns "aucun" when every group is
     * empty and "--" without a show.
     */
    private String groupCountsLabel() {
        if (show == null) {
            return "--";
        }
        StringBuilder builder = new StringBuilder();
        for (String group : ShowGroup.all()) {
            int count = 0;
            for (var light : show.lights) {
                if (group.equals(light.groupOrDefault())) {
                    count++;
                }
            }
            for (var beam : show.beams) {
                if (group.equals(beam.groupOrDefault())) {
                    count++;
                }
            }
            for (var laser : show.lasers) {
                if (group.equals(laser.groupOrDefault())) {
                    count++;
                }
            }
            for (var head : show.movingHeads) {
                if (group.equals(head.groupOrDefault())) {
                    count++;
                }
            }
            for (var addon : show.addons) {
                if (group.equals(addon.groupOrDefault())) {
                    count++;
                }
            }
            if (count == 0) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append("  ");
            }
            builder.append(group).append(' ').append(count);
        }
        return builder.length() == 0 ? "aucun" : builder.toString();
    }

    private PatternRotation rotation() {
        // A new default rotation stands in when no show is parsed, so the FX code never has to
        // check for null.
        return show == null ? new PatternRotation() : show.rotation;
    }

    private void requestRebuild() {
        // The widgets are rebuilt on the next tick.
        pendingRebuild = true;
    }

    private void openLive() {
        // Without a parsed show there is nothing to hand to LiveScreen, so the LIVE tab does
        // nothing.
        if (show == null || minecraft == null) {
            return;
        }
        // liveOpen must be set before setScreen, because setScreen calls removed on this screen
        // and removed reads the flag to skip closing the session.
        liveOpen = true;
        minecraft.setScreen(new LiveScreen(this, data, show));
    }

    /** Live screen closed: {@link #removed()} closes the desk session again. */
    void returnFromLive() {
        liveOpen = false;
    }

    @Override
    public void tick() {
        super.tick();
        // The laptop is checked every tick: if its chunk is loaded and the block there is no
        // longer a laptop, capture stops and the screen closes. An unloaded chunk is not treated
        // as removal.
        BlockPos pos = BlockPos.of(data.targetPos());
        if (minecraft != null && minecraft.level != null && minecraft.level.isLoaded(pos)
                && minecraft.level.getBlockState(pos).getBlock() != ModRegistry.LAPTOP) {
            DjCapture.stop();
            onClose();
            return;
        }
        // Rebuilds run here instead of inside the button callbacks that asked for them;
        // rebuildWidgets clears all widgets and runs init again.
        if (pendingRebuild) {
            pendingRebuild = false;
            rebuildWidgets();
        }
    }

    private void parseShow() {
        try {
            // Any exception during parsing, not only malformed JSON, leaves show null; the screen
            // then falls back to the raw JSON text and mostly disabled controls.
            this.show = ShowData.fromJson(data.json());
        } catch (Exception ex) {
            this.show = null;
        }
    }

    private String prettyJson() {
        // Formatted output from ShowData when parsing succeeded; otherwise the server's raw JSON,
        // so the editor still shows text to fix.
        if (show != null) {
            return show.toJson(true);
        }
        return data.json();
    }

    private List<LightSpec> sortedLights() {
        // Copies before sorting so show.lights keeps its own order; an absent show yields an empty
        // list.
        List<LightSpec> out = new ArrayList<>(show == null ? List.of() : show.lights);
        out.sort(Comparator.comparingInt(l -> l.id));
        return out;
    }

    /**
     * Linear search by id; returns null for an absent show or an unknown id, which includes the 0
     * used for no selection unless a light really has id 0.
     */
    private LightSpec findLight(int id) {
        if (show == null) {
            return null;
        }
        for (LightSpec light : show.lights) {
            if (light.id == id) {
                return light;
            }
        }
        return null;
    }

    private List<FlashSpec> sortedFlashes() {
        List<FlashSpec> out = new ArrayList<>(show == null ? List.of() : show.flashes);
        out.sort(Comparator.comparingInt(f -> f.id));
        return out;
    }

    private FlashSpec findFlash(int id) {
        if (show == null) {
            return null;
        }
        for (FlashSpec flash : show.flashes) {
            if (flash.id == id) {
                return flash;
            }
        }
        return null;
    }

    private String signature() {
        // Lights-tab signature: the selected light, the global beam transparency shown on the
        // Transp. button, then every light field used by list labels and button labels.
        StringBuilder builder = new StringBuilder(selectedId + "/" + (show == null ? "" : show.beamTransparency + "/"));
        for (LightSpec light : sortedLights()) {
            builder.append(light.id).append(':')
                    .append(light.color).append(':')
                    .append(light.rgb).append(':')
                    .append(light.mode).append(':')
                    .append(light.pattern).append(':')
                    .append(light.group).append(':')
                    .append(light.rainbow).append(';');
        }
        return builder.toString();
    }

    @Override
    protected void init() {
        // The dimension is refreshed on every init, including the ones run by rebuildWidgets,
        // before the sync that uses it.
        if (minecraft != null && minecraft.level != null) {
            this.targetDim = minecraft.level.dimension().identifier().toString();
        }
        DjCapture.sync(data.targetPos(), "CLIENT".equals(data.source()) && data.audioOn(), targetDim);
        super.init();
        // Cleared so that, while another tab is built, copy and import fall back to jsonText
        // instead of a detached editor.
        jsonEditor = null;
        int panelX = panelX();
        int panelY = panelY();
        int panelW = panelW();
        // Close button in the top-right corner of the header bar.
        addRenderableWidget(Button.builder(Component.literal("X"), button -> onClose())
                .bounds(panelX + panelW - 24, panelY + 4, 20, 16).build());

        int tabCount = 8;
        int tabGap = 5;
        // Eight tabs share the panel width minus 49px of margins and gaps, at least 30px each: a
        // 420px panel gives (420 - 49) / 8 = 46, so tabs are 46px wide, start 51px apart and use
        // short labels.
        int tabW = Math.max(30, (panelW - 49) / tabCount);
        int tabX = panelX + 8;
        addRenderableWidget(tabButton("LUMIERES", TAB_LIGHTS, tabX, tabW));
        addRenderableWidget(tabButton("FLASH", TAB_FLASH, tabX += tabW + tabGap, tabW));
        addRenderableWidget(tabButton("AUDIO", TAB_AUDIO, tabX += tabW + tabGap, tabW));
        addRenderableWidget(tabButton("DETECT", TAB_DETECT, tabX += tabW + tabGap, tabW));
        addRenderableWidget(tabButton("FX", TAB_FX, tabX += tabW + tabGap, tabW));
        addRenderableWidget(tabButton("JSON", TAB_JSON, tabX += tabW + tabGap, tabW));
        addRenderableWidget(tabButton("ADDONS", TAB_ADDONS, tabX += tabW + tabGap, tabW));
        // LIVE has the same width as the other tabs.
        addRenderableWidget(tabButton("LIVE", 7, tabX += tabW + tabGap, tabW));

        // The else branch builds the JSON tab; tab never holds 7 because the LIVE button opens a
        // screen instead.
        if (tab == TAB_LIGHTS) {
            initLights(panelX, panelY);
        } else if (tab == TAB_FLASH) {
            initFlash(panelX, panelY);
        } else if (tab == TAB_AUDIO) {
            initAudio(panelX, panelY);
        } else if (tab == TAB_DETECT) {
            initDetect(panelX, panelY);
        } else if (tab == TAB_FX) {
            initFx(panelX, panelY);
        } else if (tab == TAB_ADDONS) {
            initAddons(panelX, panelY);
        } else {
            initJson(panelX, panelY);
        }

        // All six signatures are recorded whatever the tab, so whichever tab is visible at the
        // next apply has a fresh baseline.
        lastSignature = signature();
        lastFlashSignature = flashSignature();
        lastAudioSignature = audioSignature();
        lastDetectSignature = detectSignature();
        lastFxSignature = fxSignature();
        lastAddonSignature = addonSignature();
    }

    private Button tabButton(String label, int id, int x, int width) {
        String shortLabel = label;
        // Below 52px the long labels are abbreviated; FX, JSON and LIVE are short enough to keep
        // as they are.
        if (width < 52) {
            shortLabel = switch (label) {
                case "LUMIERES" -> "LUM.";
                case "FLASH" -> "FL.";
                case "AUDIO" -> "AUD.";
                case "DETECT" -> "DET.";
                case "ADDONS" -> "ADD.";
                default -> label;
            };
        }
        // The current tab gets a "> " prefix and the others two spaces so labels line up; LIVE
        // always reads "LIVE >".
        String text = id == 7
                ? "LIVE >"
                : (tab == id ? "> " : "  ") + shortLabel;
        return Button.builder(Component.literal(Theme.fit(font, text, width - 8)), button -> {
                    if (id == 7) {
                        openLive();
                        return;
                    }
                    // Clicking the tab that is already open does not rebuild.
                    if (tab != id) {
                        tab = id;
                        requestRebuild();
                    }
                })
                .bounds(x, panelY() + tabY(), width, tabH()).build();
    }

    private void initLights(int panelX, int panelY) {
        List<LightSpec> lights = sortedLights();
        // Ceiling division with at least one page: 13 lights give (13 + 5) / 6 = 3 pages, an empty
        // list gives 1.
        int pageCount = Math.max(1, (lights.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // The clamp covers lights removed since the last build: page 2 of a list that now has only
        // one page becomes page 0.
        page = Math.max(0, Math.min(page, pageCount - 1));

        int y = contentY(panelY);
        int listX = panelX + 10;
        int listW = listW();
        for (int i = 0; i < PAGE_SIZE; i++) {
            // Row i on page p shows sorted index p * 6 + i; the loop stops early on a short last
            // page.
            int index = page * PAGE_SIZE + i;
            if (index >= lights.size()) {
                break;
            }
            LightSpec light = lights.get(index);
            String label = (light.id == selectedId ? "> " : "  ") + lightLabel(light);
            addRenderableWidget(Button.builder(Component.literal(Theme.fit(font, label, listW - 8)), button -> {
                        // The selection changes only locally and is sent along with later actions;
                        // the rebuild moves the "> " marker and refreshes the right-hand controls.
                        selectedId = light.id;
                        requestRebuild();
                    })
                    .bounds(listX, y + 4 + i * 18, listW, 17).build());
        }

        if (pageCount > 1) {
            Button prev = Button.builder(Component.literal("<"), button -> {
                        page = Math.max(0, page - 1);
                        requestRebuild();
                    })
                    .bounds(listX, y + 114, 24, 17).build();
            // Arrows are disabled at either end instead of wrapping.
            prev.active = page > 0;
            addRenderableWidget(prev);
            Button next = Button.builder(Component.literal(">"), button -> {
                        page = Math.min(pageCount - 1, page + 1);
                        requestRebuild();
                    })
                    .bounds(listX + listW - 24, y + 114, 24, 17).build();
            next.active = page < pageCount - 1;
            addRenderableWidget(next);
        }

        // Pruning is refused while the editor holds unsaved text, since a server-side show change
        // would leave those edits stale.
        addControl("Nettoyer IDs", listX, y + 136, listW, () -> {
            if (jsonDirty) {
                hint("Editeur JSON modifie : Recharger d'abord.");
                return;
            }
            hint("Recherche des blocs disparus...");
            send("prune", 0);
        }, true);

        LightSpec selected = findLight(selectedId);
        int rx = rightX();
        // The right column splits into two halves with an 8px gap: with rightW 200 each half is
        // 96px and the second starts at rx + 104.
        int rw = Math.max(48, (rightW() - 8) / 2);
        int rx2 = rx + rw + 8;
        boolean hasLight = selected != null;

        // Per-light actions are disabled when nothing is selected; send attaches selectedId to
        // every action, including the global ones on this tab.
        addControl("- ID", rx, y + lightRow(0), rw, () -> send("id_delta", -1), hasLight);
        addControl("+ ID", rx2, y + lightRow(0), rw, () -> send("id_delta", 1), hasLight);
        addControl("Groupe", rx, y + lightRow(1), rw, () -> send("group_next", 0), hasLight);
        addControl("Couleur", rx2, y + lightRow(1), rw, () -> send("color_next", 0), hasLight);
        addControl("Mode: " + (selected == null ? "--" : selected.modeValue().label()), rx, y + lightRow(2),
                rw, () -> send("mode_next", 0), hasLight);
        addControl("Motif", rx2, y + lightRow(2), rw, () -> send("pattern_next", 0), hasLight);
        // Three-column row: with rightW 200, (200 - 16) / 3 = 61px columns at rx, rx + 69 and rx +
        // 138.
        int wThird = Math.max(52, (rightW() - 16) / 3);
        int tx2 = rx + wThird + 8;
        int tx3 = tx2 + wThird + 8;
        addControl("Test", rx, y + lightRow(3), wThird, () -> send("test_light", 0), hasLight);
        addControl(selected == null ? "Rainbow" : (selected.rainbow ? "RB ON" : "RB OFF"), tx2, y + lightRow(3),
                wThird, () -> send("rainbow_toggle", 0), hasLight);
        addControl("Test tout", tx3, y + lightRow(3), wThird, () -> send("test_all", 0), true);
        addControl("Orienter Y -", rx, y + lightRow(4), rw, () -> send("aim_yaw", -1), hasLight);
        addControl("Orienter Y +", rx2, y + lightRow(4), rw, () -> send("aim_yaw", 1), hasLight);
        addControl("Incliner -", rx, y + lightRow(5), rw, () -> send("aim_pitch", -1), hasLight);
        addControl("Incliner +", rx2, y + lightRow(5), rw, () -> send("aim_pitch", 1), hasLight);
        // Full-width row; in the normal layout row 6 sits only 20px below row 5, while the other
        // rows are 22px apart.
        addControl("Tout eteindre", rx, y + lightRow(6), rightW(), () -> send("reset_all", 0),
                true);
        addControl("- Rayon", rx, y + lightRow(7), rw, () -> send("radius_delta", -1), hasLight);
        addControl("+ Rayon", rx2, y + lightRow(7), rw, () -> send("radius_delta", 1), hasLight);
        addControl("- Intensite", rx, y + lightRow(8), rw, () -> send("intensity_delta", -1), hasLight);
        addControl("+ Intensite", rx2, y + lightRow(8), rw, () -> send("intensity_delta", 1), hasLight);
        // Row 9 uses a wider left button, at least 70px, for the lighting mode, whose label
        // drawLights keeps current every frame; the transparency button takes the rest of the
        // right column.
        int rw2 = Math.max(70, (rightW() - 8) / 2);
        renderModeButton = addControl("Rendu: " + (show == null ? "--" : show.lightingMode), rx,
                y + lightRow(9), rw2, () -> send("lighting_mode_toggle", 0), true);
        // Transparency is shown as a rounded percentage: 0.35 reads as 35%.
        addControl("Transp. tous: " + (show == null ? "--"
                        : Math.round(show.beamTransparency * 100.0) + "%"), rx + rw2 + 8, y + lightRow(9),
                rightW() - rw2 - 8, () -> send("beam_transparency_next", 0), true);
    }

    private void initFlash(int panelX, int panelY) {
        List<FlashSpec> flashes = sortedFlashes();
        int pageCount = Math.max(1, (flashes.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        flashPage = Math.max(0, Math.min(flashPage, pageCount - 1));

        int y = contentY(panelY);
        int listX = panelX + 10;
        int listW = listW();
        for (int i = 0; i < PAGE_SIZE; i++) {
            int index = flashPage * PAGE_SIZE + i;
            if (index >= flashes.size()) {
                break;
            }
            FlashSpec flash = flashes.get(index);
            String label = (flash.id == selectedFlashId ? "> " : "  ") + flashLabel(flash);
            addRenderableWidget(Button.builder(Component.literal(Theme.fit(font, label, listW - 8)), button -> {
                        selectedFlashId = flash.id;
                        requestRebuild();
                    })
                    .bounds(listX, y + 4 + i * 18, listW, 17).build());
        }
        if (pageCount > 1) {
            Button prev = Button.builder(Component.literal("<"), button -> {
                        flashPage = Math.max(0, flashPage - 1);
                        requestRebuild();
                    })
                    .bounds(listX, y + 114, 24, 17).build();
            prev.active = flashPage > 0;
            addRenderableWidget(prev);
            Button next = Button.builder(Component.literal(">"), button -> {
                        flashPage = Math.min(pageCount - 1, flashPage + 1);
                        requestRebuild();
                    })
                    .bounds(listX + listW - 24, y + 114, 24, 17).build();
            next.active = flashPage < pageCount - 1;
            addRenderableWidget(next);
        }

        FlashSpec selected = findFlash(selectedFlashId);
        int rx = rightX();
        int rw = Math.max(48, (rightW() - 8) / 2);
        int rx2 = rx + rw + 8;
        int gw = flashGroupWidth();
        int grx2 = rx + 2 * gw + 8;
        boolean hasFlash = selected != null;
        // "A" is only used when no flash is selected, to produce the group labels for that empty
        // state.
        String selectedGroup = selected == null ? "A" : selected.groupOrDefault();
        addControl("FLASH", rx, y + 30, rw, () -> sendFlash("flash_now", 0), hasFlash);
        addControl("FLASH GRP", rx2, y + 30, rw, () -> sendFlash("flash_group_fire", 0), hasFlash);
        addControl("- Grp", rx, y + 50, gw, () -> sendFlash("flash_group_prev", 0), hasFlash);
        addControl("+ Grp", grx2, y + 50, gw, () -> sendFlash("flash_group_next", 0), hasFlash);
        // The flash key button goes through send, so it carries selectedId rather than the flash
        // id and stays active without any flash.
        addControl("Touche " + FlashKeys.boundKeyName(), rx, y + 70, rightW(), () -> send("flash_key_style", 0), true);
        addControl("Mode grp: " + flashGroupMode(selectedGroup), rx, y + 90, rw, () -> sendFlash("flash_group_mode", 0), hasFlash);
        addControl("Style grp: " + flashGroupStyle(selectedGroup), rx2, y + 90, rw, () -> sendFlash("flash_group_style", 0), hasFlash);
        addControl("- Pulsations", rx, y + 110, rw, () -> sendFlash("flash_group_interval", -1), hasFlash);
        addControl("+ Pulsations", rx2, y + 110, rw, () -> sendFlash("flash_group_interval", 1), hasFlash);
        // Strobe duration moves in steps of 4 per click.
        addControl("- Duree strobe", rx, y + 130, rw, () -> sendFlash("flash_group_strobe_time", -4), hasFlash);
        addControl("+ Duree strobe", rx2, y + 130, rw, () -> sendFlash("flash_group_strobe_time", 4), hasFlash);
        // The values sent run opposite to the labels: "- Frequence" sends +1 and "+ Frequence"
        // sends -1.
        addControl("- Frequence", rx, y + 150, rw, () -> sendFlash("flash_group_strobe_freq", 1), hasFlash);
        addControl("+ Frequence", rx2, y + 150, rw, () -> sendFlash("flash_group_strobe_freq", -1), hasFlash);
        // POOL radius buttons are enabled only in POOL lighting mode; the show == null branch
        // never enables them alone, because hasFlash is false without a show.
        boolean radiusActive = hasFlash && (show == null || "POOL".equals(show.lightingMode));
        addControl("- Rayon POOL", rx, y + 170, rw, () -> sendFlash("flash_radius_delta", -1), radiusActive);
        addControl("+ Rayon POOL", rx2, y + 170, rw, () -> sendFlash("flash_radius_delta", 1), radiusActive);
        addControl("- Intensite", rx, y + 190, rw, () -> sendFlash("flash_intensity_delta", -1), hasFlash);
        addControl("+ Intensite", rx2, y + 190, rw, () -> sendFlash("flash_intensity_delta", 1), hasFlash);
    }

    private int flashGroupWidth() {
        // Three-column width for the group row: with rightW 200 it is 64px, with the prev button
        // at rx, the group name drawn at rx + gw + 6 and the next button at rx + 2 * gw + 8.
        return Math.max(36, (rightW() - 8) / 3);
    }

    private String flashGroupMode(String group) {
        // Shows "--" for a group with no flashes, "MIXTE" when FlashGroup.commonMode returns null,
        // and otherwise the shared mode's label; flashGroupStyle follows the same rule for styles.
        if (FlashGroup.members(show, group).isEmpty()) {
            return "--";
        }
        FlashMode mode = FlashGroup.commonMode(show, group);
        return mode == null ? "MIXTE" : mode.label();
    }

    private String flashGroupStyle(String group) {
        if (FlashGroup.members(show, group).isEmpty()) {
            return "--";
        }
        FlashStyle style = FlashGroup.commonStyle(show, group);
        return style == null ? "MIXTE" : style.label();
    }

    private void initAddons(int panelX, int panelY) {
        List<AddonSpec> addons = sortedAddons();
        int pageCount = Math.max(1, (addons.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        addonPage = Math.max(0, Math.min(addonPage, pageCount - 1));
        int y = contentY(panelY);
        int listX = panelX + 10;
        int listW = listW();
        for (int i = 0; i < PAGE_SIZE; i++) {
            int index = addonPage * PAGE_SIZE + i;
            if (index >= addons.size()) {
                break;
            }
            AddonSpec addon = addons.get(index);
            String label = (addon.id == selectedAddonId ? "> " : "  ") + addonLabel(addon);
            addRenderableWidget(Button.builder(Component.literal(Theme.fit(font, label, listW - 8)), button -> {
                        selectedAddonId = addon.id;
                        requestRebuild();
                    })
                    .bounds(listX, y + 4 + i * 18, listW, 17).build());
        }
        if (pageCount > 1) {
            Button prev = Button.builder(Component.literal("<"), button -> {
                        addonPage = Math.max(0, addonPage - 1);
                        requestRebuild();
                    }).bounds(listX, y + 114, 24, 17).build();
            prev.active = addonPage > 0;
            addRenderableWidget(prev);
            Button next = Button.builder(Component.literal(">"), button -> {
                        addonPage = Math.min(pageCount - 1, addonPage + 1);
                        requestRebuild();
                    }).bounds(listX + listW - 24, y + 114, 24, 17).build();
            next.active = addonPage < pageCount - 1;
            addRenderableWidget(next);
        }

        // Two buttons share the list width under the addon list: with listW 190 each is 92px, 6px
        // apart.
        int pair = Math.max(40, (listW - 6) / 2);
        addControl("Test tout", listX, y + 136, pair, () -> send("test_all", 0), true);
        addControl("Tout eteindre", listX + pair + 6, y + 136, pair, () -> send("reset_all", 0), true);

        AddonSpec selected = findAddon(selectedAddonId);
        int rx = rightX();
        int rw = Math.max(48, (rightW() - 8) / 2);
        int rx2 = rx + rw + 8;
        boolean hasAddon = selected != null;
        // Diameter controls need a kind whose beams() is true; speed controls need a rotating
        // kind, a SUNSTRIP or a GARLAND.
        boolean canSpread = selected != null && selected.kind().beams();
        boolean canSpeed = selected != null && (selected.kind().rotating()
                || selected.kind() == AddonKind.SUNSTRIP || selected.kind() == AddonKind.GARLAND);
        addControl("- ID", rx, y + 22, rw, () -> sendAddon("addon_id_delta", -1), hasAddon);
        addControl("+ ID", rx2, y + 22, rw, () -> sendAddon("addon_id_delta", 1), hasAddon);
        addControl("Groupe", rx, y + 44, rw, () -> sendAddon("addon_group_next", 0), hasAddon);
        addControl("Couleur", rx2, y + 44, rw, () -> sendAddon("addon_color_next", 0), hasAddon);
        addControl("RGB", rx, y + 66, rw, () -> sendAddon("addon_rgb_random", 0), hasAddon);
        addControl(selected != null && selected.rainbow ? "RB ON" : "RB OFF", rx2, y + 66, rw,
                () -> sendAddon("addon_rainbow_toggle", 0), hasAddon);
        addControl("Motif", rx, y + 88, rw, () -> sendAddon("addon_pattern_next", 0), hasAddon);
        addControl("Mode", rx2, y + 88, rw, () -> sendAddon("addon_mode_next", 0), hasAddon);
        addControl("Test", rx, y + 110, rw, () -> sendAddon("addon_test", 0), hasAddon);
        addControl("On / Off", rx2, y + 110, rw, () -> sendAddon("addon_toggle", 0), hasAddon);
        addControl("- Diam.", rx, y + 132, rw, () -> sendAddon("addon_spread_delta", -1),
                hasAddon && canSpread);
        addControl("+ Diam.", rx2, y + 132, rw, () -> sendAddon("addon_spread_delta", 1),
                hasAddon && canSpread);
        addControl("- Vitesse", rx, y + 154, rw, () -> sendAddon("addon_speed_delta", -1),
                hasAddon && canSpeed);
        addControl("+ Vitesse", rx2, y + 154, rw, () -> sendAddon("addon_speed_delta", 1),
                hasAddon && canSpeed);
        addControl("- Rayon", rx, y + 176, rw, () -> sendAddon("addon_radius_delta", -1), hasAddon);
        addControl("+ Rayon", rx2, y + 176, rw, () -> sendAddon("addon_radius_delta", 1), hasAddon);
        addControl("- Intensite", rx, y + 198, rw, () -> sendAddon("addon_intensity_delta", -1),
                hasAddon);
        addControl("+ Intensite", rx2, y + 198, rw, () -> sendAddon("addon_intensity_delta", 1),
                hasAddon);
    }

    private void initFx(int panelX, int panelY) {
        PatternRotation rotation = rotation();
        int y = contentY(panelY);
        // Five columns of width w with 6px gaps: a 420px panel gives (420 - 48) / 5 = 74, so
        // columns start at panelX + 10, 90, 170, 250 and 330.
        int w = Math.max(46, (panelW() - 48) / 5);
        int x1 = panelX + 10;
        int x2 = x1 + w + 6;
        int x3 = x2 + w + 6;
        int x4 = x3 + w + 6;
        int x5 = x4 + w + 6;
        int rowH = 24;
        Pattern[] values = Pattern.VALUES;
        int pageCount = Math.max(1, (values.length + FX_PAGE_SIZE - 1) / FX_PAGE_SIZE);
        // floorMod keeps the page in range if the pattern count dropped, and would also wrap a
        // negative value.
        fxPage = Math.floorMod(fxPage, pageCount);

        addControl(rotation.enabled ? "Rotation: ON" : "Rotation: OFF", x1, y + 4, w * 2 + 6,
                () -> send("rotation_toggle", 0), true);
        addControl("Groupe rot.: " + rotation.groupsLabel(), x3, y + 4, w * 2 + 6,
                () -> send("rotation_group", 0), true);
        addControl("Changer", x5, y + 4, w, () -> send("rotation_now", 0), true);
        addControl("Trigger: " + rotation.triggerLabel(), x1, y + 4 + rowH, w,
                () -> send("rotation_trigger", 0), true);
        addControl("-", x2, y + 4 + rowH, w, () -> send("rotation_value", -1), true);
        addControl("+", x3, y + 4 + rowH, w, () -> send("rotation_value", 1), true);
        addControl("Couleurs: " + (rotation.randomColor ? "RGB" : "gardees"), x4, y + 4 + rowH, w,
                () -> send("rotation_color", 0), true);
        // The page button cycles and wraps back to the first page; it is disabled when every
        // pattern fits on one page.
        addControl("Page " + (fxPage + 1) + "/" + pageCount, x5, y + 4 + rowH, w, () -> {
            fxPage = (fxPage + 1) % pageCount;
            requestRebuild();
        }, pageCount > 1);

        int start = fxPage * FX_PAGE_SIZE;
        // Ten toggles in two rows of five: index 7 lands in column 2, row 1, at x1 + 2 * (w + 6)
        // and y + 76.
        for (int index = 0; index < FX_PAGE_SIZE && start + index < values.length; index++) {
            Pattern pattern = values[start + index];
            int col = index % 5;
            int row = index / 5;
            int x = x1 + col * (w + 6);
            int buttonY = y + 4 + rowH * 2 + row * 24;
            addPatternToggle(pattern, x, buttonY, w);
        }
    }

    private void addPatternToggle(Pattern pattern, int x, int y, int width) {
        // A "+ " prefix marks a pattern already in the rotation; the click sends the pattern's
        // ordinal, so client and server must agree on the Pattern enum order.
        boolean active = rotation().hasPattern(pattern);
        addControl((active ? "+ " : "- ") + pattern.label(), x, y, width,
                () -> send("rotation_pattern", pattern.ordinal()), true);
    }

    private void initAudio(int panelX, int panelY) {
        int y = contentY(panelY);
        int width = Math.max(64, (panelW() - 30) / 2);
        int x1 = panelX + 10;
        int x2 = x1 + width + 10;
        // CLIENT source means audio is captured on this machine through DjCapture; otherwise
        // device choice and capture are server actions.
        boolean djMode = "CLIENT".equals(data.source());

        addControl("Source: " + (djMode ? "DJ (ce PC)" : "SERVEUR"), x1, y + 4, width,
                () -> send("source_toggle", 0), true);
        addControl(data.audioOn() ? "Capture: ON" : "Capture: OFF", x2, y + 4, width,
                () -> send("audio_toggle", 0), true);
        addControl("Mode: " + data.mode(), x1, y + 30, width, () -> send("mode_toggle", 0), true);
        // Stream label is "--" unless in CLIENT mode with audio on; then OFF when DjCapture is
        // disabled, ON while it is capturing, and ERR when enabled but not capturing.
        addControl(djMode && data.audioOn()
                        ? (!DjCapture.enabled() ? "Stream: OFF"
                        : DjCapture.isCapturing() ? "Stream: ON" : "Stream: ERR")
                        : "Stream: --",
                x2, y + 30, width, () -> {
                    DjCapture.toggle();
                    requestRebuild();
                }, djMode && data.audioOn());

        // In CLIENT mode the local device list is cycled directly and the tab rebuilt to show the
        // new state; otherwise the server cycles its own device.
        addControl("Periph. <", x1, y + 56, width, () -> {
            if (djMode) {
                DjCapture.cycleDevice(-1);
                requestRebuild();
            } else {
                send("device_prev", 0);
            }
        }, true);
        addControl("Periph. >", x2, y + 56, width, () -> {
            if (djMode) {
                DjCapture.cycleDevice(1);
                requestRebuild();
            } else {
                send("device_next", 0);
            }
        }, true);

        // BPM buttons split the panel into two halves 4px apart and change the tempo by 5 per
        // click.
        int bw = Math.max(48, (panelW() - 32) / 2);
        int bx1 = panelX + 10;
        int bx2 = bx1 + bw + 4;
        addControl("BPM -5", bx1, y + 82, bw, () -> send("bpm_delta", -5), true);
        addControl("BPM +5", bx2, y + 82, bw, () -> send("bpm_delta", 5), true);
    }

    private void initDetect(int panelX, int panelY) {
        int y = contentY(panelY);
        int width = Math.max(64, (panelW() - 30) / 2);
        int x1 = panelX + 10;
        int x2 = x1 + width + 10;
        // Detection tuning needs a parsed show; Defauts stays active so defaults can be requested
        // even without one.
        boolean hasShow = show != null;
        addControl("Sensibilite -", x1, y + 4, width, () -> send("sensitivity_delta", -1), hasShow);
        addControl("Sensibilite +", x2, y + 4, width, () -> send("sensitivity_delta", 1), hasShow);
        addControl("Intervalle - 10 ms", x1, y + 30, width, () -> send("min_interval_delta", -1), hasShow);
        addControl("Intervalle + 10 ms", x2, y + 30, width, () -> send("min_interval_delta", 1), hasShow);
        addControl("Gain -", x1, y + 56, width, () -> send("gain_delta", -1), hasShow);
        addControl("Gain +", x2, y + 56, width, () -> send("gain_delta", 1), hasShow);

        int wThird = Math.max(52, (panelW() - 42) / 3);
        int tx1 = x1;
        int tx2 = tx1 + wThird + 6;
        int tx3 = tx2 + wThird + 6;
        addControl("Delai -10", tx1, y + 82, wThird, () -> send("delay_delta", -AudioSettings.LIGHT_DELAY_STEP_MS), hasShow);
        addControl("Delai +10", tx2, y + 82, wThird, () -> send("delay_delta", AudioSettings.LIGHT_DELAY_STEP_MS), hasShow);
        addControl("Defauts", tx3, y + 82, wThird, () -> send("detect_defaults", 0), true);
    }

    private void initJson(int panelX, int panelY) {
        int y = contentY(panelY);
        int w = panelW();
        // The editor is 112px tall and spans the panel width minus 20px of margins.
        jsonEditor = MultiLineEditBox.builder()
                .setX(panelX + 10)
                .setY(y)
                .setShowBackground(true)
                .setTextColor(0xFFB8FFE8)
                .setCursorColor(Theme.ACCENT)
                .build(font, w - 20, 112, Component.literal("show.json"));
        // Lets large shows fit; the editor does not accept text beyond 200000 characters.
        jsonEditor.setCharacterLimit(200000);
        // User typing marks the text dirty and mirrors it into jsonText so a rebuild restores it;
        // programmatic changes are excluded through suppressJson.
        jsonEditor.setValueListener(value -> {
            if (!suppressJson) {
                jsonDirty = true;
                jsonText = value;
            }
        });
        // Loading the text is wrapped in suppressJson so it does not count as a user edit.
        suppressJson = true;
        jsonEditor.setValue(jsonText == null ? prettyJson() : jsonText);
        suppressJson = false;
        // The stored reference is the one returned by addRenderableWidget.
        jsonEditor = addRenderableWidget(jsonEditor);

        int gy = y + 118;
        // Five buttons in a row: a 420px panel gives (420 - 32) / 5 = 77px each, 4px apart.
        int gw = Math.max(36, (w - 32) / 5);
        int gx1 = panelX + 8;
        int gx2 = gx1 + gw + 4;
        int gx3 = gx2 + gw + 4;
        int gx4 = gx3 + gw + 4;
        int gx5 = gx4 + gw + 4;
        addControl("Copier", gx1, gy, gw, this::copyJson, true);
        addControl("Coller", gx2, gy, gw, this::pasteJson, true);
        // Reload clears the local flags first; the server reply then refreshes jsonText through
        // apply, either because the JSON changed or through the JSON-tab branch, since the text is
        // no longer dirty.
        addControl("Recharger", gx3, gy, gw, () -> {
            jsonDirty = false;
            jsonStale = false;
            importPending = false;
            hint("Rechargement du disque...");
            send("reload", 0);
        }, true);
        addControl("Importer", gx4, gy, gw, () -> {
            // Import is blocked once the server show has changed under local edits, so an older
            // text cannot replace newer server changes unnoticed.
            if (jsonStale) {
                hint("Show modifie sur le serveur : Recharger avant d'importer.");
                return;
            }
            importPending = true;
            hint("Import en cours...");
            // The live editor text is preferred, with jsonText as the fallback when no editor
            // exists; the result arrives later as a status handled in apply.
            ClientNetworking.sendImport(data,
                    jsonEditor == null ? jsonText : jsonEditor.getValue());
        }, true);
        addControl("Exporter", gx5, gy, gw, () -> {
            hint("Ecriture de show.json...");
            send("export", 0);
        }, true);
        // Same prune action as on the lights tab, with the button width held between 120 and
        // 200px.
        addControl("Nettoyer les IDs fantomes", panelX + 10, gy + 24, Math.max(120, Math.min(200, w - 20)), () -> {
            if (jsonDirty) {
                hint("Editeur modifie : Recharger d'abord.");
                return;
            }
            hint("Recherche des blocs disparus...");
            send("prune", 0);
        }, true);
    }

    private Button addControl(String label, int x, int y, int width, Runnable action, boolean active) {
        // Labels are trimmed by Theme.fit to leave 4px on each side, and the height follows the
        // compact layout.
        Button button = Button.builder(Component.literal(Theme.fit(font, label, width - 8)), b -> action.run())
                .bounds(x, y, width, controlH())
                .build();
        button.active = active;
        addRenderableWidget(button);
        return button;
    }

    private void send(String action, int value) {
        // Transparency is previewed locally before sending, so the button shows the next value
        // without waiting for the server; the next parsed show replaces the preview.
        if ("beam_transparency_next".equals(action)) {
            previewTransparency();
        }
        // Every action on this path carries the selected light id, whether or not the action uses
        // it.
        ClientNetworking.sendAction(data, action, selectedId, value);
    }

    private void previewTransparency() {
        if (show == null) {
            return;
        }
        // Changes the parsed show in place; that object is replaced when a packet with changed
        // JSON is parsed.
        show.beamTransparency = BeamSettings.next(show.beamTransparency);
        requestRebuild();
    }

    private void sendFlash(String action, int value) {
        ClientNetworking.sendAction(data, action, selectedFlashId, value);
    }

    private void sendAddon(String action, int value) {
        ClientNetworking.sendAction(data, action, selectedAddonId, value);
    }

    private void copyJson() {
        // Copies the editor text on the JSON tab and the kept jsonText elsewhere; null becomes an
        // empty clipboard.
        String text = jsonEditor == null ? jsonText : jsonEditor.getValue();
        if (minecraft != null) {
            minecraft.keyboardHandler.setClipboard(text == null ? "" : text);
            hint("JSON copie dans le presse-papiers");
        }
    }

    private void pasteJson() {
        if (minecraft == null) {
            return;
        }
        String clipboard = minecraft.keyboardHandler.getClipboard();
        // Paste works only while the editor is on screen; the listener is suppressed and the dirty
        // state set by hand, so a paste counts as an edit just like typing.
        if (jsonEditor != null) {
            suppressJson = true;
            jsonEditor.setValue(clipboard == null ? "" : clipboard);
            suppressJson = false;
            jsonDirty = true;
            jsonText = jsonEditor.getValue();
            hint("JSON colle");
        }
    }

    private void hint(String message) {
        this.hint = message;
        // A hint set at time t replaces the status until t + 2500 ms, about 2.5 seconds.
        this.hintUntil = System.currentTimeMillis() + 2500;
    }

    private void setEditorValue() {
        // Skipped when the editor is not on screen, for example while LiveScreen is shown, and
        // when the text already matches, so the editor is not reset for no change.
        if (jsonEditor == null || minecraft == null || minecraft.screen != this) {
            return;
        }
        if (jsonText == null || jsonText.equals(jsonEditor.getValue())) {
            return;
        }
        suppressJson = true;
        jsonEditor.setValue(jsonText);
        suppressJson = false;
    }

    @Override
    public void removed() {
        // When LiveScreen takes over, the session stays open for it; any other removal closes it.
        if (!liveOpen) {
            ClientNetworking.close(this);
        }
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // The desk is not a pause screen.
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Translucent dark fill over the whole screen, behind the panel.
        graphics.fill(0, 0, width, height, Theme.OUTSIDE);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int panelX = panelX();
        int panelY = panelY();
        int panelW = panelW();
        int y = contentY(panelY);
        int panelH = panelH();

        // Panel body, a 28px header, an outline and a 1px divider under the header.
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, Theme.PANEL);
        graphics.fill(panelX, panelY, panelX + panelW, panelY + 28, Theme.HEADER);
        graphics.outline(panelX, panelY, panelX + panelW, panelY + panelH, Theme.BORDER);
        graphics.fill(panelX, panelY + 28, panelX + panelW, panelY + 29, Theme.BORDER);

        Theme.label(graphics, font, "DRARONOR // TECHNO DESK", panelX + 10, panelY + 7, Theme.ACCENT);
        // An unexpired hint overrides the server status; the text color comes from
        // Theme.statusColor applied to whichever text is shown.
        String displayStatus = hint != null && System.currentTimeMillis() < hintUntil ? hint : data.status();
        Theme.label(graphics, font, Theme.fit(font, displayStatus == null ? "" : displayStatus, panelW - 44), panelX + 10, panelY + 19,
                Theme.statusColor(displayStatus));

        if (tab == TAB_LIGHTS) {
            drawLights(graphics, y);
        } else if (tab == TAB_FLASH) {
            drawFlash(graphics, y);
        } else if (tab == TAB_AUDIO) {
            drawAudio(graphics, y);
        } else if (tab == TAB_DETECT) {
            drawDetect(graphics, y);
        } else if (tab == TAB_FX) {
            drawFx(graphics, y);
        } else if (tab == TAB_ADDONS) {
            drawAddons(graphics, y);
        }

        // Footers are hidden in the compact layout; the flash tab has its own footer, JSON and FX
        // share one that turns into a yellow warning when JSON edits are stale, and the other tabs
        // have none.
        if (tab == TAB_FLASH && !compact()) {
            Theme.label(graphics, font, Theme.fit(font, "Un flash = lumiere de bloc 15 : il eclaire vraiment la salle.", panelW - 20),
                    panelX + 10, panelY + panelH - 14, Theme.MUTED);
        } else if (tab != TAB_AUDIO && tab != TAB_DETECT && tab != TAB_LIGHTS && tab != TAB_ADDONS && !compact()) {
            boolean warn = tab == TAB_JSON && jsonStale;
            String footer = warn
                    ? "Show modifie sur le serveur : Recharger avant d'importer."
                    : "Clic droit sur une lumiere pour l'ouvrir et l'orienter.";
            Theme.label(graphics, font, Theme.fit(font, footer, panelW - 20),
                    panelX + 10, panelY + panelH - 14, warn ? Theme.WARN : Theme.MUTED);
        }
        // Widgets are drawn after the panel so the buttons sit on top of it.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void drawLights(GuiGraphicsExtractor graphics, int y) {
        // The lighting mode label is refreshed every frame, so a server change shows without a
        // rebuild; the width matches rw2 from initLights.
        if (renderModeButton != null) {
            String mode = show == null ? "--" : show.lightingMode;
            renderModeButton.setMessage(Component.literal(Theme.fit(font, "Rendu: " + mode, Math.max(70, (rightW() - 8) / 2) - 8)));
        }
        int panelX = panelX();
        int listW = listW();
        int rx = rightX();
        int rw = rightW();
        int pageCount = Math.max(1, (sortedLights().size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Page text is hidden below 84px of list width and shortened below 150: page 2 of 3 reads
        // "page 2/3" or "2/3".
        if (pageCount > 1 && listW >= 84) {
            String pageText = listW >= 150 ? "page " + (page + 1) + "/" + pageCount : (page + 1) + "/" + pageCount;
            Theme.centered(graphics, font, pageText, panelX + 10 + listW / 2, y + 118, Theme.MUTED);
        }
        LightSpec selected = findLight(selectedId);
        // Without a selection the right column shows a placeholder; the extra hint lines are
        // dropped in the compact layout.
        if (selected == null) {
            Theme.label(graphics, font, Theme.fit(font, "Aucune lumiere selectionnee.", rw - 8), rx, y + 4, Theme.WARN);
            if (!compact()) {
                Theme.label(graphics, font, Theme.fit(font, "Place des blocs Light puis", rw - 8), rx, y + 132, Theme.MUTED);
                Theme.label(graphics, font, Theme.fit(font, "/techno kit pour le kit complet.", rw - 8), rx, y + 144, Theme.MUTED);
            }
            return;
        }
        if (selected.rainbow) {
            Theme.rainbowSwatch(graphics, rx, y + 2, 12, 12);
        } else {
            // Alpha bits are forced to opaque on the color from rgbValue.
            graphics.fill(rx, y + 2, rx + 12, y + 14, 0xFF000000 | selected.rgbValue());
        }
        graphics.outline(rx, y + 2, rx + 12, y + 14, Theme.BORDER);
        Theme.label(graphics, font, Theme.fit(font, "#" + selected.id + "  " + LightColor.byIndex(selected.color).label(), rw - 20),
                rx + 18, y + 3, Theme.TEXT);
        Theme.label(graphics, font, Theme.fit(font,
                        "Motif: " + Pattern.byName(selected.pattern).label()
                                + (selected.rainbow ? "  Rainbow" : "") + "  Groupe " + selected.groupOrDefault()
                                + "  Mode " + selected.modeValue().label()
                                + "  |  Rayon " + Math.round(selected.lightRadius)
                                + "  Int. " + Math.round(selected.lightIntensity * 100.0) + "%",
                        rw - 8), rx, y + 15, Theme.MUTED);

        int lx = panelX + 10;
        // Level is a fraction shown as a percent; a BPM of 0 or less reads "--".
        Theme.label(graphics, font, Theme.fit(font, "Niveau " + Math.round(data.level() * 100.0) + "%  |  BPM "
                + (data.bpm() > 0 ? data.bpm() : "--"), listW - 8), lx, y + 156, Theme.MUTED);
        drawLevel(graphics, lx, y + 166, listW - 4, data.level());
    }

    private void drawFlash(GuiGraphicsExtractor graphics, int y) {
        int panelX = panelX();
        int listW = listW();
        int rx = rightX();
        int rw = rightW();
        int pageCount = Math.max(1, (sortedFlashes().size() + PAGE_SIZE - 1) / PAGE_SIZE);
        if (pageCount > 1 && listW >= 84) {
            String pageText = listW >= 150 ? "page " + (flashPage + 1) + "/" + pageCount
                    : (flashPage + 1) + "/" + pageCount;
            Theme.centered(graphics, font, pageText, panelX + 10 + listW / 2, y + 118, Theme.MUTED);
        }
        FlashSpec selected = findFlash(selectedFlashId);
        if (selected == null) {
            Theme.label(graphics, font, Theme.fit(font, "Aucun flash mural.", rw - 8), rx, y + 4, Theme.WARN);
            Theme.label(graphics, font, Theme.fit(font, "Place des blocs Flash mural,", rw - 8), rx, y + 132, Theme.MUTED);
            Theme.label(graphics, font, Theme.fit(font, "/techno kit pour le kit complet.", rw - 8), rx, y + 144, Theme.MUTED);
            return;
        }
        graphics.fill(rx, y + 2, rx + 12, y + 14, 0xFFFFFFFF);
        graphics.outline(rx, y + 2, rx + 12, y + 14, Theme.BORDER);
        Theme.label(graphics, font, Theme.fit(font, "#" + selected.id + "  " + selected.styleValue().label()
                + "  Mode " + selected.modeValue().label()
                + "  Groupe " + selected.groupOrDefault(), rw - 20), rx + 18, y + 3, Theme.TEXT);
        // Interval in seconds is beats * 60 / BPM, with BPM floored at 40 and 128 used when there
        // is no show: 4 beats at 128 BPM is 1.875 s, shown as "1.9 s". Locale.ROOT keeps the
        // decimal point a dot.
        int bpm = show == null ? 128 : show.bpm;
        double intervalSec = selected.intervalBeats * 60.0 / Math.max(40, bpm);
        String cadence = selected.modeValue() == FlashMode.AUDIO
                ? "Chaque kick audio (musique)"
                : "Toutes les " + selected.intervalBeats + " pulsations (~" + String.format(Locale.ROOT, "%.1f", intervalSec) + " s)";
        Theme.label(graphics, font, Theme.fit(font, cadence, rw - 8), rx, y + 15, Theme.MUTED);
        int gw = flashGroupWidth();
        // The group name is drawn in the gap between the - Grp and + Grp buttons built in
        // initFlash.
        Theme.label(graphics, font, Theme.fit(font, "Grp: " + selected.groupOrDefault(), gw - 4), rx + gw + 6, y + 55, Theme.TEXT);
        // The strobe line sits at y + 214, below the last flash button row at y + 190.
        Theme.label(graphics, font, Theme.fit(font, "Strobe " + String.format(Locale.ROOT, "%.1f", selected.strobeSeconds())
                + " s  |  " + String.format(Locale.ROOT, "%.1f", selected.strobeHz())
                + " Hz  |  Touche " + FlashKeys.boundKeyName()
                + " (" + (show == null ? "--" : FlashStyle.byName(show.manualFlashStyle).label()) + ")", rw - 8),
                rx, y + 214, Theme.MUTED);
    }

    private void drawAddons(GuiGraphicsExtractor graphics, int y) {
        int panelX = panelX();
        int listW = listW();
        int rx = rightX();
        int rw = rightW();
        List<AddonSpec> addons = sortedAddons();
        int pageCount = Math.max(1, (addons.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        if (pageCount > 1 && listW >= 84) {
            String pageText = listW >= 150 ? "page " + (addonPage + 1) + "/" + pageCount
                    : (addonPage + 1) + "/" + pageCount;
            Theme.centered(graphics, font, pageText, panelX + 10 + listW / 2, y + 118, Theme.MUTED);
        }
        AddonSpec selected = findAddon(selectedAddonId);
        if (selected == null) {
            Theme.label(graphics, font, Theme.fit(font, "Aucun accessoire.", rw - 8), rx, y + 4, Theme.WARN);
            Theme.label(graphics, font, Theme.fit(font, "Place un bloc d'accessoire", rw - 8), rx, y + 132, Theme.MUTED);
            Theme.label(graphics, font, Theme.fit(font, "/techno kit pour le kit complet.", rw - 8), rx, y + 144, Theme.MUTED);
            return;
        }
        if (selected.rainbow) {
            Theme.rainbowSwatch(graphics, rx, y + 2, 12, 12);
        } else {
            graphics.fill(rx, y + 2, rx + 12, y + 14, 0xFF000000 | selected.rgbValue());
        }
        graphics.outline(rx, y + 2, rx + 12, y + 14, Theme.BORDER);
        Theme.label(graphics, font, Theme.fit(font, "#" + selected.id + "  " + selected.kind().label(), rw - 20),
                rx + 18, y + 3, Theme.TEXT);
        Theme.label(graphics, font, Theme.fit(font, "Groupe " + selected.groupOrDefault()
                        + "  " + selected.patternValue().label() + "  " + selected.modeValue().label()
                        + "  " + (selected.enabled ? "ON" : "OFF")
                        + "  |  Rayon " + Math.round(selected.lightRadius)
                        + "  Int. " + Math.round(selected.lightIntensity * 100.0) + "%", rw - 8),
                rx, y + 15, Theme.MUTED);
        // The addon summary sits under the list, where the lights tab draws its level bar.
        Theme.label(graphics, font, Theme.fit(font, addons.size() + " accessoire(s)  |  "
                + selected.diameterCm() + " cm  v" + selected.speed, listW - 8), panelX + 10, y + 156, Theme.MUTED);
    }

    private void drawFx(GuiGraphicsExtractor graphics, int y) {
        int panelX = panelX();
        int width = panelW() - 20;
        PatternRotation rotation = rotation();
        Theme.label(graphics, font, Theme.fit(font, "Groupe " + rotation.groupsLabel()
                + "  |  " + rotation.triggerLabel() + " " + rotation.everyLabel()
                + "  |  Couleurs " + (rotation.randomColor ? "RGB aleatoires" : "fixes"), width), panelX + 10, y + 102, Theme.TEXT);
        Theme.label(graphics, font, Theme.fit(font, "Patterns: " + rotation.patternsLabel(), width), panelX + 10, y + 114, Theme.MUTED);

        // Lists the current patterns of each group that the rotation covers, up to four groups;
        // further non-empty groups are only counted and summed up as "+n groupe(s)".
        StringBuilder actual = new StringBuilder("Actuel: ");
        int groupsShown = 0;
        int groupOverflow = 0;
        for (String group : ShowGroup.all()) {
            // Groups outside the rotation are skipped, and so is everything when there is no show.
            if (!rotation.matchesGroup(group) || show == null) {
                continue;
            }
            StringBuilder names = new StringBuilder();
            for (var light : show.lights) {
                if (group.equals(light.groupOrDefault())) {
                    appendPattern(names, Pattern.byName(light.pattern).label());
                }
            }
            for (var beam : show.beams) {
                if (group.equals(beam.groupOrDefault())) {
                    appendPattern(names, beam.patternValue().label());
                }
            }
            for (var laser : show.lasers) {
                if (group.equals(laser.groupOrDefault())) {
                    appendPattern(names, laser.patternValue().label());
                }
            }
            for (var head : show.movingHeads) {
                if (group.equals(head.groupOrDefault())) {
                    appendPattern(names, head.patternValue().label());
                }
            }
            for (var addon : show.addons) {
                if (group.equals(addon.groupOrDefault())) {
                    appendPattern(names, addon.patternValue().label());
                }
            }
            // Groups with no devices add nothing and do not use one of the four slots.
            if (names.length() == 0) {
                continue;
            }
            if (groupsShown < 4) {
                actual.append(group).append(' ').append(names).append("  ");
                groupsShown++;
            } else {
                groupOverflow++;
            }
        }
        if (groupOverflow > 0) {
            actual.append('+').append(groupOverflow).append(" groupe(s)");
        }
        Theme.label(graphics, font, Theme.fit(font, actual.toString(), width), panelX + 10, y + 126, Theme.MUTED);

        Theme.label(graphics, font, "Groupes (appareils):", panelX + 10, y + 138, Theme.MUTED);
        Theme.label(graphics, font, Theme.fit(font, groupCountsLabel(), width), panelX + 10, y + 150, Theme.MUTED);
    }

    private static void appendPattern(StringBuilder builder, String label) {
        // Duplicates are skipped by searching the text built so far and labels are joined with
        // '/': "A", "B", "A" gives "A/B". The search matches substrings, so a label contained in
        // an earlier one is skipped as well.
        if (builder.indexOf(label) >= 0) {
            return;
        }
        if (builder.length() > 0) {
            builder.append('/');
        }
        builder.append(label);
    }

    private void drawAudio(GuiGraphicsExtractor graphics, int y) {
        int panelX = panelX();
        int width = panelW() - 20;
        boolean djMode = "CLIENT".equals(data.source());
        String source;
        // In CLIENT mode the local device and DjCapture status are shown, prefixed with "SVC
        // absent" when the server's device string contains that marker.
        if (djMode) {
            String device = DjCapture.deviceName();
            source = "DJ (ce PC): " + (device == null || device.isBlank() ? "?" : device)
                    + " - " + DjCapture.status();
            if (data.device() != null && data.device().contains("SVC absent")) {
                source = "SVC absent - " + source;
            }
        } else {
            source = "Peripherique: " + (data.device() == null ? "?" : data.device());
        }
        Theme.label(graphics, font, Theme.fit(font, source, width), panelX + 10, y + 108, Theme.MUTED);
        Theme.label(graphics, font, "Niveau", panelX + 10, y + 118, Theme.MUTED);
        drawLevel(graphics, panelX + 10, y + 128, width, data.level());
        // Fallbacks when no show is parsed: 100 ms delay, 100 ms minimum interval, sensitivity 2.0
        // and gain 1.0; the delay is also shown in ticks through AudioSettings.delayTicksFor.
        int delayMs = show == null ? AudioSettings.DEFAULT_LIGHT_DELAY_MS : show.audio.lightDelayMs;
        int delayTicks = AudioSettings.delayTicksFor(delayMs);
        int minIntervalMs = show == null ? AudioSettings.DEFAULT_MIN_INTERVAL_MS : show.audio.minIntervalMs;
        double sens = show == null ? AudioSettings.DEFAULT_SENSITIVITY : show.audio.sensitivity;
        double gain = show == null ? AudioSettings.DEFAULT_GAIN : show.audio.gain;
        String sensText = String.format(Locale.ROOT, "%.1f", sens);
        String gainText = String.format(Locale.ROOT, "%.1f", gain);
        Theme.label(graphics, font, Theme.fit(font, "Niveau " + Math.round(data.level() * 100.0)
                + "%  |  BPM detecte " + (data.bpm() > 0 ? data.bpm() : "--")
                + "  |  BPM config " + (show == null ? data.bpm() : show.bpm), width), panelX + 10, y + 138, Theme.TEXT);
        Theme.label(graphics, font, Theme.fit(font, "Delai " + delayMs + " ms (" + delayTicks
                + " ticks)  |  Gain " + gainText, width), panelX + 10, y + 150, Theme.MUTED);
        Theme.label(graphics, font, Theme.fit(font, "Sensibilite " + sensText + "  |  Intervalle " + minIntervalMs + " ms", width),
                panelX + 10, y + 162, Theme.MUTED);
        String hintText = djMode
                ? "VirtualDJ -> CABLE Input ; micro SVC = ton micro."
                : "VirtualDJ -> CABLE Input ; capture CABLE Output.";
        Theme.label(graphics, font, Theme.fit(font, hintText, width), panelX + 10, y + 172, Theme.MUTED);
    }

    private void drawDetect(GuiGraphicsExtractor graphics, int y) {
        int panelX = panelX();
        int width = panelW() - 20;
        // Uses default AudioSettings when there is no show, so the labels still render.
        AudioSettings audio = show == null ? new AudioSettings() : show.audio;
        String sensText = String.format(Locale.ROOT, "%.1f", audio.sensitivity);
        String gainText = String.format(Locale.ROOT, "%.1f", audio.gain);
        String bpmText = data.bpm() > 0 ? String.valueOf(data.bpm()) : "--";
        Theme.label(graphics, font, Theme.fit(font, "Sensibilite " + sensText + "   |   Gain " + gainText, width),
                panelX + 10, y + 106, Theme.TEXT);
        Theme.label(graphics, font, Theme.fit(font, "Intervalle " + audio.minIntervalMs
                + " ms | BPM " + bpmText + " | Niveau " + Math.round(data.level() * 100.0) + "%", width),
                panelX + 10, y + 118, Theme.MUTED);
        Theme.label(graphics, font, Theme.fit(font, "Delai lumieres " + audio.lightDelayMs
                + " ms (" + audio.delayTicks() + " ticks) - sync enceintes.", width), panelX + 10, y + 132, Theme.MUTED);
        Theme.label(graphics, font, Theme.fit(font, "Sensibilite bas = plus sensible. Kicks rapides : 80-120 ms.", width),
                panelX + 10, y + 144, Theme.MUTED);
        Theme.label(graphics, font, "Niveau", panelX + 10, y + 156, Theme.MUTED);
        drawLevel(graphics, panelX + 10, y + 166, width, data.level());
    }

    private void drawLevel(GuiGraphicsExtractor graphics, int x, int y, int width, float level) {
        graphics.fill(x, y, x + width, y + 6, Theme.TRACK);
        // Fill width is width * level rounded and clamped to 0..width: 190px at level 0.42 fills
        // 80px, and any level above 1 fills the whole bar.
        int filled = Math.max(0, Math.min(width, Math.round(width * level)));
        if (filled > 0) {
            graphics.fill(x, y, x + filled, y + 6, Theme.ACCENT);
        }
        graphics.outline(x, y, x + width, y + 6, Theme.BORDER);
    }

    private int panelW() {
        // The panel is at most 420px wide and never wider than the screen; panelX centers it,
        // never left of 0.
        return Math.min(MAX_PANEL_W, width);
    }

    private int panelX() {
        return Math.max(0, (width - panelW()) / 2);
    }

    private boolean compact() {
        // Compact layout applies below 300px of screen height: the panel becomes height - 4 tall,
        // and tabs, controls and the content top move up.
        return height < PANEL_H;
    }

    private int panelH() {
        return compact() ? Math.max(0, height - 4) : PANEL_H;
    }

    private int panelY() {
        return Math.max(0, (height - panelH()) / 2);
    }

    private int tabY() {
        return compact() ? 30 : 36;
    }

    private int tabH() {
        return compact() ? 16 : 18;
    }

    private int controlH() {
        return compact() ? 15 : 18;
    }

    private int rightW() {
        int panelW = panelW();
        // Right column width is panelW - 110 held between 116 and 200: a 420px panel gives 200, a
        // 300px panel gives 190.
        return Math.min(RIGHT_W, Math.max(116, panelW - 110));
    }

    private int rightX() {
        return panelX() + panelW() - 10 - rightW();
    }

    private int listW() {
        // List width is the gap between the left margin and the right column, at least 60: a 420px
        // panel gives 190, a 300px panel gives 80.
        return Math.max(60, rightX() - (panelX() + 10) - 10);
    }

    private int contentY(int panelY) {
        return panelY + (compact() ? 50 : 58);
    }

    private int lightRow(int row) {
        // Normal rows are 22px apart except rows 5 to 6, which are 20 apart; rows past 6 continue
        // at 22, so row 9 sits at 220.
        if (!compact()) {
            return switch (row) {
                case 0 -> 24;
                case 1 -> 46;
                case 2 -> 68;
                case 3 -> 90;
                case 4 -> 112;
                case 5 -> 134;
                case 6 -> 154;
                default -> 154 + (row - 6) * 22;
            };
        }
        // Compact rows share the space below the content top, minus one control height and
        // margins, divided by nine and held between 12 and 16px: height 250 gives panelH 246,
        // contentY 52 and (246 - 52 - 15 - 6 - 24) / 9 = 16, while height 200 gives 11, raised to
        // 12.
        int height = Math.max(12, Math.min(16, (panelH() - contentY(panelY()) - controlH() - 6 - 24) / 9));
        return 24 + row * height;
    }

    private List<AddonSpec> sortedAddons() {
        // Without a show an immutable empty list is returned; callers only read it.
        if (show == null) {
            return List.of();
        }
        List<AddonSpec> out = new ArrayList<>(show.addons);
        out.sort(Comparator.comparingInt(a -> a.id));
        return out;
    }

    private AddonSpec findAddon(int id) {
        if (show == null) {
            return null;
        }
        for (AddonSpec addon : show.addons) {
            if (addon.id == id) {
                return addon;
            }
        }
        return null;
    }

    /**
     * List label for an addon: " RB" marks rainbow and " OFF" a disabled addon, after id, kind,
     * color, group and pattern.
     */
    private static String addonLabel(AddonSpec addon) {
        return "#" + addon.id + " " + addon.kind().label()
                + " " + LightColor.byIndex(addon.color).label()
                + " " + addon.groupOrDefault()
                + " " + addon.patternValue().label()
                + (addon.rainbow ? " RB" : "")
                + (addon.enabled ? "" : " OFF");
    }

    private static String lightLabel(LightSpec light) {
        return "#" + light.id + " " + LightColor.byIndex(light.color).label()
                + " " + Pattern.byName(light.pattern).label()
                + (light.rainbow ? " RB" : "")
                + " " + light.groupOrDefault()
                + " " + light.modeValue().label();
    }

    /**
     * The beat interval is appended only when the raw mode string is exactly "BPM", so flashes in
     * any other mode show no interval.
     */
    private static String flashLabel(FlashSpec flash) {
        return "#" + flash.id + " " + flash.styleValue().label()
                + " " + flash.modeValue().label()
                + ("BPM".equals(flash.mode) ? " x" + flash.intervalBeats : "")
                + " " + flash.groupOrDefault();
    }
}
