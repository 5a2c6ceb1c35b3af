/*
 * Bridges client and server for the techno blocks: it registers the handlers for incoming packets
 * and offers the send helpers that screens and the DJ capture call. Every incoming packet is
 * handed to the client thread before it is handled. Desk data packets either update the open
 * screen for their target, open a new desk or device screen, or close it. CLOSED_AT holds the time
 * each target's screen was closed, so data that arrives just after a close does not reopen that
 * screen. Each send helper first checks that the server accepts the channel and swallows any
 * exception.
 */
package com.draronor.techno.client;

import com.draronor.techno.client.render.BeamSettings;
import com.draronor.techno.client.render.LightPoolSettings;
import com.draronor.techno.client.screen.DeskScreen;
import com.draronor.techno.client.screen.DeviceScreen;
import com.draronor.techno.client.screen.TechnoScreen;
import com.draronor.techno.net.DeskActionC2S;
import com.draronor.techno.net.DeskDataS2C;
import com.draronor.techno.net.DjAudioC2S;
import com.draronor.techno.net.DjStateS2C;
import com.draronor.techno.net.FlashBurstS2C;
import com.draronor.techno.net.FlashClearS2C;
import com.draronor.techno.net.ImportJsonC2S;
import com.draronor.techno.net.LightingModeS2C;
import com.draronor.techno.net.LiveStateS2C;
import com.draronor.techno.net.ManualFlashC2S;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

public final class ClientNetworking {
    // Ignore reopening data for a target for this long after its screen was closed.
    private static final int REOPEN_GUARD_MS = 800;
    /**
     * Maps a packed target position to the wall-clock millis of its last close; handle and close
     * both write it, handle reads it, and only close prunes it.
     */
    private static final Map<Long, Long> CLOSED_AT = new HashMap<>();

    private ClientNetworking() {
    }

    public static void register() {
        // Each receiver defers its work with execute, so screens, render settings and capture
        // state are only changed on the client thread, never on the network thread.
        ClientPlayNetworking.registerGlobalReceiver(DeskDataS2C.TYPE, (payload, context) -> context.client().execute(() -> handle(payload)));
        ClientPlayNetworking.registerGlobalReceiver(DjStateS2C.TYPE, (payload, context) -> context.client().execute(() -> DjCapture.serverState(payload.clientSource(), payload.audioOn())));
        ClientPlayNetworking.registerGlobalReceiver(FlashBurstS2C.TYPE, (payload, context) -> context.client().execute(() -> FlashDazzle.add(payload)));
        ClientPlayNetworking.registerGlobalReceiver(FlashClearS2C.TYPE, (payload, context) -> context.client().execute(() -> FlashDazzle.clear(payload.pos())));
        ClientPlayNetworking.registerGlobalReceiver(LightingModeS2C.TYPE, (payload, context) -> context.client().execute(() -> {
            // Only the exact mode "POOL" turns pools on; any other string, including a different
            // case, turns them off.
            LightPoolSettings.setPools("POOL".equals(payload.mode()));
            BeamSettings.setTransparency(payload.beamTransparency());
        }));
        ClientPlayNetworking.registerGlobalReceiver(LiveStateS2C.TYPE, (payload, context) -> context.client().execute(() -> LiveControls.apply(payload)));
    }

