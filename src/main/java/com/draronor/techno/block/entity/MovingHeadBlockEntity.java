/*
 * Holds a moving head's scene id, a beam and the emitter settings that renderers read through the
 * BeamFixture getters. The beam is yaw and pitch in degrees, 24-bit RGB, range, spread, and active
 * and strobe flags. On the server, ensureInitialized registers the head in SceneStore, seeded with
 * its block-state yaw and mount, and applySpec resets the beam to the spec's base pose. The
 * setters then change single values and skip changes below a tolerance. An active strobe lasts 14
 * calls of beamTick. Each change is marked dirty and resent through sync and getUpdateTag.
 */
package com.draronor.techno.block.entity;

import com.draronor.techno.ModRegistry;
import com.draronor.techno.block.MovingHeadBlock;
import com.draronor.techno.scene.SceneStore;
import com.draronor.techno.show.BeamPattern;
import com.draronor.techno.show.BeamRange;
import com.draronor.techno.show.BeamSpread;
import com.draronor.techno.show.HeadMount;
import com.draronor.techno.show.LightColor;
import com.draronor.techno.show.MovingHeadSpec;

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

/**
 * Per-instance state of a stage moving head: a stable scene id in the
 * {@link com.draronor.techno.scene.SceneStore} plus the continuous beam
 * state (yaw, pitch, color, range, spread, strobe) synced to clients for
 * rendering.
 */
public class MovingHeadBlockEntity extends BlockEntity implements BeamFixture {
    private int headId;
    private boolean initialized;
    private float beamYaw;
    private float beamPitch;
    private float prevBeamYaw;
    private float prevBeamPitch;
    /**
     * Kept to 24 bits; every load and setter masks off the top byte.
     */
    private int beamRgb = 0xFFF1D0;
    private float beamRange = 256.0F;
    private float beamSpread = 0.8F;
    private boolean beamActive = true;
    private boolean beamStrobe;
    // Light emitter settings (BeamFixture), taken from the spec and synced.
    private float lightRadius = 40.0F;
    private float lightIntensity = 1.0F;
    // Ticks left before an active strobe switches the beam off.
    private int activeTicks;

