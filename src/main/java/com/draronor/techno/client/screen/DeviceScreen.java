/*
 * Shows a control panel for one show device at a packed block position. The kind string from a
 * DeskDataS2C packet picks its buttons, title and text lines. Each packet's JSON is parsed into a
 * ShowData, and the device is found in it by position and dimension, falling back to the
 * remembered focus id. Button presses go through send, which checks reach and device presence
 * before passing the action name, delta and focus id to ClientNetworking. Later packets arrive
 * through apply, which re-parses the show; if anything baked into button labels or enabled states
 * changed, it sets a flag so tick rebuilds the widgets, while text lines are redrawn from the
 * current show every frame and the screen closes once the target block no longer matches the kind.
 */
package com.draronor.techno.client.screen;

import com.draronor.techno.ModRegistry;
import com.draronor.techno.block.BeamBlock;
import com.draronor.techno.block.MovingHeadBlock;
import com.draronor.techno.client.ClientNetworking;
import com.draronor.techno.client.render.BeamSettings;
import com.draronor.techno.net.DeskDataS2C;
import com.draronor.techno.show.AddonKind;
import com.draronor.techno.show.AddonSpec;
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
import com.draronor.techno.show.ShowData;
import com.draronor.techno.show.SpeakerBus;
import com.draronor.techno.show.SpeakerSpec;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;

/** Contrôles d'un appareil individuel (flash/lumière/enceinte/laser/tête mobile/faisceau/accessoire). */
public final class DeviceScreen extends Screen implements TechnoScreen {
    /**
     * Upper bound on panel width in pixels; narrower windows get a panel as wide as the window,
     * and every column width in init is derived from that width.
     */
    private static final int MAX_PANEL_W = 330;

    /**
     * Last packet received, replaced wholesale by apply; its targetPos is the block that every
     * lookup, reach check and existence check uses.
     */
    private DeskDataS2C data;
    /**
     * Parsed form of data's JSON, or null when parsing threw; null makes every device lookup
     * return null, which disables the device buttons and draws the "no longer exists" line instead
     * of details.
     */
    private ShowData show;
    /**
     * Fixed from the first packet; accepts refuses updates of any other kind, so one screen never
     * switches device type, and unrecognised values fall into the light branches everywhere.
     */
    private final String kind;
    /**
     * Id sent with every action; each lookup overwrites it when a device sits at the target
     * position, and otherwise it is the id used to find the device.
     */
    private int focusId;
    /**
     * Signature of the widgets last built by init, compared in apply to decide whether button
     * labels or enabled states are stale.
     */
    private String lastControlSignature = "";
    /**
     * Set by apply or previewTransparency and consumed on the next tick, so widget rebuilds happen
     * from tick rather than inside the packet handler or a button callback.
     */
    private boolean pendingRebuild;
    /** Whether the player was within reach when init last built the buttons. */
    private boolean builtInRange;

    /**
     * Parses the show at once so that init, which runs later, already finds the device and can
     * print its current values on the buttons.
     */
    public DeviceScreen(DeskDataS2C data) {
        super(Component.literal("Techno Device"));
        this.data = data;
        this.kind = data.kind();
        this.focusId = data.focusId();
        parseShow();
    }

    @Override
    public long targetPos() { return data.targetPos(); }

    @Override
    public boolean accepts(DeskDataS2C update) {
        // An update is taken only when both kind and packed position equal the current ones; a
        // laser packet for the same block is refused by a moving_head screen.
        return kind.equals(update.kind()) && update.targetPos() == data.targetPos();
    }

    @Override
    public void apply(DeskDataS2C update) {
        data = update;
        // A focus id of zero or below leaves the current id in place, so such a packet keeps the
        // panel on the same device.
        if (update.focusId() > 0) focusId = update.focusId();
        parseShow();
        // The signature is taken after re-parsing, so it reflects the new show; only a difference
        // queues a rebuild, and changes that affect just the drawn text need none because
        // extractRenderState rereads the show every frame.
        if (!controlSignature().equals(lastControlSignature)) pendingRebuild = true;
    }

    /**
     * Joins with "/" the values that init bakes into a button label or an enabled flag for this
     * kind, and returns "" when the lookup fails. Running it also runs the device lookups, which
     * may update focusId. Example: a laser with id 7, rainbow off and transparency 0.35 gives
     * "7/false/35%".
     */
    private String controlSignature() {
        // The flash signature also carries mode, style, interval, strobe values and
        // show.manualFlashStyle, so a change in any of them rebuilds the panel. The group's mode
        // and style labels come last, so another member's change rebuilds it too.
        if ("flash".equals(kind)) {
            FlashSpec flash = flash();
            return flash == null ? "" : flash.id + "/" + flash.groupOrDefault() + "/" + flash.mode
                    + "/" + flash.style + "/" + flash.intervalBeats + "/" + flash.strobeTicks
                    + "/" + flash.strobePeriod + "/" + (show == null ? "" : show.manualFlashStyle)
                    + "/" + flashGroupMode(flash.groupOrDefault()) + "/" + flashGroupStyle(flash.groupOrDefault());
        }
        if ("addon".equals(kind)) {
            AddonSpec addon = addon();
            return addon == null ? "" : addon.id + "/" + addon.rainbow + "/" + addon.enabled
                    + "/" + addon.diameterCm() + "/" + addon.speed + "/" + transparency();
        }
        if ("laser".equals(kind)) {
            LaserSpec laser = laser();
            return laser == null ? "" : laser.id + "/" + laser.rainbow + "/" + transparency();
        }
        if ("moving_head".equals(kind)) {
            MovingHeadSpec head = head();
            return head == null ? "" : head.id + "/" + head.rainbow + "/" + transparency();
        }
        if ("beam".equals(kind)) {
            BeamSpec beam = beam();
            return beam == null ? "" : beam.id + "/" + transparency();
        }
        if ("speaker".equals(kind)) {
            SpeakerSpec speaker = speaker();
            return speaker == null ? "" : speaker.id + "/" + speaker.zoneOrDefault();
        }
        // Every kind not tested above is treated as a light, matching the default branches of
        // init, send and tick.
        LightSpec light = light();
        return light == null ? "" : light.id + "/" + light.rainbow;
    }

    private void parseShow() {
        // Any exception from parsing, including malformed JSON, is swallowed and leaves show null;
        // the screen stays open and shows the missing-device text.
        try {
            show = ShowData.fromJson(data.json());
        } catch (Exception ignored) {
            show = null;
        }
    }

