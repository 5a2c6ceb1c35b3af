/*
 * Keeps a light block's scene id, a yaw of 0-15, a pitch of 0-60 and its emitter radius and
 * intensity. Data loaded from a save or an update tag is clamped and marked unresolved. Later, on
 * the server, ensureInitialized asks SceneStore for the light's spec, takes the id it returns and
 * copies aim and color into the block state. Every change is marked dirty and pushed to clients
 * through sync, which resends what getUpdateTag writes.
 */
package com.draronor.techno.block.entity;

import com.draronor.techno.ModRegistry;
import com.draronor.techno.block.LightBlock;
import com.draronor.techno.scene.SceneStore;
import com.draronor.techno.show.LightSpec;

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
 * Stores one light's stable scene id together with its aim (yaw 0-15,
 * pitch 0-60) and emitter radius/intensity.
 */
public class LightBlockEntity extends BlockEntity {
    private int lightId;
    private boolean initialized;
    private int aimYaw;
    private int aimPitch = LightSpec.PITCH_UP;
    private int prevAimYaw;
    private int prevAimPitch = LightSpec.PITCH_UP;
    private float lightRadius = 40.0F;
    private float lightIntensity = 1.0F;

    public LightBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistry.LIGHT_BE, pos, state);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        lightId = input.getIntOr("light_id", 0);
        // The old aim is copied into the prev fields before the new values are read, so after an
        // update the prev fields hold the aim shown until then.
        prevAimYaw = aimYaw;
        prevAimPitch = aimPitch;
        aimYaw = Math.floorMod(input.getIntOr("aim_yaw", 0), 16);
        // A missing key reads as -1 and becomes 45, so it is never taken for an old-range value. A
        // save without pitch_scale holding 20 is shifted to 34, while 40 is above 32 and left
        // alone.
        int pitch = input.getIntOr("aim_pitch", -1);
        if (pitch < 0) {
            pitch = LightSpec.PITCH_UP;
        } else if (input.getIntOr("pitch_scale", 0) < LightSpec.PITCH_SCALE && pitch <= 32) {
            // Saves without pitch_scale used the older 0-32 pitch range; shift it.
            pitch += LightSpec.LEGACY_PITCH_OFFSET;
        }
        // Clamps keep every value in range whatever the save holds: pitch 70 becomes 60, radius
        // stays in 2-48 and intensity in 0-2. A missing key keeps the current field.
        aimPitch = Math.max(LightSpec.MIN_PITCH, Math.min(LightSpec.MAX_PITCH, pitch));
        lightRadius = Math.max(2.0F, Math.min(48.0F,
                input.getFloatOr("light_radius", lightRadius)));
        lightIntensity = Math.max(0.0F, Math.min(2.0F,
                input.getFloatOr("light_intensity", lightIntensity)));
        initialized = false; // resolve against SceneStore once the level exists
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("light_id", lightId);
        output.putInt("aim_yaw", aimYaw);
        output.putInt("aim_pitch", aimPitch);
        output.putInt("pitch_scale", LightSpec.PITCH_SCALE); // marks the current pitch encoding
        output.putFloat("light_radius", lightRadius);
        output.putFloat("light_intensity", lightIntensity);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Mirrors saveAdditional, including pitch_scale, so a client loading this tag does not add
        // the old +14 shift to pitches of 32 or less.
        CompoundTag tag = new CompoundTag();
        tag.putInt("light_id", lightId);
        tag.putInt("aim_yaw", aimYaw);
        tag.putInt("aim_pitch", aimPitch);
        tag.putInt("pitch_scale", LightSpec.PITCH_SCALE);
        tag.putFloat("light_radius", lightRadius);
        tag.putFloat("light_intensity", lightIntensity);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** Resolves this light against the SceneStore; idempotent. */
    public void onPlaced() {
        // Clearing the flag forces a fresh SceneStore lookup even when this entity was already
        // resolved.
        initialized = false;
        ensureInitialized();
        sync();
    }

    /** Registers this light with the SceneStore and applies its spec. Idempotent. */
    public void ensureInitialized() {
        if (initialized) {
            return;
        }
        Level world = getLevel();
        // The flag stays false here, so a later call on the server can still resolve the light.
        if (world == null || world.isClientSide()) {
            return;
        }
        MinecraftServer server = world.getServer();
        if (server == null) {
            return;
        }
        LightSpec spec = SceneStore.get(server).ensureLight(lightId, world.dimension().identifier().toString(),
                worldPosition);
        // The store's id wins; the entity adopts it so later saves and updates carry that id.
        if (spec.id != lightId) {
            lightId = spec.id;
        }
        applySpec(spec);
        initialized = true;
        // applySpec has already written yaw, pitch and color, but this write also forces LIT to
        // false. Flag 3 notifies neighbours and sends the change to clients.
        BlockState state = world.getBlockState(worldPosition);
        if (state.getBlock() instanceof LightBlock) {
            world.setBlock(
                    worldPosition,
                    state.setValue(LightBlock.LIT, false)
                            .setValue(LightBlock.COLOR, spec.colorIndex())
                            .setValue(LightBlock.YAW, aimYaw)
                            .setValue(LightBlock.PITCH, aimPitch),
                    Block.UPDATE_ALL);
        }
        setChanged();
        sync();
    }

    public void applySpec(LightSpec spec) {
        // Yaw wraps with floorMod, so -1 becomes 15 and 17 becomes 1, and pitch is clamped to
        // 0-60. The block is rewritten only when a property really changed.
        prevAimYaw = aimYaw;
        prevAimPitch = aimPitch;
        aimYaw = Math.floorMod(spec.aimYaw, 16);
        aimPitch = Math.max(LightSpec.MIN_PITCH, Math.min(LightSpec.MAX_PITCH, spec.aimPitch));
        lightRadius = (float) spec.lightRadius;
        lightIntensity = (float) spec.lightIntensity;
        Level world = getLevel();
        if (world != null && !world.isClientSide()) {
            BlockState state = world.getBlockState(worldPosition);
            if (state.getBlock() instanceof LightBlock) {
                BlockState synced = state.setValue(LightBlock.YAW, aimYaw)
                        .setValue(LightBlock.PITCH, aimPitch)
                        .setValue(LightBlock.COLOR, spec.colorIndex());
                if (!synced.equals(state)) {
                    world.setBlock(worldPosition, synced, Block.UPDATE_ALL);
                }
            }
        }
        setChanged();
        sync();
    }

    private void sync() {
        Level world = getLevel();
        if (world != null && !world.isClientSide()) {
            // Old and new state are the same, so the call only makes the server resend this block
            // together with its entity data.
            world.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public int getLightId() { return lightId; }

    public void setLightId(int lightId) {
        this.lightId = lightId;
        // Marking the light resolved stops ensureInitialized from replacing this id until onPlaced
        // or a reload clears the flag.
        initialized = true;
        setChanged();
        sync();
    }

    public int aimYaw() { return aimYaw; }

    public int aimPitch() { return aimPitch; }

    public int prevAimYaw() { return prevAimYaw; }

    public int prevAimPitch() { return prevAimPitch; }

    public boolean lit() {
        // The lit flag lives only in the block state, so this is false when another block stands
        // here.
        BlockState state = getBlockState();
        return state.getBlock() instanceof LightBlock && state.getValue(LightBlock.LIT);
    }

    /** Block-state color index, or 0 when the block is not a light. */
    public int colorIndex() {
        BlockState state = getBlockState();
        return state.getBlock() instanceof LightBlock ? state.getValue(LightBlock.COLOR) : 0;
    }

    public float lightRadius() { return lightRadius; }

    public float lightIntensity() { return lightIntensity; }
}
