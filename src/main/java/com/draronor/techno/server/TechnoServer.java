/*
 * Runs the server side of a light-and-sound show: start, stop and tick connect one SceneStore, one
 * ShowEngine and one AudioEngine held in static fields, and tick runs the engines and broadcasts
 * on fixed tick cadences. Players who open a laptop console get a session in three UUID-keyed
 * maps, refreshed with a scene snapshot every 10 ticks. Desk, live and import payloads are routed
 * by the block under the target position to per-fixture handlers, which edit scene specs, call
 * scene.touch() and send back a fresh snapshot. A single DJ client at a time can stream PCM frames
 * that are fed to the audio engine.
 */
package com.draronor.techno.server;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.draronor.techno.ModRegistry;
import com.draronor.techno.TechnoMod;
import com.draronor.techno.audio.AudioEngine;
import com.draronor.techno.block.BeamBlock;
import com.draronor.techno.block.entity.AddonLightBlockEntity;
import com.draronor.techno.block.entity.BeamProjectorBlockEntity;
import com.draronor.techno.block.entity.FlashRampBlockEntity;
import com.draronor.techno.net.DeskActionC2S;
import com.draronor.techno.net.DeskDataS2C;
import com.draronor.techno.net.DjAudioC2S;
import com.draronor.techno.net.DjStateS2C;
import com.draronor.techno.net.ImportJsonC2S;
import com.draronor.techno.net.LightingModeS2C;
import com.draronor.techno.net.LiveActionC2S;
import com.draronor.techno.net.LiveStateS2C;
import com.draronor.techno.net.Networking;
import com.draronor.techno.scene.SceneStore;
import com.draronor.techno.show.AddonSpec;
import com.draronor.techno.show.AudioSettings;
import com.draronor.techno.show.BeamRange;
import com.draronor.techno.show.BeamSpec;
import com.draronor.techno.show.BeamSpread;
import com.draronor.techno.show.CustomPattern;
import com.draronor.techno.show.FlashGroup;
import com.draronor.techno.show.FlashMode;
import com.draronor.techno.show.FlashPulse;
import com.draronor.techno.show.FlashSpec;
import com.draronor.techno.show.FlashStyle;
import com.draronor.techno.show.FxData;
import com.draronor.techno.show.FxPalette;
import com.draronor.techno.show.LaserSpec;
import com.draronor.techno.show.LightColor;
import com.draronor.techno.show.LightRange;
import com.draronor.techno.show.LightSpec;
import com.draronor.techno.show.LiveData;
import com.draronor.techno.show.LiveSlot;
import com.draronor.techno.show.LiveTarget;
import com.draronor.techno.show.MovingHeadSpec;
import com.draronor.techno.show.Pattern;
import com.draronor.techno.show.PatternRotation;
import com.draronor.techno.show.Rgb;
import com.draronor.techno.show.RotationPlan;
import com.draronor.techno.show.ShowData;
import com.draronor.techno.show.ShowEngine;
import com.draronor.techno.show.ShowGroup;
import com.draronor.techno.show.SpeakerBus;
import com.draronor.techno.show.SpeakerSpec;
import com.draronor.techno.voice.SvcOutput;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds only static state and a private constructor; every entry point reads the shared scene,
 * show and audio fields, which stay null until start runs and are nulled again by stop.
 */
public final class TechnoServer {
    /**
     * Server captured by start; live-mode and broadcast code use it instead of the player's
     * server, so it must be set before any live action is handled.
     */
    private static MinecraftServer server;
    private static SceneStore scene;
    private static AudioEngine audio;
    private static ShowEngine show;
    /**
     * Player UUID to the packed BlockPos long of the laptop that player has open; DESK_DIMENSIONS
     * and STATUS use the same keys and are cleared together when a session ends.
     */
    private static final Map<UUID, Long> DESK_SESSIONS = new HashMap<>();
    /**
     * Dimension id of each session, needed because a packed position is the same number in every
     * dimension.
     */
    private static final Map<UUID, String> DESK_DIMENSIONS = new HashMap<>();
    /**
     * Last status line per player; handlers only write here, and the text reaches the client with
     * the next send or pushDeskUpdates.
     */
    private static final Map<UUID, String> STATUS = new HashMap<>();
    /**
     * Wall-clock millis of each player's latest manual flash attempt, written on every attempt
     * whether or not it was allowed.
     */
    private static final Map<UUID, Long> MANUAL_FLASH_AT = new HashMap<>();
    /**
     * Shared Gson used to parse client-sent LiveSlot and CustomPattern JSON in the live handlers.
     */
    private static final Gson LIVE_GSON = new Gson();
    /** Lien exclusif pour le streaming audio du DJ vers le serveur. */
    private static UUID djStreamer;
    /**
     * Millis of the last frame accepted from djStreamer; handleDjAudio compares it with the
     * current time to keep other players out for one second.
     */
    private static long djStreamerLast;
    /**
     * Packed position of the laptop the current DJ stream is bound to; 0 after resetDjStream.
     */
    private static long djStreamTarget;
    /**
     * Dimension of djStreamTarget; empty string while no stream is bound.
     */
    private static String djStreamDim = "";
    /**
     * Tick counter since start, used only for the modulo cadences in tick.
     */
    private static int ticks;

    private TechnoServer() {}

    /**
     * Builds the engines in dependency order: the scene comes first because both engines are
     * created from it, then audio is started and the show and vanilla fallback are reset before
     * the first tick. The tick counter returns to 0 so the cadences restart.
     */
    public static void start(MinecraftServer server) {
        TechnoServer.server = server;
        scene = SceneStore.get(server);
        show = new ShowEngine(scene);
        audio = new AudioEngine(scene);
        audio.start();
        show.resetAll(server);
        VanillaLightFallback.reset(server);
        ticks = 0;
        TechnoMod.LOGGER.info("Techno server ready: {} lights, {} speakers, {} lasers, {} heads, {} beams, {} flash ramps, {} accessories, mode {}",
                scene.data().lights.size(),
                scene.data().speakers.size(),
                scene.data().lasers.size(),
                scene.data().movingHeads.size(),
                scene.data().beams.size(),
                scene.data().flashes.size(),
                scene.data().addons.size(),
                scene.data().mode);
    }

    /**
     * Tears down in roughly reverse order and clears every per-player map and the DJ link; after
     * this show is null, so a later tick call starts everything again.
     */
    public static void stop(MinecraftServer server) {
        // audio can be null when stop runs without a prior start or after an earlier stop.
        if (audio != null) {
            audio.stop();
        }
        VanillaLightFallback.shutdown(server);
        SvcOutput.clear();
        DESK_SESSIONS.clear();
        DESK_DIMENSIONS.clear();
        STATUS.clear();
        MANUAL_FLASH_AT.clear();
        resetDjStream();
        SceneStore.release(server);
        TechnoServer.server = null;
        scene = null;
        audio = null;
        show = null;
    }

    /**
     * Lazily starts when show is null, then advances the audio engine before the show engine and
     * the vanilla fallback within the same tick.
     */
    public static void tick(MinecraftServer server) {
        if (show == null) {
            start(server);
        }
        ticks++;
        if (audio != null) {
            audio.tick(server);
        }
        if (show != null) {
            show.tick(server);
        }
        if (scene != null) {
            VanillaLightFallback.tick(server, scene);
        }
        // At 20 ticks per second this is every 2 s; desk pushes run every 10 ticks and saves every
        // 20, so for example tick 40 runs all three blocks.
        if (ticks % 40 == 0) {
            broadcastLightingMode(server);
            broadcastLiveState(server);
        }
        if (ticks % 10 == 0) {
            pushDeskUpdates(server);
        }
        if (ticks % 20 == 0 && scene != null) {
            scene.saveIfDirty();
        }
    }

    /**
     * These getters return null before start and after stop; callers must check.
     */
    public static ShowEngine getShow() {
        return show;
    }

    public static AudioEngine getAudio() {
        return audio;
    }

    public static SceneStore getScene() {
        return scene;
    }

    /**
     * Opens the console only when the block at pos is still the laptop and the player has the
     * gamemaster permission; the session records position and dimension, then a desk snapshot with
     * no active fixture is sent.
     */
    public static void openDesk(ServerPlayer player, BlockPos pos) {
        if (player.level().getBlockState(pos).getBlock() != ModRegistry.LAPTOP) {
            return;
        }
        if (!canUseDesk(player)) {
            player.sendSystemMessage(Component.literal("Console techno reservee aux operateurs (niveau 2)."));
            return;
        }
        DESK_SESSIONS.put(player.getUUID(), pos.asLong());
        DESK_DIMENSIONS.put(player.getUUID(), player.level().dimension().identifier().toString());
        STATUS.put(player.getUUID(), "Pret.");
        sendDesk(player, pos, "Pret.");
    }