    @Override
    protected void init() {
        super.init();
        int x = panelX();
        int y = panelY();
        int w = panelW();
        // cx is the design-space origin of the control rows, panelY()+46. Every row is written as
        // cx plus an offset and mapped through layoutY, so the largest offset per kind must stay
        // equal to designBottom.
        int cx = y + 46;
        // The header close button is added directly instead of through addControl, so it keeps its
        // fixed top-right place and size and is never scaled by layoutY.
        addRenderableWidget(Button.builder(Component.literal("X"), button -> onClose())
                .bounds(x + w - 24, y + 4, 20, 16).build());
        // Two-column width with a floor of 80. For the full 330-pixel panel, half is 150, left is
        // x+10 and right is x+170, so the right column ends at x+320; full-width rows use half*2+6
        // = 306.
        int half = Math.max(80, (w - 30) / 2);
        int left = x + 10;
        int right = left + half + 10;
        if ("flash".equals(kind)) {
            FlashSpec flash = flash();
            // Device buttons are enabled only when the flash is found and the player is within
            // reach at build time, while every Fermer button is always enabled. Walking away does
            // not grey buttons until the next rebuild, but send still refuses the action; coming
            // back within reach rebuilds them.
            boolean enabled = flash != null && inRange();
            // Three columns with 5-pixel gaps; at w=330 each is 96 wide and they start at left,
            // left+101 and left+202.
            int threeCol = Math.max(40, (w - 40) / 3);
            int groupLeft = left + threeCol + 5;
            int groupRight = groupLeft + threeCol + 5;
            addControl("Lancer", left, cx + 28, threeCol, () -> send("flash_now", 0), enabled);
            addControl("- Grp", groupLeft, cx + 28, threeCol, () -> send("flash_group_prev", 0), enabled);
            addControl("+ Grp", groupRight, cx + 28, threeCol, () -> send("flash_group_next", 0), enabled);
            // With no flash, the labels below print "--" directly, so the "A" fallback never
            // reaches the group queries.
            String flashGroup = flash == null ? "A" : flash.groupOrDefault();
            addControl("Mode: " + (flash == null ? "--" : flashGroupMode(flashGroup)), left, cx + 46, half,
                    () -> send("flash_group_mode", 0), enabled);
            addControl("Style: " + (flash == null ? "--" : flashGroupStyle(flashGroup)), right, cx + 46, half,
                    () -> send("flash_group_style", 0), enabled);
            addControl("FLASH GRP", left, cx + 64, half * 2 + 6,
                    () -> send("flash_group_fire", 0), enabled);
            // Interval buttons step by one and strobe-time buttons by four. The frequency buttons
            // send +1 for "-" and -1 for "+"; the receiving side interprets these deltas.
            addControl("- Pulsations", left, cx + 84, half,
                    () -> send("flash_group_interval", -1), enabled);
            addControl("+ Pulsations", right, cx + 84, half,
                    () -> send("flash_group_interval", 1), enabled);
            addControl("- Duree", left, cx + 102, half,
                    () -> send("flash_group_strobe_time", -4), enabled);
            addControl("+ Duree", right, cx + 102, half,
                    () -> send("flash_group_strobe_time", 4), enabled);
            addControl("- Frequence", left, cx + 120, half,
                    () -> send("flash_group_strobe_freq", 1), enabled);
            addControl("+ Frequence", right, cx + 120, half,
                    () -> send("flash_group_strobe_freq", -1), enabled);
            addControl("- Rayon", left, cx + 138, half, () -> send("radius_delta", -1), enabled);
            addControl("+ Rayon", right, cx + 138, half, () -> send("radius_delta", 1), enabled);
            addControl("- Intensite", left, cx + 156, half, () -> send("intensity_delta", -1), enabled);
            addControl("+ Intensite", right, cx + 156, half, () -> send("intensity_delta", 1), enabled);
            addControl("Fermer", left, cx + 174, half * 2 + 6, this::onClose, true);
        } else if ("beam".equals(kind)) {
            BeamSpec beam = beam();
            boolean enabled = beam != null && inRange();
            // The beam layout mixes three- and four-column rows. At w=330 thirdCol is 96 (floor
            // 60) and quarterCol is 70 (floor 44), with 6-pixel gaps between columns.
            int thirdCol = Math.max(60, (w - 42) / 3);
            int third2 = left + thirdCol + 6;
            int third3 = third2 + thirdCol + 6;
            int quarterCol = Math.max(44, (w - 48) / 4);
            int quarter2 = left + quarterCol + 6;
            int quarter3 = quarter2 + quarterCol + 6;
            int quarter4 = quarter3 + quarterCol + 6;
            addControl("- ID", left, cx + 28, half, () -> send("id_delta", -1), enabled);
            addControl("+ ID", right, cx + 28, half, () -> send("id_delta", 1), enabled);
            // Groupe, Couleur, Mode and Motif send delta 0, so only the action name tells the
            // receiving side what to cycle.
            addControl("Groupe", left, cx + 47, half, () -> send("group_next", 0), enabled);
            addControl("Couleur", right, cx + 47, half, () -> send("color_next", 0), enabled);
            addControl("Mode", left, cx + 66, half, () -> send("mode_next", 0), enabled);
            addControl("Motif", right, cx + 66, half, () -> send("pattern_next", 0), enabled);
            addControl("Test", left, cx + 85, quarterCol, () -> send("test", 0), enabled);
            addControl("On / Off", quarter2, cx + 85, quarterCol, () -> send("toggle", 0), enabled);
            addControl("- Diam.", quarter3, cx + 85, quarterCol, () -> send("spread_delta", -1), enabled);
            addControl("+ Diam.", quarter4, cx + 85, quarterCol, () -> send("spread_delta", 1), enabled);
            // The six facing buttons send fixed indexes 0, 1, 5, 3, 2 and 4 against their labels;
            // changing an index changes which facing the receiving side applies for that label.
            addControl("Haut", left, cx + 104, thirdCol, () -> send("beam_facing", 0), enabled);
            addControl("Bas / envers", third2, cx + 104, thirdCol, () -> send("beam_facing", 1), enabled);
            addControl("Gauche", third3, cx + 104, thirdCol, () -> send("beam_facing", 5), enabled);
            addControl("Droite", left, cx + 123, thirdCol, () -> send("beam_facing", 3), enabled);
            addControl("Avant", third2, cx + 123, thirdCol, () -> send("beam_facing", 2), enabled);
            addControl("Arriere", third3, cx + 123, thirdCol, () -> send("beam_facing", 4), enabled);
            // Fermer sits above the radius and intensity rows here, and the transparency row at
            // cx+218 is the lowest, matching designBottom for "beam".
            addControl("Fermer", left, cx + 142, half * 2 + 6, this::onClose, true);
            addControl("- Rayon", left, cx + 160, half, () -> send("radius_delta", -1), enabled);
            addControl("+ Rayon", right, cx + 160, half, () -> send("radius_delta", 1), enabled);
            addControl("- Intensite", left, cx + 178, half, () -> send("intensity_delta", -1), enabled);
            addControl("+ Intensite", right, cx + 178, half, () -> send("intensity_delta", 1), enabled);
            // The label embeds the current transparency percentage, which is why the beam, addon,
            // laser and moving-head signatures include transparency().
            addControl("Transparence tous faisceaux: " + transparency(), left, cx + 218, half * 2 + 6,
                    () -> send("beam_transparency_next", 0), enabled);
        } else if ("addon".equals(kind)) {
            AddonSpec addon = addon();
            boolean enabled = addon != null && inRange();
            // Diameter buttons need an addon kind whose beams() is true, and speed buttons a
            // rotating kind or SUNSTRIP or GARLAND. The other addon buttons depend only on
            // presence and reach.
            boolean hasDiameter = addon != null && addon.kind().beams();
            boolean hasSpeed = addon != null
                    && (addon.kind().rotating() || addon.kind() == AddonKind.SUNSTRIP
                    || addon.kind() == AddonKind.GARLAND);
            addControl("- ID", left, cx + 28, half, () -> send("id_delta", -1), enabled);
            addControl("+ ID", right, cx + 28, half, () -> send("id_delta", 1), enabled);
            addControl("Groupe", left, cx + 50, half, () -> send("group_next", 0), enabled);
            addControl("Couleur", right, cx + 50, half, () -> send("color_next", 0), enabled);
            addControl("RGB aleatoire", left, cx + 72, half, () -> send("rgb_random", 0), enabled);
            // The label shows the rainbow flag at build time, so the flag is part of the addon
            // signature and a change triggers a rebuild.
            addControl(addon != null && addon.rainbow ? "Rainbow ON" : "Rainbow OFF", right, cx + 72, half,
                    () -> send("rainbow_toggle", 0), enabled);
            addControl("Motif", left, cx + 94, half, () -> send("pattern_next", 0), enabled);
            addControl("Mode", right, cx + 94, half, () -> send("mode_next", 0), enabled);
            int quarterCol = Math.max(44, (w - 48) / 4);
            int quarter2 = left + quarterCol + 6;
            int quarter3 = quarter2 + quarterCol + 6;
            int quarter4 = quarter3 + quarterCol + 6;
            addControl("Test", left, cx + 116, quarterCol, () -> send("test", 0), enabled);
            addControl("On / Off", quarter2, cx + 116, quarterCol, () -> send("toggle", 0), enabled);
            addControl("- Diam.", quarter3, cx + 116, quarterCol,
                    () -> send("spread_delta", -1), enabled && hasDiameter);
            addControl("+ Diam.", quarter4, cx + 116, quarterCol,
                    () -> send("spread_delta", 1), enabled && hasDiameter);
            addControl("- Vitesse", left, cx + 138, quarterCol,
                    () -> send("speed_delta", -1), enabled && hasSpeed);
            addControl("+ Vitesse", quarter2, cx + 138, quarterCol,
                    () -> send("speed_delta", 1), enabled && hasSpeed);
            addControl("Fermer", quarter3, cx + 138, quarterCol * 2 + 6, this::onClose, true);
            addControl("- Rayon", left, cx + 160, half, () -> send("radius_delta", -1), enabled);
            addControl("+ Rayon", right, cx + 160, half, () -> send("radius_delta", 1), enabled);
            addControl("- Intensite", left, cx + 178, half, () -> send("intensity_delta", -1), enabled);
            addControl("+ Intensite", right, cx + 178, half, () -> send("intensity_delta", 1), enabled);
            addControl("Transparence tous faisceaux: " + transparency(), left, cx + 218, half * 2 + 6,
                    () -> send("beam_transparency_next", 0), enabled);
        } else if ("speaker".equals(kind)) {
            SpeakerSpec speaker = speaker();
            boolean enabled = speaker != null && inRange();
            addControl("- ID", left, cx + 28, half, () -> send("id_delta", -1), enabled);
            addControl("+ ID", right, cx + 28, half, () -> send("id_delta", 1), enabled);
            // Zone range steps by four and zone volume by ten per press, both as deltas sent with
            // the speaker's focus id.
            addControl("- Portee zone", left, cx + 50, half, () -> send("range_delta", -4), enabled);
            addControl("+ Portee zone", right, cx + 50, half, () -> send("range_delta", 4), enabled);
            addControl("- Volume zone", left, cx + 72, half, () -> send("volume_delta", -10), enabled);
            addControl("+ Volume zone", right, cx + 72, half, () -> send("volume_delta", 10), enabled);
            addControl("On / Off", left, cx + 94, half, () -> send("toggle", 0), enabled);
            addControl("Fermer", right, cx + 94, half, this::onClose, true);
            // The zone name comes from zoneOrDefault, which is why the speaker signature includes
            // it.
            addControl("Zone: " + (speaker == null ? "--" : speaker.zoneOrDefault()), left, cx + 116,
                    half * 2 + 6, () -> send("zone_next", 0), enabled);
        } else if ("laser".equals(kind) || "moving_head".equals(kind)) {
            // Laser and moving head share one layout. Only the lookup for the screen's own kind
            // runs, so the other reference is always null, and rainbow comes from whichever
            // exists, or false when neither does.
            LaserSpec laser = "laser".equals(kind) ? laser() : null;
            MovingHeadSpec head = "moving_head".equals(kind) ? head() : null;
            boolean enabled = (laser != null || head != null) && inRange();
            boolean rainbow = laser != null ? laser.rainbow : head != null && head.rainbow;
            int threeCol = Math.max(56, (w - 42) / 3);
            int colorCol = left + threeCol + 6;
            int rainbowCol = colorCol + threeCol + 6;
            addControl("- ID", left, cx + 28, half, () -> send("id_delta", -1), enabled);
            addControl("+ ID", right, cx + 28, half, () -> send("id_delta", 1), enabled);
            addControl("Groupe", left, cx + 50, threeCol, () -> send("group_next", 0), enabled);
            addControl("Couleur", colorCol, cx + 50, threeCol, () -> send("color_next", 0), enabled);
            addControl(rainbow ? "Rainbow ON" : "Rainbow OFF", rainbowCol, cx + 50, threeCol,
                    () -> send("rainbow_toggle", 0), enabled);
            addControl("Motif", left, cx + 72, half, () -> send("pattern_next", 0), enabled);
            addControl("Mode", right, cx + 72, half, () -> send("mode_next", 0), enabled);
            addControl("Test", left, cx + 94, threeCol, () -> send("test", 0), enabled);
            addControl("On / Off", colorCol, cx + 94, threeCol, () -> send("toggle", 0), enabled);
            addControl("Fermer", rainbowCol, cx + 94, threeCol, this::onClose, true);
            addControl("- Diam.", left, cx + 116, half, () -> send("spread_delta", -1), enabled);
            addControl("+ Diam.", right, cx + 116, half, () -> send("spread_delta", 1), enabled);
            addControl("- Rayon", left, cx + 138, half, () -> send("radius_delta", -1), enabled);
            addControl("+ Rayon", right, cx + 138, half, () -> send("radius_delta", 1), enabled);
            addControl("- Intensite", left, cx + 160, half, () -> send("intensity_delta", -1), enabled);
            addControl("+ Intensite", right, cx + 160, half, () -> send("intensity_delta", 1), enabled);
            // Range here steps by one per press, unlike the speaker's step of four.
            addControl("- Portee", left, cx + 182, half, () -> send("range_delta", -1), enabled);
            addControl("+ Portee", right, cx + 182, half, () -> send("range_delta", 1), enabled);
            addControl("Transparence tous faisceaux: " + transparency(), left, cx + 218, half * 2 + 6,
                    () -> send("beam_transparency_next", 0), enabled);
        } else {
            // Branch for lights and any unrecognised kind. It has aim yaw and pitch rows instead
            // of diameter and no transparency row, so its lowest row is the intensity row at
            // cx+178.
            LightSpec light = light();
            boolean enabled = light != null && inRange();
            addControl("- ID", left, cx + 28, half, () -> send("id_delta", -1), enabled);
            addControl("+ ID", right, cx + 28, half, () -> send("id_delta", 1), enabled);
            addControl("Groupe", left, cx + 50, half, () -> send("group_next", 0), enabled);
            addControl("Couleur", right, cx + 50, half, () -> send("color_next", 0), enabled);
            addControl("Mode", left, cx + 72, half, () -> send("mode_next", 0), enabled);
            addControl("Motif", right, cx + 72, half, () -> send("pattern_next", 0), enabled);
            int thirdCol = Math.max(52, (w - 42) / 3);
            int third2 = left + thirdCol + 6;
            int third3 = third2 + thirdCol + 6;
            addControl("Test", left, cx + 94, thirdCol, () -> send("test", 0), enabled);
            addControl(light != null && light.rainbow ? "Rainbow ON" : "Rainbow OFF", third2, cx + 94, thirdCol,
                    () -> send("rainbow_toggle", 0), enabled);
            addControl("Fermer", third3, cx + 94, thirdCol, this::onClose, true);
            addControl("Orienter Y -", left, cx + 116, half, () -> send("aim_yaw", -1), enabled);
            addControl("Orienter Y +", right, cx + 116, half, () -> send("aim_yaw", 1), enabled);
            addControl("Incliner -", left, cx + 138, half, () -> send("aim_pitch", -1), enabled);
            addControl("Incliner +", right, cx + 138, half, () -> send("aim_pitch", 1), enabled);
            addControl("- Rayon", left, cx + 160, half, () -> send("radius_delta", -1), enabled);
            addControl("+ Rayon", right, cx + 160, half, () -> send("radius_delta", 1), enabled);
            addControl("- Intensite", left, cx + 178, half, () -> send("intensity_delta", -1), enabled);
            addControl("+ Intensite", right, cx + 178, half, () -> send("intensity_delta", 1), enabled);
        }
        // Recorded after the widgets are built, so apply compares later packets against exactly
        // what these buttons show.
        lastControlSignature = controlSignature();
        builtInRange = inRange();
    }

