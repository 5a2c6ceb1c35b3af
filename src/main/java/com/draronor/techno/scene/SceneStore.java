/*
 * Keeps one show document per running server, loads it from the show file and writes it back, and
 * pushes each stored device's settings onto its block in the world. Blocks register through the
 * ensure methods and unregister through the remove methods, which edit the shared ShowData. Each
 * edit goes through touch(), which bumps the revision and marks the store dirty. Removals and
 * imports save at once, while additions wait for saveIfDirty(). The updateLoaded methods,
 * applyAllLoaded() and prune() reach only chunks that are already loaded, so devices elsewhere are
 * left untouched until their area is loaded.
 */
package com.draronor.techno.scene;

import com.draronor.techno.ModRegistry;
import com.draronor.techno.TechnoMod;
import com.draronor.techno.block.AddonLightBlock;
import com.draronor.techno.block.BeamBlock;
import com.draronor.techno.block.FlashRampBlock;
import com.draronor.techno.block.LaserBlock;
import com.draronor.techno.block.LedStripBlock;
import com.draronor.techno.block.LightBlock;
import com.draronor.techno.block.MovingHeadBlock;
import com.draronor.techno.block.SpeakerBlock;
import com.draronor.techno.block.entity.AddonLightBlockEntity;
import com.draronor.techno.block.entity.BeamProjectorBlockEntity;
import com.draronor.techno.block.entity.FlashRampBlockEntity;
import com.draronor.techno.block.entity.LaserBlockEntity;
import com.draronor.techno.block.entity.LightBlockEntity;
import com.draronor.techno.block.entity.MovingHeadBlockEntity;
import com.draronor.techno.block.entity.SpeakerBlockEntity;
import com.draronor.techno.show.AddonKind;
import com.draronor.techno.show.AddonSpec;
import com.draronor.techno.show.BeamSpec;
import com.draronor.techno.show.FlashGroup;
import com.draronor.techno.show.FlashSpec;
import com.draronor.techno.show.HeadMount;
import com.draronor.techno.show.LaserSpec;
import com.draronor.techno.show.LightSpec;
import com.draronor.techno.show.MovingHeadSpec;
import com.draronor.techno.show.ShowData;
import com.draronor.techno.show.ShowGroup;
import com.draronor.techno.show.SpeakerSpec;
import com.draronor.techno.util.Json;
import com.draronor.techno.voice.SvcOutput;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Loads/saves the show file and mirrors its devices onto loaded blocks. */
public final class SceneStore {
    /**
     * Holds one store per server instance. It is only read or changed inside the synchronized
     * static methods below, which keeps creating and releasing stores from racing with each other.
     */
    private static final Map<MinecraftServer, SceneStore> STORES = new LinkedHashMap<>();

    /**
     * Creates the store lazily on first request, so the first call per server also reads the show
     * file from disk through the constructor. Later calls return the same instance until release()
     * drops it.
     */
    public static synchronized SceneStore get(MinecraftServer server) {
        SceneStore store = STORES.get(server);
        if (store == null) {
            store = new SceneStore(server);
            STORES.put(server, store);
        }
        return store;
    }

    /**
     * Saves unconditionally rather than through saveIfDirty(), so the file is rewritten even when
     * nothing changed. An unknown server is a no-op.
     */
    public static synchronized void release(MinecraftServer server) {
        SceneStore store = STORES.remove(server);
        if (store != null) store.save();
    }

    private final MinecraftServer server;
    private final Path file;
    /**
     * Replaced wholesale by reloadFromDisk() and importJson(); every other method edits this
     * object in place, so callers holding the result of data() see those edits.
     */
    private ShowData data = new ShowData();
    /**
     * Starts at 1 and only ever increases: on every touch(), successful reload and import. Callers
     * can compare it with a value they read earlier to tell whether anything changed since.
     */
    private long revision = 1;
    /**
     * True while in-memory edits are not yet on disk. Only a successful save() or reload clears
     * it, so a failed write leaves it set and saveIfDirty() tries again.
     */
    private boolean dirty;
    /**
     * Empty after the last successful read or write, otherwise a message describing the last
     * failure. A failing load leaves the previous data in place, so this is the only sign that the
     * file was rejected.
     */
    private String lastError = "";

    /**
     * The file path comes from Json.showFile() and not from the server, so every store writes to
     * that one path. Reading happens immediately, which is why get() does disk work the first
     * time.
     */
    public SceneStore(MinecraftServer server) {
        this.server = server;
        this.file = Json.showFile();
        reloadFromDisk();
    }

    public ShowData data() { return data; }

    public long revision() { return revision; }

    public Path file() { return file; }

    public String pathLabel() { return file.toString(); }

    public String lastError() { return lastError; }

    /**
     * Every mutation in this class calls this after changing data. Callers that edit the object
     * returned by data() directly must call it as well, or saveIfDirty() will skip their change
     * and the revision will not move.
     */
    public void touch() {
        revision++;
        dirty = true;
    }

    /**
     * Serialises the whole document in one write. On an IOException the error is logged and kept
     * in lastError instead of being thrown, so callers such as removals and imports carry on with
     * dirty still true.
     */
    public void save() {
        try {
            Json.write(file, data.toJson(true));
            dirty = false;
            lastError = "";
        } catch (IOException e) {
            lastError = "Ecriture impossible: " + e.getMessage();
            TechnoMod.LOGGER.error("Could not write {}", file, e);
        }
    }

