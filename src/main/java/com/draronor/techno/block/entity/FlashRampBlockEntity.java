/*
 * Drives one flash ramp block: it links to a flash record in the server's SceneStore and holds
 * saved, client-synced light settings. A short flash or strobe toggles the block's LIT property.
 * On the server, onPlaced or ensureInitialized links it, trigger fires it and flashOff cuts it.
 * tickFlash must run once per tick for timed flashes to advance and end. Settings arrive as a
 * FlashSpec through applySpec, and changes reach clients through sync and the update tag.
 */
package com.draronor.techno.block.entity;

import com.draronor.techno.ModRegistry;
import com.draronor.techno.block.FlashRampBlock;
import com.draronor.techno.scene.SceneStore;
import com.draronor.techno.show.FlashPulse;
import com.draronor.techno.show.FlashSpec;
import com.draronor.techno.show.FlashStyle;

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

public class FlashRampBlockEntity extends BlockEntity {
    private int flashId;
    /**
     * False after every load, so the next ensureInitialized re-reads the SceneStore record;
     * setFlashId sets it true to skip that lookup.
     */
    private boolean initialized;
    private int litTicks;
    /**
     * strobeTicks, litTicks and strobeElapsed are neither saved nor sent in the update tag, and
     * every load zeroes them.
     */
    private int strobeTicks;
    private int strobeElapsed;
    private int strobeDurationTicks = FlashPulse.STROBE_TICKS;
    private int strobePeriodTicks = FlashPulse.STROBE_PERIOD_TICKS;
    private boolean strobing;
    private float lightRadius = 40f;
    private float lightIntensity = 1f;

    public FlashRampBlockEntity(BlockPos pos, BlockState state) { super(ModRegistry.FLASH_RAMP_BE, pos, state); }