    /**
     * Trims the label to the width minus 8 pixels, maps the design y through layoutY and takes its
     * height from controlH, so compact windows shrink both row spacing and buttons. An inactive
     * button ignores clicks, so action never runs for it.
     */
    private void addControl(String label, int x, int y, int width, Runnable action, boolean enabled) {
        Button button = Button.builder(Component.literal(Theme.fit(font, label, width - 8)),
                        b -> action.run())
                .bounds(x, layoutY(y), width, controlH()).build();
        button.active = enabled;
        addRenderableWidget(button);
    }

    private void send(String action, int delta) {
        // Reach and device presence are checked again at press time, because buttons built while
        // in range stay enabled after the player walks away.
        if (!inRange()) return;
        boolean hasDevice = switch (kind) {
            case "flash" -> flash() != null;
            case "laser", "moving_head" -> fixture() != null;
            case "beam" -> beam() != null;
            case "speaker" -> speaker() != null;
            case "addon" -> addon() != null;
            default -> light() != null;
        };
        if (!hasDevice) return;
        // The transparency step is applied locally before sending so the label can change on the
        // next tick; the next packet's show then replaces this preview.
        if ("beam_transparency_next".equals(action)) previewTransparency();
        // The focus id sent is the one left by the lookup just run for hasDevice, so it names the
        // device at the target whenever one is there.
        ClientNetworking.sendAction(data, action, focusId, delta);
    }