    /**
     * Cheap to call often: with no pending edits it does no I/O at all.
     */
    public void saveIfDirty() {
        if (dirty) save();
    }

    /**
     * With no file on disk, the current data is written out to create it; in the constructor that
     * is a fresh ShowData. The new document is parsed and normalised into a local first and only
     * assigned to data once both steps succeed, so any exception keeps the previous show
     * untouched.
     */
    public void reloadFromDisk() {
        try {
            if (!Files.exists(file)) {
                save();
                return;
            }
            ShowData loaded = ShowData.fromJson(Json.read(file));
            loaded.normalize();
            data = loaded;
            revision++;
            dirty = false;
            lastError = "";
            // A document flagged as migrated during parsing is written straight back, so the file
            // on disk moves to the current format and the migration is not repeated on the next
            // start.
            if (loaded.migrated()) save();
        } catch (Exception e) {
            lastError = "JSON invalide: " + e.getMessage();
            TechnoMod.LOGGER.error("Could not read {}", file, e);
        }
    }

    /**
     * Validates the whole document before it replaces anything. A parse failure is rethrown as
     * IllegalArgumentException with the cause attached, and an oversized list is rejected the same
     * way; in both cases data, the revision and the file stay as they were.
     */
    public void importJson(String json) {
        ShowData loaded;
        try {
            loaded = ShowData.fromJson(json);
        } catch (Exception e) {
            throw new IllegalArgumentException("JSON invalide: " + e.getMessage(), e);
        }

        loaded.normalize();
        // Each device kind is capped at 999 separately, matching the 1..999 range the freeXId
        // helpers search. The check runs after normalize(), so it counts the lists as they are
        // after normalising.
        if (loaded.lights.size() > 999
                || loaded.speakers.size() > 999
                || loaded.lasers.size() > 999
                || loaded.movingHeads.size() > 999
                || loaded.beams.size() > 999
                || loaded.flashes.size() > 999
                || loaded.addons.size() > 999) {
            throw new IllegalArgumentException("Maximum 999 lumieres, enceintes, lasers, tetes mobiles, projecteurs, rampes flash et accessoires");
        }

        // Each kind gets its own set of ids accepted so far in this import. Ids of 0 or below, and
        // repeats of an id already accepted, get a new id; the first occurrence of a duplicate
        // keeps its id.
        Set<Integer> lightIds = new HashSet<>();
        for (LightSpec light : loaded.lights) {
            // Replacement ids skip ids taken in this import and also ids used by the show still in
            // memory, because findLight searches data, which is not swapped yet. Example: current
            // show has light 1, import has lights 3, 3, 0: first keeps 3, second gets 2, the third
            // gets 4.
            if (light.id <= 0 || lightIds.contains(light.id)) light.id = freeLightId(lightIds);
            lightIds.add(light.id);
            light.normalize();
        }

        Set<Integer> speakerIds = new HashSet<>();
        for (SpeakerSpec speaker : loaded.speakers) {
            if (speaker.id <= 0 || speakerIds.contains(speaker.id)) speaker.id = freeSpeakerId(speakerIds);
            speakerIds.add(speaker.id);
        }

        Set<Integer> laserIds = new HashSet<>();
        for (LaserSpec laser : loaded.lasers) {
            if (laser.id <= 0 || laserIds.contains(laser.id)) laser.id = freeLaserId(laserIds);
            laserIds.add(laser.id);
            laser.normalize();
        }

        Set<Integer> headIds = new HashSet<>();
        for (MovingHeadSpec head : loaded.movingHeads) {
            if (head.id <= 0 || headIds.contains(head.id)) head.id = freeMovingHeadId(headIds);
            headIds.add(head.id);
            head.normalize();
        }

        Set<Integer> beamIds = new HashSet<>();
        for (BeamSpec beam : loaded.beams) {
            if (beam.id <= 0 || beamIds.contains(beam.id)) beam.id = freeBeamId(beamIds);
            beamIds.add(beam.id);
            beam.normalize();
        }

        Set<Integer> flashIds = new HashSet<>();
        for (FlashSpec flash : loaded.flashes) {
            if (flash.id <= 0 || flashIds.contains(flash.id)) flash.id = freeFlashId(flashIds);
            flashIds.add(flash.id);
            flash.normalize();
        }

        Set<Integer> addonIds = new HashSet<>();
        for (AddonSpec addon : loaded.addons) {
            if (addon.id <= 0 || addonIds.contains(addon.id)) addon.id = freeAddonId(addonIds);
            addonIds.add(addon.id);
            addon.normalize();
        }

        // Swapping only after every list is checked means a throw above never leaves a
        // half-imported show. The save is immediate; a failed write is only reported through
        // lastError.
        data = loaded;
        revision++;
        dirty = true;
        save();
    }

    // --- ids --------------------------------------------------------------

    public int nextLightId() {
        // With an empty exclusion set only the current show counts, so this gives the lowest id
        // from 1 up that no light uses; ids freed by removals are reused first.
        return freeLightId(new HashSet<>());
    }

