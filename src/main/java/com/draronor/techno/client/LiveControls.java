/*
 * Holds the client's copy of the live-control state that the server pushes, and sends user actions
 * back as LiveActionC2S events. apply replaces the local state from a server snapshot; clear
 * resets it and marks control as denied. Most actions only send an event, but the slot-selecting
 * ones update activeSlot right away so the UI responds before the server's reply. A short status
 * message with a timeout gives feedback in the HUD, and tapTempo keeps its own tap timing.
 */
package com.draronor.techno.client;

import com.draronor.techno.net.LiveActionC2S;
import com.draronor.techno.net.LiveStateS2C;
import com.draronor.techno.show.LiveData;
import com.draronor.techno.show.LiveKeyDefaults;
import com.draronor.techno.show.LiveSlot;
import com.draronor.techno.show.LiveTarget;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

/**
 * Etat Live cote client. C'est le serveur qui dit quoi afficher (slots, lumieres mappees),
 * on ne fait qu'envoyer des evenements simples (LiveActionC2S).
 */
public final class LiveControls {
    // Slots par defaut, utilises tant que le serveur n'a pas fourni d'etat.
    private static final List<LiveSlot> DEFAULT_SLOTS = new LiveData().slots;
    /**
     * Never null; it falls back to DEFAULT_SLOTS whenever no usable server state exists.
     */
    private static List<LiveSlot> slots = DEFAULT_SLOTS;
    private static int[] lightIds = new int[0];
    private static int activeSlot;
    private static int padPage;
    private static boolean hasState;
    /**
     * Set by clear and reset by apply; LiveInteract checks it before sending block applications.
     */
    private static boolean denied;
    private static boolean hudVisible;

    private static String status = "";
    private static long statusUntil;
    private static long firstTap;
    private static long lastTap;
    private static int taps;

    private LiveControls() {
    }

    /**
     * A null state is ignored, but a state with no slots counts as a revocation and goes through
     * clear.
     */
    public static void apply(LiveStateS2C state) {
        if (state == null) {
            return;
        }
        if (state.slots() == null || state.slots().isEmpty()) {
            clear();
            return;
        }
        // floorMod keeps the indices in range even when they are negative: -1 becomes slot 7 or
        // page 3.
        activeSlot = Math.floorMod(state.activeSlot(), LiveData.SLOT_COUNT);
        padPage = Math.floorMod(state.padPage(), LiveData.PAD_PAGES);
        // The array is cloned so that later changes to the packet's array cannot change the local
        // state.
        lightIds = state.lightIds() == null ? new int[0] : state.lightIds().clone();
        List<LiveSlot> copied = new ArrayList<>();
        // Null entries are skipped, and each slot is copied and normalised before being stored.
        for (LiveSlot slot : state.slots()) {
            if (slot != null) {
                LiveSlot normalized = slot.copy();
                normalized.normalize();
                copied.add(normalized);
            }
        }
        slots = copied.isEmpty() ? DEFAULT_SLOTS : copied;
        hasState = true;
        denied = false;
        hudVisible = state.hud();
    }

    /**
     * Also sets denied, so an empty server state turns off world interaction until the next apply.
     */
    public static void clear() {
        slots = DEFAULT_SLOTS;
        lightIds = new int[0];
        activeSlot = 0;
        padPage = 0;
        hasState = false;
        denied = true;
        hudVisible = false;
        status = "";
        statusUntil = 0;
        taps = 0;
    }

    public static boolean hasState() {
        return hasState;
    }

    public static boolean denied() {
        return denied;
    }

    public static boolean hudVisible() {
        return hudVisible;
    }

    public static int activeSlot() {
        return activeSlot;
    }

    public static int padPage() {
        return padPage;
    }

    /**
     * Returns a copy, so callers cannot change the stored IDs.
     */
    public static int[] lightIds() {
        return lightIds.clone();
    }

    public static List<LiveSlot> slots() {
        return slots;
    }

    /**
     * Wraps any index into the list; with 8 slots, index 9 returns slot 1 and index -1 returns
     * slot 7.
     */
    public static LiveSlot slot(int index) {
        if (slots.isEmpty()) {
            return LiveSlot.defaultSlot(index);
        }
        return slots.get(Math.floorMod(index, slots.size()));
    }

    public static LiveSlot active() {
        return slot(activeSlot);
    }

    /**
     * The message is kept after it expires; only reading it checks the deadline.
     */
    public static String status() {
        return System.currentTimeMillis() < statusUntil ? status : "";
    }

    /**
     * Shows the text for 2.4 seconds; null is shown as empty.
     */
    public static void flash(String text) {
        status = text == null ? "" : text;
        statusUntil = System.currentTimeMillis() + 2400;
    }