    private static void handle(DeskDataS2C payload) {
        Minecraft minecraft = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        // A close from the server affects only a screen showing the same target, and stamps the
        // time so that a data packet already in flight for that target is ignored.
        if ("desk_closed".equals(payload.kind())) {
            if (minecraft.screen instanceof TechnoScreen screen && screen.targetPos() == payload.targetPos()) {
                CLOSED_AT.put(payload.targetPos(), now);
                minecraft.setScreen(null);
            }
            return;
        }
        Long closedAt = CLOSED_AT.get(payload.targetPos());
        // Example: a close at t=1000 drops a packet at t=1500 (500 < 800), but one at t=1800 goes
        // through.
        if (closedAt != null && now - closedAt < REOPEN_GUARD_MS) {
            return;
        }
        // A screen that accepts the payload is updated in place, not rebuilt; any other open
        // screen blocks opening, so server data never replaces a screen the player is using.
        if (minecraft.screen instanceof TechnoScreen screen && screen.accepts(payload)) {
            screen.apply(payload);
            return;
        }
        if (minecraft.screen != null) {
            return;
        }
        // Kinds not listed here open nothing.
        if ("desk".equals(payload.kind())) {
            minecraft.setScreen(new DeskScreen(payload));
        } else if ("light".equals(payload.kind()) || "speaker".equals(payload.kind())
                || "laser".equals(payload.kind()) || "moving_head".equals(payload.kind())
                || "beam".equals(payload.kind())
                || "flash".equals(payload.kind()) || "addon".equals(payload.kind())) {
            minecraft.setScreen(new DeviceScreen(payload));
        }
    }

    /**
     * Only the target position is taken from the snapshot; lightId and value go out unchanged, and
     * their meaning depends on action.
     */
    public static void sendAction(DeskDataS2C snapshot, String action, int lightId, int value) {
        try {
            if (ClientPlayNetworking.canSend(DeskActionC2S.TYPE)) {
                ClientPlayNetworking.send(new DeskActionC2S(snapshot.targetPos(), action, lightId, value));
            }
        } catch (Exception ignored) {
        }
    }

    public static void sendManualFlash() {
        try {
            if (ClientPlayNetworking.canSend(ManualFlashC2S.TYPE)) ClientPlayNetworking.send(new ManualFlashC2S());
        } catch (Exception ignored) {
        }
    }

    public static void sendDjAudio(long targetPos, short[] mono48kFrame) {
        // Only frames of exactly 960 samples are sent; null or other lengths are dropped without
        // notice.
        if (mono48kFrame == null || mono48kFrame.length != 960) return;
        try {
            if (!ClientPlayNetworking.canSend(DjAudioC2S.TYPE)) return;
            // Little-endian 16-bit PCM
            byte[] bytes = new byte[mono48kFrame.length * 2];
            for (int i = 0; i < mono48kFrame.length; i++) {
                short sample = mono48kFrame[i];
                // The mask keeps the low byte and the shift gives the high byte. Example: -2
                // (0xFFFE) becomes 0xFE then 0xFF.
                bytes[i * 2] = (byte) (sample & 255);
                bytes[i * 2 + 1] = (byte) ((sample >> 8) & 255);
            }
            ClientPlayNetworking.send(new DjAudioC2S(targetPos, bytes));
        } catch (Exception ignored) {
        }
    }

    public static void sendImport(DeskDataS2C snapshot, String json) {
        try {
            if (ClientPlayNetworking.canSend(ImportJsonC2S.TYPE)) ClientPlayNetworking.send(new ImportJsonC2S(snapshot.targetPos(), json));
        } catch (Exception ignored) {
        }
    }

    public static void close(TechnoScreen screen) {
        // The close is stamped before the server is told, so any reply is already inside the
        // guard. Entries older than 10 s are then pruned, which is well past the 800 ms guard and
        // keeps the map small.
        CLOSED_AT.put(screen.targetPos(), System.currentTimeMillis());
        var it = CLOSED_AT.entrySet().iterator();
        long cutoff = System.currentTimeMillis() - 10000L;
        while (it.hasNext()) {
            if (it.next().getValue() < cutoff) it.remove();
        }
        try {
            // Tells the server the screen closed; the two integer arguments are unused for "close"
            // and are sent as zero.
            if (ClientPlayNetworking.canSend(DeskActionC2S.TYPE)) ClientPlayNetworking.send(new DeskActionC2S(screen.targetPos(), "close", 0, 0));
        } catch (Exception ignored) {
        }
    }
}