    public int nextSpeakerId() {
        return freeSpeakerId(new HashSet<>());
    }

    public int nextLaserId() {
        return freeLaserId(new HashSet<>());
    }

    public int nextMovingHeadId() {
        return freeMovingHeadId(new HashSet<>());
    }

    public int nextBeamId() {
        return freeBeamId(new HashSet<>());
    }

    public int nextFlashId() {
        return freeFlashId(new HashSet<>());
    }

    public int nextAddonId() {
        return freeAddonId(new HashSet<>());
    }

    /**
     * Linear search from 1 to 999, each step itself scanning the light list, so the cost grows
     * with the square of the list size. The first id missing from both the exclusion set and the
     * current show wins.
     */
    private int freeLightId(Set<Integer> usedDuringImport) {
        for (int id = 1; id <= 999; id++) {
            if (!usedDuringImport.contains(id) && findLight(id) == null) return id;
        }
        // Reached only when every id from 1 to 999 is taken; the method then returns 999, which is
        // already in use.
        return 999;
    }

    private int freeSpeakerId(Set<Integer> usedDuringImport) {
        for (int id = 1; id <= 999; id++) {
            if (!usedDuringImport.contains(id) && findSpeaker(id) == null) return id;
        }
        return 999;
    }

    private int freeLaserId(Set<Integer> usedDuringImport) {
        for (int id = 1; id <= 999; id++) {
            if (!usedDuringImport.contains(id) && findLaser(id) == null) return id;
        }
        return 999;
    }

    private int freeMovingHeadId(Set<Integer> usedDuringImport) {
        for (int id = 1; id <= 999; id++) {
            if (!usedDuringImport.contains(id) && findMovingHead(id) == null) return id;
        }
        return 999;
    }

    private int freeBeamId(Set<Integer> usedDuringImport) {
        for (int id = 1; id <= 999; id++) {
            if (!usedDuringImport.contains(id) && findBeam(id) == null) return id;
        }
        return 999;
    }

    private int freeFlashId(Set<Integer> usedDuringImport) {
        for (int id = 1; id <= 999; id++) {
            if (!usedDuringImport.contains(id) && findFlash(id) == null) return id;
        }
        return 999;
    }

    /**
     * Builds one set from the ids reserved during an import plus every current addon id, then
     * leaves the choice to AddonSpec.freeId, so accessories follow that rule instead of the 1..999
     * loop used for the other kinds.
     */
    private int freeAddonId(Set<Integer> usedDuringImport) {
        Set<Integer> used = new HashSet<>(usedDuringImport);
        for (AddonSpec addon : data.addons) used.add(addon.id);
        return AddonSpec.freeId(used);
    }

    // --- lights -----------------------------------------------------------

    public LightSpec findLight(int id) {
        // Linear scan returning the first light with this id, or null. The id-lookup and
        // position-lookup methods below for the other kinds work the same way.
        for (LightSpec light : data.lights) if (light.id == id) return light;
        return null;
    }

    /**
     * A position is matched by comparing the composite string from LightSpec.key, built from
     * dimension and coordinates, against each stored light's key(). The same block in another
     * dimension therefore never matches.
     */
    public LightSpec findLightAt(String dim, BlockPos pos) {
        String key = LightSpec.key(dim, pos.getX(), pos.getY(), pos.getZ());
        for (LightSpec light : data.lights) if (light.key().equals(key)) return light;
        return null;
    }

    // --- speakers ---------------------------------------------------------

    public SpeakerSpec findSpeaker(int id) {
        for (SpeakerSpec speaker : data.speakers) if (speaker.id == id) return speaker;
        return null;
    }

    public SpeakerSpec findSpeakerAt(String dim, BlockPos pos) {
        String key = SpeakerSpec.key(dim, pos.getX(), pos.getY(), pos.getZ());
        for (SpeakerSpec speaker : data.speakers) if (speaker.key().equals(key)) return speaker;
        return null;
    }

    // --- lasers -----------------------------------------------------------

    public LaserSpec findLaser(int id) {
        for (LaserSpec laser : data.lasers) {
            if (laser.id == id) return laser;
        }
        return null;
    }

    public LaserSpec findLaserAt(String dim, BlockPos pos) {
        String key = LaserSpec.key(dim, pos.getX(), pos.getY(), pos.getZ());
        for (LaserSpec laser : data.lasers) {
            if (laser.key().equals(key)) return laser;
        }
        return null;
    }

    // --- moving heads -----------------------------------------------------

    public MovingHeadSpec findMovingHead(int id) {
        for (MovingHeadSpec head : data.movingHeads) {
            if (head.id == id) return head;
        }
        return null;
    }

    public MovingHeadSpec findMovingHeadAt(String dim, BlockPos pos) {
        String key = MovingHeadSpec.key(dim, pos.getX(), pos.getY(), pos.getZ());
        for (MovingHeadSpec head : data.movingHeads) {
            if (head.key().equals(key)) return head;
        }
        return null;
    }

    // --- beams ------------------------------------------------------------

    public BeamSpec findBeam(int id) {
        for (BeamSpec beam : data.beams) {
            if (beam.id == id) return beam;
        }
        return null;
    }