    /**
     * Fire-and-forget: when the channel is unavailable the action is dropped, and any exception is
     * swallowed.
     */
    public static void sendAction(String action, int number, int value, long position, String text) {
        try {
            if (ClientPlayNetworking.canSend(LiveActionC2S.TYPE)) {
                ClientPlayNetworking.send(new LiveActionC2S(action, number, value, position, text == null ? "" : text));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Changes only the local copy; the authoritative value comes back with the next apply.
     */
    private static int selectLocal(int slot) {
        int wrapped = Math.floorMod(slot, LiveData.SLOT_COUNT);
        activeSlot = wrapped;
        return wrapped;
    }

    public static void triggerSlot(int index) {
        int wrapped = selectLocal(index);
        flash("Slot " + (wrapped + 1) + " : " + slot(wrapped).effectLabel());
        sendAction("slot_trigger", wrapped, 0, 0, "");
    }

    public static void selectSlot(int index) {
        sendAction("slot_select", selectLocal(index), 0, 0, "");
    }

    public static void cycleSlot(int dir) {
        sendAction(dir < 0 ? "slot_prev" : "slot_next", 0, 0, 0, "");
    }

    public static void applyGroup(char letter) {
        String action = LiveKeyDefaults.groupAction(String.valueOf(letter));
        flash("Groupe " + ("group_all".equals(action) ? "TOUS" : String.valueOf(Character.toUpperCase(letter))) + " : " + active().effectLabel());
        sendAction(action, 0, 0, 0, "");
    }

    public static void applyId(int id) {
        flash("ID " + id + " : " + active().effectLabel());
        sendAction("id_apply", id, 0, 0, "");
    }

    /**
     * Any slot outside 0..7, including the -1 used when there is no state, is sent as -1.
     */
    public static void applyBlock(int slot, long pos) {
        sendAction("apply_block", slot >= 0 && slot < LiveData.SLOT_COUNT ? slot : -1, 0, pos, "");
    }

    public static void blackout() {
        sendAction("blackout_toggle", 0, 0, 0, "");
    }

    public static void nextEffect() {
        sendAction("next_effect", 0, 0, 0, "");
    }

    public static void nextColor() {
        sendAction("next_color", 0, 0, 0, "");
    }

    /**
     * The status line predicts the new page from the local value: with padPage 3 and dir +1 it
     * shows page 1.
     */
    public static void page(int dir) {
        sendAction("pad_page", dir, 0, 0, "");
        flash("Pads page " + (Math.floorMod(padPage + dir, LiveData.PAD_PAGES) + 1));
    }

    public static void slotEffect(int slot, int effect) {
        sendAction("slot_effect", selectLocal(slot), effect, 0, "");
    }

    public static void slotMode(int slot, int mode) {
        sendAction("slot_mode", selectLocal(slot), mode, 0, "");
    }

    public static void slotPattern(int slot, String name) {
        sendAction("slot_pattern", selectLocal(slot), 0, 0, name == null ? "" : name);
    }

    public static void slotColor(int slot, int color) {
        sendAction("slot_color", selectLocal(slot), color, 0, "");
    }

    public static void slotTargetSet(int slot, String target) {
        sendAction("slot_target_set", selectLocal(slot), 0, 0, target == null ? "" : target);
    }

    public static void slotId(int slot, int id) {
        sendAction("slot_id", selectLocal(slot), id, 0, "");
    }

    public static void slotDeviceToggle(int slot, String group) {
        sendAction("slot_device_toggle", selectLocal(slot), 0, 0, group == null ? "" : group);
    }

    public static void slotDevicesAll(int slot) {
        sendAction("slot_devices_all", selectLocal(slot), 0, 0, "");
    }

    public static void slotDevicesClear(int slot) {
        sendAction("slot_devices_clear", selectLocal(slot), 0, 0, "");
    }

    public static void hudToggle() {
        sendAction("hud_toggle", 0, 0, 0, "");
    }

    public static void captureSlot(int slot) {
        sendAction("slot_capture", slot, 0, 0, "");
        flash("Slot " + (slot + 1) + " capture");
    }

    public static void padTrigger(int pad) {
        sendAction("pad_trigger", pad, 0, 0, "");
    }

    public static void padAssign(int pad, int slot) {
        sendAction("pad_assign", pad, slot, 0, "");
    }

    public static void padCapture(int pad) {
        sendAction("pad_capture", pad, 0, 0, "");
        flash("Pad " + (pad + 1) + " capture");
    }

    public static void padSwap(int from, int to) {
        sendAction("pad_swap", from, to, 0, "");
    }

    public static void padClear(int pad) {
        sendAction("pad_clear", pad, 0, 0, "");
    }

    public static void slotName(String name) {
        sendAction("slot_name", 0, 0, 0, name);
    }

    public static void slotUpdate(String name) {
        sendAction("slot_update", 0, 0, 0, name);
    }

    public static void patternPlay(String name) {
        sendAction("pattern_play", 0, 0, 0, name);
    }

    public static void patternStop() {
        sendAction("pattern_stop", 0, 0, 0, "");
    }

    public static void patternPreview(String name) {
        sendAction("pattern_preview", 0, 0, 0, name);
    }

    public static void patternSave(String name) {
        sendAction("pattern_save", 0, 0, 0, name);
    }

    public static void patternDelete(String name) {
        sendAction("pattern_delete", 0, 0, 0, name);
    }

    /**
     * Four taps within 2.4 seconds of each other produce a tempo from the three intervals between
     * them. Example: taps at 0, 500, 1000 and 1500 ms give an average of 500 ms and 120 BPM. The
     * result is clamped to 60..200, and a longer pause starts over.
     */
    public static void tapTempo() {
        long now = System.currentTimeMillis();
        if (taps == 0 || now - lastTap > 2400) {
            taps = 0;
            firstTap = now;
        }
        taps++;
        lastTap = now;
        if (taps >= 4) {
            // The average is at least 1 ms, which keeps the division from blowing up.
            double average = Math.max(1.0, (now - firstTap) / 3.0);
            int bpm = Math.max(60, Math.min(200, (int) Math.round(60000.0 / average)));
            sendAction("tap_tempo", bpm, 0, 0, "");
            flash("Tap tempo : " + bpm + " BPM");
            taps = 0;
        } else {
            flash("Tap tempo " + taps + "/4");
        }
    }

    /**
     * One line with the active slot, effect, target, colour and trigger labels, used by the HUD.
     */
    public static String summary() {
        LiveSlot slot = active();
        return "S" + (activeSlot + 1) + "  " + slot.effectLabel() + "  " + LiveTarget.label(slot.target) + "  "
                + slot.colorLabel() + "  " + slot.triggerLabel();
    }
}
