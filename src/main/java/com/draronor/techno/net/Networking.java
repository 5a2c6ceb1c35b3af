/*
 * Registers every custom payload type with Fabric, wires the five client-to-server payloads to
 * TechnoServer handlers, and offers typed send helpers for the six server-to-client payloads.
 * registerPayloads must run before receivers are registered or anything is sent, because both need
 * the types and codecs already in the registry. Each receiver defers its handler onto the server
 * thread. Each sender drops the packet for clients that have not declared its channel.
 */
package com.draronor.techno.net;

import com.draronor.techno.server.TechnoServer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;

/** Fabric networking: payload registration (both directions) + server-side receiver wiring + send helpers. */
public final class Networking {
    private Networking() {}

    /** Registers all payload types. */
    public static void registerPayloads() {
        // DeskDataS2C can carry a 200,000-character JSON string, well above the default payload
        // limit, so it gets a 262,144-byte cap.
        PayloadTypeRegistry.clientboundPlay().registerLarge(DeskDataS2C.TYPE, DeskDataS2C.CODEC, 262_144);
        PayloadTypeRegistry.clientboundPlay().register(DjStateS2C.TYPE, DjStateS2C.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FlashBurstS2C.TYPE, FlashBurstS2C.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FlashClearS2C.TYPE, FlashClearS2C.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LightingModeS2C.TYPE, LightingModeS2C.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(LiveStateS2C.TYPE, LiveStateS2C.CODEC);

        PayloadTypeRegistry.serverboundPlay().register(DeskActionC2S.TYPE, DeskActionC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(LiveActionC2S.TYPE, LiveActionC2S.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ManualFlashC2S.TYPE, ManualFlashC2S.CODEC);
        // Import uses the same 262,144-byte cap as desk data because both carry up to 200,000
        // characters of JSON.
        PayloadTypeRegistry.serverboundPlay().registerLarge(ImportJsonC2S.TYPE, ImportJsonC2S.CODEC, 262_144);
        // One frame holds at most 4096 PCM bytes plus the position and a length prefix, which fits
        // well under 8192.
        PayloadTypeRegistry.serverboundPlay().registerLarge(DjAudioC2S.TYPE, DjAudioC2S.CODEC, 8192);
    }

    /** Receivers hand each payload to the main server thread. */
    public static void registerServerReceivers() {
        // Each handler is queued with execute so it touches world and player state on the server
        // thread, not on the network thread that decoded the payload.
        ServerPlayNetworking.registerGlobalReceiver(DeskActionC2S.TYPE,
                (p, ctx) -> ctx.server().execute(() -> TechnoServer.handleAction(ctx.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(ImportJsonC2S.TYPE,
                (p, ctx) -> ctx.server().execute(() -> TechnoServer.handleImport(ctx.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(DjAudioC2S.TYPE,
                (p, ctx) -> ctx.server().execute(() -> TechnoServer.handleDjAudio(ctx.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(LiveActionC2S.TYPE,
                (p, ctx) -> ctx.server().execute(() -> TechnoServer.handleLiveAction(ctx.player(), p)));
        ServerPlayNetworking.registerGlobalReceiver(ManualFlashC2S.TYPE,
                (p, ctx) -> ctx.server().execute(() -> TechnoServer.manualFlash(ctx.player())));
    }

    // ---- senders (send only if the connected client declared the channel) ----

    public static void send(ServerPlayer player, DeskDataS2C p) {
        // canSend is false for clients that never registered this channel, so the packet is
        // skipped for them instead of being sent.
        if (ServerPlayNetworking.canSend(player, DeskDataS2C.TYPE)) ServerPlayNetworking.send(player, p);
    }

    public static void send(ServerPlayer player, DjStateS2C p) {
        if (ServerPlayNetworking.canSend(player, DjStateS2C.TYPE)) ServerPlayNetworking.send(player, p);
    }

    public static void send(ServerPlayer player, FlashBurstS2C p) {
        if (ServerPlayNetworking.canSend(player, FlashBurstS2C.TYPE)) ServerPlayNetworking.send(player, p);
    }

    public static void send(ServerPlayer player, FlashClearS2C p) {
        if (ServerPlayNetworking.canSend(player, FlashClearS2C.TYPE)) ServerPlayNetworking.send(player, p);
    }

    public static void send(ServerPlayer player, LightingModeS2C p) {
        if (ServerPlayNetworking.canSend(player, LightingModeS2C.TYPE)) ServerPlayNetworking.send(player, p);
    }

    /**
     * Like the other senders this returns void, so callers cannot tell whether the packet actually
     * went out.
     */
    public static void send(ServerPlayer player, LiveStateS2C p) {
        if (ServerPlayNetworking.canSend(player, LiveStateS2C.TYPE)) ServerPlayNetworking.send(player, p);
    }
}