    public BeamSpec findBeamAt(String dim, BlockPos pos) {
        String key = BeamSpec.key(dim, pos.getX(), pos.getY(), pos.getZ());
        for (BeamSpec beam : data.beams) {
            if (beam.key().equals(key)) return beam;
        }
        return null;
    }

    // --- flash ramps -----------------------------------------------------

    public FlashSpec findFlash(int id) {
        for (FlashSpec flash : data.flashes) {
            if (flash.id == id) return flash;
        }
        return null;
    }

    public FlashSpec findFlashAt(String dim, BlockPos pos) {
        String key = FlashSpec.key(dim, pos.getX(), pos.getY(), pos.getZ());
        for (FlashSpec flash : data.flashes) {
            if (flash.key().equals(key)) return flash;
        }
        return null;
    }

    // --- accessories ------------------------------------------------------

    public AddonSpec findAddon(int id) {
        for (AddonSpec addon : data.addons) {
            if (addon.id == id) return addon;
        }
        return null;
    }

    public AddonSpec findAddonAt(String dim, BlockPos pos) {
        String key = AddonSpec.key(dim, pos.getX(), pos.getY(), pos.getZ());
        for (AddonSpec addon : data.addons) {
            if (addon.key().equals(key)) return addon;
        }
        return null;
    }

    /**
     * Idempotent per position: if a light is already registered at this block, it is returned
     * unchanged and wantedId is ignored. A new entry only marks the store dirty; nothing is
     * written until saveIfDirty() or a later save.
     */
    public LightSpec ensureLight(int wantedId, String dim, BlockPos pos) {
        LightSpec existing = findLightAt(dim, pos);
        if (existing != null) return existing;

        int id = wantedId;
        // The id asked for, for example one remembered by the block, is kept when it is positive
        // and free. Otherwise the lowest free id is used, so two blocks claiming the same id end
        // up with distinct ids.
        if (id <= 0 || findLight(id) != null) id = nextLightId();
        LightSpec light = new LightSpec(id, pos.getX(), pos.getY(), pos.getZ(), dim);
        data.lights.add(light);
        touch();
        TechnoMod.LOGGER.info("Registered light #{} at {}", light.id, pos);
        return light;
    }

    public SpeakerSpec ensureSpeaker(int wantedId, String dim, BlockPos pos) {
        SpeakerSpec existing = findSpeakerAt(dim, pos);
        if (existing != null) return existing;

        int id = wantedId;
        if (id <= 0 || findSpeaker(id) != null) id = nextSpeakerId();
        SpeakerSpec speaker = new SpeakerSpec(id, pos.getX(), pos.getY(), pos.getZ(), dim);
        data.speakers.add(speaker);
        touch();
        TechnoMod.LOGGER.info("Registered speaker #{} at {}", speaker.id, pos);
        return speaker;
    }

    public LaserSpec ensureLaser(int wantedId, String dim, BlockPos pos, int baseYaw) {
        LaserSpec existing = findLaserAt(dim, pos);
        if (existing != null) return existing;

        int id = wantedId;
        if (id <= 0 || findLaser(id) != null) id = nextLaserId();
        LaserSpec laser = new LaserSpec(id, pos.getX(), pos.getY(), pos.getZ(), dim, baseYaw);
        data.lasers.add(laser);
        touch();
        TechnoMod.LOGGER.info("Registered laser #{} at {}", laser.id, pos);
        return laser;
    }

    public MovingHeadSpec ensureMovingHead(int wantedId, String dim, BlockPos pos, int baseYaw, HeadMount mount) {
        MovingHeadSpec existing = findMovingHeadAt(dim, pos);
        if (existing != null) {
            // A null mount counts as CENTER. The stored mount is compared by enum name and
            // rewritten when it differs, so re-registering an existing head can change its mount
            // without creating a new entry.
            String wanted = (mount == null ? HeadMount.CENTER : mount).name();
            if (!wanted.equals(existing.mount)) {
                existing.mount = wanted;
                touch();
            }
            return existing;
        }

        int id = wantedId;
        if (id <= 0 || findMovingHead(id) != null) id = nextMovingHeadId();
        MovingHeadSpec head = new MovingHeadSpec(id, pos.getX(), pos.getY(), pos.getZ(), dim, baseYaw);
        head.mount = (mount == null ? HeadMount.CENTER : mount).name();
        data.movingHeads.add(head);
        touch();
        TechnoMod.LOGGER.info("Registered moving head #{} ({}) at {}", head.id, head.mount, pos);
        return head;
    }

    public BeamSpec ensureBeam(int wantedId, String dim, BlockPos pos, int baseYaw) {
        BeamSpec existing = findBeamAt(dim, pos);
        if (existing != null) return existing;

        int id = wantedId;
        if (id <= 0 || findBeam(id) != null) id = nextBeamId();
        BeamSpec beam = new BeamSpec(id, pos.getX(), pos.getY(), pos.getZ(), dim, baseYaw);
        data.beams.add(beam);
        touch();
        TechnoMod.LOGGER.info("Registered beam projector #{} at {}", beam.id, pos);
        return beam;
    }

