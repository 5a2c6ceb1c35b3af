/*
 * Keeps the aim, color and light settings of one beam projector and exposes them through
 * BeamFixture, including the previous aim. On the server, ensureInitialized fetches a spec from
 * SceneStore, keyed by dimension, position and facing index. applySpec turns the spec's facing
 * into a base yaw and pitch and writes FACING, COLOR and LIT onto the BeamBlock. Shows then steer
 * the beam with setBeamState, which skips near-identical updates. Every change is saved and pushed
 * to clients through sync, and loadAdditional restores the saved values and clears initialized so
 * the scene store is consulted again.
 */
package com.draronor.techno.block.entity;

import com.draronor.techno.ModRegistry;
import com.draronor.techno.block.BeamBlock;
import com.draronor.techno.scene.SceneStore;
import com.draronor.techno.show.BeamSpec;
import com.draronor.techno.show.BeamSpread;
import com.draronor.techno.show.LightColor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

public class BeamProjectorBlockEntity extends BlockEntity implements BeamFixture {
    /**
     * Scene-store id for this projector; it is replaced by the id of whatever spec ensureBeam
     * returns.
     */
    private int beamId;
    private boolean initialized;

    private float beamYaw;
    /**
     * These defaults match the aim setFacingInternal gives for UP.
     */
    private float beamPitch = 90f;
    /**
     * Aim before the most recent change; the constructor makes it equal to the current aim, and
     * setBeamState updates it only on the client.
     */
    private float prevBeamYaw;
    private float prevBeamPitch = 90f;
    private int beamRgb = 0xFF3355;
    private float beamRange = 32f;
    private float beamSpread = 0.55f;
    private boolean beamActive = true;
    private boolean beamStrobe;
    private float lightRadius = 40f;
    private float lightIntensity = 1f;

