/*
 * Holds one laser fixture's beam: its angles, colour, range, spread, on/off and strobe state, and
 * its light settings. It is linked to a laser record in the server's SceneStore and exposed
 * through the BeamFixture getters. On the server, ensureInitialized seeds the beam from a
 * LaserSpec through applySpec. The setters change single properties and skip near-equal values,
 * and each real change is saved and sent with sync. beamTick must run once per tick to end a
 * strobe. The block's COLOR property follows the beam colour.
 */
package com.draronor.techno.block.entity;

import com.draronor.techno.ModRegistry;
import com.draronor.techno.block.LaserBlock;
import com.draronor.techno.scene.SceneStore;
import com.draronor.techno.show.BeamPattern;
import com.draronor.techno.show.BeamRange;
import com.draronor.techno.show.BeamSpread;
import com.draronor.techno.show.LaserSpec;
import com.draronor.techno.show.LightColor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class LaserBlockEntity extends BlockEntity implements BeamFixture {
    private int laserId;
    private boolean initialized;
    private float beamYaw;
    private float beamPitch;
    /**
     * These hold the angles from before the latest change; on a client, loads and setBeamState set
     * them so both old and new angles reach the getters.
     */
    private float prevBeamYaw;
    private float prevBeamPitch;
    private int beamRgb = 0x66F7FF;
    private float beamRange = 256f;
    private float beamSpread = 0.5f;
    private boolean beamActive = true;
    private boolean beamStrobe;
    /**
     * Countdown for a strobe burst, set to 14 when one is armed; beamTick turns the beam off when
     * it reaches 0.
     */
    private int activeTicks;
    private float lightRadius = 40f;
    private float lightIntensity = 1f;

    public LaserBlockEntity(BlockPos pos, BlockState state) { super(ModRegistry.LASER_BE, pos, state); }

    @Override protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        laserId = in.getIntOr("laser_id", 0);
        // Copies the current angles before overwriting them, so a client receiving an update keeps
        // the angles it showed before.
        prevBeamYaw = beamYaw;
        prevBeamPitch = beamPitch;
        // Float keys win. Without them the integer step keys are converted: yaw step 4 gives 90
        // degrees, and pitch step 12 gives (12 - 8) * 3 = 12 degrees.
        beamYaw = in.getFloatOr("beam_yaw_f", in.getIntOr("beam_yaw", 0) * 22.5f);
        beamPitch = in.getFloatOr("beam_pitch_f", (in.getIntOr("beam_pitch", 8) - 8) * 3f);
        // The mask keeps only the low 24 bits of RGB.
        beamRgb = in.getIntOr("beam_rgb", beamRgb) & 0x00FFFFFF;
        beamRange = BeamRange.clamp(in.getFloatOr("beam_range", beamRange));
        beamSpread = BeamSpread.clamp(in.getFloatOr("beam_spread", beamSpread));
        beamActive = in.getBooleanOr("beam_active", beamActive);
        beamStrobe = in.getBooleanOr("beam_strobe", false);
        lightRadius = Math.max(2f, Math.min(48f, in.getFloatOr("light_radius", lightRadius)));
        lightIntensity = Math.max(0f, Math.min(2f, in.getFloatOr("light_intensity", lightIntensity)));
        // A loaded strobe restarts its full 14-tick countdown rather than resuming.
        activeTicks = beamStrobe ? 14 : 0;
        initialized = false;
    }

    @Override protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putInt("laser_id", laserId);
        out.putFloat("beam_yaw_f", beamYaw);
        out.putFloat("beam_pitch_f", beamPitch);
        // The angles are also written as steps: yaw in 16 steps of 22.5 degrees, pitch in steps of
        // 3 degrees offset by 8. Yaw -30 rounds to -1 and wraps to 15; pitch 30 rounds to 10 + 8 =
        // 18 and is capped at 16.
        out.putInt("beam_yaw", Math.floorMod(Math.round(beamYaw / 22.5f), 16));
        out.putInt("beam_pitch", Math.max(0, Math.min(16, Math.round(beamPitch / 3f) + 8)));
        out.putInt("beam_rgb", beamRgb);
        out.putFloat("beam_range", beamRange);
        out.putFloat("beam_spread", beamSpread);
        out.putBoolean("beam_active", beamActive);
        out.putBoolean("beam_strobe", beamStrobe);
        out.putFloat("light_radius", lightRadius);
        out.putFloat("light_intensity", lightIntensity);
    }

    @Override public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("laser_id", laserId);
        tag.putFloat("beam_yaw_f", beamYaw);
        tag.putFloat("beam_pitch_f", beamPitch);
        tag.putInt("beam_yaw", Math.floorMod(Math.round(beamYaw / 22.5f), 16));
        tag.putInt("beam_pitch", Math.max(0, Math.min(16, Math.round(beamPitch / 3f) + 8)));
        tag.putInt("beam_rgb", beamRgb);
        tag.putFloat("beam_range", beamRange);
        tag.putFloat("beam_spread", beamSpread);
        tag.putBoolean("beam_active", beamActive);
        tag.putBoolean("beam_strobe", beamStrobe);
        tag.putFloat("light_radius", lightRadius);
        tag.putFloat("light_intensity", lightIntensity);
        return tag;
    }

    @Override public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** (Re)links to the shared scene record (server). */
    public void onPlaced() { initialized = false; ensureInitialized(); sync(); }

    /**
     * Works on the server only. It fetches or creates the record for this dimension and position,
     * with the block's YAW property as the starting yaw, then adopts the returned id and copies
     * the record's settings. An early return leaves the flag false so a later call retries.
     */
    public void ensureInitialized() {
        if (initialized) return;
        Level level = getLevel();
        if (level == null || level.isClientSide()) return;
        MinecraftServer server = level.getServer();
        if (server == null) return;
        SceneStore store = SceneStore.get(server);
        int yaw = getBlockState().getBlock() instanceof LaserBlock
                ? getBlockState().getValue(LaserBlock.YAW) : 0;
        LaserSpec spec = store.ensureLaser(laserId, level.dimension().identifier().toString(), worldPosition, yaw);
        if (spec.id != laserId) laserId = spec.id;
        applySpec(spec);
        initialized = true;
        setChanged();
        sync();
    }

    public void applySpec(LaserSpec spec) {
        // Yaw is the record's base step times 22.5 and pitch resets to 0, with the previous angles
        // set equal to these.
        beamYaw = spec.baseYaw * 22.5f;
        beamPitch = 0f;
        prevBeamYaw = beamYaw;
        prevBeamPitch = beamPitch;
        beamRgb = spec.rgbValue() & 0x00FFFFFF;
        beamRange = (float) spec.range;
        beamSpread = BeamSpread.clamp((float) spec.spread);
        // OFF and STROBE patterns leave the beam dark, and any armed strobe is dropped.
        beamActive = spec.enabled && spec.patternValue() != BeamPattern.OFF && spec.patternValue() != BeamPattern.STROBE;
        beamStrobe = false;
        activeTicks = 0;
        lightRadius = (float) spec.lightRadius;
        lightIntensity = (float) spec.lightIntensity;

        Level level = getLevel();
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            if (state.getBlock() instanceof LaserBlock) {
                BlockState updated = state.setValue(LaserBlock.COLOR, spec.colorIndex());
                if (!updated.equals(state)) level.setBlock(worldPosition, updated, Block.UPDATE_ALL);
            }
        }
        setChanged();
        sync();
    }

    public void setBeamRange(float range) {
        float clamped = BeamRange.clamp(range);
        // A clamped difference under 0.01 counts as no change, so nothing is saved or sent.
        if (Math.abs(clamped - beamRange) < 0.01f) return;
        beamRange = clamped;
        setChanged();
        sync();
    }

    public void setBeamState(float yaw, float pitch, int rgb, float range, boolean active, boolean strobe) {
        float nextYaw = yaw;
        float nextPitch = pitch;
        int nextRgb = rgb & 0x00FFFFFF;
        float nextRange = BeamRange.clamp(range);
        // an active strobe request is never skipped, so it always re-arms the strobe timer
        boolean unchanged = Math.abs(nextYaw - beamYaw) < 0.01f
                && Math.abs(nextPitch - beamPitch) < 0.01f
                && nextRgb == beamRgb
                && Math.abs(nextRange - beamRange) < 0.01f
                && active == beamActive
                && (!active || strobe == beamStrobe)
                && (!active || !strobe);
        if (unchanged) return;
        // Only a client records previous angles here; on the server they keep what the last load
        // or applySpec set.
        if (getLevel() != null && getLevel().isClientSide()) {
            prevBeamYaw = beamYaw;
            prevBeamPitch = beamPitch;
        }
        beamYaw = nextYaw;
        beamPitch = nextPitch;
        beamRgb = nextRgb;
        beamRange = nextRange;
        beamActive = active;
        beamStrobe = active && strobe;
        // Arming a strobe requires active and starts the 14-tick countdown; any other accepted
        // state clears it.
        activeTicks = active && strobe ? 14 : 0;
        applyColorState(nextRgb);
        setChanged();
        sync();
    }

    public void setBeamColor(int rgb) {
        int masked = rgb & 0x00FFFFFF;
        if (masked == beamRgb) return;
        beamRgb = masked;
        applyColorState(masked);
        setChanged();
        sync();
    }

    /**
     * On the server, it keeps COLOR at the LightColor index nearest the beam colour, writing the
     * state only when that index changes.
     */
    private void applyColorState(int rgb) {
        Level level = getLevel();
        if (level == null || level.isClientSide()) return;
        BlockState state = getBlockState();
        if (state.getBlock() instanceof LaserBlock) {
            int nearest = LightColor.nearest(rgb).index();
            if (state.getValue(LaserBlock.COLOR) != nearest) {
                level.setBlock(worldPosition, state.setValue(LaserBlock.COLOR, nearest), Block.UPDATE_ALL);
            }
        }
    }

    public void setBeamActive(boolean active) {
        if (beamActive == active) return;
        beamActive = active;
        // Any on/off switch cancels a running strobe.
        beamStrobe = false;
        activeTicks = 0;
        setChanged();
        sync();
    }

    public void setBeamSpread(float spread) {
        float clamped = BeamSpread.clamp(spread);
        // Spread uses a finer 0.001 tolerance than range and angles.
        if (Math.abs(clamped - beamSpread) < 0.001f) return;
        beamSpread = clamped;
        setChanged();
        sync();
    }

    /**
     * Does nothing when no strobe is armed; from 14, the beam switches off and syncs on the
     * fourteenth call.
     */
    public void beamTick() {
        if (activeTicks <= 0) return;
        if (--activeTicks == 0) {
            beamActive = false;
            beamStrobe = false;
            setChanged();
            sync();
        }
    }

    private void sync() {
        Level level = getLevel();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public int getLaserId() { return laserId; }
    /**
     * Marks the entity initialized so ensureInitialized keeps this id rather than asking the
     * store.
     */
    public void setLaserId(int id) { laserId = id; initialized = true; setChanged(); sync(); }

    @Override public float beamYaw() { return beamYaw; }
    @Override public float beamPitch() { return beamPitch; }
    @Override public float beamPrevYaw() { return prevBeamYaw; }
    @Override public float beamPrevPitch() { return prevBeamPitch; }
    @Override public int beamRgb() { return beamRgb; }
    @Override public float beamRange() { return beamRange; }
    @Override public float beamSpread() { return beamSpread; }
    @Override public boolean beamActive() { return beamActive; }
    @Override public boolean beamStrobe() { return beamStrobe; }
    @Override public float beamLightRadius() { return lightRadius; }
    @Override public float beamLightIntensity() { return lightIntensity; }
}