    public FlashSpec ensureFlash(int wantedId, String dim, BlockPos pos) {
        FlashSpec existing = findFlashAt(dim, pos);
        if (existing != null) return existing;

        int id = wantedId;
        if (id <= 0 || findFlash(id) != null) id = nextFlashId();
        FlashSpec flash = new FlashSpec(id, pos.getX(), pos.getY(), pos.getZ(), dim);
        // Runs before the ramp is added to the list, so the member list passed to adoptFromGroup
        // holds only ramps already in its default group and never the new ramp itself.
        FlashGroup.adoptFromGroup(flash, FlashGroup.members(data, flash.groupOrDefault()));
        data.flashes.add(flash);
        touch();
        TechnoMod.LOGGER.info("Registered flash ramp #{} at {}", flash.id, pos);
        return flash;
    }

    /**
     * The group is read first, the light is dropped, and its live state is cleared under the
     * "light" tag. The group check runs only after removal, so the removed light is no longer
     * counted and an emptied group has its live state released. The file is saved immediately.
     */
    public void removeLightAt(String dim, BlockPos pos) {
        LightSpec existing = findLightAt(dim, pos);
        if (existing != null) {
            String group = existing.groupOrDefault();
            data.lights.remove(existing);
            data.live.prune("light", existing.id);
            releaseGroupIfEmpty(group);
            touch();
            save();
        }
    }

    /**
     * Speakers have no live state or group here; removing one instead re-syncs the voice output
     * with the remaining speakers before the file is saved.
     */
    public void removeSpeakerAt(String dim, BlockPos pos) {
        SpeakerSpec existing = findSpeakerAt(dim, pos);
        if (existing != null) {
            data.speakers.remove(existing);
            touch();
            SvcOutput.sync(server, data);
            save();
        }
    }

    public void removeLaserAt(String dim, BlockPos pos) {
        LaserSpec existing = findLaserAt(dim, pos);
        if (existing != null) {
            String group = existing.groupOrDefault();
            data.lasers.remove(existing);
            data.live.prune("laser", existing.id);
            releaseGroupIfEmpty(group);
            touch();
            save();
        }
    }

    public void removeMovingHeadAt(String dim, BlockPos pos) {
        MovingHeadSpec existing = findMovingHeadAt(dim, pos);
        if (existing != null) {
            String group = existing.groupOrDefault();
            data.movingHeads.remove(existing);
            data.live.prune("head", existing.id);
            releaseGroupIfEmpty(group);
            touch();
            save();
        }
    }

    public void removeBeamAt(String dim, BlockPos pos) {
        BeamSpec existing = findBeamAt(dim, pos);
        if (existing != null) {
            String group = existing.groupOrDefault();
            data.beams.remove(existing);
            data.live.prune("beam", existing.id);
            releaseGroupIfEmpty(group);
            touch();
            save();
        }
    }

    public void removeFlashAt(String dim, BlockPos pos) {
        FlashSpec existing = findFlashAt(dim, pos);
        if (existing != null) {
            String group = existing.groupOrDefault();
            data.flashes.remove(existing);
            data.live.prune("flash", existing.id);
            releaseGroupIfEmpty(group);
            touch();
            save();
        }
    }

    /**
     * Like the other ensure methods, but an existing accessory keeps its id while its type is
     * brought into line with typeRequested.
     */
    public AddonSpec ensureAddon(int wantedId, String dim, BlockPos pos, String typeRequested) {
        AddonSpec existing = findAddonAt(dim, pos);
        if (existing != null) {
            // Keep the stored type in sync with the requested one.
            String type = AddonKind.byKey(typeRequested).key();
            // The comparison uses the key resolved through AddonKind.byKey, not the raw argument,
            // so any request that resolves to the stored key changes nothing and does not bump the
            // revision.
            if (!type.equals(existing.type)) {
                existing.type = type;
                touch();
            }
            return existing;
        }

        int id = wantedId;
        if (id <= 0 || findAddon(id) != null) id = nextAddonId();
        AddonSpec addon = new AddonSpec(id, pos.getX(), pos.getY(), pos.getZ(), dim, typeRequested);
        data.addons.add(addon);
        touch();
        TechnoMod.LOGGER.info("Registered accessory {} #{} at {}", addon.type, addon.id, pos);
        return addon;
    }

    public void removeAddonAt(String dim, BlockPos pos) {
        AddonSpec existing = findAddonAt(dim, pos);
        if (existing != null) {
            String group = existing.groupOrDefault();
            data.addons.remove(existing);
            data.live.prune("addon", existing.id);
            releaseGroupIfEmpty(group);
            touch();
            save();
        }
    }

    // --- loaded block application ----------------------------------------

    public void updateLoadedLight(LightSpec spec) {
        // Resolves the dimension by its identifier string. An unknown dimension or an unloaded
        // chunk returns quietly; the other updateLoaded methods follow the same pattern, so none
        // of them loads or generates chunks.
        ServerLevel level = level(spec.dim);
        if (level == null) return;
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (!level.isLoaded(pos)) return;
        if (level.getBlockEntity(pos) instanceof LightBlockEntity light) {
            light.setLightId(spec.id);
            light.applySpec(spec);
        }
        BlockState state = level.getBlockState(pos);
        // The colour in the block state is only written while the light is off, so a lit light
        // keeps its current state until it turns off.
        if (state.getBlock() instanceof LightBlock && !state.getValue(LightBlock.LIT)) {
            level.setBlock(pos, state.setValue(LightBlock.COLOR, spec.colorIndex()), Block.UPDATE_ALL);
        }
    }