    /** Une console techno est detruite : ferme les sessions qui la visaient. */
    public static void laptopRemoved(String dimension, BlockPos pos) {
        long laptop = pos.asLong();
        // Removal goes through the iterator so entries can be dropped while scanning the map.
        Iterator<Map.Entry<UUID, Long>> iterator = DESK_SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            if (entry.getValue() == laptop && dimension.equals(DESK_DIMENSIONS.get(entry.getKey()))) {
                iterator.remove();
                DESK_DIMENSIONS.remove(entry.getKey());
                STATUS.remove(entry.getKey());
            }
        }
        // The DJ link uses its own target and dimension fields, so it is checked separately from
        // the sessions.
        if (djStreamTarget == laptop && dimension.equals(djStreamDim)) {
            resetDjStream();
        }
    }

    /**
     * Light, speaker, laser and moving-head editors need no permission here; the client-requested
     * id is passed through as the active id of the snapshot.
     */
    public static void openLight(ServerPlayer player, BlockPos pos, int requestedId) {
        if (player.level().getBlockState(pos).getBlock() != ModRegistry.LIGHT) {
            return;
        }
        send(player, "light", pos, requestedId, "Pret.");
    }

    public static void openSpeaker(ServerPlayer player, BlockPos pos, int requestedId) {
        if (player.level().getBlockState(pos).getBlock() != ModRegistry.SPEAKER) {
            return;
        }
        send(player, "speaker", pos, requestedId, "Pret.");
    }

    public static void openLaser(ServerPlayer player, BlockPos pos, int requestedId) {
        if (player.level().getBlockState(pos).getBlock() != ModRegistry.LASER) {
            return;
        }
        send(player, "laser", pos, requestedId, "Pret.");
    }

    public static void openMovingHead(ServerPlayer player, BlockPos pos, int requestedId) {
        if (!ModRegistry.isMovingHead(player.level().getBlockState(pos).getBlock())) {
            return;
        }
        send(player, "moving_head", pos, requestedId, "Pret.");
    }

    /**
     * The beam id comes from the block entity after ensureInitialized, not from the client.
     */
    public static void openBeam(ServerPlayer player, BlockPos pos) {
        if (player.level().getBlockState(pos).getBlock() != ModRegistry.BEAM) {
            return;
        }
        if (player.level().getBlockEntity(pos) instanceof BeamProjectorBlockEntity beam) {
            beam.ensureInitialized();
            send(player, "beam", pos, beam.getBeamId(), "Pret.");
        }
    }

    /**
     * Addon and flash editors, unlike light or beam editors, require the gamemaster permission
     * before anything is sent.
     */
    public static void openAddon(ServerPlayer player, BlockPos pos) {
        if (!ModRegistry.isAddon(player.level().getBlockState(pos).getBlock())) {
            return;
        }
        if (!canUseDesk(player)) {
            player.sendSystemMessage(Component.literal("Accessoires reserves aux operateurs (niveau 2)."));
            return;
        }
        if (player.level().getBlockEntity(pos) instanceof AddonLightBlockEntity addon) {
            addon.ensureInitialized();
            send(player, "addon", pos, addon.getAddonId(), "Pret.");
        }
    }

    public static void openFlash(ServerPlayer player, BlockPos pos) {
        if (player.level().getBlockState(pos).getBlock() != ModRegistry.FLASH_RAMP) {
            return;
        }
        if (!canUseDesk(player)) {
            player.sendSystemMessage(Component.literal("Flash mural reserve aux operateurs (niveau 2)."));
            return;
        }
        if (player.level().getBlockEntity(pos) instanceof FlashRampBlockEntity flash) {
            flash.ensureInitialized();
            send(player, "flash", pos, flash.getFlashId(), "Pret.");
        }
    }

    /**
     * Fires every wall flash in the player's current dimension with the scene-wide manual flash
     * style and reports how many fired, for example "STROBE x3" in the overlay when three flashNow
     * calls return true.
     */
    public static void manualFlash(ServerPlayer player) {
        if (scene == null || show == null) {
            return;
        }
        if (!canUseDesk(player)) {
            player.sendSystemMessage(Component.literal("Flash techno reserve aux operateurs (niveau 2)."));
            return;
        }
        // Rate-limited per player; a refused press returns silently with no message.
        if (!allowManualFlash(player)) {
            return;
        }
        FlashStyle style = FlashStyle.byName(scene.data().manualFlashStyle);
        String dim = player.level().dimension().identifier().toString();
        int count = 0;
        // Iterates a copy of the flash list, so changes to the scene list during flashNow calls do
        // not disturb the loop.
        for (FlashSpec flash : List.copyOf(scene.data().flashes)) {
            if (!flash.dim.equals(dim)) {
                continue;
            }
            if (show.flashNow(player.level().getServer(), flash, style)) {
                count++;
            }
        }
        if (count == 0) {
            player.sendOverlayMessage(Component.literal("Aucun flash mural dans cette dimension"));
        } else {
            player.sendOverlayMessage(Component.literal(style.label().toUpperCase(Locale.ROOT) + " x" + count));
        }
    }

    /** Anti-spam du flash cote serveur. Espacement minimal 150 ms. */
    private static boolean allowManualFlash(ServerPlayer player) {
        // Allows a flash when there is no earlier attempt or the last one was at least 150 ms ago.
        // Because put stores now even on refusal, presses at 1000, 1100 and 1200 ms allow only the
        // first; the next must wait until 1350.
        long now = System.currentTimeMillis();
        Long previous = MANUAL_FLASH_AT.put(player.getUUID(), now);
        return previous == null || now - previous >= 150L;
    }

    /**
     * Advances the stored style name by parsing it with byName, taking next() and storing its name
     * back.
     */
    private static void toggleManualFlashStyle(ServerPlayer player) {
        scene.data().manualFlashStyle = FlashStyle.byName(scene.data().manualFlashStyle).next().name();
        scene.touch();
        setStatus(player, "Touche flash: " + FlashStyle.byName(scene.data().manualFlashStyle).label());
    }

    /**
     * Desk snapshots use active id 0 here; handleDeskAction and handleDeskAddonAction call send
     * directly to select a light (positive id) or an addon (negative id).
     */
    private static void sendDesk(ServerPlayer player, BlockPos laptopPos, String status) {
        send(player, "desk", laptopPos, 0, status);
    }

    /**
     * Builds one DeskDataS2C with the editor mode, laptop position, active id, scene revision,
     * full scene JSON, status and an audio summary. The audio label names the DJ source or the
     * capture device, adds " | SVC absent" when SvcOutput is unavailable, and bpm and level are
     * sent as 0 when no audio engine exists.
     */
    private static void send(ServerPlayer player, String mode, BlockPos laptopPos, int activeId, String status) {
        if (scene == null) {
            return;
        }
        ShowData data = scene.data();
        String audioDevice;
        if (audio == null) {
            audioDevice = "audio indisponible";
        } else if ("CLIENT".equals(data.audio.source)) {
            String svc = SvcOutput.available() ? "" : " | SVC absent";
            audioDevice = "DJ (ce PC) - " + audio.status() + svc;
        } else {
            String svc = SvcOutput.available() ? "" : " | SVC absent";
            audioDevice = audio.currentDevice() + " - " + audio.status() + svc;
        }
        Networking.send(player, new DeskDataS2C(
                mode,
                laptopPos.asLong(),
                activeId,
                scene.revision(),
                data.toJson(false),
                status,
                audioDevice,
                data.audio.enabled,
                data.mode,
                data.audio.source,
                audio == null ? 0 : audio.bpm(),
                audio == null ? 0.0f : (float) audio.level()));
    }

    /**
     * Runs every 10 ticks and drops a session when the player is offline, has lost the gamemaster
     * permission, or the loaded block at the session position is no longer a laptop; remaining
     * sessions get a fresh desk snapshot with their stored status.
     */
    private static void pushDeskUpdates(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Long>> iterator = DESK_SESSIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            ServerPlayer target = server.getPlayerList().getPlayer(entry.getKey());
            if (target == null) {
                iterator.remove();
                DESK_DIMENSIONS.remove(entry.getKey());
                STATUS.remove(entry.getKey());
                continue;
            }
            // A player who lost permission is told the desk closed and is sent a live state, which
            // sendLiveState empties for non-operators.
            if (!canUseDesk(target)) {
                iterator.remove();
                DESK_DIMENSIONS.remove(entry.getKey());
                STATUS.remove(entry.getKey());
                Networking.send(target, new DeskDataS2C(
                        "desk_closed",
                        entry.getValue(),
                        0,
                        0L,
                        "",
                        "Acces console retire",
                        "",
                        false,
                        "",
                        "",
                        0,
                        0.0f));
                sendLiveState(target);
                continue;
            }
            BlockPos pos = BlockPos.of(entry.getValue());
            String dimension = DESK_DIMENSIONS.get(entry.getKey());
            // Without a stored dimension the player's current level is used; a null level or an
            // unloaded chunk keeps the session, since the laptop cannot be checked.
            ServerLevel level = dimension == null ? target.level() : scene.level(dimension);
            if (level != null && level.isLoaded(pos) && level.getBlockState(pos).getBlock() != ModRegistry.LAPTOP) {
                iterator.remove();
                DESK_DIMENSIONS.remove(entry.getKey());
                continue;
            }
            sendDesk(target, pos, STATUS.getOrDefault(entry.getKey(), "Pret."));
        }
    }

    /**
     * Entry point for all editor and desk buttons: rejects targets more than 12 blocks away
     * (squared distance 144), handles the global beam transparency action, then dispatches on the
     * block found at the target position.
     */
    public static void handleAction(ServerPlayer player, DeskActionC2S payload) {
        if (scene == null) {
            return;
        }
        BlockPos pos = BlockPos.of(payload.targetPos());
        if (player.blockPosition().distSqr(pos) > 144.0D) {
            // Out of range, only "close" for the player's own open laptop still goes through, so a
            // console can be closed after walking away.
            if ("close".equals(payload.action())
                    && Long.valueOf(payload.targetPos()).equals(DESK_SESSIONS.get(player.getUUID()))) {
                handleDeskAction(player, pos, payload);
                return;
            }
            // The refusal is only stored as status; the player sees it on the next desk push.
            STATUS.put(player.getUUID(), "Trop loin de la console");
            return;
        }
        BlockState state = player.level().getBlockState(pos);
        // Beam transparency is scene-wide and accepted from the laptop or any editor kind returned
        // by fixtureKind; the reply goes back to the same editor with active id 0.
        if ("beam_transparency_next".equals(payload.action())
                && (state.getBlock() == ModRegistry.LAPTOP || fixtureKind(state) != null)) {
            ShowData data = scene.data();
            data.beamTransparency = ShowData.nextBeamTransparency(data.beamTransparency);
            scene.touch();
            broadcastLightingMode(player.level().getServer());
            // Shown as a rounded percentage, for example 0.35 becomes "35%".
            setStatus(player, "Transparence faisceaux: " + Math.round(data.beamTransparency * 100.0) + "%");
            String kind = fixtureKind(state);
            if (kind != null) {
                send(player, kind, pos, 0, STATUS.getOrDefault(player.getUUID(), "Pret."));
            } else {
                sendDesk(player, pos, STATUS.getOrDefault(player.getUUID(), "Pret."));
            }
        } else if (state.getBlock() == ModRegistry.LAPTOP) {
            // Only the laptop branch checks permission here; flash and addon handlers check it
            // themselves, while the light, speaker, laser, moving-head and beam handlers do not.
            if (!canUseDesk(player)) {
                return;
            }
            handleDeskAction(player, pos, payload);
        } else if (state.getBlock() == ModRegistry.LIGHT) {
            handleLightAction(player, pos, payload);
        } else if (state.getBlock() == ModRegistry.SPEAKER) {
            handleSpeakerAction(player, pos, payload);
        } else if (state.getBlock() == ModRegistry.LASER) {
            handleLaserAction(player, pos, payload);
        } else if (ModRegistry.isMovingHead(state.getBlock())) {
            handleMovingHeadAction(player, pos, payload);
        } else if (state.getBlock() == ModRegistry.BEAM) {
            handleBeamAction(player, pos, payload);
        } else if (state.getBlock() == ModRegistry.FLASH_RAMP) {
            handleFlashAction(player, pos, payload);
        } else if (ModRegistry.isAddon(state.getBlock())) {
            handleAddonAction(player, pos, payload);
        }
    }

    /** Kind d'editeur accepte pour l'action globale "beam transparency". */
    private static String fixtureKind(BlockState state) {
        if (state.getBlock() == ModRegistry.LASER) {
            return "laser";
        }
        if (ModRegistry.isMovingHead(state.getBlock())) {
            return "moving_head";
        }
        if (state.getBlock() == ModRegistry.BEAM) {
            return "beam";
        }
        if (ModRegistry.isAddon(state.getBlock())) {
            return "addon";
        }
        return null;
    }

    /** Logique commune des boutons flash muraux (console ou editeur de bloc). */
    private static void applyFlashAction(ServerPlayer player, FlashSpec flash, DeskActionC2S payload) {
        switch (payload.action()) {
            // Shares the 150 ms per-player limit with the manual flash key.
            case "flash_now" -> {
                if (allowManualFlash(player)) {
                    show.flashNow(player.level().getServer(), flash);
                    setStatus(player, "Flash mural #" + flash.id);
                } else {
                    setStatus(player, "Patiente un instant");
                }
            }
            case "flash_key_style" -> toggleManualFlashStyle(player);
            case "flash_group_next" -> moveFlashToGroup(player, flash, ShowGroup.next(flash.groupOrDefault()));
            case "flash_group_prev" -> moveFlashToGroup(player, flash, ShowGroup.previous(flash.groupOrDefault()));
            // Fires every member of the clicked flash's group with the group's style. A negative
            // common strobe time or period from FlashGroup falls back to the clicked flash's own
            // value, so a group with mixed settings still fires.
            case "flash_group_fire" -> {
                if (!allowManualFlash(player)) {
                    setStatus(player, "Patiente un instant");
                    return;
                }
                String group = flash.groupOrDefault();
                List<FlashSpec> members = FlashGroup.members(scene.data(), group);
                FlashStyle style = FlashGroup.fireStyle(scene.data(), group, flash.styleValue());
                int strobe = FlashGroup.commonStrobeTicks(scene.data(), group);
                int period = FlashGroup.commonStrobePeriod(scene.data(), group);
                int applied = 0;
                for (FlashSpec member : members) {
                    if (show != null && show.flashNow(player.level().getServer(), member, style,
                            strobe < 0 ? flash.strobeTicks : strobe, period < 0 ? flash.strobePeriod : period)) {
                        applied++;
                    }
                }
                // Reports fired over total members, for example "Groupe A : 3/4 flash(s)" when one
                // flashNow call returns false.
                setStatus(player, members.isEmpty()
                        ? "Groupe " + group + " : aucun flash mural"
                        : "Groupe " + group + " : " + applied + "/" + members.size()
                        + " flash(s) " + style.label());
            }
            // The next mode is taken from the clicked flash and written to all members, so a group
            // with mixed modes becomes uniform after one click.
            case "flash_group_mode" -> {
                String group = flash.groupOrDefault();
                List<FlashSpec> members = FlashGroup.members(scene.data(), group);
                FlashMode mode = flash.modeValue().next();
                FlashGroup.setMode(members, mode);
                for (FlashSpec member : members) {
                    scene.updateLoadedFlash(member);
                }
                scene.touch();
                setStatus(player, "Groupe " + group + " : mode " + mode.label()
                        + " (" + members.size() + " flash(s))");
            }
            case "flash_group_style" -> {
                String group = flash.groupOrDefault();
                List<FlashSpec> members = FlashGroup.members(scene.data(), group);
                FlashStyle style = flash.styleValue().next();
                FlashGroup.setStyle(members, style);
                for (FlashSpec member : members) {
                    scene.updateLoadedFlash(member);
                }
                scene.touch();
                setStatus(player, "Groupe " + group + " : style " + style.label()
                        + " (" + members.size() + " flash(s))");
            }
            case "flash_group_interval" -> {
                String group = flash.groupOrDefault();
                List<FlashSpec> members = FlashGroup.members(scene.data(), group);
                // A zero value counts as +1; other values are added as given, then clamped to the
                // FlashSpec beat range.
                int step = payload.value() == 0 ? 1 : payload.value();
                int beats = clamp(flash.intervalBeats + step, FlashSpec.MIN_BEATS, FlashSpec.MAX_BEATS);
                FlashGroup.setInterval(members, beats);
                for (FlashSpec member : members) {
                    scene.updateLoadedFlash(member);
                }
                scene.touch();
                setStatus(player, "Groupe " + group + " : toutes les " + beats + " pulsations"
                        + " (" + members.size() + " flash(s))");
            }
            case "flash_group_strobe_time" -> {
                String group = flash.groupOrDefault();
                List<FlashSpec> members = FlashGroup.members(scene.data(), group);
                // Only the sign matters: zero or any positive value adds 4 ticks, any negative
                // value removes 4, before FlashPulse clamps the result.
                int step = payload.value() == 0 ? 4 : payload.value() > 0 ? 4 : -4;
                int ticks = FlashPulse.clampStrobeTicks(flash.strobeTicks + step);
                FlashGroup.setStrobeTicks(members, ticks);
                for (FlashSpec member : members) {
                    scene.updateLoadedFlash(member);
                }
                scene.touch();
                setStatus(player, "Groupe " + group + " : duree strobe "
                        + String.format(Locale.ROOT, "%.1f", FlashPulse.strobeSeconds(ticks)) + " s"
                        + " (" + members.size() + " flash(s))");
            }
            case "flash_group_strobe_freq" -> {
                String group = flash.groupOrDefault();
                List<FlashSpec> members = FlashGroup.members(scene.data(), group);
                // Moves the strobe period one step in the sign's direction; a zero value counts as
                // +1.
                int step = payload.value() == 0 ? 1 : payload.value() > 0 ? 1 : -1;
                int period = FlashPulse.clampStrobePeriod(flash.strobePeriod + step);
                FlashGroup.setStrobePeriod(members, period);
                for (FlashSpec member : members) {
                    scene.updateLoadedFlash(member);
                }
                scene.touch();
                setStatus(player, "Groupe " + group + " : frequence strobe "
                        + String.format(Locale.ROOT, "%.1f", FlashPulse.strobeHz(period)) + " Hz"
                        + " (" + members.size() + " flash(s))");
            }
            // Single-flash edits from here on change only the targeted spec.
            case "flash_mode" -> {
                flash.mode = flash.modeValue().next().name();
                scene.touch();
                scene.updateLoadedFlash(flash);
                setStatus(player, "Flash mural #" + flash.id + " mode " + flash.modeValue().label());
            }
            case "flash_interval" -> {
                int step = payload.value() == 0 ? 1 : payload.value();
                flash.intervalBeats = clamp(flash.intervalBeats + step, FlashSpec.MIN_BEATS, FlashSpec.MAX_BEATS);
                scene.touch();
                scene.updateLoadedFlash(flash);
                setStatus(player, "Flash #" + flash.id + " toutes les "
                        + flash.intervalBeats + " pulsations");
            }
            case "flash_strobe_time" -> {
                int step = payload.value() == 0 ? 4 : payload.value() > 0 ? 4 : -4;
                flash.strobeTicks = FlashPulse.clampStrobeTicks(flash.strobeTicks + step);
                scene.touch();
                scene.updateLoadedFlash(flash);
                setStatus(player, "Flash #" + flash.id + " duree strobe "
                        + String.format(Locale.ROOT, "%.1f", flash.strobeSeconds()) + " s");
            }
            case "flash_strobe_freq" -> {
                int step = payload.value() == 0 ? 1 : payload.value() > 0 ? 1 : -1;
                flash.strobePeriod = FlashPulse.clampStrobePeriod(flash.strobePeriod + step);
                scene.touch();
                scene.updateLoadedFlash(flash);
                setStatus(player, "Flash #" + flash.id + " frequence strobe "
                        + String.format(Locale.ROOT, "%.1f", flash.strobeHz()) + " Hz");
            }
            case "flash_style" -> {
                flash.style = flash.styleValue().next().name();
                scene.touch();
                scene.updateLoadedFlash(flash);
                setStatus(player, "Flash #" + flash.id + " style " + flash.styleValue().label());
            }
            // Both the generic editor action name and the desk's flash_ prefixed name arrive here,
            // so the two screens share one code path.
            case "radius_delta", "flash_radius_delta" -> {
                flash.lightRadius = LightRange.stepRadius(flash.lightRadius, payload.value());
                scene.touch();
                scene.updateLoadedFlash(flash);
                setStatus(player, "Flash #" + flash.id + " rayon " + Math.round(flash.lightRadius) + " blocs");
            }
            case "intensity_delta", "flash_intensity_delta" -> {
                flash.lightIntensity = LightRange.stepIntensity(flash.lightIntensity, payload.value());
                scene.touch();
                scene.updateLoadedFlash(flash);
                setStatus(player, "Flash #" + flash.id + " intensite "
                        + Math.round(flash.lightIntensity * 100.0) + "%");
            }
            default -> setStatus(player, "Action inconnue: " + payload.action());
        }
    }

    /** Deplace un flash dans le groupe cible, en adoptant si possible les reglages du groupe. */
    private static void moveFlashToGroup(ServerPlayer player, FlashSpec flash, String target) {
        List<FlashSpec> members = FlashGroup.members(scene.data(), target);
        boolean adopted = FlashGroup.adoptFromGroup(flash, members);
        flash.group = target;
        scene.touch();
        scene.updateLoadedFlash(flash);
        setStatus(player, "Flash mural #" + flash.id + " groupe " + flash.groupOrDefault()
                + " (" + (members.size() + 1) + " flash(s)"
                + (adopted ? ", reglages du groupe" : "") + ")");
    }

    /** Actions d'accessoire depuis une console : la cible est choisie par {@code DeskActionC2S.lightId}. */
    private static void handleDeskAddonAction(ServerPlayer player, BlockPos laptopPos, DeskActionC2S payload) {
        if (!canUseDesk(player)) {
            return;
        }
        AddonSpec addon = scene.findAddon(payload.lightId());
        if (addon == null) {
            setStatus(player, "Aucun accessoire selectionne");
            sendDesk(player, laptopPos, STATUS.getOrDefault(player.getUUID(), "Pret."));
            return;
        }
        applyAddonAction(player, addon, payload.action().substring("addon_".length()), payload.value());
        // Id negatif pour designer un accessoire.
        send(player, "desk", laptopPos, -addon.id, STATUS.getOrDefault(player.getUUID(), "Pret."));
    }

    /**
     * Addon edits from the block editor need the gamemaster permission, and the addon is looked up
     * by dimension and position.
     */
    private static void handleAddonAction(ServerPlayer player, BlockPos pos, DeskActionC2S payload) {
        if (!canUseDesk(player)) {
            return;
        }
        String dim = player.level().dimension().identifier().toString();
        AddonSpec addon = scene.findAddonAt(dim, pos);
        if (addon == null) {
            return;
        }
        if ("close".equals(payload.action())) {
            return;
        }
        applyAddonAction(player, addon, payload.action(), payload.value());
        send(player, "addon", pos, addon.id, STATUS.getOrDefault(player.getUUID(), "Pret."));
    }

    /** Logique commune des accessoires lumineux (console ou editeur de bloc). */
    private static void applyAddonAction(ServerPlayer player, AddonSpec addon, String action, int value) {
        switch (action) {
            case "id_delta" -> {
                // Ids stay within 1..999, for example 998 with +5 becomes 999; if another addon
                // already holds that id the change is refused and the id is kept.
                int next = clamp(addon.id + value, 1, 999);
                AddonSpec existing = scene.findAddon(next);
                if (existing != null && existing != addon) {
                    setStatus(player, "ID accessoire deja utilise");
                } else {
                    addon.id = next;
                    scene.touch();
                    scene.updateLoadedAddon(addon);
                    setStatus(player, addon.kind().label() + " #" + addon.id);
                }
            }
            case "group_next" -> {
                addon.group = nextGroup(addon.groupOrDefault());
                scene.touch();
                setStatus(player, "Groupe " + addon.group);
            }
            case "color_next" -> {
                // Picking a palette colour clears any custom RGB (-1) and rainbow, so the palette
                // colour is the one shown.
                addon.color = LightColor.next(addon.color);
                addon.rgb = -1;
                addon.rainbow = false;
                scene.touch();
                scene.updateLoadedAddon(addon);
                setStatus(player, "Couleur " + LightColor.byIndex(addon.color).label());
            }
            case "rgb_random" -> {
                // Random hue at saturation 0.85 and full brightness.
                addon.setRgb(Rgb.hsv((float) Math.random(), 0.85f, 1.0f));
                scene.touch();
                scene.updateLoadedAddon(addon);
                setStatus(player, "Couleur RGB " + Rgb.hex(addon.rgbValue()));
            }
            case "rainbow_toggle" -> {
                addon.rainbow = !addon.rainbow;
                scene.touch();
                scene.updateLoadedAddon(addon);
                setStatus(player, addon.rainbow
                        ? addon.kind().label() + " #" + addon.id + " : Rainbow ON"
                        : addon.kind().label() + " #" + addon.id + " : couleur fixe");
            }
            case "pattern_next" -> {
                // Wraps with modulo, so the last Pattern value goes back to the first.
                addon.pattern = Pattern.VALUES[(addon.patternValue().ordinal() + 1) % Pattern.VALUES.length].name();
                scene.touch();
                scene.updateLoadedAddon(addon);
                setStatus(player, "Motif " + addon.patternValue().label());
            }
            case "mode_next" -> {
                addon.mode = addon.modeValue().next().name();
                scene.touch();
                scene.updateLoadedAddon(addon);
                setStatus(player, "Mode " + addon.modeValue().label());
            }
            case "test" -> {
                show.testAddon(player.level().getServer(), addon);
                setStatus(player, "Test " + addon.kind().label() + " #" + addon.id);
            }
            case "toggle" -> {
                addon.enabled = !addon.enabled;
                scene.touch();
                scene.updateLoadedAddon(addon);
                setStatus(player, addon.enabled ? "Accessoire allume" : "Accessoire eteint");
            }
            case "spread_delta" -> {
                addon.spread = BeamSpread.step(addon.spread, value);
                scene.touch();
                scene.updateLoadedAddon(addon);
                setStatus(player, "Diametre " + addon.diameterCm() + " cm");
            }
            case "speed_delta" -> {
                // A zero value counts as +1, and speed stays within 1..20.
                addon.speed = clamp(addon.speed + (value == 0 ? 1 : value), 1, 20);
                scene.touch();
                scene.updateLoadedAddon(addon);
                setStatus(player, "Vitesse " + addon.speed);
            }
            case "radius_delta" -> {
                addon.lightRadius = LightRange.stepRadius(addon.lightRadius, value);
                scene.touch();
                scene.updateLoadedAddon(addon);
                setStatus(player, addon.kind().label() + " #" + addon.id + " rayon "
                        + Math.round(addon.lightRadius) + " blocs");
            }
            case "intensity_delta" -> {
                addon.lightIntensity = LightRange.stepIntensity(addon.lightIntensity, value);
                scene.touch();
                scene.updateLoadedAddon(addon);
                setStatus(player, addon.kind().label() + " #" + addon.id + " intensite "
                        + Math.round(addon.lightIntensity * 100.0) + "%");
            }
            default -> setStatus(player, "Action inconnue: " + action);
        }
    }

    /**
     * Needs the gamemaster permission and a flash ramp block entity at pos; ensureInitialized runs
     * before the spec is looked up by dimension and position.
     */
    private static void handleFlashAction(ServerPlayer player, BlockPos pos, DeskActionC2S payload) {
        if (!canUseDesk(player)) {
            return;
        }
        if (!(player.level().getBlockEntity(pos) instanceof FlashRampBlockEntity flash)) {
            return;
        }
        flash.ensureInitialized();
        String dim = player.level().dimension().identifier().toString();
        FlashSpec spec = scene.findFlashAt(dim, pos);
        // "close" sends nothing back, so the client can leave without a new snapshot.
        if (spec == null || "close".equals(payload.action())) {
            return;
        }
        applyFlashAction(player, spec, payload);
        send(player, "flash", pos, spec.id, STATUS.getOrDefault(player.getUUID(), "Pret."));
    }

    /**
     * Edits the beam projector at pos, with no permission check; "close" and an unknown position
     * return before anything changes.
     */
    private static void handleBeamAction(ServerPlayer player, BlockPos pos, DeskActionC2S payload) {
        if (!(player.level().getBlockEntity(pos) instanceof BeamProjectorBlockEntity beam)) {
            return;
        }
        beam.ensureInitialized();
        String dim = player.level().dimension().identifier().toString();
        BeamSpec spec = scene.findBeamAt(dim, pos);
        if (spec == null) {
            return;
        }
        String action = payload.action();
        if ("close".equals(action)) {
            return;
        }
        // Efface les images en cours du projecteur avant toute modification.
        if (show != null) {
            show.clearBeamFrames(spec);
        }
        switch (action) {
            case "id_delta" -> {
                // Same uniqueness rule as the other fixtures: clamp to 1..999 and refuse an id
                // already used by another beam.
                int next = clamp(spec.id + payload.value(), 1, 999);
                BeamSpec existing = scene.findBeam(next);
                if (existing != null && existing != spec) {
                    setStatus(player, "ID projecteur deja utilise");
                } else {
                    spec.id = next;
                    scene.touch();
                    scene.updateLoadedBeam(spec);
                    setStatus(player, "Projecteur #" + spec.id);
                }
            }
            case "group_next" -> {
                spec.group = nextGroup(spec.groupOrDefault());
                scene.touch();
                setStatus(player, "Groupe " + spec.group);
            }
            case "color_next" -> {
                spec.color = LightColor.next(spec.color);
                spec.rgb = -1;
                scene.touch();
                scene.updateLoadedBeam(spec);
                setStatus(player, "Couleur " + LightColor.byIndex(spec.color).label());
            }
            case "pattern_next" -> {
                spec.pattern = Pattern.VALUES[(Pattern.byName(spec.pattern).ordinal() + 1) % Pattern.VALUES.length].name();
                scene.touch();
                scene.updateLoadedBeam(spec);
                setStatus(player, "Motif " + Pattern.byName(spec.pattern).label());
            }
            case "mode_next" -> {
                spec.mode = spec.modeValue().next().name();
                scene.touch();
                setStatus(player, "Mode " + spec.modeValue().label());
            }
            case "test" -> {
                show.testBeam(player.level().getServer(), spec);
                setStatus(player, "Test projecteur #" + spec.id);
            }
            case "toggle" -> {
                spec.enabled = !spec.enabled;
                scene.touch();
                scene.updateLoadedBeam(spec);
                setStatus(player, spec.enabled ? "Projecteur allume" : "Projecteur eteint");
            }
            case "spread_delta" -> {
                spec.spread = BeamSpread.step(spec.spread, payload.value());
                scene.touch();
                scene.updateLoadedBeam(spec);
                setStatus(player, "Projecteur #" + spec.id + " diametre " + spec.diameterCm() + " cm");
            }
            case "beam_facing" -> {
                // floorMod keeps the index within the six directions, so -1 becomes 5 and 7
                // becomes 1.
                spec.facing = Math.floorMod(payload.value(), 6);
                scene.touch();
                scene.updateLoadedBeam(spec);
                setStatus(player, "Projecteur: " + BeamBlock.directionLabel(BeamBlock.directions()[spec.facing]));
            }
            case "radius_delta" -> {
                spec.lightRadius = LightRange.stepRadius(spec.lightRadius, payload.value());
                scene.touch();
                scene.updateLoadedBeam(spec);
                setStatus(player, "Projecteur #" + spec.id + " rayon "
                        + Math.round(spec.lightRadius) + " blocs");
            }
            case "intensity_delta" -> {
                spec.lightIntensity = LightRange.stepIntensity(spec.lightIntensity, payload.value());
                scene.touch();
                scene.updateLoadedBeam(spec);
                setStatus(player, "Projecteur #" + spec.id + " intensite "
                        + Math.round(spec.lightIntensity * 100.0) + "%");
            }
            default -> setStatus(player, "Action inconnue: " + action);
        }
        send(player, "beam", pos, spec.id, STATUS.getOrDefault(player.getUUID(), "Pret."));
    }

    /**
     * Desk dispatcher: close, export, reload, prune and addon_ actions return early; the rest go
     * through one switch and end with a desk snapshot.
     */
    private static void handleDeskAction(ServerPlayer player, BlockPos pos, DeskActionC2S payload) {
        String action = payload.action();
        if ("close".equals(action)) {
            DESK_SESSIONS.remove(player.getUUID());
            DESK_DIMENSIONS.remove(player.getUUID());
            STATUS.remove(player.getUUID());
            return;
        }
        if ("export".equals(action)) {
            // An empty lastError after saving is treated as success, and the status shows the file
            // path.
            scene.save();
            String err = scene.lastError();
            setStatus(player, err.isEmpty() ? "JSON exporte: " + scene.pathLabel() : "ERREUR export: " + err);
            sendDesk(player, pos, STATUS.get(player.getUUID()));
            return;
        }
        if ("reload".equals(action)) {
            // The scene is reapplied through afterSceneReload only when the reload reported no
            // error.
            scene.reloadFromDisk();
            String err = scene.lastError();
            if (!err.isEmpty()) {
                // En cas d'erreur, la scene n'est pas reappliquee.
                setStatus(player, "ERREUR reload: " + err);
            } else {
                afterSceneReload();
                setStatus(player, "JSON recharge depuis le disque");
            }
            sendDesk(player, pos, STATUS.get(player.getUUID()));
            return;
        }
        if ("prune".equals(action)) {
            // The count is of entries removed; the messages tie it to loaded chunks.
            int removed = scene.prune();
            String err = scene.lastError();
            setStatus(player, err.isEmpty()
                    ? (removed == 0 ? "Aucun ID fantome dans les chunks charges" : "Nettoyage (chunks charges): " + removed + " entree(s) supprimee(s)")
                    : "Nettoyage partiel, ECRITURE IMPOSSIBLE: " + err);
            sendDesk(player, pos, STATUS.get(player.getUUID()));
            return;
        }
        if (action.startsWith("addon_")) {
            handleDeskAddonAction(player, pos, payload);
            return;
        }
        // The desk sends a single id, so it is resolved as both a light and a wall flash; flash
        // actions use activeFlash and light actions use active.
        LightSpec active = scene.findLight(payload.lightId());
        FlashSpec activeFlash = scene.findFlash(payload.lightId());
        switch (action) {
            case "flash_key_style" -> toggleManualFlashStyle(player);
            case "flash_now", "flash_mode", "flash_interval", "flash_style",
                    "flash_strobe_time", "flash_strobe_freq",
                    "flash_radius_delta", "flash_intensity_delta",
                    "flash_group_next", "flash_group_prev", "flash_group_fire", "flash_group_mode",
                    "flash_group_style", "flash_group_interval",
                    "flash_group_strobe_time", "flash_group_strobe_freq" -> {
                if (activeFlash == null) {
                    setStatus(player, "Aucun flash mural selectionne");
                } else {
                    applyFlashAction(player, activeFlash, payload);
                }
            }
            case "source_toggle" -> {
                // Flips between the two sources; any value other than CLIENT becomes CLIENT.
                String next = "CLIENT".equals(scene.data().audio.source) ? "SERVER" : "CLIENT";
                setSource(next);
                setStatus(player, "CLIENT".equals(next)
                        ? "Source DJ (ce PC) : active Stream dans l'onglet AUDIO"
                        : "Source serveur : capture locale");
            }
            case "id_delta" -> {
                if (active == null) {
                    setStatus(player, "Aucune lumiere selectionnee");
                    break;
                }
                changeLightId(player, active, payload.value());
            }
            case "group_next" -> {
                if (active == null) {
                    setStatus(player, "Aucune lumiere selectionnee");
                    break;
                }
                active.group = nextGroup(active.groupOrDefault());
                scene.touch();
                setStatus(player, "Lumiere #" + active.id + " groupe " + active.group);
            }
            case "color_next" -> {
                if (active == null) {
                    setStatus(player, "Aucune lumiere selectionnee");
                    break;
                }
                active.color = LightColor.next(active.color);
                active.rgb = -1;
                active.rainbow = false;
                scene.touch();
                scene.updateLoadedLight(active);
                setStatus(player, "Lumiere #" + active.id + ": " + LightColor.byIndex(active.color).label());
            }
            case "rainbow_toggle" -> {
                if (active == null) {
                    setStatus(player, "Aucune lumiere selectionnee");
                    break;
                }
                active.rainbow = !active.rainbow;
                scene.touch();
                scene.updateLoadedLight(active);
                setStatus(player, active.rainbow ? "Lumiere #" + active.id + " : Rainbow ON" : "Lumiere #" + active.id + " : couleur fixe");
            }
            case "radius_delta" -> {
                if (active == null) {
                    setStatus(player, "Aucune lumiere selectionnee");
                    break;
                }
                active.lightRadius = LightRange.stepRadius(active.lightRadius, payload.value());
                scene.touch();
                scene.updateLoadedLight(active);
                setStatus(player, "Lumiere #" + active.id + " rayon " + Math.round(active.lightRadius) + " blocs");
            }
            case "intensity_delta" -> {
                if (active == null) {
                    setStatus(player, "Aucune lumiere selectionnee");
                    break;
                }
                active.lightIntensity = LightRange.stepIntensity(active.lightIntensity, payload.value());
                scene.touch();
                scene.updateLoadedLight(active);
                setStatus(player, "Lumiere #" + active.id + " intensite "
                        + Math.round(active.lightIntensity * 100.0) + "%");
            }
            case "pattern_next" -> {
                if (active == null) {
                    setStatus(player, "Aucune lumiere selectionnee");
                    break;
                }
                active.pattern = Pattern.VALUES[(Pattern.byName(active.pattern).ordinal() + 1) % Pattern.VALUES.length].name();
                scene.touch();
                setStatus(player, "Lumiere #" + active.id + ": " + Pattern.byName(active.pattern).label());
            }
            case "mode_next" -> {
                if (active == null) {
                    setStatus(player, "Aucune lumiere selectionnee");
                    break;
                }
                active.mode = active.modeValue().next().name();
                scene.touch();
                setStatus(player, "Lumiere #" + active.id + " mode " + active.modeValue().label());
            }
            // Flips rotation on or off. When turned on with no reachable fixture, it switches to
            // the first other group that has some. While enabled it then rotates and tests at
            // once; the status counts fixtures and tests sent, for example 6 fixtures with 4 sent
            // shows "test 4/6" and all 6 sent shows "test envoye".
            case "rotation_toggle" -> {
                PatternRotation rotation = scene.data().rotation;
                rotation.enabled = !rotation.enabled;
                String previousGroups = rotation.groups;
                int fixtures = rotatableFixtures(rotation);
                if (rotation.enabled && fixtures == 0) {
                    // Aucun appareil dans le groupe choisi : bascule sur un groupe qui en contient.
                    String usable = firstNonEmptyGroup(rotation);
                    if (usable != null) {
                        rotation.groups = usable;
                        rotation.normalize();
                        fixtures = rotatableFixtures(rotation);
                    }
                }
                scene.touch();
                int sent = 0;
                if (rotation.enabled && show != null) {
                    show.rotateNow(player.level().getServer());
                    sent = show.testGroups(player.level().getServer(), rotation);
                }
                // The group is named only when the automatic switch above actually changed it.
                String redirect = rotation.enabled && !previousGroups.equals(rotation.groups)
                        ? " (groupe " + rotation.groupsLabel() + ")" : "";
                setStatus(player, rotation.enabled
                        ? "Rotation activee: " + rotation.groupsLabel() + " / " + rotation.patternsLabel()
                        + " (" + fixtures + " appareils" + redirect
                        + (sent == 0 ? "" : sent < fixtures ? ", test " + sent + "/" + fixtures : ", test envoye") + ")"
                        : "Rotation de patterns coupee");
            }
            case "rotation_group" -> {
                PatternRotation rotation = scene.data().rotation;
                rotation.groups = rotation.nextGroups();
                rotation.normalize();
                scene.touch();
                int sent = 0;
                if (rotation.enabled && show != null) {
                    show.rotateNow(player.level().getServer());
                    sent = show.testGroups(player.level().getServer(), rotation);
                }
                int fixtures = rotatableFixtures(rotation);
                setStatus(player, "Rotation groupe " + rotation.groupsLabel()
                        + (fixtures == 0
                                ? " (aucun appareil, cliquer Groupe rot.)"
                                : " (" + fixtures + " appareils"
                                + (sent == 0 ? "" : sent < fixtures ? ", test " + sent + "/" + fixtures : ", test envoye") + ")"));
            }
            case "rotation_trigger" -> {
                PatternRotation rotation = scene.data().rotation;
                rotation.trigger = rotation.nextTrigger();
                // Changing the trigger resets "every" to 8 in BPM mode and 5 otherwise before
                // normalize.
                rotation.every = rotation.trigger.equals("BPM") ? 8 : 5;
                rotation.normalize();
                scene.touch();
                setStatus(player, "Rotation: " + rotation.triggerLabel() + " " + rotation.everyLabel());
            }
            case "rotation_value" -> {
                PatternRotation rotation = scene.data().rotation;
                // In BPM mode each step is 4 beats, so a value of 1 adds 4; other triggers add the
                // raw value.
                rotation.every += rotation.trigger.equals("BPM") ? payload.value() * 4 : payload.value();
                rotation.normalize();
                scene.touch();
                setStatus(player, "Rotation: " + rotation.everyLabel());
            }
            case "rotation_color" -> {
                PatternRotation rotation = scene.data().rotation;
                rotation.randomColor = !rotation.randomColor;
                scene.touch();
                setStatus(player, rotation.randomColor ? "Couleurs aleatoires activees" : "Couleurs conservees");
            }
            case "rotation_pattern" -> {
                PatternRotation rotation = scene.data().rotation;
                // The index is clamped, so values out of range pick the first or last Pattern
                // value.
                rotation.togglePattern(Pattern.VALUES[clamp(payload.value(), 0, Pattern.VALUES.length - 1)]);
                scene.touch();
                setStatus(player, "Patterns: " + rotation.patternsLabel());
            }
            case "rotation_now" -> {
                if (show == null) {
                    setStatus(player, "Moteur de scene indisponible");
                } else {
                    // Nothing is rotated when the current group has no reachable fixture; the
                    // status points to the group button.
                    int appliedTargets = rotatableFixtures(scene.data().rotation);
                    if (appliedTargets == 0) {
                        setStatus(player, "Aucun appareil dans le groupe " + scene.data().rotation.groupsLabel()
                                + "; utiliser Groupe rot.");
                    } else {
                        show.rotateNow(player.level().getServer());
                        int pushed = show.testGroups(player.level().getServer(), scene.data().rotation);
                        setStatus(player, "Rotation immediate: " + appliedTargets + " appareils"
                                + (scene.data().rotation.patterns.size() <= 1 ? " (un seul motif selectionne)" : pushed == 0 ? " (aucun appareil charge)" : pushed < appliedTargets ? " (test " + pushed + "/" + appliedTargets + ")" : " (test envoye)"));
                    }
                }
            }
            case "test_all" -> {
                show.testAll(player.level().getServer());
                setStatus(player, "Kick de test envoye");
            }
            case "reset_all" -> {
                show.blackout(player.level().getServer());
                setStatus(player, "Toutes les lumieres sont eteintes");
            }
            case "lighting_mode_toggle" -> {
                // POOL becomes VANILLA and any other value becomes POOL; the fallback is reset and
                // all players are told at once instead of waiting for the 40-tick broadcast.
                scene.data().lightingMode = "POOL".equals(scene.data().lightingMode) ? "VANILLA" : "POOL";
                scene.touch();
                VanillaLightFallback.reset(player.level().getServer());
                broadcastLightingMode(player.level().getServer());
                setStatus(player, "POOL".equals(scene.data().lightingMode)
                        ? "Rendu: POOL (flaques teintees)"
                        : "Rendu: VANILLA (grille de sources invisibles)");
            }
            case "test_light" -> {
                // With no light selected the status is left unchanged.
                if (active != null) {
                    show.testLight(player.level().getServer(), active);
                    setStatus(player, "Test lumiere #" + active.id);
                }
            }
            case "aim_yaw" -> {
                if (active == null) {
                    setStatus(player, "Aucune lumiere selectionnee");
                    break;
                }
                // Sixteen yaw steps of 22.5 degrees cover a full turn; floorMod wraps, so 15 + 1
                // gives 0 and 0 - 1 gives 15.
                active.aimYaw = Math.floorMod(active.aimYaw + (payload.value() == 0 ? 1 : payload.value()), 16);
                scene.touch();
                scene.updateLoadedLight(active);
                setStatus(player, "Lumiere #" + active.id + " orientation "
                        + Math.round(active.aimYaw * 22.5) + " deg");
            }
            case "aim_pitch" -> {
                if (active == null) {
                    setStatus(player, "Aucune lumiere selectionnee");
                    break;
                }
                active.aimPitch = clamp(active.aimPitch + (payload.value() == 0 ? 1 : payload.value()), LightSpec.MIN_PITCH, LightSpec.MAX_PITCH);
                scene.touch();
                scene.updateLoadedLight(active);
                setStatus(player, "Lumiere #" + active.id + " inclinaison "
                        + LightSpec.pitchDegrees(active.aimPitch) + " deg");
            }
            case "mode_toggle" -> {
                // Cycles BPM, TEMPS, AUDIO and back to BPM; an unknown mode restarts at BPM.
                scene.data().mode = switch (scene.data().mode) {
                    case "BPM" -> "TEMPS";
                    case "TEMPS" -> "AUDIO";
                    default -> "BPM";
                };
                scene.touch();
                setStatus(player, "Mode: " + scene.data().mode);
            }
            case "bpm_delta" -> {
                // Tempo stays within 40..220, for example 215 + 10 gives 220.
                int newBpm = clamp(scene.data().bpm + payload.value(), 40, 220);
                scene.data().bpm = newBpm;
                scene.touch();
                setStatus(player, "BPM: " + newBpm);
            }
            case "device_next" -> {
                if (audio != null) {
                    audio.cycleDevice(1);
                    scene.touch();
                    setStatus(player, "Peripherique: " + audio.currentDevice());
                }
            }
            case "device_prev" -> {
                if (audio != null) {
                    audio.cycleDevice(-1);
                    scene.touch();
                    setStatus(player, "Peripherique: " + audio.currentDevice());
                }
            }
            case "audio_toggle" -> {
                scene.data().audio.enabled = !scene.data().audio.enabled;
                // Disabling capture also releases the DJ link, and every player gets the new DJ
                // state.
                if (!scene.data().audio.enabled) {
                    resetDjStream();
                }
                scene.touch();
                broadcastDjState();
                setStatus(player, scene.data().audio.enabled ? "Capture audio activee" : "Capture audio coupee");
            }
            case "delay_delta" -> {
                scene.data().audio.lightDelayMs = AudioSettings.normalizeDelayMs(scene.data().audio.lightDelayMs + payload.value());
                scene.touch();
                setStatus(player, "Sync lumieres: " + scene.data().audio.lightDelayMs + " ms (" + scene.data().audio.delayTicks() + " ticks)");
            }
            case "sensitivity_delta" -> {
                double sens = scene.data().audio.sensitivity;
                int sensSteps = payload.value() == 0 ? 1 : payload.value();
                // Steps of 0.2 within 0.6..6.0; a zero value counts as one step, so 1.0 with -3
                // gives 0.4 and is clamped to 0.6.
                scene.data().audio.sensitivity = Math.max(0.6, Math.min(6.0, sens + sensSteps * 0.2));
                scene.touch();
                setStatus(player, "Sensibilite " + (Math.round(scene.data().audio.sensitivity * 10.0) / 10.0) + " (plus bas = plus sensible)");
            }
            case "min_interval_delta" -> {
                double ms = scene.data().audio.minIntervalMs;
                int msSteps = payload.value() == 0 ? 1 : payload.value();
                // Steps of 10 ms within 80..600, rounded back to an int.
                scene.data().audio.minIntervalMs = (int) Math.round(Math.max(80.0, Math.min(600.0, ms + msSteps * 10.0)));
                scene.touch();
                setStatus(player, "Intervalle mini " + scene.data().audio.minIntervalMs + " ms (bas = kicks rapides)");
            }
            case "gain_delta" -> {
                double gain = scene.data().audio.gain;
                int gainSteps = payload.value() == 0 ? 1 : payload.value();
                // Steps of 0.1 within 0..4; the status rounds to one decimal.
                scene.data().audio.gain = Math.max(0.0, Math.min(4.0, gain + gainSteps * 0.1));
                scene.touch();
                setStatus(player, "Gain audio " + (Math.round(scene.data().audio.gain * 10.0) / 10.0));
            }
            case "detect_defaults" -> {
                scene.data().audio.sensitivity = AudioSettings.DEFAULT_SENSITIVITY;
                scene.data().audio.minIntervalMs = AudioSettings.DEFAULT_MIN_INTERVAL_MS;
                scene.data().audio.gain = AudioSettings.DEFAULT_GAIN;
                scene.data().audio.lightDelayMs = AudioSettings.DEFAULT_LIGHT_DELAY_MS;
                scene.touch();
                setStatus(player, "Detection audio et delai lumieres: valeurs par defaut");
            }
            default -> setStatus(player, "Action inconnue: " + action);
        }
        // Flash actions report active id 0; other actions report the selected light id, or 0 when
        // none was found.
        send(player, "desk", pos, action.startsWith("flash_") ? 0 : active == null ? 0 : active.id, STATUS.getOrDefault(player.getUUID(), "Pret."));
    }

    /**
     * Light editor: the light is found by the player's dimension and the block position, and the
     * actions match the desk's light cases, with "test" in place of "test_light".
     */
    private static void handleLightAction(ServerPlayer player, BlockPos pos, DeskActionC2S payload) {
        String dim = player.level().dimension().identifier().toString();
        LightSpec light = scene.findLightAt(dim, pos);
        if (light == null) {
            return;
        }
        String action = payload.action();
        if ("close".equals(action)) {
            return;
        }
        if ("id_delta".equals(action)) {
            changeLightId(player, light, payload.value());
        } else if ("group_next".equals(action)) {
            light.group = nextGroup(light.groupOrDefault());
            scene.touch();
            setStatus(player, "Groupe " + light.group);
        } else if ("color_next".equals(action)) {
            light.color = LightColor.next(light.color);
            light.rgb = -1;
            light.rainbow = false;
            scene.touch();
            scene.updateLoadedLight(light);
            setStatus(player, "Couleur " + LightColor.byIndex(light.color).label());
        } else if ("rainbow_toggle".equals(action)) {
            light.rainbow = !light.rainbow;
            scene.touch();
            scene.updateLoadedLight(light);
            setStatus(player, light.rainbow ? "Lumiere #" + light.id + " : Rainbow ON" : "Lumiere #" + light.id + " : couleur fixe");
        } else if ("pattern_next".equals(action)) {
            // Lights cycle the shared Pattern list with wrap-around, the same as beams and addons.
            light.pattern = Pattern.VALUES[(Pattern.byName(light.pattern).ordinal() + 1) % Pattern.VALUES.length].name();
            scene.touch();
            setStatus(player, "Motif " + Pattern.byName(light.pattern).label());
        } else if ("mode_next".equals(action)) {
            light.mode = light.modeValue().next().name();
            scene.touch();
            setStatus(player, "Mode " + light.modeValue().label());
        } else if ("test".equals(action)) {
            show.testLight(player.level().getServer(), light);
            setStatus(player, "Test lumiere #" + light.id);
        } else if ("aim_yaw".equals(action)) {
            light.aimYaw = Math.floorMod(light.aimYaw + (payload.value() == 0 ? 1 : payload.value()), 16);
            scene.touch();
            scene.updateLoadedLight(light);
            setStatus(player, "Lumiere #" + light.id + " orientation "
                    + Math.round(light.aimYaw * 22.5) + " deg");
        } else if ("aim_pitch".equals(action)) {
            light.aimPitch = clamp(light.aimPitch + (payload.value() == 0 ? 1 : payload.value()), LightSpec.MIN_PITCH, LightSpec.MAX_PITCH);
            scene.touch();
            scene.updateLoadedLight(light);
            setStatus(player, "Lumiere #" + light.id + " inclinaison "
                    + LightSpec.pitchDegrees(light.aimPitch) + " deg");
        } else if ("radius_delta".equals(action)) {
            light.lightRadius = LightRange.stepRadius(light.lightRadius, payload.value());
            scene.touch();
            scene.updateLoadedLight(light);
            setStatus(player, "Lumiere #" + light.id + " rayon " + Math.round(light.lightRadius) + " blocs");
        } else if ("intensity_delta".equals(action)) {
            light.lightIntensity = LightRange.stepIntensity(light.lightIntensity, payload.value());
            scene.touch();
            scene.updateLoadedLight(light);
            setStatus(player, "Lumiere #" + light.id + " intensite "
                    + Math.round(light.lightIntensity * 100.0) + "%");
        } else {
            setStatus(player, "Action inconnue: " + action);
        }
        send(player, "light", pos, light.id, STATUS.getOrDefault(player.getUUID(), "Pret."));
    }

    /**
     * Laser editor with an id uniqueness check. Spread and range changes are passed to dedicated
     * scene update methods instead of updateLoadedLaser.
     */
    private static void handleLaserAction(ServerPlayer player, BlockPos pos, DeskActionC2S payload) {
        String dim = player.level().dimension().identifier().toString();
        LaserSpec laser = scene.findLaserAt(dim, pos);
        if (laser == null) {
            return;
        }
        String action = payload.action();
        if ("close".equals(action)) {
            return;
        }
        switch (action) {
            case "id_delta" -> {
                int next = clamp(laser.id + payload.value(), 1, 999);
                LaserSpec existing = scene.findLaser(next);
                if (existing != null && existing != laser) {
                    setStatus(player, "ID laser deja utilise");
                } else {
                    laser.id = next;
                    scene.touch();
                    scene.updateLoadedLaser(laser);
                    setStatus(player, "Laser #" + laser.id);
                }
            }
            case "group_next" -> {
                laser.group = nextGroup(laser.groupOrDefault());
                scene.touch();
                setStatus(player, "Groupe " + laser.group);
            }
            case "color_next" -> {
                laser.color = LightColor.next(laser.color);
                laser.rgb = -1;
                laser.rainbow = false;
                scene.touch();
                scene.updateLoadedLaser(laser);
                setStatus(player, "Couleur " + LightColor.byIndex(laser.color).label());
            }
            case "rainbow_toggle" -> {
                laser.rainbow = !laser.rainbow;
                scene.touch();
                scene.updateLoadedLaser(laser);
                setStatus(player, laser.rainbow ? "Laser #" + laser.id + " : Rainbow ON" : "Laser #" + laser.id + " : couleur fixe");
            }
            case "pattern_next" -> {
                // Lasers use their own pattern type's next(), unlike lights, which step through
                // Pattern.VALUES.
                laser.pattern = laser.patternValue().next().name();
                scene.touch();
                scene.updateLoadedLaser(laser);
                setStatus(player, "Motif " + laser.patternValue().label());
            }
            case "mode_next" -> {
                laser.mode = laser.modeValue().next().name();
                scene.touch();
                setStatus(player, "Mode " + laser.modeValue().label());
            }
            case "spread_delta" -> {
                laser.spread = BeamSpread.step(laser.spread, payload.value());
                scene.touch();
                scene.updateLoadedLaserSpread(laser);
                setStatus(player, "Laser #" + laser.id + " diametre " + laser.diameterCm() + " cm");
            }
            case "range_delta" -> {
                laser.range = BeamRange.step(laser.range, payload.value());
                scene.touch();
                scene.updateLoadedLaserRange(laser);
                setStatus(player, "Laser #" + laser.id + " portee " + Math.round(laser.range) + " blocs");
            }
            case "test" -> {
                show.testLaser(player.level().getServer(), laser);
                setStatus(player, "Test laser #" + laser.id);
            }
            case "toggle" -> {
                laser.enabled = !laser.enabled;
                scene.touch();
                scene.updateLoadedLaser(laser);
                setStatus(player, laser.enabled ? "Laser active" : "Laser coupe");
            }
            case "radius_delta" -> {
                laser.lightRadius = LightRange.stepRadius(laser.lightRadius, payload.value());
                scene.touch();
                scene.updateLoadedLaser(laser);
                setStatus(player, "Laser #" + laser.id + " rayon " + Math.round(laser.lightRadius) + " blocs");
            }
            case "intensity_delta" -> {
                laser.lightIntensity = LightRange.stepIntensity(laser.lightIntensity, payload.value());
                scene.touch();
                scene.updateLoadedLaser(laser);
                setStatus(player, "Laser #" + laser.id + " intensite "
                        + Math.round(laser.lightIntensity * 100.0) + "%");
            }
            default -> setStatus(player, "Action inconnue: " + action);
        }
        send(player, "laser", pos, laser.id, STATUS.getOrDefault(player.getUUID(), "Pret."));
    }

    /**
     * Moving-head editor built like the laser one, including separate scene updates for spread and
     * range.
     */
    private static void handleMovingHeadAction(ServerPlayer player, BlockPos pos, DeskActionC2S payload) {
        String dim = player.level().dimension().identifier().toString();
        MovingHeadSpec head = scene.findMovingHeadAt(dim, pos);
        if (head == null) {
            return;
        }
        String action = payload.action();
        if ("close".equals(action)) {
            return;
        }
        switch (action) {
            case "id_delta" -> {
                int next = clamp(head.id + payload.value(), 1, 999);
                MovingHeadSpec existing = scene.findMovingHead(next);
                if (existing != null && existing != head) {
                    setStatus(player, "ID tete mobile deja utilise");
                } else {
                    head.id = next;
                    scene.touch();
                    scene.updateLoadedMovingHead(head);
                    setStatus(player, "Tete mobile #" + head.id);
                }
            }
            case "group_next" -> {
                head.group = nextGroup(head.groupOrDefault());
                scene.touch();
                setStatus(player, "Groupe " + head.group);
            }
            case "color_next" -> {
                head.color = LightColor.next(head.color);
                head.rgb = -1;
                head.rainbow = false;
                scene.touch();
                scene.updateLoadedMovingHead(head);
                setStatus(player, "Couleur " + LightColor.byIndex(head.color).label());
            }
            case "rainbow_toggle" -> {
                head.rainbow = !head.rainbow;
                scene.touch();
                scene.updateLoadedMovingHead(head);
                setStatus(player, head.rainbow ? "Tete mobile #" + head.id + " : Rainbow ON" : "Tete mobile #" + head.id + " : couleur fixe");
            }
            case "pattern_next" -> {
                head.pattern = head.patternValue().next().name();
                scene.touch();
                scene.updateLoadedMovingHead(head);
                setStatus(player, "Motif " + head.patternValue().label());
            }
            case "mode_next" -> {
                head.mode = head.modeValue().next().name();
                scene.touch();
                setStatus(player, "Mode " + head.modeValue().label());
            }
            case "spread_delta" -> {
                head.spread = BeamSpread.step(head.spread, payload.value());
                scene.touch();
                scene.updateLoadedMovingHeadSpread(head);
                setStatus(player, "Tete mobile #" + head.id + " diametre " + head.diameterCm() + " cm");
            }
            case "range_delta" -> {
                head.range = BeamRange.step(head.range, payload.value());
                scene.touch();
                scene.updateLoadedMovingHeadRange(head);
                setStatus(player, "Tete mobile #" + head.id + " portee " + Math.round(head.range) + " blocs");
            }
            case "test" -> {
                show.testMovingHead(player.level().getServer(), head);
                setStatus(player, "Test tete mobile #" + head.id);
            }
            case "toggle" -> {
                head.enabled = !head.enabled;
                scene.touch();
                scene.updateLoadedMovingHead(head);
                setStatus(player, head.enabled ? "Tete mobile activee" : "Tete mobile coupee");
            }
            case "radius_delta" -> {
                head.lightRadius = LightRange.stepRadius(head.lightRadius, payload.value());
                scene.touch();
                scene.updateLoadedMovingHead(head);
                setStatus(player, "Tete mobile #" + head.id + " rayon " + Math.round(head.lightRadius) + " blocs");
            }
            case "intensity_delta" -> {
                head.lightIntensity = LightRange.stepIntensity(head.lightIntensity, payload.value());
                scene.touch();
                scene.updateLoadedMovingHead(head);
                setStatus(player, "Tete mobile #" + head.id + " intensite "
                        + Math.round(head.lightIntensity * 100.0) + "%");
            }
            default -> setStatus(player, "Action inconnue: " + action);
        }
        send(player, "moving_head", pos, head.id, STATUS.getOrDefault(player.getUUID(), "Pret."));
    }

    /**
     * Speaker editor: range and volume are written to every speaker on the same bus, while zone
     * and on/off change only this speaker. Each change is followed by SvcOutput.sync with the
     * whole scene.
     */
    private static void handleSpeakerAction(ServerPlayer player, BlockPos pos, DeskActionC2S payload) {
        String dim = player.level().dimension().identifier().toString();
        SpeakerSpec speaker = scene.findSpeakerAt(dim, pos);
        if (speaker == null) {
            return;
        }
        String action = payload.action();
        if ("close".equals(action)) {
            return;
        }
        switch (action) {
            case "id_delta" -> {
                int next = clamp(speaker.id + payload.value(), 1, 999);
                SpeakerSpec existing = scene.findSpeaker(next);
                if (existing != null && existing != speaker) {
                    setStatus(player, "ID d'enceinte deja utilise");
                } else {
                    speaker.id = next;
                    scene.touch();
                    scene.updateLoadedSpeaker(speaker);
                    setStatus(player, "Enceinte #" + speaker.id);
                }
            }
            case "range_delta" -> {
                // Portee commune a toutes les enceintes du bus.
                double range = SpeakerBus.clampRange(speaker.range + payload.value());
                for (SpeakerSpec other : speakerBusMembers(speaker)) {
                    other.range = range;
                }
                scene.touch();
                SvcOutput.sync(player.level().getServer(), scene.data());
                setStatus(player, "Portee zone: " + (int) range + " blocs");
            }
            case "volume_delta" -> {
                SpeakerBus.Layout bus = speakerBusLayout(speaker);
                // Volume starts from the bus value when there is one and the step is in percent,
                // so 0.5 with +10 gives 0.6 before clamping.
                double current = bus == null ? speaker.volume : bus.volume();
                double volume = SpeakerBus.clampVolume(current + payload.value() / 100.0);
                for (SpeakerSpec other : speakerBusMembers(speaker)) {
                    other.volume = volume;
                }
                scene.touch();
                SvcOutput.sync(player.level().getServer(), scene.data());
                setStatus(player, "Volume zone: " + Math.round(volume * 100.0) + "%");
            }
            case "zone_next" -> {
                speaker.zone = speaker.nextZone();
                scene.touch();
                SvcOutput.sync(player.level().getServer(), scene.data());
                setStatus(player, "Zone audio: " + speaker.zoneOrDefault());
            }
            case "toggle" -> {
                speaker.enabled = !speaker.enabled;
                scene.touch();
                SvcOutput.sync(player.level().getServer(), scene.data());
                setStatus(player, speaker.enabled ? "Enceinte activee" : "Enceinte coupee");
            }
            default -> setStatus(player, "Action inconnue: " + action);
        }
        send(player, "speaker", pos, speaker.id, STATUS.getOrDefault(player.getUUID(), "Pret."));
    }

    /**
     * Recomputes the bus layouts from the current speaker list and returns the first one that
     * contains this speaker's key, or null.
     */
    private static SpeakerBus.Layout speakerBusLayout(SpeakerSpec speaker) {
        for (SpeakerBus.Layout bus : SpeakerBus.layouts(scene.data().speakers)) {
            if (bus.contains(speaker.key())) {
                return bus;
            }
        }
        return null;
    }

    /**
     * A speaker with no bus is its own only member; null entries in the scene list are skipped.
     */
    private static List<SpeakerSpec> speakerBusMembers(SpeakerSpec speaker) {
        SpeakerBus.Layout bus = speakerBusLayout(speaker);
        if (bus == null) {
            return List.of(speaker);
        }
        List<SpeakerSpec> members = new ArrayList<>();
        for (SpeakerSpec other : scene.data().speakers) {
            if (other != null && bus.contains(other.key())) {
                members.add(other);
            }
        }
        return members;
    }

    /**
     * Shared by the desk and the light editor: clamps to 1..999 and refuses an id held by another
     * light, reporting which number is taken.
     */
    private static void changeLightId(ServerPlayer player, LightSpec light, int delta) {
        int next = clamp(light.id + delta, 1, 999);
        LightSpec existing = scene.findLight(next);
        if (existing != null && existing != light) {
            setStatus(player, "ID " + next + " deja utilise");
            return;
        }
        light.id = next;
        scene.touch();
        scene.updateLoadedLight(light);
        setStatus(player, "Lumiere #" + light.id);
    }

    /** Source audio choisie depuis la console ("SERVER" = PC serveur, "CLIENT" = le PC du DJ). */
    public static boolean setSource(String source) {
        if (scene == null) {
            return false;
        }
        ShowData data = scene.data();
        data.audio.source = "CLIENT".equalsIgnoreCase(source) ? "CLIENT" : "SERVER";
        if ("CLIENT".equals(data.audio.source)) {
            data.audio.enabled = true;
        }
        resetDjStream();
        scene.touch();
        if (audio != null) {
            audio.restart();
        }
        broadcastDjState();
        return true;
    }

    /**
     * Sends the same source/enabled packet to every online player.
     */
    private static void broadcastDjState() {
        if (server == null || scene == null) {
            return;
        }
        ShowData data = scene.data();
        DjStateS2C packet = new DjStateS2C("CLIENT".equals(data.audio.source), data.audio.enabled);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Networking.send(player, packet);
        }
    }

    /**
     * Accepts a DJ audio frame only in CLIENT mode with audio enabled, from a player with the
     * gamemaster permission. The frame must come from the current streamer, or from anyone once
     * the streamer has been silent for one second, and must be bound to a laptop.
     */
    public static void handleDjAudio(ServerPlayer player, DjAudioC2S payload) {
        if (scene == null || audio == null) {
            return;
        }
        ShowData data = scene.data();
        if (!"CLIENT".equals(data.audio.source) || !data.audio.enabled) {
            return;
        }
        if (!canUseDesk(player)) {
            return;
        }
        long target = payload.targetPos();
        long now = System.currentTimeMillis();
        UUID uuid = player.getUUID();
        // Un autre DJ a envoye une trame il y a moins d'une seconde : il garde la main.
        if (djStreamer != null && !djStreamer.equals(uuid) && now - djStreamerLast < 1000L) {
            return;
        }
        String dim = player.level().dimension().identifier().toString();
        // A new streamer or a new target must either match the player's open desk session or point
        // at a loaded laptop block before the link is bound.
        if (!(uuid.equals(djStreamer) && target == djStreamTarget)) {
            // Nouvelle console : session ouverte dessus, ou console presente a cette position.
            BlockPos pos = BlockPos.of(target);
            boolean session = Long.valueOf(target).equals(DESK_SESSIONS.get(uuid));
            if (!session && (!player.level().isLoaded(pos)
                    || player.level().getBlockState(pos).getBlock() != ModRegistry.LAPTOP)) {
                return;
            }
            djStreamTarget = target;
            // With a session the stored session dimension is used, falling back to the player's
            // current one.
            djStreamDim = session ? DESK_DIMENSIONS.getOrDefault(uuid, dim) : dim;
        } else if (dim.equals(djStreamDim)) {
            // Console retiree pendant le flux : le lien est relache.
            BlockPos pos = BlockPos.of(target);
            // Checked only in a loaded chunk of the bound dimension, so an unloaded console keeps
            // the link.
            if (player.level().isLoaded(pos) && player.level().getBlockState(pos).getBlock() != ModRegistry.LAPTOP) {
                resetDjStream();
                return;
            }
        }

        // Trame PCM 16 bits little-endian de 960 echantillons.
        byte[] pcm = payload.pcm();
        // Exactly 960 samples of 2 bytes each (1920 bytes); any other size is dropped.
        if (pcm == null || pcm.length != 1920) {
            return;
        }
        short[] samples = new short[960];
        for (int i = 0; i < samples.length; i++) {
            // The low byte is masked to stay unsigned and the high byte keeps its sign, so 0x34,
            // 0x12 gives 4660 and 0xFF, 0xFF gives -1.
            samples[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
        }
        // The streamer and time are recorded only after a frame passes every check.
        djStreamer = uuid;
        djStreamerLast = now;
        audio.acceptRemoteFrame(samples);
    }

    /** Relache le lien de streaming DJ. */
    private static void resetDjStream() {
        djStreamer = null;
        djStreamerLast = 0L;
        djStreamTarget = 0L;
        djStreamDim = "";
    }

    /**
     * Imports scene JSON from a laptop within 12 blocks, for players with the gamemaster
     * permission. The scene is reapplied even when lastError is set, and that case is reported as
     * held in memory but not saved; an exception leaves only an error status.
     */
    public static void handleImport(ServerPlayer player, ImportJsonC2S payload) {
        if (scene == null) {
            return;
        }
        BlockPos pos = BlockPos.of(payload.targetPos());
        if (!canUseDesk(player) || player.blockPosition().distSqr(pos) > 144.0D || player.level().getBlockState(pos).getBlock() != ModRegistry.LAPTOP) {
            return;
        }
        try {
            scene.importJson(payload.json());
            // Import explicite : la scene est reappliquee a tous les blocs charges.
            afterSceneReload();
            String err = scene.lastError();
            setStatus(player, err.isEmpty()
                    ? "Import OK: " + scene.data().lights.size() + " lumieres, " + scene.data().speakers.size()
                    + " enceintes, " + scene.data().lasers.size() + " lasers, " + scene.data().movingHeads.size()
                    + " tetes, " + scene.data().beams.size() + " projecteurs, " + scene.data().flashes.size()
                    + " flashs muraux, " + scene.data().addons.size() + " accessoires"
                    : "ERREUR import (en memoire, non sauve): " + err);
        } catch (Exception exception) {
            setStatus(player, "ERREUR import: " + exception.getMessage());
        }
        sendDesk(player, pos, STATUS.getOrDefault(player.getUUID(), "Pret."));
    }

    // === Mode live (performance) ===

    public static void handleLiveAction(ServerPlayer player, LiveActionC2S payload) {
        if (scene == null || player == null || payload == null) {
            return;
        }
        if (!canUseDesk(player)) {
            player.sendSystemMessage(Component.literal("Mode live reserve aux operateurs (niveau 2)."));
            return;
        }
        ShowData data = scene.data();
        LiveData live = data.live;
        String action = payload.action() == null ? "" : payload.action();
        String status;
        try {
            status = switch (action) {
                case "slot_select" -> {
                    // floorMod keeps any slot index within 0..SLOT_COUNT-1, so -1 selects the last
                    // slot.
                    live.activeSlot = Math.floorMod(payload.a(), LiveData.SLOT_COUNT);
                    scene.touch();
                    yield "Slot " + (live.activeSlot + 1) + " : " + live.slot(live.activeSlot).summary();
                }
                case "slot_prev" -> {
                    live.activeSlot = Math.floorMod(live.activeSlot - 1, LiveData.SLOT_COUNT);
                    scene.touch();
                    yield "Slot " + (live.activeSlot + 1) + " : " + live.slot(live.activeSlot).summary();
                }
                case "slot_next" -> {
                    live.activeSlot = Math.floorMod(live.activeSlot + 1, LiveData.SLOT_COUNT);
                    scene.touch();
                    yield "Slot " + (live.activeSlot + 1) + " : " + live.slot(live.activeSlot).summary();
                }
                case "slot_trigger" -> triggerSlot(Math.floorMod(payload.a(), LiveData.SLOT_COUNT), null);
                case "id_apply" -> {
                    // Applies the active slot to one light id clamped to 1..999, without storing
                    // it as the slot's target.
                    int id = Math.max(1, Math.min(999, payload.a()));
                    yield applyLiveSlot(live.slot(live.activeSlot), "light:" + id);
                }
                case "apply_block" -> {
                    BlockPos pos = BlockPos.of(payload.pos());
                    // Squared distance 4096 is 64 blocks, wider than the 12-block editor limit.
                    if (player.blockPosition().distSqr(pos) > 4096.0D) {
                        yield "Bloc trop loin";
                    }
                    yield applyLiveBlock(player, pos, requestedSlot(payload, live));
                }
                // A zero b counts as +1 for the cycling actions.
                case "slot_effect" -> cycleSlotEffect(requestedSlot(payload, live), payload.b() == 0 ? 1 : payload.b());
                case "slot_mode" -> cycleSlotMode(requestedSlot(payload, live), payload.b() == 0 ? 1 : payload.b());
                case "slot_pattern" -> assignSlotPattern(requestedSlot(payload, live), payload.text());
                case "slot_color" -> cycleSlotColor(requestedSlot(payload, live), payload.b() == 0 ? 1 : payload.b());
                case "slot_target_set" -> {
                    int slotIndex = requestedSlot(payload, live);
                    // The typed target is normalized and must exist in the scene before it
                    // replaces the slot's target.
                    String typed = LiveTarget.normalize(payload.text());
                    if (!LiveTarget.isAvailable(data, typed)) {
                        yield "Cible absente : " + LiveTarget.label(typed);
                    }
                    LiveSlot slot = live.slot(slotIndex);
                    slot.target = typed;
                    slot.baseTarget = "";
                    slot.normalize();
                    live.activeSlot = slotIndex;
                    scene.touch();
                    yield applyLiveSlot(slot, typed);
                }
                case "slot_id" -> cycleSlotId(requestedSlot(payload, live), payload.b() == 0 ? 1 : payload.b());
                case "slot_device_toggle", "slot_devices_all", "slot_devices_clear" -> editSlotDevices(
                        requestedSlot(payload, live), action, payload.text());
                case "hud_toggle" -> {
                    live.hudEnabled = !live.hudEnabled;
                    scene.touch();
                    yield live.hudEnabled ? "HUD LIVE visible pour les operateurs" : "HUD LIVE masque";
                }
                case "next_effect" -> cycleSlotEffect(live.activeSlot, 1);
                case "next_color" -> cycleSlotColor(live.activeSlot, 1);
                case "slot_name" -> {
                    LiveSlot slot = live.slot(live.activeSlot);
                    slot.name = payload.text();
                    slot.normalize();
                    scene.touch();
                    yield "Slot " + (live.activeSlot + 1) + " : " + slot.summary();
                }
                // Un JSON malforme leve une JsonSyntaxException, attrapee plus bas.
                case "slot_update" -> {
                    // Replaces the active slot with the client's JSON; a missing target defaults
                    // to "all".
                    LiveSlot slot = LIVE_GSON.fromJson(payload.text(), LiveSlot.class);
                    if (slot == null) {
                        yield "Slot invalide";
                    }
                    slot.target = slot.target == null ? "all" : slot.target;
                    slot.normalize();
                    live.slots.set(live.activeSlot, slot);
                    scene.touch();
                    yield "Slot " + (live.activeSlot + 1) + " : " + slot.summary();
                }
                case "slot_capture" -> {
                    int slotIndex = payload.a() >= 0 && payload.a() < LiveData.SLOT_COUNT ? payload.a() : live.activeSlot;
                    LiveSlot slot = live.slot(slotIndex);
                    captureInto(slot);
                    scene.touch();
                    yield "Slot " + (slotIndex + 1) + " capture : " + slot.summary();
                }
                case "tap_tempo" -> {
                    // Tap tempo is clamped to 60..200, a narrower range than the desk's 40..220.
                    int tappedBpm = Math.max(60, Math.min(200, payload.a()));
                    data.bpm = tappedBpm;
                    scene.touch();
                    yield "Tap tempo : " + tappedBpm + " BPM";
                }
                case "blackout_toggle" -> {
                    String message;
                    // One key toggles: an active blackout is cleared, otherwise a blackout starts.
                    if (show != null && show.isBlackout()) {
                        show.clearBlackout(server);
                        message = "Rappel apres blackout";
                    } else if (show != null) {
                        show.blackout(server);
                        message = "BLACKOUT - rappel avec la meme touche";
                    } else {
                        message = "Show indisponible";
                    }
                    player.sendSystemMessage(Component.literal(message));
                    yield message;
                }
                case "pad_page" -> {
                    // a is a page step, and floorMod wraps it within PAD_PAGES.
                    live.padPage = Math.floorMod(live.padPage + payload.a(), LiveData.PAD_PAGES);
                    scene.touch();
                    yield "Pads page " + (live.padPage + 1) + "/4";
                }
                // Pads are applied directly and do not change the active slot.
                case "pad_trigger" -> applyLiveSlot(live.pad(payload.a()), null);
                case "pad_assign" -> {
                    int pad = Math.floorMod(payload.a(), LiveData.PAD_COUNT);
                    // The pad gets a copy of the slot, so later edits to the slot leave the pad
                    // unchanged.
                    LiveSlot snapshot = live.slot(Math.floorMod(payload.b(), LiveData.SLOT_COUNT)).copy();
                    snapshot.name = "Pad " + (pad + 1) + " - " + snapshot.name;
                    snapshot.normalize();
                    live.pads.set(pad, snapshot);
                    scene.touch();
                    yield "Pad " + (pad + 1) + " = " + snapshot.summary();
                }
                case "pad_swap" -> {
                    int first = Math.floorMod(payload.a(), LiveData.PAD_COUNT);
                    int second = Math.floorMod(payload.b(), LiveData.PAD_COUNT);
                    LiveSlot buffer = live.pads.get(first);
                    live.pads.set(first, live.pads.get(second));
                    live.pads.set(second, buffer);
                    scene.touch();
                    yield "Pads " + (first + 1) + " <-> " + (second + 1);
                }
                case "pad_capture" -> {
                    int pad = Math.floorMod(payload.a(), LiveData.PAD_COUNT);
                    LiveSlot slot = live.pad(pad);
                    captureInto(slot);
                    scene.touch();
                    yield "Pad " + (pad + 1) + " capture : " + slot.summary();
                }
                case "pad_clear" -> {
                    int pad = Math.floorMod(payload.a(), LiveData.PAD_COUNT);
                    LiveSlot slot = live.pad(pad);
                    // A cleared pad goes back to the OFF effect on "all", with no palette or RGB
                    // and a default name.
                    slot.effect = Pattern.OFF.name();
                    slot.palette = "";
                    slot.rgb = -1;
                    slot.target = "all";
                    slot.baseTarget = "";
                    slot.name = "Pad " + (pad + 1);
                    slot.normalize();
                    scene.touch();
                    yield "Pad " + (pad + 1) + " vide";
                }
                case "pattern_play" -> playNamedPattern(payload.text());
                case "pattern_stop" -> {
                    if (show != null) {
                        show.stopPattern(server);
                    }
                    yield "Pattern perso arrete";
                }
                case "pattern_preview" -> previewPattern(payload.text());
                case "pattern_save" -> savePattern(payload.text());
                case "pattern_delete" -> deletePattern(payload.text());
                default -> {
                    // "group_all" targets everything, a valid group name becomes a "group:"
                    // target, and anything else is reported as unknown.
                    if (action.startsWith("group_")) {
                        String group = action.substring("group_".length());
                        if ("all".equals(group)) {
                            yield triggerSlot(live.activeSlot, "all");
                        }
                        if (ShowGroup.isValid(group)) {
                            yield triggerSlot(live.activeSlot, "group:" + ShowGroup.lower(group));
                        }
                        yield "Groupe inconnu : " + group;
                    }
                    yield "Action live inconnue : " + action;
                }
            };
        } catch (JsonSyntaxException | IllegalArgumentException exception) {
            status = "Action live invalide : " + exception.getMessage();
        }
        setStatus(player, status);
        broadcastLiveState(server);
    }

    /** Active le slot (0-7) et l'applique, sur sa cible ou sur une cible donnee. */
    private static String triggerSlot(int index, String customTarget) {
        ShowData data = scene.data();
        int safe = Math.floorMod(index, LiveData.SLOT_COUNT);
        data.live.activeSlot = safe;
        return applyLiveSlot(data.live.slot(safe), customTarget);
    }

    /** Applique un slot sur sa cible (ou une cible ad hoc), via le moteur de spectacle. */
    private static String applyLiveSlot(LiveSlot slot, String targetOverride) {
        if (slot == null || show == null) {
            return "Show indisponible";
        }
        // A non-blank override wins over the slot's own target.
        String target = targetOverride == null || targetOverride.isBlank()
                ? LiveTarget.normalize(slot.target)
                : LiveTarget.normalize(targetOverride);
        CustomPattern pattern = slot.patternValue() == null ? scene.data().live.pattern(slot.effect) : null;
        if (pattern != null) {
            show.playPattern(server, pattern, "all", slot.trigger);
            return "Pattern " + pattern.label() + " -> pistes du pattern  |  " + slot.triggerLabel();
        }
        // Un slot leve le blackout et arrete tout pattern perso en cours.
        if (show.isBlackout()) {
            show.clearBlackout(server);
        }
        show.stopPattern(server);
        applyEffectToTarget(scene.data(), target, slot, server);
        scene.touch();
        show.testTarget(server, target);
        return slot.effectLabel() + " -> " + LiveTarget.label(target) + "  " + slot.colorLabel();
    }

    /** Ecrit l'effet d'un slot dans l'etat de la scene pour les cibles persistables, puis l'applique aux appareils. */
    private static void applyEffectToTarget(ShowData data, String target, LiveSlot slot, MinecraftServer server) {
        Pattern pattern = slot.effectivePattern();
        // Seules ces cibles sont enregistrees dans la scene.
        boolean persistent = "all".equals(target)
                || target.startsWith("group:")
                || target.startsWith("kind:light")
                || target.startsWith("kind:beam")
                || target.startsWith("kind:addon")
                || target.startsWith("light:")
                || target.startsWith("beam:")
                || target.startsWith("addon:")
                || target.startsWith("set:");
        if (persistent) {
            data.applyLiveTarget(target, pattern, slot.rgb, slot.palette, slot.trigger);
        }
        if (show != null) {
            show.applyLiveFixtures(target, pattern, liveColor(slot), "RGB".equalsIgnoreCase(slot.palette),
                    slot.trigger);
            show.applyLiveFlashes(target, pattern, slot.trigger, server);
        }
    }

    /** Couleur d'un slot pour les appareils, -1 si aucune couleur fixe n'est choisie. */
    private static int liveColor(LiveSlot slot) {
        if (slot.rgb >= 0) {
            return slot.rgb & 0xFFFFFF;
        }
        FxPalette palette = FxPalette.byName(slot.palette);
        if (palette != null && palette != FxPalette.RGB) {
            return palette.colorAt(0, 1, 0.0) & 0xFFFFFF;
        }
        return -1;
    }

    /** Slot vise par une action : celui fourni s'il est valide, sinon le slot actif. */
    private static int requestedSlot(LiveActionC2S payload, LiveData live) {
        return payload.a() >= 0 && payload.a() < LiveData.SLOT_COUNT ? payload.a() : live.activeSlot;
    }

    /** Cible l'appareil techno a cette position dans la dimension du joueur. */
    private static String applyLiveBlock(ServerPlayer player, BlockPos pos, int requestedSlot) {
        ShowData data = scene.data();
        String dim = player.level().dimension().identifier().toString();
        int slotIndex = Math.floorMod(requestedSlot, LiveData.SLOT_COUNT);
        LiveSlot slot = data.live.slot(slotIndex);
        String target = null;
        LightSpec light = scene.findLightAt(dim, pos);
        if (light != null) {
            target = "light:" + light.id;
        }
        if (target == null) {
            BeamSpec beam = scene.findBeamAt(dim, pos);
            if (beam != null) {
                target = "beam:" + beam.id;
            }
        }
        if (target == null) {
            AddonSpec addon = scene.findAddonAt(dim, pos);
            if (addon != null) {
                target = "addon:" + addon.id;
            }
        }
        if (target == null) {
            LaserSpec laser = scene.findLaserAt(dim, pos);
            if (laser != null) {
                target = "laser:" + laser.id;
            }
        }
        if (target == null) {
            FlashSpec flash = scene.findFlashAt(dim, pos);
            if (flash != null) {
                target = "flash:" + flash.id;
            }
        }
        if (target == null) {
            MovingHeadSpec head = scene.findMovingHeadAt(dim, pos);
            if (head != null) {
                target = "head:" + head.id;
            }
        }
        if (target == null) {
            return "Aucun appareil techno a cet endroit";
        }
        slot.target = target;
        slot.baseTarget = "";
        slot.normalize();
        data.live.activeSlot = slotIndex;
        scene.touch();
        return applyLiveSlot(slot, target);
    }

    /**
     * Moves the trigger |delta| % 3 steps in delta's direction, so -1 steps back once, 4 steps
     * forward once and 3 makes no change; the slot is applied in every case.
     */
    private static String cycleSlotMode(int slotIndex, int delta) {
        ShowData data = scene.data();
        LiveSlot slot = data.live.slot(slotIndex);
        int steps = Math.abs(delta) % 3;
        for (int index = 0; index < steps; index++) {
            slot.trigger = (delta < 0 ? slot.previousTrigger() : slot.nextTrigger()).name();
        }
        slot.normalize();
        data.live.activeSlot = Math.floorMod(slotIndex, LiveData.SLOT_COUNT);
        scene.touch();
        return applyLiveSlot(slot, null);
    }

    /**
     * The slot's effect becomes the custom pattern's name only if the pattern exists.
     */
    private static String assignSlotPattern(int slotIndex, String patternName) {
        ShowData data = scene.data();
        CustomPattern pattern = data.live.pattern(patternName);
        if (pattern == null) {
            return "Pattern inconnu : " + (patternName == null ? "" : patternName);
        }
        LiveSlot slot = data.live.slot(slotIndex);
        slot.effect = pattern.name;
        slot.normalize();
        data.live.activeSlot = Math.floorMod(slotIndex, LiveData.SLOT_COUNT);
        scene.touch();
        return applyLiveSlot(slot, null);
    }

    /**
     * Cycles built-in effects first, then custom patterns, in one list. An unmatched effect counts
     * as index 0, and stepping past the last custom pattern wraps to the first built-in.
     */
    private static String cycleSlotEffect(int slotIndex, int delta) {
        ShowData data = scene.data();
        LiveSlot slot = data.live.slot(slotIndex);
        // Les patterns persos entrent dans le meme cycle que les effets integres.
        List<String> order = new ArrayList<>();
        for (Pattern pattern : Pattern.VALUES) {
            order.add(pattern.name());
        }
        for (CustomPattern custom : data.live.patterns) {
            order.add(custom.name);
        }
        int current = 0;
        for (int index = 0; index < order.size(); index++) {
            if (order.get(index).equalsIgnoreCase(slot.effect)) {
                current = index;
                break;
            }
        }
        slot.effect = order.get(Math.floorMod(current + delta, order.size()));
        slot.normalize();
        data.live.activeSlot = Math.floorMod(slotIndex, LiveData.SLOT_COUNT);
        scene.touch();
        return applyLiveSlot(slot, null);
    }

    /**
     * Cycles eight palette choices, where "" means none. A slot with explicit RGB starts from
     * index 0, so +1 gives WARM, and any explicit RGB is cleared.
     */
    private static String cycleSlotColor(int slotIndex, int delta) {
        ShowData data = scene.data();
        LiveSlot slot = data.live.slot(slotIndex);
        String[] order = {"", "WARM", "COLD", "UV", "SUNSET", "CLUB", "MONO", "RGB"};
        int current = 0;
        if (slot.rgb < 0) {
            for (int index = 0; index < order.length; index++) {
                if (order[index].equalsIgnoreCase(slot.palette)) {
                    current = index;
                    break;
                }
            }
        }
        slot.palette = order[Math.floorMod(current + delta, order.length)];
        slot.rgb = -1;
        slot.normalize();
        data.live.activeSlot = Math.floorMod(slotIndex, LiveData.SLOT_COUNT);
        scene.touch();
        return applyLiveSlot(slot, null);
    }

    /** Fait defiler l'appareil cible du slot dans le catalogue des appareils. */
    private static String cycleSlotId(int slotIndex, int delta) {
        ShowData data = scene.data();
        LiveSlot slot = data.live.slot(slotIndex);
        List<String> catalog = LiveTarget.deviceCatalog(data);
        if (catalog.isEmpty()) {
            return "Aucun appareil a cibler";
        }
        int current = catalog.indexOf(slot.target);
        if (current < 0) {
            List<String> selected = LiveTarget.devices(slot.target);
            if (!selected.isEmpty()) {
                current = catalog.indexOf(selected.get(0));
            }
        }
        int next = LiveTarget.nextIndex(current, catalog.size(), delta);
        slot.target = catalog.get(next);
        slot.baseTarget = "";
        slot.normalize();
        data.live.activeSlot = Math.floorMod(slotIndex, LiveData.SLOT_COUNT);
        scene.touch();
        return applyLiveSlot(slot, null);
    }

    /** Edite la cible multi-appareils d'un slot: choisir une courte liste au lieu d'un seul numero. */
    private static String editSlotDevices(int slotIndex, String action, String token) {
        ShowData data = scene.data();
        LiveSlot slot = data.live.slot(slotIndex);
        String target;
        if ("slot_devices_clear".equals(action)) {
            target = slot.clearDeviceSelection();
        } else if ("slot_devices_all".equals(action)) {
            List<String> catalog = LiveTarget.deviceCatalog(data);
            if (catalog.isEmpty()) {
                return "Aucun appareil sur la scene";
            }
            slot.beginDeviceSelection();
            target = LiveTarget.setOf(catalog);
        } else {
            String device = LiveTarget.normalizeDevice(token);
            if (device == null) {
                return "Appareil inconnu";
            }
            if (!LiveTarget.isAvailable(data, device)) {
                return "Appareil absent : " + LiveTarget.label(device);
            }
            List<String> current = LiveTarget.devices(slot.target);
            if (current.size() == 1 && current.contains(device)) {
                return "Gardez au moins un appareil (ou EFFACER)";
            }
            slot.beginDeviceSelection();
            target = LiveTarget.toggleDevice(slot.target, device);
        }
        slot.target = target;
        slot.normalize();
        data.live.activeSlot = Math.floorMod(slotIndex, LiveData.SLOT_COUNT);
        scene.touch();
        return applyLiveSlot(slot, null);
    }

    /** Capture dans un slot l'etat actuel de sa cible. */
    private static void captureInto(LiveSlot slot) {
        FxData.Resolved resolved = resolveTarget(scene.data(), slot.target);
        if (show != null && show.activePattern() != null) {
            // Un pattern perso en cours est capture comme effet, avec la couleur de la cible.
            slot.effect = show.activePattern().name;
            if (resolved != null) {
                slot.palette = resolved.palette() == null ? "" : resolved.palette().name();
                slot.rgb = resolved.rgb();
            } else {
                slot.palette = "";
                slot.rgb = -1;
            }
        } else if (resolved != null) {
            slot.effect = resolved.effect().name();
            slot.palette = resolved.palette() == null ? "" : resolved.palette().name();
            slot.rgb = resolved.rgb();
        }
        slot.name = "Capture " + slot.effectLabel();
        slot.normalize();
    }

    /** Etat persistant applique a une cible (premier appareil correspondant). */
    private static FxData.Resolved resolveTarget(ShowData data, String target) {
        for (LightSpec light : data.lights) {
            if (LiveTarget.matches(target, "light", light.id, light.groupOrDefault())) {
                return data.fx.resolve("light", light.id, light.groupOrDefault(), light.patternValue());
            }
        }
        for (BeamSpec beam : data.beams) {
            if (LiveTarget.matches(target, "beam", beam.id, beam.groupOrDefault())) {
                return data.fx.resolve("beam", beam.id, beam.groupOrDefault(), beam.patternValue());
            }
        }
        for (AddonSpec addon : data.addons) {
            if (LiveTarget.matches(target, "addon", addon.id, addon.groupOrDefault())) {
                return data.fx.resolve("addon", addon.id, addon.groupOrDefault(), addon.patternValue());
            }
        }
        for (LaserSpec laser : data.lasers) {
            if (LiveTarget.matches(target, "laser", laser.id, laser.groupOrDefault())) {
                return data.fx.resolve("laser", laser.id, laser.groupOrDefault(), Pattern.fromBeamPattern(laser.patternValue()));
            }
        }
        for (MovingHeadSpec head : data.movingHeads) {
            if (LiveTarget.matches(target, "head", head.id, head.groupOrDefault())) {
                return data.fx.resolve("head", head.id, head.groupOrDefault(), Pattern.fromBeamPattern(head.patternValue()));
            }
        }
        return null;
    }

    /**
     * Plays a saved custom pattern on "all" without a slot trigger.
     */
    private static String playNamedPattern(String name) {
        CustomPattern pattern = scene.data().live.pattern(name);
        if (pattern == null) {
            return "Pattern perso inconnu : " + name;
        }
        if (show != null) {
            show.playPattern(server, pattern, "all");
        }
        return "Pattern " + pattern.label() + " en lecture";
    }

    /**
     * Plays the pattern parsed from the JSON without storing it.
     */
    private static String previewPattern(String json) {
        CustomPattern pattern = LIVE_GSON.fromJson(json, CustomPattern.class);
        if (pattern == null) {
            return "Pattern invalide";
        }
        pattern.normalize();
        if (show != null) {
            show.playPattern(server, pattern, "all");
        }
        return "Apercu " + pattern.label();
    }

    /**
     * A blank name gets a suggested one and built-in names are refused. The live data is backed up
     * through a JSON round trip, and the addition is rolled back when the whole scene JSON would
     * exceed 190000 characters.
     */
    private static String savePattern(String json) {
        CustomPattern pattern = LIVE_GSON.fromJson(json, CustomPattern.class);
        if (pattern == null) {
            return "Pattern invalide";
        }
        pattern.normalize();
        if (pattern.name.isBlank()) {
            pattern.name = CustomPattern.suggestName(scene.data().live.patterns);
        }
        if (CustomPattern.isReservedName(pattern.name)) {
            return "Nom reserve par un effet integre : " + pattern.name;
        }
        ShowData data = scene.data();
        LiveData backup = LiveData.fromJson(data.live.toJson());
        if (!data.live.addPattern(pattern)) {
            return "Nom reserve par un effet integre : " + pattern.name;
        }
        // Annule l'ajout si le show devient trop gros pour la console.
        if (data.toJson(false).length() > 190000) {
            data.live = backup;
            return "Pattern refuse : show trop volumineux pour la console";
        }
        scene.touch();
        return "Pattern " + pattern.name + " enregistre";
    }

    /**
     * The pattern is stopped first if it is the one playing, compared by name ignoring case.
     */
    private static String deletePattern(String name) {
        ShowData data = scene.data();
        CustomPattern pattern = data.live.pattern(name);
        if (pattern == null) {
            return "Pattern perso inconnu : " + name;
        }
        if (show != null && show.activePattern() != null
                && show.activePattern().name.equalsIgnoreCase(pattern.name)) {
            show.stopPattern(server);
        }
        data.live.removePattern(pattern.name);
        scene.touch();
        return "Pattern " + pattern.name + " supprime";
    }

    /** Envoie l'etat live (slots, ids de lumieres) a un joueur ; etat vide s'il n'est pas operateur. */
    public static void sendLiveState(ServerPlayer player) {
        if (player == null || scene == null) {
            return;
        }
        ShowData data = scene.data();
        data.live.normalize();
        if (!canUseDesk(player)) {
            Networking.send(player, new LiveStateS2C(0, 0, new int[0], List.of(), false));
            return;
        }
        List<Integer> ids = new ArrayList<>();
        for (LightSpec light : data.lights) {
            ids.add(light.id);
        }
        ids.sort(Comparator.naturalOrder());
        int[] idArray = new int[ids.size()];
        for (int index = 0; index < ids.size(); index++) {
            idArray[index] = ids.get(index);
        }
        Networking.send(player, new LiveStateS2C(
                data.live.activeSlot, data.live.padPage, idArray, new ArrayList<>(data.live.slots),
                data.live.hudEnabled));
    }

    /**
     * Each player gets a state matching their own permission, so this cannot be one shared packet.
     */
    public static void broadcastLiveState(MinecraftServer server) {
        if (server == null || scene == null) {
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sendLiveState(player);
        }
    }

    /**
     * The gamemaster permission, which the messages call operator level 2, gates consoles, live
     * mode and wall flashes.
     */
    private static boolean canUseDesk(ServerPlayer player) {
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** Etat commun apres un rechargement effectif depuis le disque (ou un import explicite). */
    private static void afterSceneReload() {
        if (server == null) {
            return;
        }
        VanillaLightFallback.reset(server);
        scene.applyAllLoaded();
        if (show != null) {
            show.resetAll(server);
        }
        if (audio != null) {
            audio.onSceneReloaded();
        }
        resetDjStream();
        broadcastDjState();
    }

    /**
     * Sends the lighting mode and the beam transparency as a float.
     */
    public static void sendLightingMode(ServerPlayer player) {
        if (player == null || scene == null) {
            return;
        }
        Networking.send(player, new LightingModeS2C(scene.data().lightingMode, (float) scene.data().beamTransparency));
    }

    private static void broadcastLightingMode(MinecraftServer server) {
        if (server == null || scene == null) {
            return;
        }
        LightingModeS2C payload = new LightingModeS2C(scene.data().lightingMode, (float) scene.data().beamTransparency);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Networking.send(player, payload);
        }
    }

    /**
     * Stores the status for the next snapshot and logs it at debug level.
     */
    private static void setStatus(ServerPlayer player, String status) {
        STATUS.put(player.getUUID(), status);
        TechnoMod.LOGGER.debug("{}: {}", player.getName().getString(), status);
    }

    private static String nextGroup(String group) {
        return ShowGroup.next(group);
    }

    /** Nombre d'appareils reellement atteints par la rotation (voir {@link RotationPlan}). */
    private static int rotatableFixtures(PatternRotation rotation) {
        return RotationPlan.count(scene.data(), rotation);
    }

    /** Premier autre groupe contenant au moins un appareil pour la rotation, sinon null. */
    private static String firstNonEmptyGroup(PatternRotation rotation) {
        String previous = rotation.groups;
        for (String group : ShowGroup.all()) {
            if (group.equals(previous)) {
                continue;
            }
            rotation.groups = group;
            if (rotatableFixtures(rotation) > 0) {
                rotation.groups = previous;
                return group;
            }
        }
        rotation.groups = previous;
        return null;
    }

    /**
     * Bounds an int inclusively, for example clamp(1005, 1, 999) gives 999.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