    public BeamProjectorBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistry.BEAM_BE, pos, state);
        // States that aren't a BeamBlock fall back to UP, which gives yaw 0 and pitch 90.
        Direction facing = state.getBlock() instanceof BeamBlock ? state.getValue(BeamBlock.FACING) : Direction.UP;
        setFacingInternal(facing);
        this.prevBeamYaw = beamYaw;
        this.prevBeamPitch = beamPitch;
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        beamId = in.getIntOr("beam_id", 0);
        // The previous aim is captured before the facing and the stored angles overwrite the
        // current one, so it holds the aim from before this load.
        prevBeamYaw = beamYaw;
        prevBeamPitch = beamPitch;
        BlockState state = getBlockState();
        // Facing sets a base aim first; the stored beam_yaw_f and beam_pitch_f override it, so the
        // base aim is used only when those keys are absent.
        if (state.getBlock() instanceof BeamBlock) setFacingInternal(state.getValue(BeamBlock.FACING));
        beamYaw = in.getFloatOr("beam_yaw_f", beamYaw);
        beamPitch = in.getFloatOr("beam_pitch_f", beamPitch);
        beamRgb = in.getIntOr("beam_rgb", beamRgb) & 0xFFFFFF;
        // Range is clamped to 4..64, e.g. a stored 100 loads as 64.
        beamRange = Math.max(4f, Math.min(64f, in.getFloatOr("beam_range", beamRange)));
        beamSpread = BeamSpread.clamp(in.getFloatOr("beam_spread", beamSpread));
        beamActive = in.getBooleanOr("beam_active", true);
        beamStrobe = in.getBooleanOr("beam_strobe", false);
        lightRadius = Math.max(2f, Math.min(48f, in.getFloatOr("light_radius", lightRadius)));
        lightIntensity = Math.max(0f, Math.min(2f, in.getFloatOr("light_intensity", lightIntensity)));
        // Cleared so the next ensureInitialized re-reads the scene store.
        initialized = false;
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putInt("beam_id", beamId);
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
    public CompoundTag getUpdateTag(HolderLookup.Provider p) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("beam_id", beamId);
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

    public void onPlaced() {
        this.initialized = false;
        ensureInitialized();
        // Syncs again so clients receive the current state even if ensureInitialized returned
        // early.
        sync();
    }

    public void ensureInitialized() {
        if (initialized) return;
        Level level = getLevel();
        if (level == null || level.isClientSide()) return;
        MinecraftServer server = level.getServer();
        if (server == null) return;
        BeamSpec spec = SceneStore.get(server).ensureBeam(beamId,
                level.dimension().identifier().toString(), worldPosition, facingIndex(getBlockState()));
        if (spec.id != beamId) beamId = spec.id;
        applySpec(spec);
        initialized = true;
        setChanged();
        sync();
    }

    /**
     * Resets the aim to the spec's facing and copies color, spread and the light pool. Range is
     * not copied and keeps its current value, and strobe always turns off.
     */
    public void applySpec(BeamSpec spec) {
        prevBeamYaw = beamYaw;
        prevBeamPitch = beamPitch;
        // Indexes directions() directly, so spec.facingIndex() must lie within that array's
        // bounds.
        Direction facing = BeamBlock.directions()[spec.facingIndex()];
        setFacingInternal(facing);
        beamRgb = spec.rgbValue() & 0xFFFFFF;
        beamSpread = BeamSpread.clamp((float) spec.spread);
        beamActive = spec.lit();
        beamStrobe = false;
        lightRadius = (float) spec.lightRadius;
        lightIntensity = (float) spec.lightIntensity;

        Level level = getLevel();
        if (level != null && !level.isClientSide()) {
            BlockState state = getBlockState();
            if (state.getBlock() instanceof BeamBlock) {
                // COLOR takes the spec's palette index directly, whereas setBeamState derives it
                // from RGB through LightColor.nearest.
                BlockState next = state.setValue(BeamBlock.FACING, facing)
                        .setValue(BeamBlock.COLOR, spec.colorIndex())
                        .setValue(BeamBlock.LIT, beamActive);
                if (!next.equals(state)) level.setBlock(worldPosition, next, Block.UPDATE_ALL);
            }
        }
        setChanged();
        sync();
    }

    /**
     * Moves and recolors the beam; strobe survives only while active, so active false with strobe
     * true stores strobe false.
     */
    public void setBeamState(float yaw, float pitch, int rgbValue, boolean active, boolean strobe) {
        int nextRgb = rgbValue & 0xFFFFFF;
        boolean nextStrobe = active && strobe;
        // A change of less than 0.01 in both angles, with identical color and flags, is ignored,
        // which saves a write and a block update on repeated calls; e.g. yaw 45.004 after 45.0 is
        // dropped.
        if (Math.abs(yaw - beamYaw) < 0.01f
                && Math.abs(pitch - beamPitch) < 0.01f
                && nextRgb == beamRgb
                && active == beamActive
                && nextStrobe == beamStrobe) {
            return;
        }
        // The previous aim advances only on the client; on the server it keeps its earlier value.
        if (getLevel() != null && getLevel().isClientSide()) {
            prevBeamYaw = beamYaw;
            prevBeamPitch = beamPitch;
        }
        beamYaw = yaw;
        beamPitch = pitch;
        beamRgb = nextRgb;
        beamActive = active;
        beamStrobe = nextStrobe;
        applyVisualState(nextRgb, active);
        setChanged();
        sync();
    }

    /**
     * Maps the RGB to the nearest palette entry for COLOR and mirrors active into LIT, writing
     * only when something differs.
     */
    private void applyVisualState(int rgbValue, boolean active) {
        Level level = getLevel();
        if (level == null || level.isClientSide()) return;
        BlockState state = getBlockState();
        if (state.getBlock() instanceof BeamBlock) {
            int color = LightColor.nearest(rgbValue).index();
            BlockState next = state.setValue(BeamBlock.COLOR, color).setValue(BeamBlock.LIT, active);
            if (!next.equals(state)) level.setBlock(worldPosition, next, Block.UPDATE_ALL);
        }
    }

    /**
     * Yaw is 0 for south, 90 for east, 180 for north and 270 for west; up and down keep yaw 0 with
     * pitch +90 or -90.
     */
    private void setFacingInternal(Direction facing) {
        switch (facing) {
            case UP -> { beamYaw = 0; beamPitch = 90f; }
            case DOWN -> { beamYaw = 0; beamPitch = -90f; }
            case NORTH -> { beamYaw = 180f; beamPitch = 0f; }
            case SOUTH -> { beamYaw = 0f; beamPitch = 0f; }
            case EAST -> { beamYaw = 90f; beamPitch = 0f; }
            case WEST -> { beamYaw = 270f; beamPitch = 0f; }
            default -> { }
        }
    }

    /**
     * Returns 0 for a state that isn't a BeamBlock, or for a facing absent from directions(), so
     * index 0 also stands for those cases.
     */
    private static int facingIndex(BlockState state) {
        if (!(state.getBlock() instanceof BeamBlock)) return 0;
        Direction facing = state.getValue(BeamBlock.FACING);
        Direction[] dirs = BeamBlock.directions();
        for (int i = 0; i < dirs.length; i++) if (dirs[i] == facing) return i;
        return 0;
    }

    /**
     * Flag 3, with the state unchanged, makes the server resend this entity's update packet to
     * clients.
     */
    private void sync() {
        Level level = getLevel();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public int getBeamId() { return beamId; }
    /**
     * Marks the entity initialized, so ensureInitialized won't replace this id from the scene
     * store.
     */
    public void setBeamId(int id) { this.beamId = id; this.initialized = true; setChanged(); sync(); }

    @Override public float beamYaw() { return beamYaw; }
    @Override public float beamPitch() { return beamPitch; }
    /**
     * These override the interface defaults, so rendering sees the aim held in prevBeamYaw and
     * prevBeamPitch.
     */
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