    public void updateLoadedFlash(FlashSpec spec) {
        ServerLevel level = level(spec.dim);
        if (level == null) return;
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (!level.isLoaded(pos)) return;
        if (level.getBlockEntity(pos) instanceof FlashRampBlockEntity flash) {
            flash.setFlashId(spec.id);
            flash.applySpec(spec);
        }
    }

    public void updateLoadedAddon(AddonSpec spec) {
        ServerLevel level = level(spec.dim);
        if (level == null) return;
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (!level.isLoaded(pos)) return;
        BlockState state = level.getBlockState(pos);
        // The block type is checked before the block entity, so a stale AddonLightBlockEntity
        // under some other block is never updated.
        if (!(state.getBlock() instanceof AddonLightBlock) && !(state.getBlock() instanceof LedStripBlock)) return;
        if (level.getBlockEntity(pos) instanceof AddonLightBlockEntity addon) {
            addon.setAddonId(spec.id);
            addon.applySpec(spec);
        }
    }

    /**
     * Speakers only get their id written back; there are no other settings to push onto the block.
     */
    public void updateLoadedSpeaker(SpeakerSpec spec) {
        ServerLevel level = level(spec.dim);
        if (level == null) return;
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (!level.isLoaded(pos)) return;
        if (level.getBlockEntity(pos) instanceof SpeakerBlockEntity speaker) {
            speaker.setSpeakerId(spec.id);
        }
    }

    public void updateLoadedLaser(LaserSpec spec) {
        ServerLevel level = level(spec.dim);
        if (level == null) return;
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (!level.isLoaded(pos)) return;
        if (level.getBlockEntity(pos) instanceof LaserBlockEntity laser) {
            laser.setLaserId(spec.id);
            laser.applySpec(spec);
        }
    }

    /**
     * Updates only the spread, narrowed to float, without reapplying the whole spec, so a single
     * value can change without touching the laser's other settings.
     */
    public void updateLoadedLaserSpread(LaserSpec spec) {
        ServerLevel level = level(spec.dim);
        if (level == null) return;
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (!level.isLoaded(pos)) return;
        if (level.getBlockEntity(pos) instanceof LaserBlockEntity laser) {
            laser.setBeamSpread((float) spec.spread);
        }
    }

    public void updateLoadedLaserRange(LaserSpec spec) {
        ServerLevel level = level(spec.dim);
        if (level == null) return;
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (!level.isLoaded(pos)) return;
        if (level.getBlockEntity(pos) instanceof LaserBlockEntity laser) {
            laser.setBeamRange((float) spec.range);
        }
    }

    public void updateLoadedMovingHead(MovingHeadSpec spec) {
        ServerLevel level = level(spec.dim);
        if (level == null) return;
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (!level.isLoaded(pos)) return;
        if (level.getBlockEntity(pos) instanceof MovingHeadBlockEntity head) {
            head.setHeadId(spec.id);
            head.applySpec(spec);
        }
    }

    public void updateLoadedMovingHeadSpread(MovingHeadSpec spec) {
        ServerLevel level = level(spec.dim);
        if (level == null) return;
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (!level.isLoaded(pos)) return;
        if (level.getBlockEntity(pos) instanceof MovingHeadBlockEntity head) {
            head.setBeamSpread((float) spec.spread);
        }
    }

    public void updateLoadedMovingHeadRange(MovingHeadSpec spec) {
        ServerLevel level = level(spec.dim);
        if (level == null) return;
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (!level.isLoaded(pos)) return;
        if (level.getBlockEntity(pos) instanceof MovingHeadBlockEntity head) {
            head.setBeamRange((float) spec.range);
        }
    }

