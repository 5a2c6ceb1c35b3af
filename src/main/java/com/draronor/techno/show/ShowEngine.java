/*
 * Runs a server-side light show. Audio, BPM, timed and test kicks are queued, and on each tick()
 * they are drained into per-device work: delayed light states, beam frames, addon fires and
 * laser/head off timers. tick() then applies every entry that is due, emits a timed kick in
 * "TEMPS" mode, advances pattern rotation and animates lasers and moving heads every tick. Three
 * live layers sit on top of the stored device settings: a running custom preset with per-device
 * tracks, a Control-panel fixture effect, and a live blinder target. Where both apply, a preset
 * track takes priority over the fixture layer, and the fixture layer takes priority over the
 * stored pattern. Every delay is counted in tick() calls through the shared tick counter.
 */
package com.draronor.techno.show;

import com.draronor.techno.ModRegistry;
import com.draronor.techno.block.AddonLightBlock;
import com.draronor.techno.block.BeamBlock;
import com.draronor.techno.block.FlashRampBlock;
import com.draronor.techno.block.LaserBlock;
import com.draronor.techno.block.LightBlock;
import com.draronor.techno.block.MovingHeadBlock;
import com.draronor.techno.block.entity.AddonLightBlockEntity;
import com.draronor.techno.block.entity.BeamProjectorBlockEntity;
import com.draronor.techno.block.entity.FlashRampBlockEntity;
import com.draronor.techno.block.entity.LaserBlockEntity;
import com.draronor.techno.block.entity.MovingHeadBlockEntity;
import com.draronor.techno.scene.SceneStore;
import com.draronor.techno.server.FlashBlast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public final class ShowEngine {
    /**
     * AUDIO and BPM come from addKick, TIME from the TEMPS clock in tick(), and TEST from
     * testAll/testTarget. The names of AUDIO, BPM and TIME are compared with device trigger modes.
     * TEST maps to a null trigger mode, which skips that gating.
     */
    private enum EventType { AUDIO, BPM, TIME, TEST }
    /**
     * When onlyId is set, applyKick tests that single light and skips the full pass. When target
     * is set, a TEST only reaches devices matching that normalized live target.
     */
    private record PendingKick(EventType type, Integer onlyId, String target) {}
    /**
     * A delayed write to one light, found again by its key so clearStates can cancel it. color is
     * a LightColor index, or -1 to use the light's own colour when the state is applied.
     */
    private record PendingState(long due, String key, boolean on, int color) {}
    /**
     * force lets an active frame light a beam whose spec is not lit. addBeamFrame stores strobe as
     * true only when active is also true.
     */
    private record PendingBeam(long due, String key, int rgb, boolean active, boolean strobe, boolean force) {}
    private record PendingLaserOff(long due, LaserSpec spec) {}
    private record PendingHeadOff(long due, MovingHeadSpec spec) {}
    /**
     * Carries the addon spec it was scheduled with. tick() re-checks that spec's enabled flag and
     * pattern before firing, so an addon switched off in the meantime stays quiet.
     */
    private record PendingAddonFire(long due, AddonSpec spec, int rgb, int ticks, boolean strobe) {}
    private final SceneStore store;

    /**
     * How many ticks an explicitly triggered live laser or head stays lit after its kick before
     * the queued off turns it dark again.
     */
    private static final int LIVE_FIXTURE_HOLD_TICKS = 6;
    /**
     * Kicks are queued against the current tick plus a delay and drained at the start of tick(). A
     * kick added later in the same tick, such as the TIME kick, is added after that tick's drain.
     */
    private final KickQueue<PendingKick> kicks = new KickQueue<>();
    /**
     * tick() scans this whole deque and applies every entry whose due tick has passed. Entries due
     * on the same tick are applied in insertion order, so the later one wins. tick() caps the
     * deque at 6000 entries.
     */
    private final Deque<PendingState> states = new ArrayDeque<>();
    /**
     * Scanned the same way as states, applying entries in insertion order. tick() caps it at 3000
     * entries.
     */
    private final Deque<PendingBeam> beamFrames = new ArrayDeque<>();
    private final Deque<PendingLaserOff> laserOffs = new ArrayDeque<>();
    private final Deque<PendingHeadOff> headOffs = new ArrayDeque<>();
    /**
     * Handed to FxEngine.coordinates by both the light pass and the addon pass, so lights and
     * addons share one map. Beams use beamChaseIndex instead. resetAll clears both maps.
     */
    private final Map<String, Integer> chaseIndex = new HashMap<>();
    private final Map<String, Integer> beamChaseIndex = new HashMap<>();
    private final Random random = new Random();
    /**
     * Keyed like "light:3" or "beam:7". Together with fxLastRgb it records the last effect name
     * and plan colour per device, which transition() uses to decide whether to insert a crossfade.
     */
    private final Map<String, String> fxLastEffect = new HashMap<>();
    private final Map<String, Integer> fxLastRgb = new HashMap<>();
    /**
     * A List rather than a Deque, so the spam guard in applyAddons can drop index 0, the oldest
     * pending fire.
     */
    private final List<PendingAddonFire> addonFires = new ArrayList<>();
    /**
     * Counts ticks towards the next TIME kick. It goes back to 0 after each kick and whenever the
     * host mode is not TEMPS.
     */
    private int timeClock;
    // LIVE preset override
    private CustomPattern livePattern;
    private String livePatternTarget = "all";
    /**
     * Raised by one for every kick the preset accepts. livePattern.stepIndex turns it into an
     * index into each track's arrays.
     */
    private int livePatternStep;
    private String livePatternTrigger = ""; // explicit trigger for the live preset; empty = AUTO
    /**
     * -1 means no per-step random colour, so track colours are used.
     */
    private int livePatternRgb = -1;

    // Live fixture layer: the Control panel's pattern + colour pushed onto every laser / moving
    // head in the target. It is driven through the same beam evaluator (BeamMotion.aim) the
    // saved fixture patterns use, so moving patterns actually move the fixtures.
    private String liveFixtureTarget = "";
    private Pattern liveFixtureEffect;
    private int liveFixtureRgb = -1;
    private boolean liveFixtureRainbow;
    // Explicit kick trigger for the live fixture layer. Empty (AUTO) lets the per-tick loop drive
    // the fixtures continuously; a concrete trigger only fires them on that trigger's kicks.
    private String liveFixtureTrigger = "";
    /**
     * When the fixture target is a set, this holds a snapshot of its "kind:id" strings. When null,
     * membership is checked against liveFixtureTarget on every call.
     */
    private Set<String> liveFixtureDevices;

    /**
     * The live blinder layer. An empty target means no blinder is live, and an empty trigger means
     * AUTO.
     */
    private String liveFlashTarget = "";
    private String liveFlashTrigger = "";
    private Pattern liveFlashEffect = Pattern.FLASH;
    /**
     * While true, applyKick ignores every kick and updateFixtures keeps every laser and head dark.
     * clearBlackout and playPattern set it back to false.
     */
    private boolean blackout;
    private long tick;
    /**
     * Counts BPM kicks since the last resetAll and is passed to LiveFlashPolicy.fires.
     */
    private long bpmBeat;
    /**
     * rotationTicks and rotationBeats count towards the next automatic rotation. rotationSignature
     * detects when the rotation settings change.
     */
    private int rotationTicks;
    private int rotationBeats;
    private String rotationSignature = "";

    public ShowEngine(SceneStore store) { this.store = store; }

    /**
     * The order is deliberate. Kicks are drained first, so states and frames they add with delay 0
     * (due equal to the current tick) are applied later in this same call. updateFixtures runs
     * last, so its per-tick aim overrides earlier writes. Queued laser/head offs only stick for
     * fixtures the loop leaves alone, such as STROBE patterns and live fixtures on an explicit
     * trigger.
     */
    public void tick(MinecraftServer server) {
        tick++;
        kicks.drain(tick, k -> applyKick(server, k.type, k.onlyId, k.target));

        var ps = states.iterator();
        while (ps.hasNext()) {
            PendingState s = ps.next();
            // Entries that are not yet due stay in place. The iterator's remove keeps the scan
            // safe while later entries are kept.
            if (s.due > tick) continue;
            ps.remove();
            applyState(server, s);
        }

        var bf = beamFrames.iterator();
        while (bf.hasNext()) {
            PendingBeam beam = bf.next();
            if (beam.due > tick) continue;
            bf.remove();
            applyBeam(beam);
        }

        var lz = laserOffs.iterator();
        while (lz.hasNext()) {
            PendingLaserOff off = lz.next();
            if (off.due > tick) continue;
            lz.remove();
            // If the spec's dimension has no level, the off is dropped rather than retried.
            ServerLevel level = store.level(off.spec.dim);
            if (level != null) deactivateLaser(level, off.spec);
        }
        var mhr = headOffs.iterator();
        while (mhr.hasNext()) {
            PendingHeadOff off = mhr.next();
            if (off.due > tick) continue;
            mhr.remove();
            ServerLevel level = store.level(off.spec.dim);
            if (level != null) deactivateHead(level, off.spec);
        }

        var ao = addonFires.iterator();
        while (ao.hasNext()) {
            PendingAddonFire af = ao.next();
            if (af.due() > tick) continue;
            ao.remove();
            // Checks the spec captured at scheduling time, so an addon disabled or set to OFF
            // since then does not fire.
            if (af.spec().enabled && af.spec().patternValue() != Pattern.OFF)
                fireAddon(server, af.spec(), af.rgb(), af.ticks(), af.strobe());
        }

        if ("TEMPS".equals(store.data().mode)) {
            // Worked example: if beatTicks returns 10 for the current BPM, timeClock reaches 10 on
            // the tenth TEMPS tick, a TIME kick is queued and the clock restarts. That gives one
            // TIME kick every 10 ticks.
            int interval = FxEngine.beatTicks(store.data().bpm);
            timeClock++;
            if (timeClock >= interval) {
                timeClock = 0;
                kicks.add(tick, 0, new PendingKick(EventType.TIME, null, null));
            }
        } else {
            timeClock = 0;
        }

        updateRotation(server);
        updateFixtures();
        while (states.size() > 6000) states.pollFirst();
        while (beamFrames.size() > 3000) beamFrames.pollFirst();
    }

    /**
     * delay is counted from the current tick. A BPM kick also advances bpmBeat and rotationBeats
     * when it is applied.
     */
    public void addKick(MinecraftServer server, int delay, boolean bpm) {
        kicks.add(tick, delay, new PendingKick(bpm ? EventType.BPM : EventType.AUDIO, null, null));
    }

    public void testAll(MinecraftServer server) {
        kicks.add(tick, 0, new PendingKick(EventType.TEST, null, null));
    }

    public void testTarget(MinecraftServer server, String target) {
        // The target is normalized once here, so applyKick and testLiveFlashes compare against the
        // normalized form.
        kicks.add(tick, 0, new PendingKick(EventType.TEST, null, LiveTarget.normalize(target)));
    }

    public boolean patternActive() { return livePattern != null; }
    public CustomPattern activePattern() { return livePattern; }
    public boolean isBlackout() { return blackout; }

    public boolean playPattern(MinecraftServer server, CustomPattern pattern, String target) {
        return playPattern(server, pattern, target, LightMode.AUTO.name());
    }

    /**
     * Returns false only for a null pattern. Otherwise the previous preset's devices are released,
     * the live FX and fixture layers are cleared, and step 0 is applied immediately. The step then
     * moves to 1, so the next accepted kick plays step 1, not step 0 again.
     */
    public boolean playPattern(MinecraftServer server, CustomPattern pattern, String target, String trigger) {
        if (pattern == null) return false;
        // Release every box the previous pattern drove BEFORE replacing it, so they don't stay
        // stuck on.
        if (livePattern != null) releasePatternDevices(server);
        store.data().fx.clearLive();
        clearLiveFixtures(server);
        livePattern = pattern.copy();
        // normalize runs on the copy held in livePattern before any step or track is read.
        livePattern.normalize();
        livePatternTarget = LiveTarget.normalize(target);
        livePatternStep = 0;
        livePatternTrigger = normalizeTrigger(trigger);
        refreshPatternColor();
        // Starting a preset lifts blackout without going through resetAll, so queued work and
        // other devices are left as they are.
        blackout = false;
        applyLivePatternNow(server);
        livePatternStep++;
        // Per-step random colour is repicked for the next step.
        refreshPatternColor();
        return true;
    }

    public void stopPattern() { stopPattern(null); }

    /**
     * releasePatternDevices must run before livePattern is nulled, because it returns early on a
     * null pattern and needs livePatternTarget to find the devices. With a null server, only
     * pending timers are dropped and no device is touched.
     */
    public void stopPattern(MinecraftServer server) {
        // Turn off what the pattern was driving now (this runs before the target clears).
        releasePatternDevices(server);
        livePattern = null;
        livePatternStep = 0;
        livePatternTrigger = "";
        livePatternRgb = -1;
        livePatternTarget = "all";
        store.data().fx.clearLive(); // clear the live FX layer
        clearLiveFixtures(server); // and drop the live control override so it can't linger
    }

    // Quiet every device the live pattern has a track for, while livePatternTarget still names
    // them: lights go off, beams go idle, addons go quiet and lasers / heads return to base yaw.
    // Pending timers for those devices are dropped.
    private void releasePatternDevices(MinecraftServer server) {
        // A device is released only when it is both inside livePatternTarget and has a track in
        // the preset. Devices the preset never drove keep whatever they are doing.
        if (livePattern == null) return;
        for (LightSpec light : store.data().lights) {
            if (!LiveTarget.matches(livePatternTarget, "light", light.id, light.groupOrDefault())) continue;
            if (livePattern.trackFor("light", light.id, light.groupOrDefault()) == null) continue;
            clearStates(light.key());
            if (server != null) setLight(server, light, false, lightColor(light));
        }
        for (BeamSpec beam : store.data().beams) {
            if (!LiveTarget.matches(livePatternTarget, "beam", beam.id, beam.groupOrDefault())) continue;
            if (livePattern.trackFor("beam", beam.id, beam.groupOrDefault()) == null) continue;
            clearBeamFrames(beam);
            if (server != null) setBeamIdle(beam);
        }
        for (AddonSpec addon : store.data().addons) {
            if (!LiveTarget.matches(livePatternTarget, "addon", addon.id, addon.groupOrDefault())) continue;
            if (livePattern.trackFor("addon", addon.id, addon.groupOrDefault()) == null) continue;
            // Pending fires for the same addon key are dropped so a queued fire cannot relight it
            // after it is quieted.
            addonFires.removeIf(f -> f.spec().key().equals(addon.key()));
            if (server != null) quietAddon(addon);
        }
        for (LaserSpec laser : store.data().lasers) {
            if (!LiveTarget.matches(livePatternTarget, "laser", laser.id, laser.groupOrDefault())) continue;
            if (livePattern.trackFor("laser", laser.id, laser.groupOrDefault()) == null) continue;
            laserOffs.removeIf(off -> off.spec.key().equals(laser.key()));
            if (server != null) resetFixtureYaw(server, laser);
        }
        for (MovingHeadSpec head : store.data().movingHeads) {
            if (!LiveTarget.matches(livePatternTarget, "head", head.id, head.groupOrDefault())) continue;
            if (livePattern.trackFor("head", head.id, head.groupOrDefault()) == null) continue;
            headOffs.removeIf(off -> off.spec.key().equals(head.key()));
            if (server != null) resetFixtureYaw(server, head);
        }
    }

    // Drive every moving head / laser in `target` with the host's Control panel (effect + colour) —
    // the live override consumed by applyFixtures and updateFixtures.
    public void applyLiveFixtures(String target, Pattern effect, int rgb, boolean rainbow) {
        applyLiveFixtures(target, effect, rgb, rainbow, LightMode.AUTO.name());
    }

    // Same, but with an explicit fixture kick trigger. Pending hold-reverts for the target are
    // cleared first so an old revert can't cut off the fresh effect.
    public void applyLiveFixtures(String target, Pattern effect, int rgb, boolean rainbow, String trigger) {
        // Stale off timers are cleared for the new target before the target is swapped in, so an
        // old revert cannot cut off the effect that is about to play.
        String targetName = LiveTarget.normalize(target);
        clearLiveFixtureTimers(targetName);
        liveFixtureTarget = targetName;
        // A null effect falls back to FLASH, so liveFixtureEffect is non-null while the layer is
        // active. liveFixture treats null as inactive.
        liveFixtureEffect = effect == null ? Pattern.FLASH : effect;
        liveFixtureRgb = rgb;
        liveFixtureRainbow = rainbow;
        liveFixtureTrigger = normalizeTrigger(trigger);
        // The membership snapshot is taken only for set targets. Other targets keep matching
        // dynamically by kind, id and group.
        liveFixtureDevices = LiveTarget.isSet(liveFixtureTarget)
                ? new HashSet<>(LiveTarget.devices(liveFixtureTarget)) : null;
    }

    public void applyLiveFlashes(String target, Pattern effect, String trigger, MinecraftServer server) {
        String targetName = LiveTarget.normalize(target);
        Pattern liveEffect = effect == null ? Pattern.FLASH : effect;
        // A target of "all" is refused for effects LiveFlashPolicy does not allow at that scope.
        // The live flash layer is then switched off rather than left on its previous target.
        if ("all".equals(targetName) && !LiveFlashPolicy.allScopeAllows(liveEffect)) {
            liveFlashTarget = "";
            liveFlashTrigger = "";
            return;
        }
        // OFF resets the target's blinders immediately. The target is still stored with the OFF
        // effect, so fireLiveFlash later gets its style from LiveFlashPolicy.style for OFF.
        if (liveEffect == Pattern.OFF) resetFlashes(server, targetName);
        liveFlashTarget = targetName;
        liveFlashEffect = liveEffect;
        liveFlashTrigger = normalizeTrigger(trigger);
    }

    public void clearLiveFixtures() { clearLiveFixtures(null); }

    /**
     * The blinders are reset first, while liveFlashTarget still names them. Timers are cleared
     * only when a fixture target was set. With a null server, resetFlashes does nothing, but every
     * field is still cleared.
     */
    public void clearLiveFixtures(MinecraftServer server) {
        resetFlashes(server, liveFlashTarget);
        if (!liveFixtureTarget.isBlank()) clearLiveFixtureTimers(liveFixtureTarget);
        liveFixtureTarget = "";
        liveFixtureEffect = null;
        liveFixtureRgb = -1;
        liveFixtureRainbow = false;
        liveFixtureTrigger = "";
        liveFixtureDevices = null;
        liveFlashTarget = "";
        liveFlashTrigger = "";
        liveFlashEffect = Pattern.FLASH;
    }

    /**
     * Iterates a copy of the flash list, so changes to the stored list cannot disturb the loop.
     * Null entries are skipped.
     */
    private void resetFlashes(MinecraftServer server, String target) {
        // Turn off every blinder in the target, whatever its settings.
        if (server == null || target == null || target.isBlank()) return;
        for (FlashSpec flash : new ArrayList<>(store.data().flashes)) {
            if (flash != null && LiveTarget.matches(target, "flash", flash.id, flash.groupOrDefault()))
                resetFlash(flash);
        }
    }

    private boolean liveFlash(FlashSpec flash) {
        return LiveFlashPolicy.matches(liveFlashTarget, flash);
    }

    /**
     * Uses the blinder's own strobe length and period. Only the style comes from the live effect.
     */
    private void fireLiveFlash(MinecraftServer server, FlashSpec flash) {
        // The live effect picks the style; no style means nothing fires.
        FlashStyle style = LiveFlashPolicy.style(liveFlashEffect, flash.styleValue());
        if (style == null) return;
        flashNow(server, flash, style, flash.strobeTicks, flash.strobePeriod);
    }

    /**
     * Stores AUTO as "" so callers can test isBlank(). For example, "BPM" stays "BPM" and "AUTO"
     * becomes "". Other names resolve through LightMode.byName.
     */
    private static String normalizeTrigger(String requested) {
        LightMode mode = LightMode.byName(requested);
        return mode == LightMode.AUTO ? "" : mode.name();
    }

    /**
     * Drops pending laser and head offs for every fixture matching the target. A null or blank
     * target leaves the queues alone.
     */
    private void clearLiveFixtureTimers(String nextTarget) {
        if (nextTarget == null || nextTarget.isBlank()) return;
        laserOffs.removeIf(off -> LiveTarget.matches(nextTarget, "laser", off.spec.id, off.spec.groupOrDefault()));
        headOffs.removeIf(off -> LiveTarget.matches(nextTarget, "head", off.spec.id, off.spec.groupOrDefault()));
    }

    // Arm/re-arm the per-fixture hold-revert for a live-fired laser / head, so an explicitly-kicked
    // fixture turns off after LIVE_FIXTURE_HOLD_TICKS. Skipped for AUTO.
    private void armLiveLaser(LaserSpec spec) {
        // On AUTO the per-tick loop keeps the fixture lit, so no off is scheduled. Removing the
        // old entry first keeps at most one pending off per fixture, and each kick pushes it
        // further out. Kicks at ticks 100 and 104 give one off at tick 110.
        if (liveFixtureTrigger.isBlank()) return;
        laserOffs.removeIf(off -> off.spec.key().equals(spec.key()));
        laserOffs.addLast(new PendingLaserOff(tick + LIVE_FIXTURE_HOLD_TICKS, spec));
    }
    private void armLiveHead(MovingHeadSpec spec) {
        if (liveFixtureTrigger.isBlank()) return;
        headOffs.removeIf(off -> off.spec.key().equals(spec.key()));
        headOffs.addLast(new PendingHeadOff(tick + LIVE_FIXTURE_HOLD_TICKS, spec));
    }

    // The live fixture layer's trigger for this device, or "" when it isn't a live fixture.
    private String liveFixtureEventMode(String kind, int id, String group) {
        // liveFixtureTrigger is "" on AUTO, so an AUTO live fixture also yields "" and
        // effectiveMode falls through to the device's own mode.
        return liveFixture(kind, id, group) ? liveFixtureTrigger : "";
    }

    // A device's effective trigger: the live FX trigger, else the live fixture trigger, else the
    // device's own mode.
    private String effectiveMode(String currentMode, String kind, int id, String group, String defaultMode) {
        // Worked example: with no live FX trigger, a laser in a live fixture layer triggered on
        // "BPM" resolves to "BPM" even if its stored mode is AUDIO. A device outside the layer
        // gets defaultMode.
        String mode = store.data().fx.liveTriggerFor(kind, id, group);
        if (mode.isBlank()) mode = liveFixtureEventMode(kind, id, group);
        return mode.isBlank() ? defaultMode : mode;
    }

    // Roll a fresh random colour for the live preset's step; -1 when the preset isn't random.
    private void refreshPatternColor() {
        // Called after each accepted step, so every step of a random-colour preset gets its own
        // colour, shared by all devices on that step.
        livePatternRgb = livePattern != null && livePattern.randomColor ? Rgb.random(random) : -1;
    }

    /**
     * The random step colour overrides the track colour. Otherwise the track's stored colour for
     * that step is masked to 24 bits.
     */
    private int livePatternColor(CustomPattern.Track track, int step) {
        if (livePattern != null && livePattern.randomColor && livePatternRgb >= 0) return livePatternRgb;
        return track.rgb[step] & 0xFFFFFF;
    }

    // The live preset's effective gating mode: the panel's explicit trigger when it is BPM or
    // AUDIO, else the preset's mode for the host mode. Null = no live preset running.
    private String livePatternEventMode() {
        // An explicit BPM or AUDIO panel trigger overrides the preset. Any other value, including
        // "" for AUTO, defers to the preset's own mode for the host mode.
        if (livePattern == null) return null;
        return "BPM".equals(livePatternTrigger) || "AUDIO".equals(livePatternTrigger)
                ? livePatternTrigger : livePattern.effectiveEventMode(store.data().mode);
    }

    // Does this device run the host's Control panel fixture pattern? Membership is fixed when a
    // selection is committed, so repeated live tweaks cannot redistribute already-running devices.
    private boolean liveFixture(String kind, int id, String group) {
        // A null effect means the layer is off. A set snapshot checks exact "kind:id" membership,
        // so the group argument is ignored in that case.
        if (liveFixtureEffect == null) return false;
        if (liveFixtureDevices != null) return liveFixtureDevices.contains(kind + ":" + id);
        return !liveFixtureTarget.isBlank() && LiveTarget.matches(liveFixtureTarget, kind, id, group);
    }

    // The colour a live fixture beam is painted: the rainbow hue cycle, the panel's colour, or
    // else the spec's base colour.
    private int liveColorFor(long gameTime, int id, int fallbackRgb) {
        // Precedence is rainbow, then the panel colour (when it is 0 or more), then fallbackRgb.
        // The rainbow hue depends on game time and id, so it shifts on every call.
        if (liveFixtureRainbow) return rainbowRgb(gameTime, id);
        return liveFixtureRgb >= 0 ? liveFixtureRgb : fallbackRgb;
    }

    // Fire a laser with the live fixture effect; OFF turns the beam off instead.
    private void fireLiveLaser(MinecraftServer server, LaserSpec spec) {
        // The effect is mapped to a BeamPattern through RotationPlan.beamPatternFor, the same
        // mapping the per-tick loop uses, so per-kick and continuous firing agree.
        ServerLevel level = store.level(spec.dim);
        if (level == null) return;
        // The shared RotationPlan mapping (Pattern → BeamPattern).
        BeamPattern p = RotationPlan.beamPatternFor(liveFixtureEffect);
        if (p == BeamPattern.OFF) {
            deactivateLaser(level, spec);
            return;
        }
        fireLaser(server, spec, p, liveColorFor(level.getGameTime(), spec.id, spec.rgbValue()));
        // Explicit fixture triggers are kicks: turn off after LIVE_FIXTURE_HOLD_TICKS.
        armLiveLaser(spec);
    }
    /**
     * Same flow as fireLiveLaser for a moving head: OFF deactivates it, otherwise it fires and the
     * hold-revert is armed.
     */
    private void fireLiveHead(MinecraftServer server, MovingHeadSpec spec) {
        ServerLevel level = store.level(spec.dim);
        if (level == null) return;
        BeamPattern p = RotationPlan.beamPatternFor(liveFixtureEffect);
        if (p == BeamPattern.OFF) {
            deactivateHead(level, spec);
            return;
        }
        fireHead(server, spec, p, liveColorFor(level.getGameTime(), spec.id, spec.rgbValue()));
        armLiveHead(spec);
    }

    /**
     * resetAll also clears every queue, stops the preset and drops the live layers through
     * stopPattern.
     */
    public void clearBlackout(MinecraftServer server) {
        blackout = false;
        resetAll(server);
    }

    /**
     * Returns false when the dimension, chunk or block is missing. Otherwise the light goes on now
     * and off 3 ticks later through the state queue. The off state's -1 colour resolves to the
     * light's own colour when applied.
     */
    public boolean testLight(MinecraftServer server, LightSpec spec) {
        ServerLevel level = store.level(spec.dim);
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (level == null || !level.isLoaded(pos) || !(level.getBlockState(pos).getBlock() instanceof LightBlock)) return false;
        addState(spec, 0, true, lightColor(spec));
        addState(spec, 3, false, -1);
        sendParticles(spec, lightRgb(spec), 10, false);
        return true;
    }

    public boolean testLaser(MinecraftServer server, LaserSpec spec) {
        ServerLevel level = store.level(spec.dim);
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (level == null || !level.isLoaded(pos) || !(level.getBlockState(pos).getBlock() instanceof LaserBlock)) return false;
        // baseYaw is in 22.5° steps, 16 per full turn, so a baseYaw of 4 aims at 90°.
        // resetFixtureYaw writes baseYaw straight into the YAW property in the same units.
        setYaw(level, pos, spec.baseYaw * 22.5D, LaserBlock.YAW);
        int rgb = fixtureRgb(spec, level.getGameTime());
        setLaserBeam(level, pos, new BeamMotion.Aim(spec.baseYaw * 22.5D, 0.0D), rgb, spec.range, true, false);
        // Only STROBE tests get a queued off after 6 ticks. Other patterns are taken over by
        // updateFixtures on the next tick.
        if (spec.patternValue() == BeamPattern.STROBE) laserOffs.addLast(new PendingLaserOff(tick + 6, spec));
        return true;
    }

    public boolean testMovingHead(MinecraftServer server, MovingHeadSpec spec) {
        ServerLevel level = store.level(spec.dim);
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (level == null || !level.isLoaded(pos) || !(level.getBlockState(pos).getBlock() instanceof MovingHeadBlock)) return false;
        // The head's resting pitch comes from its block's mount.
        double basePitch = ((MovingHeadBlock) level.getBlockState(pos).getBlock()).mount().basePitch();
        setYaw(level, pos, spec.baseYaw * 22.5D, MovingHeadBlock.YAW);
        setPitch(level, pos, basePitch);
        int rgb = fixtureRgb(spec, level.getGameTime());
        setHeadBeam(level, pos, new BeamMotion.Aim(spec.baseYaw * 22.5D, basePitch), rgb, spec.range, true, false);
        if (spec.patternValue() == BeamPattern.STROBE) headOffs.addLast(new PendingHeadOff(tick + 6, spec));
        return true;
    }

    public boolean flashNow(MinecraftServer server, FlashSpec flash) {
        return flashNow(server, flash, flash.styleValue());
    }

    public boolean flashNow(MinecraftServer server, FlashSpec flash, FlashStyle style) {
        // Uses the blinder's configured strobe length/period.
        return flashNow(server, flash, style, flash.strobeTicks, flash.strobePeriod);
    }

    /**
     * Returns false unless the dimension is present, the chunk is loaded and both the block and
     * its block entity are flash ramps. Strobe length and period are clamped through FlashPulse
     * before they reach the block entity and the broadcast, so both receive the same values.
     */
    public boolean flashNow(MinecraftServer server, FlashSpec flash, FlashStyle style, int strobeTicks, int strobePeriod) {
        ServerLevel level = store.level(flash.dim);
        if (level == null) return false;
        BlockPos flashPos = new BlockPos(flash.x, flash.y, flash.z);
        if (!level.isLoaded(flashPos)) return false;
        BlockState flashState = level.getBlockState(flashPos);
        if (!(flashState.getBlock() instanceof FlashRampBlock)) return false;
        if (!(level.getBlockEntity(flashPos) instanceof FlashRampBlockEntity fl)) return false;
        // ensureInitialized runs before trigger on every flash, so a ramp placed or loaded since
        // the last flash is set up first.
        fl.ensureInitialized();
        int normalizedStrobeTicks = FlashPulse.clampStrobeTicks(strobeTicks);
        int normalizedStrobePeriod = FlashPulse.clampStrobePeriod(strobePeriod);
        fl.trigger(style, normalizedStrobeTicks, normalizedStrobePeriod);
        FlashBlast.broadcast(level, flashPos, flashState.getValue(FlashRampBlock.FACING),
                style, normalizedStrobeTicks, normalizedStrobePeriod);
        return true;
    }

    /**
     * Only BPM and AUDIO kicks reach this method. LiveFlashPolicy.fires decides from the live
     * status, the live trigger, the host mode and bpmBeat, and live blinders take the live
     * effect's style.
     */
    private void flashEvents(MinecraftServer server, EventType type) {
        boolean bpm = type == EventType.BPM;
        boolean audio = type == EventType.AUDIO;
        for (FlashSpec flash : new ArrayList<>(store.data().flashes)) {
            if (flash == null) continue;
            boolean live = liveFlash(flash);
            if (!LiveFlashPolicy.fires(flash, live, liveFlashTrigger, store.data().mode,
                    bpmBeat, bpm, audio)) continue;
            if (live) fireLiveFlash(server, flash);
            else flashNow(server, flash);
        }
    }

    // TEST for blinders: a null target tests every blinder (live ones with their live effect);
    // a scoped test only fires the live blinders, and only while a live flash target is set.
    private void testLiveFlashes(MinecraftServer server, String target) {
        // target is checked against null before normalizing, because normalize may map null to a
        // concrete scope.
        boolean allBlinders = target == null;
        String scope = LiveTarget.normalize(target);
        if (!allBlinders && liveFlashTarget.isBlank()) return;
        for (FlashSpec flash : new ArrayList<>(store.data().flashes)) {
            boolean live = liveFlash(flash);
            if (!LiveFlashPolicy.test(flash, live, scope, allBlinders)) continue;
            // In an all-blinder test, blinders outside the live layer flash with their own style.
            // Every other match uses the live effect.
            if (allBlinders && !live) flashNow(server, flash);
            else fireLiveFlash(server, flash);
        }
    }

    /**
     * Turns the ramp off, clears any broadcast blast, and unsets LIT only when it is currently
     * lit, avoiding a block update. Flag 3 makes the change notify neighbours and sync to clients.
     */
    private void resetFlash(FlashSpec flash) {
        ServerLevel level = store.level(flash.dim);
        if (level == null) return;
        BlockPos flashPos = new BlockPos(flash.x, flash.y, flash.z);
        if (!level.isLoaded(flashPos)) return;
        if (level.getBlockEntity(flashPos) instanceof FlashRampBlockEntity fl) fl.flashOff();
        FlashBlast.clear(level, flashPos);
        BlockState flashState = level.getBlockState(flashPos);
        if (flashState.getBlock() instanceof FlashRampBlock && flashState.getValue(FlashRampBlock.LIT))
            level.setBlock(flashPos, flashState.setValue(FlashRampBlock.LIT, false), Block.UPDATE_ALL);
    }

    /**
     * Uses 0.03 as the on threshold throughout. Lights ignore an enabled flag, while beams,
     * addons, lasers and heads skip disabled specs. Pending states and frames for each tracked
     * device are cleared first, so the preset step is not overwritten by older queued work.
     */
    private void applyLivePatternNow(MinecraftServer server) {
        if (livePattern == null) return;
        int s = livePattern.stepIndex(livePatternStep);
        for (LightSpec spec : store.data().lights) {
            if (!LiveTarget.matches(livePatternTarget, "light", spec.id, spec.groupOrDefault())) continue;
            CustomPattern.Track track = livePattern.trackFor("light", spec.id, spec.groupOrDefault());
            if (track == null) continue;
            double intensity = track.intensity[s];
            int rgb = FxEngine.scale(livePatternColor(track, s), intensity);
            clearStates(spec.key());
            // The step colour is scaled by intensity, then mapped to the nearest LightColor
            // palette index, because light blocks store a palette index, not an RGB value.
            addState(spec, 0, intensity > 0.03D, LightColor.nearest(rgb).index());
            if (intensity > 0.03D) sendParticles(spec, rgb, 6, false);
        }
        for (BeamSpec spec : store.data().beams) {
            if (!spec.enabled || !LiveTarget.matches(livePatternTarget, "beam", spec.id, spec.groupOrDefault())) continue;
            CustomPattern.Track track = livePattern.trackFor("beam", spec.id, spec.groupOrDefault());
            if (track == null) continue;
            double intensity = track.intensity[s];
            clearBeamFrames(spec);
            // force is true, so the beam lights even when its spec is not lit.
            addBeamFrame(spec, 0, FxEngine.scale(livePatternColor(track, s), intensity), intensity > 0.03D, false, true);
        }
        for (AddonSpec spec : store.data().addons) {
            if (!spec.enabled || !LiveTarget.matches(livePatternTarget, "addon", spec.id, spec.groupOrDefault())) continue;
            CustomPattern.Track track = livePattern.trackFor("addon", spec.id, spec.groupOrDefault());
            if (track == null) continue;
            double intensity = track.intensity[s];
            // Preset-driven addons fire for 4 ticks per step.
            if (intensity > 0.03D) fireAddon(server, spec, FxEngine.scale(livePatternColor(track, s), intensity), 4, false);
            else quietAddon(spec);
        }
        for (LaserSpec spec : store.data().lasers) {
            if (!spec.enabled || !LiveTarget.matches(livePatternTarget, "laser", spec.id, spec.groupOrDefault())) continue;
            CustomPattern.Track track = livePattern.trackFor("laser", spec.id, spec.groupOrDefault());
            if (track == null) continue;
            applyLiveFixture(server, spec, track);
        }
        for (MovingHeadSpec spec : store.data().movingHeads) {
            if (!spec.enabled || !LiveTarget.matches(livePatternTarget, "head", spec.id, spec.groupOrDefault())) continue;
            CustomPattern.Track track = livePattern.trackFor("head", spec.id, spec.groupOrDefault());
            if (track == null) continue;
            applyLiveFixture(server, spec, track);
        }
    }

    /**
     * Uses the current show tick for the rainbow hue, where fixtures use the level's game time,
     * and fires for 6 ticks without strobe.
     */
    public boolean testAddon(MinecraftServer server, AddonSpec spec) {
        ServerLevel level = store.level(spec.dim);
        if (level == null) return false;
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (!level.isLoaded(pos) || !ModRegistry.isAddon(level.getBlockState(pos).getBlock())) return false;
        fireAddon(server, spec, spec.rainbow ? rainbowRgb(tick, spec.id) : spec.rgbValue(), 6, false);
        return true;
    }

    /**
     * The first frame is forced on now. The second returns the beam after 6 ticks to its spec's
     * lit state without force.
     */
    public boolean testBeam(MinecraftServer server, BeamSpec spec) {
        ServerLevel level = store.level(spec.dim);
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (level == null || !level.isLoaded(pos) || !(level.getBlockState(pos).getBlock() instanceof BeamBlock)) return false;
        addBeamFrame(spec, 0, spec.rgbValue(), true, false, true);
        addBeamFrame(spec, 6, spec.rgbValue(), spec.lit(), false);
        sendBeamParticles(spec, spec.rgbValue(), 10);
        return true;
    }

    // Drop any in-flight beam frames for this spec, so new frames aren't overridden by pending
    // ones from a previous event/pattern.
    public void clearBeamFrames(BeamSpec spec) {
        beamFrames.removeIf(b -> b.key.equals(spec.key()));
    }

    /**
     * stopPattern() gets no server, so preset devices are not released one by one. resetAll then
     * restores every device, and only after that are beams switched inactive and addons set
     * through setIdle(false), overriding the resting state resetAll just applied.
     */
    public void blackout(MinecraftServer server) {
        blackout = true;
        stopPattern();
        resetAll(server);
        for (BeamSpec beam : store.data().beams) {
            ServerLevel level = store.level(beam.dim);
            if (level == null) continue;
            BlockPos pos = new BlockPos(beam.x, beam.y, beam.z);
            if (!level.isLoaded(pos) || !(level.getBlockState(pos).getBlock() instanceof BeamBlock)) continue;
            if (level.getBlockEntity(pos) instanceof BeamProjectorBlockEntity be) {
                be.setBeamState(be.beamYaw(), be.beamPitch(), beam.rgbValue(), false, false);
            }
        }
        for (AddonSpec addon : store.data().addons) {
            ServerLevel level = store.level(addon.dim);
            if (level == null) continue;
            BlockPos pos = new BlockPos(addon.x, addon.y, addon.z);
            if (!level.isLoaded(pos) || !ModRegistry.isAddon(level.getBlockState(pos).getBlock())) continue;
            if (level.getBlockEntity(pos) instanceof AddonLightBlockEntity ale) ale.setIdle(false);
        }
    }

    /**
     * Clears both counters after rotating, so the next automatic rotation counts from this moment.
     */
    public void rotateNow(MinecraftServer server) {
        rotate(server);
        rotationTicks = 0;
        rotationBeats = 0;
    }

    // TEST GROUPS: test every device in the rotation's groups whose pattern isn't OFF (disabled
    // beams, lasers, heads and addons are skipped). Returns how many devices fired.
    public int testGroups(MinecraftServer server, PatternRotation rotation) {
        // Each device kind is tested through its own test method. Only tests that find a loaded
        // block of the right kind count towards the total.
        int fired = 0;
        for (LightSpec light : new ArrayList<>(store.data().lights)) {
            if (!rotation.matchesGroup(light.groupOrDefault()) || light.patternValue() == Pattern.OFF) continue;
            if (testLight(server, light)) fired++;
        }
        for (BeamSpec beam : new ArrayList<>(store.data().beams)) {
            if (!beam.enabled || beam.patternValue() == Pattern.OFF || !rotation.matchesGroup(beam.groupOrDefault())) continue;
            if (testBeam(server, beam)) fired++;
        }
        for (LaserSpec laser : new ArrayList<>(store.data().lasers)) {
            if (!laser.enabled || laser.patternValue() == BeamPattern.OFF || !rotation.matchesGroup(laser.groupOrDefault())) continue;
            if (testLaser(server, laser)) fired++;
        }
        for (MovingHeadSpec head : new ArrayList<>(store.data().movingHeads)) {
            if (!head.enabled || head.patternValue() == BeamPattern.OFF || !rotation.matchesGroup(head.groupOrDefault())) continue;
            if (testMovingHead(server, head)) fired++;
        }
        for (AddonSpec addon : new ArrayList<>(store.data().addons)) {
            if (!addon.enabled || addon.patternValue() == Pattern.OFF || !rotation.matchesGroup(addon.groupOrDefault())) continue;
            if (testAddon(server, addon)) fired++;
        }
        return fired;
    }

    public void resetAll(MinecraftServer server) {
        // Every queue is emptied and every FX memory is cleared before devices are reset, so
        // nothing queued earlier can relight a device afterwards.
        kicks.clear();
        states.clear();
        beamFrames.clear();
        laserOffs.clear();
        headOffs.clear();
        FlashBlast.clearAll(server);
        bpmBeat = 0L;
        chaseIndex.clear();
        beamChaseIndex.clear();
        fxLastEffect.clear();
        fxLastRgb.clear();
        addonFires.clear();
        timeClock = 0;
        // Called without a server, so the pattern's own release only drops timers. The loops below
        // reset every device anyway.
        stopPattern();
        for (LightSpec light : store.data().lights) {
            setLight(server, light, false, lightColor(light));
        }
        for (LaserSpec laser : store.data().lasers) resetFixtureYaw(server, laser);
        for (MovingHeadSpec head : store.data().movingHeads) resetFixtureYaw(server, head);
        for (BeamSpec beam : store.data().beams) setBeamIdle(beam);
        for (FlashSpec flash : store.data().flashes) resetFlash(flash);
        // Addons are restored from their stored specs.
        for (AddonSpec addon : store.data().addons) store.updateLoadedAddon(addon);
    }

    /**
     * Any change to the rotation's signature restarts both counters, so edited settings begin
     * counting from zero.
     */
    private void updateRotation(MinecraftServer server) {
        PatternRotation rotation = store.data().rotation;
        String sig = rotation.signature();
        if (!sig.equals(rotationSignature)) {
            rotationSignature = sig;
            rotationTicks = 0;
            rotationBeats = 0;
        }
        if (!rotation.enabled) return;
        if ("BPM".equals(rotation.trigger)) {
            // BPM rotation counts beats, which applyKick adds on BPM kicks. every below 1 is
            // treated as 1.
            if (rotationBeats >= Math.max(1, rotation.every)) {
                rotate(server);
                rotationBeats = 0;
            }
        } else {
            rotationTicks++;
            // Time rotation counts ticks, 1200 per unit of every (a minute at the game's 20 ticks
            // per second). For example, every = 3 rotates after 3600 ticks.
            if (rotationTicks >= Math.max(1, rotation.every) * 1200) {
                rotate(server);
                rotationTicks = 0;
            }
        }
    }

    private void rotate(MinecraftServer server) {
        // RotationPlan.apply returns the devices it changed. Each one is pushed to its loaded
        // block. Beams first drop pending frames so an old frame cannot paint over the new
        // pattern. The store is touched only when some fixture changed.
        RotationPlan.Applied result = RotationPlan.apply(store.data(), store.data().rotation, random);

        for (LightSpec light : result.lights()) store.updateLoadedLight(light);
        for (BeamSpec beam : result.beams()) {
            clearBeamFrames(beam);
            store.updateLoadedBeam(beam);
        }
        for (LaserSpec laser : result.lasers()) store.updateLoadedLaser(laser);
        for (MovingHeadSpec head : result.heads()) store.updateLoadedMovingHead(head);
        for (AddonSpec addon : result.addons()) store.updateLoadedAddon(addon);
        if (result.fixtures() > 0) store.touch();
    }

    /**
     * Blackout swallows every kick, including tests. An onlyId kick tests one light and stops
     * there.
     */
    private void applyKick(MinecraftServer server, EventType type, Integer onlyId, String target) {
        if (blackout) return;
        if (onlyId != null) {
            LightSpec spec = store.findLight(onlyId);
            if (spec != null) testLight(server, spec);
            return;
        }
        if (type == EventType.BPM) {
            rotationBeats++;
            bpmBeat++;
        }
        // A null trigger mode means every mode check below passes, so a TEST reaches every device
        // regardless of its trigger.
        String triggerMode = type == EventType.TEST ? null : type.name(); // AUDIO/BPM/TIME, null on test
        // TIME kicks do not fire blinders. Tests go through testLiveFlashes, where a scoped test
        // only reaches live blinders.
        if (type == EventType.BPM || type == EventType.AUDIO) flashEvents(server, type);
        else if (type == EventType.TEST) testLiveFlashes(server, target);

        // While a live preset is running, only kicks matching its event mode (or a test) drive
        // the devices it has tracks for and advance its step.
        boolean allowLive = livePattern == null || triggerMode == null || triggerMode.equals(livePatternEventMode());

        // First pass: collect every light that reacts to this kick, with its resolved FX and,
        // when the live preset has a track for it, that track.
        List<LightSpec> selected = new ArrayList<>();
        Map<LightSpec, FxData.Resolved> fxMap = new HashMap<>();
        Map<LightSpec, CustomPattern.Track> trackMap = new HashMap<>();
        for (LightSpec light : store.data().lights) {
            if (target != null && !LiveTarget.matches(target, "light", light.id, light.groupOrDefault())) continue;
            CustomPattern.Track lt = liveTrack("light", light.id, light.groupOrDefault());
            // Skips a tracked device when the kick does not match the preset, or an untracked
            // device whose effective mode differs from the kick's mode.
            if ((lt != null && !allowLive) || (lt == null && triggerMode != null
                    && !effectiveMode(store.data().mode, "light", light.id, light.groupOrDefault(), light.effectiveMode(store.data().mode)).equals(triggerMode))) continue;
            FxData.Resolved fx = store.data().fx.resolve("light", light.id, light.groupOrDefault(), light.patternValue());
            // A device switched off in the live FX layer is forced off now and takes no part in
            // the chase.
            if (lt == null && store.data().fx.isLiveOff("light", light.id, light.groupOrDefault())) {
                clearStates(light.key());
                addState(light, 0, false, lightColor(light));
                continue;
            }
            if (lt == null && fx.effect() == Pattern.OFF) continue;
            selected.add(light);
            fxMap.put(light, fx);
            if (lt != null) trackMap.put(light, lt);
        }
        // Sorting by id makes the coordinates FxEngine assigns stable from kick to kick.
        selected.sort(Comparator.comparingInt(light -> light.id));
        Map<LightSpec, int[]> coords = FxEngine.coordinates("light", selected, LightSpec::groupOrDefault, light -> fxMap.get(light).effect(), chaseIndex);

        for (LightSpec light : selected) {
            int[] coord = coords.get(light);
            int x = coord[0], y = coord[1], z = coord[2];
            FxData.Resolved fx = fxMap.get(light);
            // The next-to-last argument is the light's id. Beams pass true as the last argument
            // where lights and addons pass false.
            FxEngine.Context ctx = new FxEngine.Context(x, y, z, light.y, store.data().bpm, tick, random, lightRgb(light), light.id, false);
            CustomPattern.Track lt = trackMap.get(light);
            if (lt != null) {
                // Mirror the live preset's current step on this device (intensity → brightness,
                // colour).
                int s = livePattern.stepIndex(livePatternStep);
                double intensity = lt.intensity[s];
                int rgbT = FxEngine.scale(livePatternColor(lt, s), intensity);
                clearStates(light.key());
                addState(light, 0, intensity > 0.03D, LightColor.nearest(rgbT).index());
                if (intensity > 0.03D) sendParticles(light, rgbT, 6, false);
                continue;
            }
            FxEngine.Plan plan = FxEngine.plan(fx.effect(), fx, ctx);
            List<FxEngine.Frame> frames = transition("light:" + light.id, plan, fx.effect());
            // An empty plan normally leaves the light untouched. A zero dimmer on a non-OFF effect
            // instead queues it off.
            if (frames.isEmpty()) {
                if (fx.dimmer() <= 0.0D && fx.effect() != Pattern.OFF) addState(light, 0, false, -1);
                continue;
            }
            // Older queued states are cleared first, so frames from a previous kick cannot land
            // after the new ones.
            clearStates(light.key());
            for (FxEngine.Frame frame : frames) {
                addState(light, frame.delay(), frame.on(), frame.on() ? LightColor.nearest(frame.rgb()).index() : -1);
            }
            // Particles are sent only for a hit whose first ON frame is immediate. Delayed hits
            // get none.
            if (plan.hit() && firstOnDelay(plan) == 0) sendParticles(light, plan.rgb(), FxEngine.isStrobe(fx.effect()) ? 16 : 6, FxEngine.isStrobe(fx.effect()));
        }

        applyBeams(triggerMode, target);
        applyFixtures(server, triggerMode, target);
        applyAddons(server, triggerMode, target);
        // Advancing after all passes keeps lights, beams, fixtures and addons on the same step.
        // Tests never advance the step.
        if (livePattern != null && allowLive && type != EventType.TEST) {
            livePatternStep++;
            refreshPatternColor(); // next step gets a fresh random colour
        }
    }

    // The beam counterpart of the light pass in applyKick: every enabled beam that reacts to this
    // kick either mirrors the live preset's step or plays its FX plan as beam frames.
    private void applyBeams(String triggerMode, String target) {
        // Beams follow the same gating as the light pass, but disabled beams are skipped, and
        // pending frames are cleared as each beam is selected.
        boolean allowLive = livePattern == null || triggerMode == null || triggerMode.equals(livePatternEventMode());
        List<BeamSpec> selected = new ArrayList<>();
        Map<BeamSpec, FxData.Resolved> fxMap = new HashMap<>();
        Map<BeamSpec, CustomPattern.Track> trackMap = new HashMap<>();
        for (BeamSpec beam : store.data().beams) {
            if (!beam.enabled) continue;
            if (target != null && !LiveTarget.matches(target, "beam", beam.id, beam.groupOrDefault())) continue;
            CustomPattern.Track lt = liveTrack("beam", beam.id, beam.groupOrDefault());
            if ((lt != null && !allowLive) || (lt == null && triggerMode != null
                    && !effectiveMode(store.data().mode, "beam", beam.id, beam.groupOrDefault(), beam.effectiveMode(store.data().mode)).equals(triggerMode))) continue;
            FxData.Resolved fx = store.data().fx.resolve("beam", beam.id, beam.groupOrDefault(), beam.patternValue());
            if (lt == null && store.data().fx.isLiveOff("beam", beam.id, beam.groupOrDefault())) {
                clearBeamFrames(beam);
                addBeamFrame(beam, 0, beam.rgbValue(), false, false);
                continue;
            }
            if (lt == null && fx.effect() == Pattern.OFF) continue;
            clearBeamFrames(beam);
            selected.add(beam);
            fxMap.put(beam, fx);
            if (lt != null) trackMap.put(beam, lt);
        }
        selected.sort(Comparator.comparingInt(beam -> beam.id));
        Map<BeamSpec, int[]> coords = FxEngine.coordinates("beam", selected, BeamSpec::groupOrDefault, beam -> fxMap.get(beam).effect(), beamChaseIndex);
        for (BeamSpec beam : selected) {
            int[] coord = coords.get(beam);
            int x = coord[0], y = coord[1], z = coord[2];
            CustomPattern.Track lt = trackMap.get(beam);
            if (lt != null) {
                // Mirror the host's live preset step: intensity → brightness, colour from the track.
                int s = livePattern.stepIndex(livePatternStep);
                double intensity = lt.intensity[s];
                int rgbT = FxEngine.scale(livePatternColor(lt, s), intensity);
                addBeamFrame(beam, 0, rgbT, intensity > 0.03D, false, true);
                if (intensity > 0.03D) sendBeamParticles(beam, rgbT, 6);
                continue;
            }
            FxData.Resolved fx = fxMap.get(beam);
            // The colour passed in is always the spec's RGB. Beams pass true as the last argument.
            FxEngine.Context ctx = new FxEngine.Context(x, y, z, beam.y, store.data().bpm, tick, random, beam.rgbValue(), beam.id, true);
            FxEngine.Plan plan = FxEngine.plan(fx.effect(), fx, ctx);
            List<FxEngine.Frame> frames = transition("beam:" + beam.id, plan, fx.effect());
            for (FxEngine.Frame frame : frames) {
                // The strobe flag is set only on ON frames of strobe effects.
                addBeamFrame(beam, frame.delay(), frame.rgb(), frame.on(), frame.on() && FxEngine.isStrobe(fx.effect()));
            }
            if (frames.isEmpty() && fx.dimmer() <= 0.0D && fx.effect() != Pattern.OFF) addBeamFrame(beam, 0, beam.rgbValue(), false, false);
            int restore = plan.restoreDelay();
            // The restore frame comes restoreDelay ticks after the kick, shifted by
            // transitionTicks when transition() prepended crossfade frames. Example: restoreDelay
            // 8 and transitionTicks 4 put the restore at tick 12. No restore is queued for a
            // negative delay or a zero dimmer.
            if (restore >= 0 && fx.dimmer() > 0.0D) addBeamFrame(beam, restore + (frames.size() - plan.frames().size() > 0 ? store.data().fx.transitionTicks : 0), plan.rgb(), true, false);
            if (plan.hit() && firstOnDelay(plan) == 0) sendBeamParticles(beam, plan.rgb(), FxEngine.isStrobe(fx.effect()) ? 12 : 6);
        }
    }

    /**
     * Empty plans return without updating the per-key memory. The first plan for a key is stored
     * without a fade. A crossfade is added only when transitionTicks is positive and both the
     * effect name and the colour changed.
     */
    private List<FxEngine.Frame> transition(String key, FxEngine.Plan plan, Pattern effect) {
        if (plan.frames().isEmpty()) return plan.frames();
        String previous = fxLastEffect.put(key, effect.name());
        int previousRgb = fxLastRgb.getOrDefault(key, plan.rgb());
        fxLastRgb.put(key, plan.rgb());
        int transition = store.data().fx.transitionTicks;
        if (transition <= 0 || previous == null || previous.equals(effect.name()) || previousRgb == plan.rgb()) return plan.frames();
        List<FxEngine.Frame> out = new ArrayList<>(plan.frames().size() + 3);
        // Worked example: with transitionTicks 6, previous colour red and new colour blue, frames
        // go red at 0, a 50% blend at 3, blue at 6, then the plan's own frames shifted by 6. A
        // plan frame at delay 2 lands at 8.
        out.add(new FxEngine.Frame(0, true, previousRgb, 1.0));
        out.add(new FxEngine.Frame(Math.max(1, transition / 2), true, FxEngine.blend(previousRgb, plan.rgb(), 0.5), 1.0));
        out.add(new FxEngine.Frame(transition, true, plan.rgb(), 1.0));
        for (FxEngine.Frame f : plan.frames()) out.add(new FxEngine.Frame(f.delay() + transition, f.on(), f.rgb(), f.level()));
        return out;
    }

    // The addon counterpart of the light pass: same chase coordinates and FX plans, but a hit
    // fires the addon (AddonLightBlockEntity.fire) for a number of ticks chosen by the effect,
    // delayed to the plan's first ON frame. A plan without a hit quiets the addon.
    private void applyAddons(MinecraftServer server, String triggerMode, String target) {
        // Tracked addons fire for 4 ticks at the step colour. Untracked addons whose plan has no
        // hit are quieted rather than left lit.
        String mode = store.data().mode;
        boolean allowLive = livePattern == null || triggerMode == null || triggerMode.equals(livePatternEventMode());
        List<AddonSpec> selected = new ArrayList<>();
        Map<AddonSpec, FxData.Resolved> fxMap = new HashMap<>();
        Map<AddonSpec, CustomPattern.Track> trackMap = new HashMap<>();
        for (AddonSpec addon : store.data().addons) {
            if (!addon.enabled) continue;
            if (target != null && !LiveTarget.matches(target, "addon", addon.id, addon.groupOrDefault())) continue;
            CustomPattern.Track lt = liveTrack("addon", addon.id, addon.groupOrDefault());
            if ((lt != null && !allowLive) || (lt == null && triggerMode != null
                    && !effectiveMode(mode, "addon", addon.id, addon.groupOrDefault(), addon.effectiveMode(mode)).equals(triggerMode))) continue;
            FxData.Resolved fx = store.data().fx.resolve("addon", addon.id, addon.groupOrDefault(), addon.patternValue());
            if (lt == null && store.data().fx.isLiveOff("addon", addon.id, addon.groupOrDefault())) {
                quietAddon(addon);
                continue;
            }
            if (lt == null && fx.effect() == Pattern.OFF) continue;
            selected.add(addon);
            fxMap.put(addon, fx);
            if (lt != null) trackMap.put(addon, lt);
        }
        selected.sort(Comparator.comparingInt(addon -> addon.id));
        Map<AddonSpec, int[]> coords = FxEngine.coordinates("addon", selected, AddonSpec::groupOrDefault,
                addon -> fxMap.get(addon).effect(), chaseIndex);
        for (AddonSpec addon : selected) {
            int[] coord = coords.get(addon);
            int x = coord[0], y = coord[1], z = coord[2];
            CustomPattern.Track lt = trackMap.get(addon);
            if (lt != null) {
                int s = livePattern.stepIndex(livePatternStep);
                double intensity = lt.intensity[s];
                if (intensity > 0.03D) fireAddon(server, addon, FxEngine.scale(livePatternColor(lt, s), intensity), 4, false);
                else quietAddon(addon);
                continue;
            }
            FxData.Resolved fx = fxMap.get(addon);
            FxEngine.Context ctx = new FxEngine.Context(x, y, z, addon.y, store.data().bpm, tick, random,
                    fx.rgb() >= 0 ? fx.rgb() : (addon.rainbow ? rainbowRgb(tick, addon.id) : addon.rgbValue()), addon.id, false);
            FxEngine.Plan plan = FxEngine.plan(fx.effect(), fx, ctx);
            if (!plan.hit()) {
                quietAddon(addon);
                continue;
            }
            int ticks;
            switch (fx.effect()) {
                // Short effects get fixed hold lengths. Strobes hold for at least 5 ticks or until
                // the plan's restore.
                case FLASH, CHASE, PING_PONG, CHASE_3D, WAVE, COMET, SPARKLE, RAINBOW, RANDOM -> ticks = 3;
                case PULSE -> ticks = 5;
                case STROBE, STROBE_ACCEL -> ticks = Math.max(5, plan.restoreDelay());
                // Worked example: a last ON frame at delay 7 gives 9 ticks.
                default -> ticks = lastOnFrame(plan) + 2; // must outlast the plan's last ON frame
            }
            boolean strobe = fx.effect() == Pattern.STROBE || fx.effect() == Pattern.STROBE_ACCEL;
            // Fires at the colour of the plan's brightest ON frame, since a single fire cannot
            // play a sequence of colours.
            int rgb = peakRgb(plan);
            int onDelay = firstOnDelay(plan);
            if (onDelay > 0) { // fire at the plan's first ON frame, not at the kick
                // Past 400 pending fires, the oldest is dropped before the new one is queued.
                if (addonFires.size() > 400) addonFires.remove(0); // FX-spam guard
                addonFires.add(new PendingAddonFire(tick + onDelay, addon, rgb, ticks, strobe));
            } else {
                fireAddon(server, addon, rgb, ticks, strobe);
            }
        }
    }

    // Delay of the earliest ON frame, 0 when there is none.
    private static int firstOnDelay(FxEngine.Plan plan) {
        // Returns 0 both for an immediate ON frame and for a plan with no ON frame. Callers cannot
        // tell these apart.
        int best = -1;
        for (FxEngine.Frame frame : plan.frames()) {
            if (frame.on() && (best < 0 || frame.delay() < best)) best = frame.delay();
        }
        return best < 0 ? 0 : best;
    }

    /**
     * Scans the ON frames for the highest level. Ties keep the first frame. The plan's colour is
     * returned when nothing is on.
     */
    private static int peakRgb(FxEngine.Plan plan) {
        int rgb = plan.rgb();
        double level = -1.0D;
        for (FxEngine.Frame frame : plan.frames()) {
            if (frame.on() && frame.level() > level) {
                level = frame.level();
                rgb = frame.rgb();
            }
        }
        return rgb;
    }

    // Delay of the last ON frame; OFF frames never count.
    private static int lastOnFrame(FxEngine.Plan plan) {
        // Returns 0 when no frame is on.
        int last = 0;
        for (FxEngine.Frame frame : plan.frames()) {
            if (frame.on()) last = Math.max(last, frame.delay());
        }
        return last;
    }

    /**
     * Does nothing unless the dimension, chunk and addon block are all present.
     */
    private void quietAddon(AddonSpec spec) {
        ServerLevel level = store.level(spec.dim);
        if (level == null) return;
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (!level.isLoaded(pos) || !ModRegistry.isAddon(level.getBlockState(pos).getBlock())) return;
        if (level.getBlockEntity(pos) instanceof AddonLightBlockEntity al) al.setIdle(spec.enabled);
    }

    /**
     * Blinder addons also broadcast a flash: STROBE when strobed, otherwise FLASH. The broadcast
     * happens even without the expected block entity.
     */
    private void fireAddon(MinecraftServer server, AddonSpec addon, int rgb, int ticks, boolean strobed) {
        ServerLevel level = store.level(addon.dim);
        if (level == null) return;
        BlockPos pos = new BlockPos(addon.x, addon.y, addon.z);
        if (!level.isLoaded(pos) || !ModRegistry.isAddon(level.getBlockState(pos).getBlock())) return;
        if (level.getBlockEntity(pos) instanceof AddonLightBlockEntity al) {
            al.fire(rgb, LightColor.nearest(rgb).index(), ticks, strobed);
            sendAddonParticles(level, pos, rgb, strobed ? 16 : 8);
        }
        if (addon.kind() == AddonKind.BLINDER) {
            FlashBlast.broadcast(level, pos, AddonLightBlock.facingOf(level.getBlockState(pos)),
                    strobed ? FlashStyle.STROBE : FlashStyle.FLASH);
        }
    }

    /**
     * Particles spawn just above the block centre. The colour is masked to 24 bits.
     */
    private void sendAddonParticles(ServerLevel level, BlockPos pos, int rgb, int count) {
        level.sendParticles(new DustParticleOptions(rgb & 0xFFFFFF, 1.2F),
                pos.getX() + 0.5D, pos.getY() + 0.85D, pos.getZ() + 0.5D,
                count, 0.30D, 0.22D, 0.30D, 0.01D);
    }

    private void addBeamFrame(BeamSpec spec, int delay, int rgb, boolean active, boolean strobe) {
        addBeamFrame(spec, delay, rgb, active, strobe, false);
    }

    // 'force' lights an active frame even when the beam spec itself isn't lit.
    private void addBeamFrame(BeamSpec spec, int delay, int rgb, boolean active, boolean strobe, boolean force) {
        // A negative delay is clamped to 0, so the frame is due now. The colour is masked to 24
        // bits, and strobe is kept only on active frames.
        beamFrames.addLast(new PendingBeam(tick + Math.max(0, delay), spec.key(), rgb & 0xFFFFFF, active, active && strobe, force));
    }

    /**
     * The spec is looked up by key when the frame comes due, so frames for a removed beam are
     * dropped. The current aim is kept.
     */
    private void applyBeam(PendingBeam frame) {
        BeamSpec spec = findBeamByKey(frame.key);
        if (spec == null) return;
        ServerLevel level = store.level(spec.dim);
        if (level == null) return;
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (!level.isLoaded(pos) || !(level.getBlockState(pos).getBlock() instanceof BeamBlock)) return;
        if (level.getBlockEntity(pos) instanceof BeamProjectorBlockEntity be) {
            // Worked example: a frame with active true and force false on an unlit spec applies as
            // inactive. The same frame with force true lights the beam.
            boolean active = frame.active && (frame.force || spec.lit());
            be.setBeamState(be.beamYaw(), be.beamPitch(), frame.rgb, active, frame.strobe && active);
        }
    }

    /**
     * Restores the beam to its spec's colour and lit flag without strobe, keeping its current aim.
     */
    private void setBeamIdle(BeamSpec spec) {
        ServerLevel level = store.level(spec.dim);
        if (level == null) return;
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (!level.isLoaded(pos) || !(level.getBlockState(pos).getBlock() instanceof BeamBlock)) return;
        if (level.getBlockEntity(pos) instanceof BeamProjectorBlockEntity be) {
            be.setBeamState(be.beamYaw(), be.beamPitch(), spec.rgbValue(), spec.lit(), false);
        }
    }

    /**
     * A linear search over the stored beams, returning null when no key matches.
     */
    private BeamSpec findBeamByKey(String key) {
        for (BeamSpec beam : store.data().beams) if (beam.key().equals(key)) return beam;
        return null;
    }

    /**
     * Places particles on the face the beam points out of. Pitch below -45° uses the underside at
     * 0.18, pitch above 45° the top at 0.82, and anything between a side face chosen by yaw
     * quadrant.
     */
    private void sendBeamParticles(BeamSpec spec, int rgb, int count) {
        ServerLevel level = store.level(spec.dim);
        if (level == null) return;
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (!level.isLoaded(pos) || !(level.getBlockState(pos).getBlock() instanceof BeamBlock)) return;
        double ox = 0.5D;
        double oy = 0.82D;
        double oz = 0.5D;
        if (spec.pitch() < -45.0D) {
            oy = 0.18D;
        } else if (spec.pitch() <= 45.0D) {
            oy = 0.50D;
            // Normalizes yaw into 0 to 360, so -90° becomes 270° and puts particles at x offset
            // 0.18.
            double yaw = ((spec.yaw() % 360.0D) + 360.0D) % 360.0D;
            if (yaw >= 45.0D && yaw < 135.0D) {
                ox = 0.82D;
            } else if (yaw >= 135.0D && yaw < 225.0D) {
                oz = 0.18D;
            } else if (yaw >= 225.0D && yaw < 315.0D) {
                ox = 0.18D;
            } else {
                oz = 0.82D;
            }
        }
        level.sendParticles(new DustParticleOptions(rgb & 0xFFFFFF, 1.2F),
                spec.x + ox, spec.y + oy, spec.z + oz,
                count, 0.24D, 0.2D, 0.24D, 0.01D);
    }

    /**
     * Each fixture takes exactly one branch, in priority order: a preset track, then the live
     * fixture layer, then its stored pattern. Disabled fixtures and fixtures outside a test target
     * are skipped.
     */
    private void applyFixtures(MinecraftServer server, String triggerMode, String target) {
        String mode = store.data().mode;
        boolean allowLive = livePattern == null || triggerMode == null || triggerMode.equals(livePatternEventMode());
        for (LaserSpec spec : store.data().lasers) {
            if (!spec.enabled) continue;
            if (target != null && !LiveTarget.matches(target, "laser", spec.id, spec.groupOrDefault())) continue;
            CustomPattern.Track lt = liveTrack("laser", spec.id, spec.groupOrDefault());
            if (lt != null) {
                if (allowLive) applyLiveFixture(server, spec, lt);
                continue;
            }
            String itemMode = effectiveMode(mode, "laser", spec.id, spec.groupOrDefault(), spec.effectiveMode(mode));
            if (liveFixture("laser", spec.id, spec.groupOrDefault())) {
                // A live fixture only fires on kicks of the mode it resolves to (tests always fire).
                if (triggerMode != null && !itemMode.equals(triggerMode)) continue;
                fireLiveLaser(server, spec);
                continue;
            }
            if (spec.patternValue() == BeamPattern.OFF) continue;
            // Stored patterns gate on the spec's own effective mode only. Live FX and live fixture
            // triggers are not consulted here.
            if (triggerMode != null && !spec.effectiveMode(mode).equals(triggerMode)) continue;
            fireLaser(server, spec);
        }
        for (MovingHeadSpec spec : store.data().movingHeads) {
            if (!spec.enabled) continue;
            if (target != null && !LiveTarget.matches(target, "head", spec.id, spec.groupOrDefault())) continue;
            CustomPattern.Track lt = liveTrack("head", spec.id, spec.groupOrDefault());
            if (lt != null) {
                if (allowLive) applyLiveFixture(server, spec, lt);
                continue;
            }
            String itemMode = effectiveMode(mode, "head", spec.id, spec.groupOrDefault(), spec.effectiveMode(mode));
            if (liveFixture("head", spec.id, spec.groupOrDefault())) {
                if (triggerMode != null && !itemMode.equals(triggerMode)) continue; // same gate as lasers
                fireLiveHead(server, spec);
                continue;
            }
            if (spec.patternValue() == BeamPattern.OFF) continue;
            if (triggerMode != null && !spec.effectiveMode(mode).equals(triggerMode)) continue;
            fireHead(server, spec);
        }
    }

    // ---------------- Live preset → lasers / moving heads --------------------------------
    // Apply the live preset's current step to a laser / moving head: a STATIC beam at its base
    // aim with the track's colour and intensity, or off when the intensity is too low.
    private void applyLiveFixture(MinecraftServer server, LaserSpec spec, CustomPattern.Track track) {
        // A preset step always plays a STATIC beam at the fixture's base aim. Intensity at or
        // below 0.03 switches it off instead.
        int s = livePattern.stepIndex(livePatternStep);
        double intensity = track.intensity[s];
        if (intensity <= 0.03D) {
            ServerLevel level = store.level(spec.dim);
            if (level != null) deactivateLaser(level, spec);
            return;
        }
        fireLaser(server, spec, BeamPattern.STATIC, FxEngine.scale(livePatternColor(track, s), intensity));
    }

    private void applyLiveFixture(MinecraftServer server, MovingHeadSpec spec, CustomPattern.Track track) {
        int s = livePattern.stepIndex(livePatternStep);
        double intensity = track.intensity[s];
        if (intensity <= 0.03D) {
            ServerLevel level = store.level(spec.dim);
            if (level != null) deactivateHead(level, spec);
            return;
        }
        fireHead(server, spec, BeamPattern.STATIC, FxEngine.scale(livePatternColor(track, s), intensity));
    }

    // The live preset's device track, only while it targets this device (and is running).
    private CustomPattern.Track liveTrack(String kind, int id, String group) {
        // Returns null when no preset is running, when the device is outside the preset's target,
        // or when the preset has no track for it.
        return livePattern != null && LiveTarget.matches(livePatternTarget, kind, id, group)
                ? livePattern.trackFor(kind, id, group) : null;
    }

    private void fireLaser(MinecraftServer server, LaserSpec spec) {
        ServerLevel level = store.level(spec.dim);
        if (level == null) return;
        // Stored firing uses the spec's pattern and its rainbow or fixed colour.
        fireLaser(server, spec, spec.patternValue(), fixtureRgb(spec, level.getGameTime()));
    }

    private void fireLaser(MinecraftServer server, LaserSpec spec, BeamPattern pattern, int rgb) {
        ServerLevel level = store.level(spec.dim);
        if (level == null) return;
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (!level.isLoaded(pos) || !(level.getBlockState(pos).getBlock() instanceof LaserBlock)) return;
        // BeamMotion.aim gets the block position and the current game time, along with the random
        // source.
        BeamMotion.Aim aim = BeamMotion.aim(pattern, spec.baseYaw, pos.asLong(), level.getGameTime(), random);
        setYaw(level, pos, aim.yaw(), LaserBlock.YAW);
        // The beam is flagged as strobing only for the STROBE pattern.
        setLaserBeam(level, pos, aim, rgb, spec.range, true, pattern == BeamPattern.STROBE);
    }

    private void fireHead(MinecraftServer server, MovingHeadSpec spec) {
        ServerLevel level = store.level(spec.dim);
        if (level == null) return;
        fireHead(server, spec, spec.patternValue(), fixtureRgb(spec, level.getGameTime()));
    }

    private void fireHead(MinecraftServer server, MovingHeadSpec spec, BeamPattern pattern, int rgb) {
        ServerLevel level = store.level(spec.dim);
        if (level == null) return;
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (!level.isLoaded(pos) || !(level.getBlockState(pos).getBlock() instanceof MovingHeadBlock)) return;
        // Heads also pass their mount, so the computed pitch suits how the head is mounted.
        BeamMotion.Aim aim = BeamMotion.aim(pattern, spec.baseYaw, pos.asLong(), level.getGameTime(), random, spec.mountValue());
        setYaw(level, pos, aim.yaw(), MovingHeadBlock.YAW);
        setPitch(level, pos, aim.pitch());
        setHeadBeam(level, pos, aim, rgb, spec.range, true, pattern == BeamPattern.STROBE);
    }

    private void setLaserBeam(ServerLevel level, BlockPos pos, BeamMotion.Aim aim, int rgb, double range, boolean active, boolean strobe) {
        // Yaw, pitch and range are narrowed to float for the block entity. Nothing happens when
        // the block entity is not a laser.
        if (level.getBlockEntity(pos) instanceof LaserBlockEntity be) be.setBeamState((float) aim.yaw(), (float) aim.pitch(), rgb, (float) range, active, strobe);
    }

    private void setHeadBeam(ServerLevel level, BlockPos pos, BeamMotion.Aim aim, int rgb, double range, boolean active, boolean strobe) {
        if (level.getBlockEntity(pos) instanceof MovingHeadBlockEntity be) be.setBeamState((float) aim.yaw(), (float) aim.pitch(), rgb, (float) range, active, strobe);
    }

    /**
     * Turns the beam off while keeping its current aim and restoring the spec's colour and range.
     */
    private void deactivateLaser(ServerLevel level, LaserSpec spec) {
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof LaserBlockEntity be)) return;
        be.setBeamState(be.beamYaw(), be.beamPitch(), spec.rgbValue(), (float) spec.range, false, false);
    }

    private void deactivateHead(ServerLevel level, MovingHeadSpec spec) {
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof MovingHeadBlockEntity be)) return;
        be.setBeamState(be.beamYaw(), be.beamPitch(), spec.rgbValue(), (float) spec.range, false, false);
    }

    // Write the quantized yaw into the block state, only when it changed.
    private void setYaw(ServerLevel level, BlockPos pos, double yawDegrees, IntegerProperty property) {
        // The block state holds a quantized yaw, and the write is skipped when it already matches.
        // Flag 3 makes the change notify neighbours and sync to clients.
        int yaw = BeamMotion.quantize(yawDegrees);
        BlockState state = level.getBlockState(pos);
        if (state.getValue(property) != yaw) level.setBlock(pos, state.setValue(property, yaw), Block.UPDATE_ALL);
    }

    private void setPitch(ServerLevel level, BlockPos pos, double pitchDegrees) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof MovingHeadBlock head)) return;
        // The world pitch is converted to the mount's local pitch before quantizing. Blocks that
        // are not moving heads are left alone.
        int pitch = BeamMotion.quantizePitch(head.mount().localPitch(pitchDegrees));
        if (state.getValue(MovingHeadBlock.PITCH) != pitch) level.setBlock(pos, state.setValue(MovingHeadBlock.PITCH, pitch), Block.UPDATE_ALL);
    }

    // Per-tick animation of lasers / moving heads so moving patterns animate continuously instead
    // of snapping once per kick. Blackout and disabled fixtures are kept dark; live preset tracks
    // and the live fixture layer (on AUTO) take priority over the stored pattern.
    private void updateFixtures() {
        // Blackout forces every laser and head off on every tick, so nothing can relight them
        // until blackout ends.
        if (blackout) {
            for (LaserSpec spec : store.data().lasers) {
                ServerLevel level = store.level(spec.dim);
                if (level != null) deactivateLaser(level, spec);
            }
            for (MovingHeadSpec spec : store.data().movingHeads) {
                ServerLevel level = store.level(spec.dim);
                if (level != null) deactivateHead(level, spec);
            }
            return;
        }
        for (LaserSpec spec : store.data().lasers) {
            ServerLevel level = store.level(spec.dim);
            if (level == null) continue;
            if (!spec.enabled) { deactivateLaser(level, spec); continue; } // disabled stays off
            // While the preset drives this laser, hold its live step (track intensity → beam on/off
            // + brightness, colour from the track) instead of the continuous loop below.
            CustomPattern.Track lt = liveTrack("laser", spec.id, spec.groupOrDefault());
            if (lt != null) {
                int s = livePattern.stepIndex(livePatternStep);
                double intensity = lt.intensity[s];
                // Intensity at or below 0.03 turns the laser off for this tick.
                if (intensity <= 0.03D) { deactivateLaser(level, spec); continue; }
                BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
                if (!level.isLoaded(pos) || !(level.getBlockState(pos).getBlock() instanceof LaserBlock)) continue;
                // The preset holds the laser static at its base aim and re-applies it every tick.
                BeamMotion.Aim aim = BeamMotion.aim(BeamPattern.STATIC, spec.baseYaw, pos.asLong(), level.getGameTime(), random);
                setYaw(level, pos, aim.yaw(), LaserBlock.YAW);
                setLaserBeam(level, pos, aim, FxEngine.scale(livePatternColor(lt, s), intensity), spec.range, true, false);
                continue; // fixture is preset-driven this tick; the loop below must not fight it
            }
            // The live fixture layer only animates continuously on AUTO; an explicit fixture
            // trigger leaves it to fireLiveLaser's per-kick firing.
            boolean live = liveFixture("laser", spec.id, spec.groupOrDefault());
            // On an explicit trigger the layer is kick-driven, so this loop leaves the laser alone
            // and its queued off can take effect.
            if (live && liveFixtureTrigger != null && !liveFixtureTrigger.isEmpty()) continue;
            BeamPattern pattern = live ? RotationPlan.beamPatternFor(liveFixtureEffect) : spec.patternValue();
            if (pattern == BeamPattern.OFF) { deactivateLaser(level, spec); continue; }
            BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
            if (!level.isLoaded(pos) || !(level.getBlockState(pos).getBlock() instanceof LaserBlock)) continue;
            BeamMotion.Aim aim = BeamMotion.aim(pattern, spec.baseYaw, pos.asLong(), level.getGameTime(), random);
            setYaw(level, pos, aim.yaw(), LaserBlock.YAW);
            int rgb = live ? liveColorFor(level.getGameTime(), spec.id, spec.rgbValue()) : fixtureRgb(spec, level.getGameTime());
            // Non-strobe patterns are re-aimed and re-lit every tick. STROBE beams are not re-lit
            // here, so the kick-driven strobe keeps control of on and off, and this loop only
            // recolours active rainbow or live beams.
            if (pattern != BeamPattern.STROBE) {
                setLaserBeam(level, pos, aim, rgb, spec.range, true, false);
            } else if (level.getBlockEntity(pos) instanceof LaserBlockEntity be && be.beamActive() && (live || spec.rainbow)) {
                be.setBeamColor(rgb); // keep rainbow / live-color cycling on a strobing beam
            } else if (live) {
                // A live STROBE fixture whose beam isn't active is switched on strobing.
                setLaserBeam(level, pos, aim, rgb, spec.range, true, true);
            }
        }
        for (MovingHeadSpec spec : store.data().movingHeads) {
            ServerLevel level = store.level(spec.dim);
            if (level == null) continue;
            if (!spec.enabled) { deactivateHead(level, spec); continue; } // disabled stays off
            CustomPattern.Track lt = liveTrack("head", spec.id, spec.groupOrDefault());
            if (lt != null) {
                // Heads follow the same preset-hold rules as lasers, and also set pitch.
                int s = livePattern.stepIndex(livePatternStep);
                double intensity = lt.intensity[s];
                if (intensity <= 0.03D) { deactivateHead(level, spec); continue; }
                BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
                if (!level.isLoaded(pos) || !(level.getBlockState(pos).getBlock() instanceof MovingHeadBlock)) continue;
                BeamMotion.Aim aim = BeamMotion.aim(BeamPattern.STATIC, spec.baseYaw, pos.asLong(), level.getGameTime(), random, spec.mountValue());
                setYaw(level, pos, aim.yaw(), MovingHeadBlock.YAW);
                setPitch(level, pos, aim.pitch());
                setHeadBeam(level, pos, aim, FxEngine.scale(livePatternColor(lt, s), intensity), spec.range, true, false);
                continue;
            }
            // Live fixture layer: continuous only on AUTO; an explicit trigger leaves the head to
            // fireLiveHead's per-kick firing.
            boolean live = liveFixture("head", spec.id, spec.groupOrDefault());
            if (live && liveFixtureTrigger != null && !liveFixtureTrigger.isEmpty()) continue;
            // Live heads follow the same pattern choice and STROBE handling as the lasers.
            BeamPattern pattern = live ? RotationPlan.beamPatternFor(liveFixtureEffect) : spec.patternValue();
            if (pattern == BeamPattern.OFF) { deactivateHead(level, spec); continue; }
            BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
            if (!level.isLoaded(pos) || !(level.getBlockState(pos).getBlock() instanceof MovingHeadBlock)) continue;
            BeamMotion.Aim aim = BeamMotion.aim(pattern, spec.baseYaw, pos.asLong(), level.getGameTime(), random, spec.mountValue());
            setYaw(level, pos, aim.yaw(), MovingHeadBlock.YAW);
            setPitch(level, pos, aim.pitch());
            int rgb = live ? liveColorFor(level.getGameTime(), spec.id, spec.rgbValue()) : fixtureRgb(spec, level.getGameTime());
            if (pattern != BeamPattern.STROBE) {
                setHeadBeam(level, pos, aim, rgb, spec.range, true, false);
            } else if (level.getBlockEntity(pos) instanceof MovingHeadBlockEntity be && be.beamActive() && (live || spec.rainbow)) {
                be.setBeamColor(rgb); // keep rainbow / live-color cycling on a strobing beam
            } else if (live) {
                // Same as the laser above: switch an inactive live STROBE head on strobing.
                setHeadBeam(level, pos, aim, rgb, spec.range, true, true);
            }
        }
    }

    // Snap a laser back to its base yaw, re-apply its spec and turn the beam off.
    private void resetFixtureYaw(MinecraftServer server, LaserSpec spec) {
        ServerLevel level = store.level(spec.dim);
        if (level == null) return;
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (!level.isLoaded(pos)) return;
        BlockState state = level.getBlockState(pos);
        // baseYaw is written straight into the YAW property, and only when it differs.
        if (state.getBlock() instanceof LaserBlock && state.getValue(LaserBlock.YAW) != spec.baseYaw) {
            level.setBlock(pos, state.setValue(LaserBlock.YAW, spec.baseYaw), Block.UPDATE_ALL);
        }
        if (!(level.getBlockEntity(pos) instanceof LaserBlockEntity be)) return;
        be.applySpec(spec);
        be.setBeamActive(false);
    }

    private void resetFixtureYaw(MinecraftServer server, MovingHeadSpec spec) {
        ServerLevel level = store.level(spec.dim);
        if (level == null) return;
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (!level.isLoaded(pos)) return;
        BlockState state = level.getBlockState(pos);
        // Resets YAW to baseYaw and PITCH to 8 in one write, done only when either differs.
        if (state.getBlock() instanceof MovingHeadBlock
                && (state.getValue(MovingHeadBlock.YAW) != spec.baseYaw || state.getValue(MovingHeadBlock.PITCH) != BeamMotion.PITCH_CENTER)) {
            level.setBlock(pos, state.setValue(MovingHeadBlock.YAW, spec.baseYaw).setValue(MovingHeadBlock.PITCH, BeamMotion.PITCH_CENTER), Block.UPDATE_ALL);
        }
        if (!(level.getBlockEntity(pos) instanceof MovingHeadBlockEntity be)) return;
        // After applySpec, the head's beam is switched off with the spec's colour and range,
        // keeping its aim.
        be.applySpec(spec);
        be.setBeamState(be.beamYaw(), be.beamPitch(), spec.rgbValue(), (float) spec.range, false, false);
    }

    // Rainbow hue cycling with time and offset per device id.
    private static int rainbowRgb(long tick, int id) {
        // The hue advances 0.006 per tick, a full cycle in about 167 ticks, and each id is offset
        // by 0.07. For example, id 2 at tick 100 gives hue 0.74.
        return Rgb.hsv((float) ((tick * 0.006 + id * 0.07) % 1.0), 0.88F, 1.0F);
    }

    private static int fixtureRgb(LaserSpec spec, long tick) { return spec.rainbow ? rainbowRgb(tick, spec.id) : spec.rgbValue(); }

    private static int fixtureRgb(MovingHeadSpec spec, long tick) { return spec.rainbow ? rainbowRgb(tick, spec.id) : spec.rgbValue(); }

    private int lightColor(LightSpec spec) {
        // A rainbow light gets the palette index nearest to its current hue. Otherwise its stored
        // colour index is used.
        return spec.rainbow ? LightColor.nearest(rainbowRgb(tick, spec.id)).index() : spec.colorIndex();
    }

    private int lightRgb(LightSpec spec) {
        return spec.rainbow ? rainbowRgb(tick, spec.id) : spec.rgbValue();
    }

    /**
     * delay is added to the current tick without clamping.
     */
    private void addState(LightSpec spec, int delay, boolean on, int color) {
        states.addLast(new PendingState(tick + delay, spec.key(), on, color));
    }

    private void clearStates(String key) {
        states.removeIf(state -> state.key.equals(key));
    }

    /**
     * The light is found by key when the state comes due. A state for a removed light is dropped.
     */
    private void applyState(MinecraftServer server, PendingState state) {
        LightSpec spec = null;
        for (LightSpec light : store.data().lights) {
            if (light.key().equals(state.key)) {
                spec = light;
                break;
            }
        }
        if (spec == null) return;
        // Rainbow lights ignore the queued colour and take the hue at the moment of applying. OFF
        // states also use the light's own colour. A queued -1 falls back to the light's colour.
        int color = state.on ? (spec.rainbow ? lightColor(spec) : state.color) : lightColor(spec);
        if (color < 0) color = lightColor(spec);
        setLight(server, spec, state.on, color);
    }

    private void setLight(MinecraftServer server, LightSpec spec, boolean on, int color) {
        ServerLevel level = store.level(spec.dim);
        if (level == null) return;
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (!level.isLoaded(pos)) return;
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof LightBlock)) return;
        // The colour is clamped into the 0 to 15 palette range. The write is skipped when LIT and
        // COLOR already match.
        int c = Math.max(0, Math.min(15, color));
        if (state.getValue(LightBlock.LIT) == on && state.getValue(LightBlock.COLOR) == c) return;
        level.setBlock(pos, state.setValue(LightBlock.LIT, on).setValue(LightBlock.COLOR, c), Block.UPDATE_ALL);
    }

    /**
     * Strobe bursts use larger dust particles and 8 more of them, spawned just above the block.
     */
    private void sendParticles(LightSpec spec, int rgb, int count, boolean strobe) {
        ServerLevel level = store.level(spec.dim);
        if (level == null) return;
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (!level.isLoaded(pos) || !(level.getBlockState(pos).getBlock() instanceof LightBlock)) return;
        level.sendParticles(new DustParticleOptions(rgb & 0xFFFFFF, strobe ? 1.6F : 1.1F),
                spec.x + 0.5D, spec.y + 1.05D, spec.z + 0.5D,
                strobe ? count + 8 : count, 0.28D, 0.18D, 0.28D, 0.01D);
    }
}