    public MovingHeadBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistry.MOVING_HEAD_BE, pos, state);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        headId = in.getIntOr("head_id", 0);
        // Missing beam fields read as the current block-state orientation.
        BlockState current = getBlockState();
        // Block-state yaw counts 16 steps of 22.5 degrees, so YAW 4 gives 90. Block-state pitch is
        // an offset around step 8 in 3-degree steps, so PITCH 10 passes 6 to the mount's
        // worldPitch and PITCH 8 passes 0.
        float bakedYaw = current.getBlock() instanceof MovingHeadBlock
                ? current.getValue(MovingHeadBlock.YAW) * 22.5F : 0.0F;
        float bakedPitch = current.getBlock() instanceof MovingHeadBlock mh
                ? (float) mh.mount().worldPitch((current.getValue(MovingHeadBlock.PITCH) - 8) * 3.0F)
                : 0.0F;
        // The previous pose is kept before reading, so on a client update the prev fields hold the
        // pose shown until now.
        prevBeamYaw = beamYaw;
        prevBeamPitch = beamPitch;
        beamYaw = in.getFloatOr("beam_yaw_f", bakedYaw);
        beamPitch = in.getFloatOr("beam_pitch_f", bakedPitch);
        // Range and spread go through the BeamRange and BeamSpread clamps. Radius stays in 2-48
        // and intensity in 0-2.
        beamRgb = in.getIntOr("beam_rgb", beamRgb) & 0xFFFFFF;
        beamRange = BeamRange.clamp(in.getFloatOr("beam_range", beamRange));
        beamSpread = BeamSpread.clamp(in.getFloatOr("beam_spread", beamSpread));
        beamActive = in.getBooleanOr("beam_active", beamActive);
        beamStrobe = in.getBooleanOr("beam_strobe", false);
        lightRadius = Math.max(2.0F, Math.min(48.0F,
                in.getFloatOr("light_radius", lightRadius)));
        lightIntensity = Math.max(0.0F, Math.min(2.0F,
                in.getFloatOr("light_intensity", lightIntensity)));
        // The remaining ticks are not saved, so a saved strobe restarts with a full 14-tick
        // countdown.
        activeTicks = beamStrobe ? 14 : 0;
        initialized = false; // resolve against SceneStore once the level exists
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putInt("head_id", headId);
        out.putFloat("beam_yaw_f", beamYaw);
        out.putFloat("beam_pitch_f", beamPitch);
        out.putInt("beam_rgb", beamRgb);
        out.putFloat("beam_range", beamRange);
        out.putFloat("beam_spread", beamSpread);
        out.putBoolean("beam_active", beamActive);
        out.putBoolean("beam_strobe", beamStrobe);
        out.putFloat("light_radius", lightRadius);
        out.putFloat("light_intensity", lightIntensity);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Writes the same keys as saveAdditional, so a client loading this tag always finds the
        // beam keys and never falls back to the block-state pose.
        CompoundTag tag = new CompoundTag();
        tag.putInt("head_id", headId);
        tag.putFloat("beam_yaw_f", beamYaw);
        tag.putFloat("beam_pitch_f", beamPitch);
        tag.putInt("beam_rgb", beamRgb);
        tag.putFloat("beam_range", beamRange);
        tag.putFloat("beam_spread", beamSpread);
        tag.putBoolean("beam_active", beamActive);
        tag.putBoolean("beam_strobe", beamStrobe);
        tag.putFloat("light_radius", lightRadius);
        tag.putFloat("light_intensity", lightIntensity);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Resolves this fixture against the SceneStore; idempotent. */
    public void onPlaced() {
        // Clearing the flag forces the store lookup even for a head that was already resolved.
        initialized = false;
        ensureInitialized();
        sync();
    }

    /**
     * Registers this fixture in the {@link SceneStore}, seeded with the
     * block-state yaw and mount, and applies the resulting spec; see
     * {@link #applySpec}. Idempotent.
     */
    public void ensureInitialized() {
        if (initialized) {
            return;
        }
        Level world = getLevel();
        if (world == null || world.isClientSide()) {
            return;
        }
        MinecraftServer server = world.getServer();
        if (server == null) {
            return;
        }
        SceneStore store = SceneStore.get(server);
        // The store gets the 0-15 yaw step, not degrees, along with the mount, so the stored head
        // starts facing the way the block was placed.
        int bakedYaw = getBlockState().getBlock() instanceof MovingHeadBlock
                ? getBlockState().getValue(MovingHeadBlock.YAW) : 0;
        MovingHeadSpec spec = store.ensureMovingHead(headId, world.dimension().identifier().toString(),
                worldPosition, bakedYaw, mount());
        // The store's id wins; adopting it makes later saves and updates carry it.
        if (spec.id != headId) {
            headId = spec.id;
        }
        applySpec(spec);
        initialized = true;
        setChanged();
        sync();
    }

    /**
     * Applies a spec: its base yaw, the mount's base pitch, color, range,
     * spread and emitter settings, and writes yaw/color back to the block
     * state. Prev==current so the first rendered frame does not sweep from
     * the old transform.
     */
    public void applySpec(MovingHeadSpec spec) {
        HeadMount mount = mount();
        // The block's mount is authoritative; the spec object itself is changed so its mount
        // matches the block.
        if (!mount.name().equals(spec.mount)) {
            spec.mount = mount.name(); // keep the stored mount in line with the block
        }
        // baseYaw is a 0-15 step like the block-state YAW, so 8 gives 180 degrees. Pitch comes
        // from the mount, not the spec.
        beamYaw = spec.baseYaw * 22.5F;
        beamPitch = (float) mount.basePitch();
        prevBeamYaw = beamYaw;
        prevBeamPitch = beamPitch;
        beamRgb = spec.rgbValue() & 0xFFFFFF;
        beamRange = (float) spec.range;
        beamSpread = BeamSpread.clamp((float) spec.spread);
        // The OFF and STROBE patterns both start dark, and any running strobe is cancelled; only
        // setBeamState can start a strobe.
        beamActive = spec.enabled && spec.patternValue() != BeamPattern.OFF
                && spec.patternValue() != BeamPattern.STROBE;
        beamStrobe = false;
        activeTicks = 0;
        lightRadius = (float) spec.lightRadius;
        lightIntensity = (float) spec.lightIntensity;
        Level world = getLevel();
        if (world != null && !world.isClientSide()) {
            BlockState state = getBlockState();
            if (state.getBlock() instanceof MovingHeadBlock) {
                // PITCH 8 is the zero offset in loadAdditional's mapping, so the block state shows
                // the mount's base pitch.
                BlockState synced = state.setValue(MovingHeadBlock.COLOR, spec.colorIndex())
                        .setValue(MovingHeadBlock.PITCH, 8)
                        .setValue(MovingHeadBlock.YAW, spec.baseYaw);
                if (!synced.equals(state)) {
                    world.setBlock(worldPosition, synced, Block.UPDATE_ALL);
                }
            }
        }
        setChanged();
        sync();
    }

    public void setBeamRange(float range) {
        float clamped = BeamRange.clamp(range);
        if (Math.abs(clamped - beamRange) < 0.01F) {
            return;
        }
        beamRange = clamped;
        setChanged();
        sync();
    }

    /**
     * Applies a full beam frame. An active strobe starts the strobe
     * countdown handled by {@link #beamTick()}.
     */
    public void setBeamState(float yaw, float pitch, int rgb, float range,
            boolean active, boolean strobe) {
        int clampedRgb = rgb & 0xFFFFFF;
        float clampedRange = BeamRange.clamp(range);
        // The frame is skipped only when every value is within tolerance and the active flag is
        // unchanged. An active strobe request never matches because of the last clause, so each
        // one restarts the 14-tick flash. When the beam is inactive, the strobe argument is
        // ignored.
        if (Math.abs(yaw - beamYaw) < 0.01F && Math.abs(pitch - beamPitch) < 0.01F
                && clampedRgb == beamRgb && Math.abs(clampedRange - beamRange) < 0.01F
                && active == beamActive
                && (!active || strobe == beamStrobe)
                && (!active || !strobe)) {
            return; // nothing changed beyond the tolerance
        }
        // The prev values move only on the client, so a transition starts from the pose shown
        // before. On the server they keep what load or applySpec set.
        if (getLevel() != null && getLevel().isClientSide()) {
            prevBeamYaw = beamYaw;
            prevBeamPitch = beamPitch;
        }
        beamYaw = yaw;
        beamPitch = pitch;
        beamRgb = clampedRgb;
        beamRange = clampedRange;
        beamActive = active;
        // A strobe needs the beam active; an inactive frame clears the strobe and its countdown.
        beamStrobe = active && strobe;
        activeTicks = active && strobe ? 14 : 0;
        // The block-state color follows the nearest palette entry of the new RGB.
        applyColorState(clampedRgb);
        setChanged();
        sync();
    }

    /** Applies a new beam color and updates the block-state color to the nearest palette entry. */
    public void setBeamColor(int rgb) {
        int clampedRgb = rgb & 0xFFFFFF;
        if (clampedRgb == beamRgb) {
            return;
        }
        beamRgb = clampedRgb;
        applyColorState(clampedRgb);
        setChanged();
        sync();
    }

    /** Applies a new beam spread; changes below 0.001 are ignored. */
    public void setBeamSpread(float spread) {
        float clamped = BeamSpread.clamp(spread);
        if (Math.abs(clamped - beamSpread) < 0.001F) {
            return;
        }
        beamSpread = clamped;
        setChanged();
        sync();
    }

    private void applyColorState(int clampedRgb) {
        Level world = getLevel();
        if (world != null && !world.isClientSide()) {
            BlockState state = getBlockState();
            if (state.getBlock() instanceof MovingHeadBlock) {
                int color = LightColor.nearest(clampedRgb).index();
                // This check stops frames whose color maps to the same palette entry from
                // rewriting the block.
                if (state.getValue(MovingHeadBlock.COLOR) != color) {
                    world.setBlock(worldPosition,
                            state.setValue(MovingHeadBlock.COLOR, color),
                            Block.UPDATE_ALL);
                }
            }
        }
    }

    /** Counts down an active strobe and switches the beam off when it expires. */
    public void beamTick() {
        if (activeTicks <= 0) {
            return;
        }
        // The counter drops before the test, so the 14th beamTick after a strobe starts turns the
        // beam off. Once the count is 0, nothing more is sent.
        if (--activeTicks == 0) {
            beamActive = false;
            beamStrobe = false;
            setChanged();
            sync();
        }
    }

    private void sync() {
        Level world = getLevel();
        if (world != null && !world.isClientSide()) {
            // Old and new state are the same, so the call only makes the server resend this block
            // and its entity data.
            world.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    private HeadMount mount() {
        // Falls back to CENTER when the block here is not a MovingHeadBlock, so callers always get
        // a mount.
        return getBlockState().getBlock() instanceof MovingHeadBlock mh
                ? mh.mount() : HeadMount.CENTER;
    }

    public int getHeadId() {
        return headId;
    }

    public void setHeadId(int headId) {
        // Marking the head resolved stops ensureInitialized from replacing this id until onPlaced
        // or a reload clears the flag.
        this.headId = headId;
        initialized = true;
        setChanged();
        sync();
    }

    // --- BeamFixture ---

    @Override
    public float beamYaw() {
        return beamYaw;
    }

    @Override
    public float beamPitch() {
        return beamPitch;
    }

    @Override
    public float beamPrevYaw() {
        return prevBeamYaw;
    }

    @Override
    public float beamPrevPitch() {
        return prevBeamPitch;
    }

    @Override
    public int beamRgb() {
        return beamRgb;
    }

    @Override
    public float beamRange() {
        return beamRange;
    }

    @Override
    public float beamSpread() {
        return beamSpread;
    }

    @Override
    public boolean beamActive() {
        return beamActive;
    }

    @Override
    public boolean beamStrobe() {
        return beamStrobe;
    }

    // --- BeamFixture (light emitter) ---

    @Override
    public float beamLightRadius() {
        return lightRadius;
    }

    @Override
    public float beamLightIntensity() {
        return lightIntensity;
    }
}