    /**
     * Besides pushing the spec into the block entity, facing, colour and lit flag are mirrored
     * into the block state.
     */
    public void updateLoadedBeam(BeamSpec spec) {
        ServerLevel level = level(spec.dim);
        if (level == null) return;
        BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
        if (!level.isLoaded(pos)) return;
        if (level.getBlockEntity(pos) instanceof BeamProjectorBlockEntity beam) {
            beam.setBeamId(spec.id);
            beam.applySpec(spec);
        }
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof BeamBlock) {
            // facingIndex() indexes the array from BeamBlock.directions(), so it has to stay
            // inside that array's bounds or this line throws.
            BlockState wanted = state
                    .setValue(BeamBlock.FACING, BeamBlock.directions()[spec.facingIndex()])
                    .setValue(BeamBlock.COLOR, spec.colorIndex())
                    .setValue(BeamBlock.LIT, spec.lit());
            // The block is written only when the computed state differs, which avoids sending a
            // block update for every beam on every call.
            if (!wanted.equals(state)) {
                level.setBlock(pos, wanted, Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Resets every loaded device to its stored resting look, kind by kind. Lights and flash ramps
     * are switched off, lasers and moving heads return to their base yaw, and speakers, beams and
     * accessories reuse their single-device update methods.
     */
    public void applyAllLoaded() {
        for (LightSpec spec : data.lights) {
            ServerLevel level = level(spec.dim);
            if (level == null) continue;
            BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
            if (!level.isLoaded(pos)) continue;
            if (level.getBlockEntity(pos) instanceof LightBlockEntity light) {
                light.setLightId(spec.id);
                light.applySpec(spec);
            }
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof LightBlock) {
                // Unlike updateLoadedLight, this writes the state every time, forcing LIT off
                // together with the stored colour.
                level.setBlock(pos, state.setValue(LightBlock.LIT, false)
                        .setValue(LightBlock.COLOR, spec.colorIndex()), Block.UPDATE_ALL);
            }
        }
        for (SpeakerSpec spec : data.speakers) {
            updateLoadedSpeaker(spec);
        }
        for (LaserSpec spec : data.lasers) {
            ServerLevel level = level(spec.dim);
            if (level == null) continue;
            BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
            if (!level.isLoaded(pos)) continue;
            if (level.getBlockEntity(pos) instanceof LaserBlockEntity laser) {
                laser.setLaserId(spec.id);
                laser.applySpec(spec);
            }
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof LaserBlock) {
                // Only the yaw is reset here; other laser settings reach the block through
                // applySpec above.
                level.setBlock(pos, state.setValue(LaserBlock.YAW, spec.baseYaw), Block.UPDATE_ALL);
            }
        }
        for (MovingHeadSpec spec : data.movingHeads) {
            ServerLevel level = level(spec.dim);
            if (level == null) continue;
            BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
            if (!level.isLoaded(pos)) continue;
            if (level.getBlockEntity(pos) instanceof MovingHeadBlockEntity head) {
                head.setHeadId(spec.id);
                head.applySpec(spec);
            }
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof MovingHeadBlock) {
                // Moving heads also get PITCH set to the fixed value 8, not a value taken from the
                // spec.
                level.setBlock(pos, state.setValue(MovingHeadBlock.YAW, spec.baseYaw)
                        .setValue(MovingHeadBlock.PITCH, 8), Block.UPDATE_ALL);
            }
        }
        for (BeamSpec spec : data.beams) {
            updateLoadedBeam(spec);
        }
        for (FlashSpec spec : data.flashes) {
            ServerLevel level = level(spec.dim);
            if (level == null) continue;
            BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
            if (!level.isLoaded(pos)) continue;
            if (level.getBlockEntity(pos) instanceof FlashRampBlockEntity flash) {
                flash.setFlashId(spec.id);
                flash.applySpec(spec);
            }
            BlockState state = level.getBlockState(pos);
            // Only ramps that are currently lit are rewritten, so ramps already off cause no block
            // update.
            if (state.getBlock() instanceof FlashRampBlock && state.getValue(FlashRampBlock.LIT)) {
                level.setBlock(pos, state.setValue(FlashRampBlock.LIT, false), Block.UPDATE_ALL);
            }
        }
        for (AddonSpec spec : data.addons) {
            updateLoadedAddon(spec);
        }
    }