    private void previewTransparency() {
        if (show == null) return;
        // The new value is written into the parsed show, and the queued rebuild regenerates every
        // label that prints transparency().
        show.beamTransparency = BeamSettings.next(show.beamTransparency);
        pendingRebuild = true;
    }

    /**
     * Compares the squared distance between the player's block and the target with 12 squared. A
     * target 10 blocks away on x and 7 on z gives 100 + 49 = 149, above 144, so it is out of
     * reach; with no player the result is false.
     */
    private boolean inRange() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return false;
        double max = 12.0;
        return mc.player.blockPosition().distSqr(BlockPos.of(data.targetPos())) <= max * max;
    }

    /**
     * Searches in two passes: first the light whose coordinates and dimension equal the target,
     * storing its id in focusId; then, if none matches, the first light whose id equals focusId.
     * The other device lookups below follow the same rule on their own lists.
     */
    private LightSpec light() {
        if (show == null) return null;
        BlockPos pos = BlockPos.of(data.targetPos());
        String dim = dimension();
        for (LightSpec candidate : show.lights) {
            if (candidate.x == pos.getX() && candidate.y == pos.getY() && candidate.z == pos.getZ() && candidate.dim.equals(dim)) {
                focusId = candidate.id;
                return candidate;
            }
        }
        for (LightSpec candidate : show.lights) {
            if (candidate.id == focusId) return candidate;
        }
        return null;
    }

    /**
     * Runs from init, controlSignature, send and every frame, so focusId can change at any of
     * those points.
     */
    private FlashSpec flash() {
        if (show == null) return null;
        BlockPos pos = BlockPos.of(data.targetPos());
        String dim = dimension();
        for (FlashSpec candidate : show.flashes) {
            if (candidate.x == pos.getX() && candidate.y == pos.getY() && candidate.z == pos.getZ() && candidate.dim.equals(dim)) {
                focusId = candidate.id;
                return candidate;
            }
        }
        for (FlashSpec candidate : show.flashes) {
            if (candidate.id == focusId) return candidate;
        }
        return null;
    }

    /**
     * Same two-pass search over show.addons.
     */
    private AddonSpec addon() {
        if (show == null) return null;
        BlockPos pos = BlockPos.of(data.targetPos());
        String dim = dimension();
        for (AddonSpec candidate : show.addons) {
            if (candidate.x == pos.getX() && candidate.y == pos.getY() && candidate.z == pos.getZ() && candidate.dim.equals(dim)) {
                focusId = candidate.id;
                return candidate;
            }
        }
        for (AddonSpec candidate : show.addons) {
            if (candidate.id == focusId) return candidate;
        }
        return null;
    }

    /**
     * Same two-pass search over show.beams.
     */
    private BeamSpec beam() {
        if (show == null) return null;
        BlockPos pos = BlockPos.of(data.targetPos());
        String dim = dimension();
        for (BeamSpec candidate : show.beams) {
            if (candidate.x == pos.getX() && candidate.y == pos.getY() && candidate.z == pos.getZ() && candidate.dim.equals(dim)) {
                focusId = candidate.id;
                return candidate;
            }
        }
        for (BeamSpec candidate : show.beams) {
            if (candidate.id == focusId) return candidate;
        }
        return null;
    }

    /**
     * Same two-pass search over show.speakers.
     */
    private SpeakerSpec speaker() {
        if (show == null) return null;
        BlockPos pos = BlockPos.of(data.targetPos());
        String dim = dimension();
        for (SpeakerSpec candidate : show.speakers) {
            if (candidate.x == pos.getX() && candidate.y == pos.getY() && candidate.z == pos.getZ() && candidate.dim.equals(dim)) {
                focusId = candidate.id;
                return candidate;
            }
        }
        for (SpeakerSpec candidate : show.speakers) {
            if (candidate.id == focusId) return candidate;
        }
        return null;
    }

    /**
     * Returns the first layout from SpeakerBus.layouts that contains the speaker's key. It returns
     * null when there is no show, no speaker or no match, and the caller then uses the speaker's
     * own range and volume.
     */
    private SpeakerBus.Layout speakerBus(SpeakerSpec focus) {
        if (show == null || focus == null) return null;
        for (SpeakerBus.Layout layout : SpeakerBus.layouts(show.speakers)) {
            if (layout.contains(focus.key())) return layout;
        }
        return null;
    }

    /**
     * Same two-pass search over show.lasers.
     */
    private LaserSpec laser() {
        if (show == null) return null;
        BlockPos pos = BlockPos.of(data.targetPos());
        String dim = dimension();
        for (LaserSpec candidate : show.lasers) {
            if (candidate.x == pos.getX() && candidate.y == pos.getY() && candidate.z == pos.getZ() && candidate.dim.equals(dim)) {
                focusId = candidate.id;
                return candidate;
            }
        }
        for (LaserSpec candidate : show.lasers) {
            if (candidate.id == focusId) return candidate;
        }
        return null;
    }

    /**
     * Same two-pass search over show.movingHeads.
     */
    private MovingHeadSpec head() {
        if (show == null) return null;
        BlockPos pos = BlockPos.of(data.targetPos());
        String dim = dimension();
        for (MovingHeadSpec candidate : show.movingHeads) {
            if (candidate.x == pos.getX() && candidate.y == pos.getY() && candidate.z == pos.getZ() && candidate.dim.equals(dim)) {
                focusId = candidate.id;
                return candidate;
            }
        }
        for (MovingHeadSpec candidate : show.movingHeads) {
            if (candidate.id == focusId) return candidate;
        }
        return null;
    }

    /**
     * Used only by send for the laser and moving-head presence check; Object is enough because
     * only nullness is tested.
     */
    private Object fixture() {
        return "laser".equals(kind) ? laser() : head();
    }

    /**
     * Id of the player's current dimension, compared with each spec's dim string; with no player
     * it falls back to "minecraft:overworld".
     */
    private String dimension() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null ? "minecraft:overworld"
                : mc.player.level().dimension().identifier().toString();
    }

    private static final class RgbHex {
        /**
         * Keeps the low 24 bits and prints six uppercase, zero-padded hex digits: 0x1234 gives
         * "#001234", and any higher bits are dropped.
         */
        static String of(int rgb) {
            return String.format("#%06X", rgb & 0xFFFFFF);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // The rebuild runs first, consuming the flag from apply or previewTransparency (or a
        // return within reach), so new labels appear at most one tick after the change.
        if (pendingRebuild || (!builtInRange && inRange())) {
            pendingRebuild = false;
            rebuildWidgets();
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Checks the block at the target every tick and closes the screen when it no longer
        // matches the kind; with no level loaded the check is skipped.
        Block block = mc.level.getBlockState(BlockPos.of(data.targetPos())).getBlock();
        boolean exists = switch (kind) {
            case "flash" -> block == ModRegistry.FLASH_RAMP;
            case "laser" -> block == ModRegistry.LASER;
            case "moving_head" -> ModRegistry.isMovingHead(block);
            case "beam" -> block == ModRegistry.BEAM;
            case "speaker" -> block == ModRegistry.SPEAKER;
            case "addon" -> ModRegistry.isAddon(block);
            default -> block == ModRegistry.LIGHT;
        };
        if (!exists) onClose();
    }

    @Override
    public void removed() {
        // Runs whenever the screen leaves, whether through Fermer, the X button, tick's existence
        // check or another screen replacing it, so ClientNetworking.close always sees the screen
        // go.
        ClientNetworking.close(this);
        super.removed();
    }

    /**
     * Returning false keeps the game running behind the panel in single player.
     */
    public boolean isPauseScreen() {
        return false;
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // One translucent fill covers the whole window in place of the default background.
        graphics.fill(0, 0, width, height, Theme.OUTSIDE);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x = panelX();
        int y = panelY();
        int w = panelW();
        int h = panelH();
        // Text lines start at contentBase, which sits 12 pixels higher in compact mode (34 instead
        // of 46 below panelY).
        int bodyY = contentBase();
        graphics.fill(x, y, x + w, y + h, Theme.PANEL);
        graphics.fill(x, y, x + w, y + 26, Theme.HEADER);
        graphics.outline(x, y, x + w, y + h, Theme.BORDER);
        // Speakers share the outline's accent colour; every other kind uses a second one.
        int accent = "speaker".equals(kind) ? 0xFF00E5FF : 0xFFFF2D95;
        String title = switch (kind) {
            case "flash" -> "FLASH MURAL";
            case "laser" -> "LASER";
            case "moving_head" -> "TETE MOBILE";
            case "beam" -> "PROJECTEUR DE FAISCEAU";
            case "speaker" -> "ENCEINTE";
            case "addon" -> "ACCESSOIRE";
            default -> "LUMIERE";
        };
        // For moving heads the live block is read each frame and its mount() appended: UP gives
        // HAUT, DOWN gives BAS, any other value CENTRE.
        if ("moving_head".equals(kind) && Minecraft.getInstance().level != null
                && Minecraft.getInstance().level.getBlockState(BlockPos.of(data.targetPos()))
                .getBlock() instanceof MovingHeadBlock headBlock) {
            title += " / " + switch (headBlock.mount()) {
                case UP -> "HAUT";
                case DOWN -> "BAS";
                default -> "CENTRE";
            };
        }
        Theme.label(graphics, font, "DRARONOR // " + title, x + 10, y + 7, accent);
        String status = data.status();
        // Status is trimmed to w-44 so it stays clear of the close button in the header's right
        // corner; a null status prints as an empty line.
        Theme.label(graphics, font, Theme.fit(font, status == null ? "" : status, w - 44), x + 10, y + 18,
                Theme.statusColor(status));

        if ("flash".equals(kind)) {
            FlashSpec flash = flash();
            if (flash == null) {
                Theme.label(graphics, font, "Ce flash mural n'existe plus.", x + 10, bodyY, Theme.ERROR);
            } else {
                // The flash icon is a 14-pixel square holding three 1-pixel lines at offsets 4, 8
                // and 12, a 2-pixel bar over the middle one, and the same outline as the other
                // swatches.
                graphics.fill(x + 10, bodyY + 2, x + 24, bodyY + 16, 0xFF101216);
                for (int line = 0; line < 3; line++) {
                    graphics.fill(x + 11, bodyY + 4 + line * 4, x + 23, bodyY + 5 + line * 4, 0xFFE8EDF3);
                }
                graphics.fill(x + 10, bodyY + 8, x + 24, bodyY + 10, 0xFFF2D24B);
                graphics.outline(x + 10, bodyY + 2, x + 24, bodyY + 16, Theme.BORDER);
                Theme.label(graphics, font, Theme.fit(font, "#" + flash.id + "  " + flash.styleValue().label()
                        + "  |  Mode " + flash.modeValue().label()
                        + "  |  Groupe " + flash.groupOrDefault(), w - 40), x + 30, bodyY + 3, Theme.TEXT);
                // Audio mode ignores intervalBeats; every other mode prints the beat interval, so
                // an interval of 4 reads "Toutes les 4 pulsations en BPM".
                String when = flash.modeValue() == FlashMode.AUDIO
                        ? "Chaque kick audio (musique)" : "Toutes les " + flash.intervalBeats + " pulsations en BPM";
                Theme.label(graphics, font, Theme.fit(font,
                        when + "  |  Strobe " + String.format(Locale.ROOT, "%.1f", flash.strobeSeconds())
                                + " s / " + String.format(Locale.ROOT, "%.1f", flash.strobeHz()) + " Hz",
                        w - 20), x + 10, bodyY + 18, Theme.MUTED);
                // This line sits at bodyY+198, which fits only the full-height layout, so compact
                // windows omit it; intensity prints as a percentage, 0.75 giving 75%.
                if (!compact()) Theme.label(graphics, font, Theme.fit(font,
                        "Rayon " + Math.round(flash.lightRadius) + "  |  Intensite "
                                + Math.round(flash.lightIntensity * 100.0) + "%", w - 20), x + 10, bodyY + 198, Theme.MUTED);
            }
        } else if ("beam".equals(kind)) {
            BeamSpec beam = beam();
            if (beam == null) {
                Theme.label(graphics, font, "Ce projecteur n'existe plus.", x + 10, bodyY, Theme.ERROR);
            } else {
                // OR-ing in full alpha makes the 24-bit device colour draw as an opaque swatch.
                graphics.fill(x + 10, bodyY + 2, x + 24, bodyY + 16, 0xFF000000 | beam.rgbValue());
                graphics.outline(x + 10, bodyY + 2, x + 24, bodyY + 16, Theme.BORDER);
                Theme.label(graphics, font, Theme.fit(font,
                        "#" + beam.id + "  " + beam.patternValue().label()
                                + "  Groupe " + beam.groupOrDefault() + "  "
                                + "Mode " + beam.modeValue().label() + "  |  Diam. " + beam.diameterCm() + " cm",
                        w - 40), x + 30, bodyY + 3, Theme.TEXT);
                // facingIndex selects an entry of BeamBlock.directions(), and
                // BeamBlock.directionLabel turns it into the displayed name.
                String facing = BeamBlock.directionLabel(BeamBlock.directions()[beam.facingIndex()]);
                Theme.label(graphics, font, Theme.fit(font,
                        "Etat: " + (beam.enabled ? "ON" : "OFF")
                                + "  |  Sens " + facing
                                + "  |  " + LightColor.byIndex(beam.colorIndex()).label()
                                + " " + RgbHex.of(beam.rgbValue())
                                + "  |  Rayon " + Math.round(beam.lightRadius) + "  Int. "
                                + Math.round(beam.lightIntensity * 100.0) + "%",
                        w - 20), x + 10, bodyY + 18, Theme.MUTED);
            }
        } else if ("addon".equals(kind)) {
            AddonSpec addon = addon();
            if (addon == null) {
                Theme.label(graphics, font, "Cet appareil n'existe plus.", x + 10, bodyY, Theme.ERROR);
            } else {
                if (addon.rainbow) {
                    Theme.rainbowSwatch(graphics, x + 10, bodyY + 2, 14, 14);
                } else {
                    graphics.fill(x + 10, bodyY + 2, x + 24, bodyY + 16, 0xFF000000 | addon.rgbValue());
                }
                graphics.outline(x + 10, bodyY + 2, x + 24, bodyY + 16, Theme.BORDER);
                Theme.label(graphics, font, Theme.fit(font,
                        "#" + addon.id + "  " + addon.kind().label()
                                + "  Groupe " + addon.groupOrDefault()
                                + "  Mode " + addon.modeValue().label()
                                + "  " + addon.patternValue().label(),
                        w - 40), x + 30, bodyY + 3, Theme.TEXT);
                Theme.label(graphics, font, Theme.fit(font,
                        "Etat: " + (addon.enabled ? "ON" : "OFF")
                                + "  |  " + (addon.rainbow ? "Rainbow" : RgbHex.of(addon.rgbValue()))
                                + "  |  Diam. " + addon.diameterCm() + " cm"
                                + "  |  Vitesse " + addon.speed
                                + "  |  Rayon " + Math.round(addon.lightRadius) + "  Int. "
                                + Math.round(addon.lightIntensity * 100.0) + "%",
                        w - 20), x + 10, bodyY + 18, Theme.MUTED);
            }
        } else if ("speaker".equals(kind)) {
            SpeakerSpec speaker = speaker();
            if (speaker == null) {
                Theme.label(graphics, font, "Cette enceinte n'existe plus.", x + 10, bodyY, Theme.ERROR);
            } else {
                SpeakerBus.Layout bus = speakerBus(speaker);
                // When the speaker belongs to a bus, the displayed range and volume are the bus's
                // rather than the speaker's own; volume prints as a percentage, 0.8 giving 80%.
                double range = bus == null ? speaker.range : bus.range();
                double volume = bus == null ? speaker.volume : bus.volume();
                Theme.label(graphics, font, Theme.fit(font,
                        "#" + speaker.id + "  Zone " + speaker.zoneOrDefault()
                                + "  Portee " + Math.round(range)
                                + "  Volume " + Math.round(volume * 100.0) + "%", w - 20), x + 10, bodyY, Theme.TEXT);
                Theme.label(graphics, font, Theme.fit(font,
                        "Etat: " + (speaker.enabled ? "ON" : "OFF")
                                + "  |  " + speaker.dim + " " + speaker.x + " " + speaker.y + " " + speaker.z,
                        w - 20), x + 10, bodyY + 14, Theme.MUTED);
            }
            // These two explanation lines are drawn whether or not the speaker was found.
            Theme.label(graphics, font, Theme.fit(font,
                    "Zone AUTO : enceintes proches ou portees qui se touchent = un seul bus.", w - 20),
                    x + 10, bodyY + 138, Theme.MUTED);
            Theme.label(graphics, font, Theme.fit(font,
                    "Volume et portee s'appliquent a toute la zone.", w - 20), x + 10, bodyY + 150, Theme.MUTED);
        } else if ("laser".equals(kind) || "moving_head".equals(kind)) {
            LaserSpec laser = "laser".equals(kind) ? laser() : null;
            MovingHeadSpec head = "moving_head".equals(kind) ? head() : null;
            int rgb = laser != null ? laser.rgbValue() : head != null ? head.rgbValue() : 0xFFFFFF;
            String pattern = laser != null ? laser.patternValue().label()
                    : head != null ? head.patternValue().label() : "?";
            String group = laser != null ? laser.groupOrDefault()
                    : head != null ? head.groupOrDefault() : "?";
            String mode = laser != null ? laser.modeValue().label()
                    : head != null ? head.modeValue().label() : "?";
            int id = laser != null ? laser.id : head != null ? head.id : 0;
            boolean enabled = laser != null ? laser.enabled : head != null && head.enabled;
            boolean rainbow = laser != null ? laser.rainbow : head != null && head.rainbow;
            int diam = laser != null ? laser.diameterCm() : head != null ? head.diameterCm() : 0;
            // An id of 0 is treated as not found, since that is the value left when neither a
            // laser nor a head was found.
            if (id == 0) {
                Theme.label(graphics, font, "Ce projecteur n'existe plus.", x + 10, bodyY, Theme.ERROR);
            } else {
                if (rainbow) {
                    Theme.rainbowSwatch(graphics, x + 10, bodyY + 2, 14, 14);
                } else {
                    graphics.fill(x + 10, bodyY + 2, x + 24, bodyY + 16, 0xFF000000 | rgb);
                }
                graphics.outline(x + 10, bodyY + 2, x + 24, bodyY + 16, Theme.BORDER);
                Theme.label(graphics, font, Theme.fit(font,
                        "#" + id + "  " + pattern
                                + "  Groupe " + group
                                + "  Mode " + mode,
                        w - 40), x + 30, bodyY + 3, Theme.TEXT);
                float radius = laser != null ? (float) laser.lightRadius
                        : head != null ? (float) head.lightRadius : 40;
                float intensity = laser != null ? (float) laser.lightIntensity
                        : head != null ? (float) head.lightIntensity : 1;
                Theme.label(graphics, font, Theme.fit(font,
                        "Etat: " + (enabled ? "ON" : "OFF")
                                + "  |  Diam. " + diam + " cm"
                                + "  |  " + (rainbow ? "Couleur Rainbow" : "Couleur " + RgbHex.of(rgb))
                                + "  |  Rayon " + Math.round(radius) + "  Int. "
                                + Math.round(intensity * 100.0) + "%",
                        w - 20), x + 10, bodyY + 18, Theme.MUTED);
            }
            // Drawn at bodyY+204, between the range row and the transparency row, whether or not
            // the device was found.
            Theme.label(graphics, font, Theme.fit(font,
                    "Le faisceau suit le motif et le BPM.", w - 20), x + 10, bodyY + 204, Theme.MUTED);
        } else {
            LightSpec light = light();
            if (light == null) {
                Theme.label(graphics, font, "Cette lumiere n'existe plus.", x + 10, bodyY, Theme.ERROR);
            } else {
                if (light.rainbow) {
                    Theme.rainbowSwatch(graphics, x + 10, bodyY + 2, 14, 14);
                } else {
                    graphics.fill(x + 10, bodyY + 2, x + 24, bodyY + 16, 0xFF000000 | light.rgbValue());
                }
                graphics.outline(x + 10, bodyY + 2, x + 24, bodyY + 16, Theme.BORDER);
                Theme.label(graphics, font, Theme.fit(font, "#" + light.id + "  "
                        + LightColor.byIndex(light.color).label()
                        + (light.rainbow ? "  Rainbow" : "")
                        + "  " + Pattern.byName(light.pattern).label()
                        + "  Groupe " + light.groupOrDefault()
                        + "  Mode " + light.modeValue().label(), w - 40), x + 30, bodyY + 3, Theme.TEXT);
                // Yaw prints as aimYaw times 22.5, rounded, so aimYaw 4 reads 90; the pitch figure
                // comes from LightSpec.pitchDegrees.
                Theme.label(graphics, font, Theme.fit(font,
                        "Orientation " + Math.round(light.aimYaw * 22.5) + " / "
                                + LightSpec.pitchDegrees(light.aimPitch) + " deg  |  Rayon "
                                + Math.round(light.lightRadius) + "  Int. "
                                + Math.round(light.lightIntensity * 100.0) + "%  |  "
                                + light.dim + " " + light.x + " " + light.y + " " + light.z,
                        w - 20), x + 10, bodyY + 18, Theme.MUTED);
            }
        }

        // En mode compact, l'indication du bas n'est affichée que si elle ne recouvre pas les boutons.
        int hintY = y + h - 14;
        // Full-size panels always show the hint; compact ones show it only if its top lies more
        // than 4 pixels below the bottom of the lowest row. For a laser at window height 240 that
        // row spans 218 to 232 and the hint sits at 224, so it is hidden.
        if (!compact() || hintY > layoutY(y + 46 + designBottom()) + controlH() + 4) {
            Theme.label(graphics, font, Theme.fit(font,
                    inRange() ? "Les changements sont immediats." : "Trop loin (max 12 blocs).",
                    w - 20), x + 10, hintY, inRange() ? Theme.MUTED : Theme.ERROR);
        }
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * A 300-pixel window gives a 300-wide panel at x 0; a 1000-pixel window gives 330 at x 335.
     */
    private int panelW() { return Math.min(MAX_PANEL_W, width); }
    private int panelX() { return Math.max(0, (width - panelW()) / 2); }
    /**
     * Returns "--" with no show or an empty group, otherwise the label of FlashGroup.commonMode,
     * or "MIXTE" when that returns null.
     */
    private String flashGroupMode(String group) {
        if (show == null || FlashGroup.members(show, group).isEmpty()) return "--";
        FlashMode mode = FlashGroup.commonMode(show, group);
        return mode == null ? "MIXTE" : mode.label();
    }

    /**
     * Same rule as flashGroupMode, using FlashGroup.commonStyle.
     */
    private String flashGroupStyle(String group) {
        if (show == null || FlashGroup.members(show, group).isEmpty()) return "--";
        FlashStyle style = FlashGroup.commonStyle(show, group);
        return style == null ? "MIXTE" : style.label();
    }

    /**
     * Centres the panel vertically, clamped at 0 when the panel is taller than the window.
     */
    private int panelY() { return Math.max(0, (height - panelH()) / 2); }
    /**
     * Prints show.beamTransparency as a rounded percentage, 0.25 giving "25%", or "--" with no
     * show.
     */
    private String transparency() {
        return show == null ? "--" : Math.round(show.beamTransparency * 100.0) + "%";
    }

    // Disposition en coordonnées « de conception » (fenêtre spacieuse). Quand l'écran est plus bas, on resserre :
    // contenu compacté + remontée des boutons selon un facteur d'échelle borné.
    private int designH() { return switch (kind) { case "laser", "moving_head" -> 300; case "beam", "addon" -> 300; case "flash" -> 280; case "speaker" -> 220; default -> 270; }; }
    /**
     * Largest row offset added to cx in init for each kind, such as 218 for the transparency row
     * or 174 for the flash Fermer row; fitScale and the hint check both rely on it.
     */
    private int designBottom() { return switch (kind) { case "laser", "moving_head" -> 218; case "beam", "addon" -> 218; case "flash" -> 174; case "speaker" -> 116; default -> 178; }; }
    private boolean compact() { return height < designH(); }
    /**
     * In compact mode the panel takes the window height less 4, clamped at 0, so a 240-pixel
     * window gives panelH 236 and panelY 2.
     */
    private int panelH() { return compact() ? Math.min(designH(), Math.max(0, height - 4)) : designH(); }
    /**
     * Buttons are 18 pixels high normally, 15 in compact panels at least 250 tall and 14 in
     * shorter ones.
     */
    private int controlH() { return compact() ? (panelH() < 250 ? 14 : 15) : 18; }
    private int contentBase() { return panelY() + (compact() ? 34 : 46); }
    /**
     * Factor that squeezes row offsets to fit: the panel height minus contentBase, one control
     * height and 9 pixels of margin, divided by designBottom and clamped to 0.55..1. For a laser
     * at window height 240: 236-36-14-9 = 177, and 177/218 ≈ 0.81.
     */
    private float fitScale() {
        if (!compact()) return 1f;
        float avail = panelH() - contentBase() - controlH() - 4f - (compact() ? 5f : 0f);
        return Math.max(0.55f, Math.min(1f, avail / designBottom()));
    }
    /**
     * Maps a design y based on panelY()+46 to a screen y. Outside compact mode this is the
     * identity, since contentBase equals panelY+46 and the scale is 1. In compact mode it starts 5
     * pixels below contentBase, so the laser example's transparency row lands at 36+5+177 = 218.
     */
    private int layoutY(int designY) {
        return contentBase() + (compact() ? 5 : 0) + Math.round((designY - (panelY() + 46)) * fitScale());
    }
}