    @Override protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        flashId = in.getIntOr("flash_id", 0);
        // Stored durations pass through the same FlashPulse clamps as trigger; radius is kept in
        // 2..48 and intensity in 0..2, so a stored radius of 60 loads as 48.
        strobeDurationTicks = FlashPulse.clampStrobeTicks(in.getIntOr("strobe_ticks", strobeDurationTicks));
        strobePeriodTicks = FlashPulse.clampStrobePeriod(in.getIntOr("strobe_period", strobePeriodTicks));
        lightRadius = Math.max(2f, Math.min(48f, in.getFloatOr("light_radius", lightRadius)));
        lightIntensity = Math.max(0f, Math.min(2f, in.getFloatOr("light_intensity", lightIntensity)));
        litTicks = 0;
        strobeTicks = 0;
        strobeElapsed = 0;
        // Only the update tag writes this key, so a reload from disk reads false while a client
        // update mirrors the server's flag.
        strobing = in.getBooleanOr("strobing", false);
        initialized = false; // re-link to SceneStore on the next ensureInitialized
    }

    @Override protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putInt("flash_id", flashId);
        out.putInt("strobe_ticks", strobeDurationTicks);
        out.putInt("strobe_period", strobePeriodTicks);
        out.putFloat("light_radius", lightRadius);
        out.putFloat("light_intensity", lightIntensity);
    }

    /**
     * Unlike saveAdditional, this tag carries strobing so clients can see that a strobe is
     * running.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("flash_id", flashId);
        tag.putInt("strobe_ticks", strobeDurationTicks);
        tag.putInt("strobe_period", strobePeriodTicks);
        tag.putBoolean("strobing", strobing);
        tag.putFloat("light_radius", lightRadius);
        tag.putFloat("light_intensity", lightIntensity);
        return tag;
    }

    @Override public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /** (Re)links to the shared scene record (server). */
    public void onPlaced() { initialized = false; ensureInitialized(); }

    /**
     * Works on the server only. It fetches or creates the record for this dimension and position,
     * adopts the id the store returns and copies its settings, then leaves the block unlit with
     * all timers cleared. If it returns early on a client or with no level, the flag stays false
     * and a later call retries.
     */
    public void ensureInitialized() {
        if (initialized) return;
        Level level = getLevel();
        if (level == null || level.isClientSide()) return;
        MinecraftServer server = level.getServer();
        if (server == null) return;
        FlashSpec spec = SceneStore.get(server).ensureFlash(flashId,
                level.dimension().identifier().toString(), worldPosition);
        if (spec.id != flashId) flashId = spec.id;
        applySpec(spec);
        initialized = true;
        litTicks = 0;
        strobeTicks = 0;
        strobeElapsed = 0;
        strobing = false;
        BlockState state = level.getBlockState(worldPosition);
        // Flag 3 notifies neighbours and sends the new state to clients.
        if (state.getBlock() instanceof FlashRampBlock && state.getValue(FlashRampBlock.LIT)) {
            level.setBlock(worldPosition, state.setValue(FlashRampBlock.LIT, false), Block.UPDATE_ALL);
        }
        setChanged();
    }

    public void applySpec(FlashSpec spec) {
        flashId = spec.id;
        strobeDurationTicks = FlashPulse.clampStrobeTicks(spec.strobeTicks);
        strobePeriodTicks = FlashPulse.clampStrobePeriod(spec.strobePeriod);
        lightRadius = (float) spec.lightRadius;
        lightIntensity = (float) spec.lightIntensity;
        setChanged();
        sync();
    }

    private void sync() {
        Level level = getLevel();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public void trigger(FlashStyle style) { trigger(style, strobeDurationTicks, strobePeriodTicks); }

    /**
     * A null style falls back to FLASH. The clamped duration and period become the defaults for
     * the one-argument trigger. STROBE arms strobeTicks for the whole duration, while any other
     * style lights the block for 5 ticks. Either way the block lights at once, before the first
     * tickFlash.
     */
    public void trigger(FlashStyle style, int durationTicks, int periodTicks) {
        FlashStyle resolvedStyle = style == null ? FlashStyle.FLASH : style;
        strobeDurationTicks = FlashPulse.clampStrobeTicks(durationTicks);
        strobePeriodTicks = FlashPulse.clampStrobePeriod(periodTicks);
        litTicks = 0;
        strobeTicks = 0;
        strobeElapsed = 0;
        strobing = resolvedStyle == FlashStyle.STROBE;
        if (strobing) strobeTicks = strobeDurationTicks;
        else litTicks = FlashPulse.FLASH_LIGHT_TICKS;
        setLit(true);
        sync();
    }

    public void flashOff() {
        litTicks = 0;
        strobeTicks = 0;
        strobeElapsed = 0;
        strobing = false;
        setLit(false);
        sync();
    }

    /**
     * A running strobe takes priority over litTicks. With duration 24, strobeTicks counts 23, 22
     * and so on, reaches 0 on the 24th call, and then unlights and syncs. A plain flash goes dark
     * on the fifth call.
     */
    public void tickFlash() {
        if (strobeTicks > 0) {
            strobeTicks--;
            strobeElapsed++;
            if (strobeTicks <= 0) {
                strobing = false;
                setLit(false);
                sync();
            } else {
                // The block is lit for the first strobeOnTicks ticks of each period; with period
                // 3, strobeElapsed 1, 2, 3, 4 gives phases 1, 2, 0, 1.
                setLit((strobeElapsed % strobePeriodTicks) < FlashPulse.strobeOnTicks(strobePeriodTicks));
            }
            return;
        }
        if (litTicks > 0 && --litTicks <= 0) setLit(false);
    }

    /**
     * It writes the state only when LIT really changes, so a strobe causes no redundant block
     * updates, and it leaves other blocks alone.
     */
    private void setLit(boolean lit) {
        Level level = getLevel();
        if (level == null) return;
        BlockState state = getBlockState();
        if (state.getBlock() instanceof FlashRampBlock && state.getValue(FlashRampBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(FlashRampBlock.LIT, lit), Block.UPDATE_ALL);
            setChanged();
        }
    }

    public int getFlashId() { return flashId; }
    public void setFlashId(int id) { flashId = id; initialized = true; setChanged(); }
    public float lightRadius() { return lightRadius; }
    public float lightIntensity() { return lightIntensity; }
    /**
     * Reads the unsynced countdown, so it is true only where trigger ran; strobing() returns the
     * flag carried to clients.
     */
    public boolean isStrobing() { return strobeTicks > 0; }
    public boolean strobing() { return strobing; }
}