    /** Drops devices whose block no longer exists in loaded chunks; returns how many were removed. */
    public int prune() {
        // Counts every removed device; speakerRemoved separately records whether the voice output
        // needs a re-sync, since speakers have no live state to clear.
        int removed = 0;
        boolean speakerRemoved = false;
        // Explicit iterators are used so entries can be removed while looping over the same list
        // without a ConcurrentModificationException.
        for (var iterator = data.lights.iterator(); iterator.hasNext();) {
            LightSpec spec = iterator.next();
            ServerLevel level = level(spec.dim);
            if (level == null) continue;
            BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
            // Devices in an unknown dimension or an unloaded chunk are kept, because their block
            // cannot be checked; only loaded positions can be found missing.
            if (!level.isLoaded(pos)) continue;
            // A device survives only if both the block and its block entity are the expected
            // types; a matching block with a missing or foreign entity is removed too.
            boolean ok = level.getBlockState(pos).getBlock() instanceof LightBlock
                    && level.getBlockEntity(pos) instanceof LightBlockEntity;
            if (!ok) {
                iterator.remove();
                data.live.prune("light", spec.id);
                removed++;
            }
        }
        for (var iterator = data.speakers.iterator(); iterator.hasNext();) {
            SpeakerSpec spec = iterator.next();
            ServerLevel level = level(spec.dim);
            if (level == null) continue;
            BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
            if (!level.isLoaded(pos)) continue;
            boolean ok = level.getBlockState(pos).getBlock() instanceof SpeakerBlock
                    && level.getBlockEntity(pos) instanceof SpeakerBlockEntity;
            if (!ok) {
                iterator.remove();
                speakerRemoved = true;
                removed++;
            }
        }
        for (var iterator = data.lasers.iterator(); iterator.hasNext();) {
            LaserSpec spec = iterator.next();
            ServerLevel level = level(spec.dim);
            if (level == null) continue;
            BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
            if (!level.isLoaded(pos)) continue;
            boolean ok = level.getBlockState(pos).getBlock() instanceof LaserBlock
                    && level.getBlockEntity(pos) instanceof LaserBlockEntity;
            if (!ok) {
                iterator.remove();
                data.live.prune("laser", spec.id);
                removed++;
            }
        }
        for (var iterator = data.movingHeads.iterator(); iterator.hasNext();) {
            MovingHeadSpec spec = iterator.next();
            ServerLevel level = level(spec.dim);
            if (level == null) continue;
            BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
            if (!level.isLoaded(pos)) continue;
            boolean ok = level.getBlockState(pos).getBlock() instanceof MovingHeadBlock
                    && level.getBlockEntity(pos) instanceof MovingHeadBlockEntity;
            if (!ok) {
                iterator.remove();
                data.live.prune("head", spec.id);
                removed++;
            }
        }
        for (var iterator = data.beams.iterator(); iterator.hasNext();) {
            BeamSpec spec = iterator.next();
            ServerLevel level = level(spec.dim);
            if (level == null) continue;
            BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
            if (!level.isLoaded(pos)) continue;
            boolean ok = level.getBlockState(pos).getBlock() instanceof BeamBlock
                    && level.getBlockEntity(pos) instanceof BeamProjectorBlockEntity;
            if (!ok) {
                iterator.remove();
                data.live.prune("beam", spec.id);
                removed++;
            }
        }
        for (var iterator = data.flashes.iterator(); iterator.hasNext();) {
            FlashSpec spec = iterator.next();
            ServerLevel level = level(spec.dim);
            if (level == null) continue;
            BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
            if (!level.isLoaded(pos)) continue;
            boolean ok = level.getBlockState(pos).getBlock() instanceof FlashRampBlock
                    && level.getBlockEntity(pos) instanceof FlashRampBlockEntity;
            if (!ok) {
                iterator.remove();
                data.live.prune("flash", spec.id);
                removed++;
            }
        }
        for (var iterator = data.addons.iterator(); iterator.hasNext();) {
            AddonSpec spec = iterator.next();
            ServerLevel level = level(spec.dim);
            if (level == null) continue;
            BlockPos pos = new BlockPos(spec.x, spec.y, spec.z);
            if (!level.isLoaded(pos)) continue;
            // Accessories are checked through ModRegistry.isAddon instead of one block class,
            // since more than one block type counts as an accessory.
            boolean ok = ModRegistry.isAddon(level.getBlockState(pos).getBlock())
                    && level.getBlockEntity(pos) instanceof AddonLightBlockEntity;
            if (!ok) {
                iterator.remove();
                data.live.prune("addon", spec.id);
                removed++;
            }
        }
        // Group release, the revision bump and the save happen once after all lists are scanned
        // rather than per removed device. Every group from ShowGroup.all() with no device left
        // loses its live state.
        if (removed > 0) {
            for (String group : ShowGroup.all()) {
                if (!hasGroup(group)) data.live.releaseGroup(group);
            }
            touch();
            // The voice output is re-synced only when a speaker was actually removed.
            if (speakerRemoved) SvcOutput.sync(server, data);
            save();
        }
        return removed;
    }

    /** Releases the live state of a group that no longer has any device. */
    private void releaseGroupIfEmpty(String group) {
        // Must run after the device has left its list, otherwise hasGroup would still find it and
        // the live state would stay held.
        if (!hasGroup(group)) data.live.releaseGroup(group);
    }

    /**
     * Groups are compared by the letter from ShowGroup.letterOrZero, not by the raw string, so any
     * two group strings that give the same letter count as one group. The six grouped kinds are
     * scanned and the first match ends the search.
     */
    private boolean hasGroup(String group) {
        char letter = ShowGroup.letterOrZero(group);
        // A group string with no letter never counts as present, so releaseGroupIfEmpty and prune
        // always release it.
        if (letter == 0) return false;
        for (LightSpec light : data.lights) {
            if (light != null && ShowGroup.letterOrZero(light.groupOrDefault()) == letter) return true;
        }
        for (BeamSpec beam : data.beams) {
            if (beam != null && ShowGroup.letterOrZero(beam.groupOrDefault()) == letter) return true;
        }
        for (AddonSpec addon : data.addons) {
            if (addon != null && ShowGroup.letterOrZero(addon.groupOrDefault()) == letter) return true;
        }
        for (LaserSpec laser : data.lasers) {
            if (laser != null && ShowGroup.letterOrZero(laser.groupOrDefault()) == letter) return true;
        }
        for (MovingHeadSpec head : data.movingHeads) {
            if (head != null && ShowGroup.letterOrZero(head.groupOrDefault()) == letter) return true;
        }
        for (FlashSpec flash : data.flashes) {
            if (flash != null && ShowGroup.letterOrZero(flash.groupOrDefault()) == letter) return true;
        }
        return false;
    }

    /**
     * Linear scan over the server's levels, matching the dimension identifier as a string; null
     * when nothing matches. prune and applyAllLoaded call it once per device.
     */
    public ServerLevel level(String dim) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().identifier().toString().equals(dim)) return level;
        }
        return null;
    }

    /**
     * Sorts a copy by ascending id, so the store's own list keeps its insertion order and callers
     * can change the result freely.
     */
    public List<LightSpec> lightsSorted() {
        List<LightSpec> out = new ArrayList<>(data.lights);
        out.sort((a, b) -> Integer.compare(a.id, b.id));
        return out;
    }
}
