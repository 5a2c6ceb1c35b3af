/*
 * Keeps the show state of one add-on light block, which is either an AddonLightBlock or an LED
 * strip, and exposes that state to rendering through BeamFixture. On the server, ensureInitialized
 * fetches a spec from the per-server SceneStore, and applySpec copies it into the fields and into
 * the block's LIT and COLOR properties. Cues then drive the light through fire, setIdle and
 * tickFlash, and each of these saves the entity and pushes an update to clients. saveAdditional
 * writes the same keys to disk that getUpdateTag sends to clients, and loadAdditional reads them
 * back with clamping and clears initialized so the scene store is consulted again.
 */
package com.draronor.techno.block.entity;

import com.draronor.techno.ModRegistry;
import com.draronor.techno.block.AddonLightBlock;
import com.draronor.techno.block.LedStripBlock;
import com.draronor.techno.scene.SceneStore;
import com.draronor.techno.show.AddonKind;
import com.draronor.techno.show.AddonSpec;
import com.draronor.techno.show.BeamSpread;
import com.draronor.techno.show.Pattern;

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

public class AddonLightBlockEntity extends BlockEntity implements BeamFixture {
    /**
     * Id of this fixture's entry in the scene store; it is replaced by the id of whatever spec
     * ensureAddon returns.
     */
    private int addonId;
    /**
     * False after construction, load or placement, and true once a spec has been applied, so later
     * ensureInitialized calls return at once.
     */
    private boolean initialized;

    private int rgb = 0xFFFFFF;
    private int colorIndex;
    private boolean active;
    private boolean strobe;
    private int pattern = Pattern.FLASH.ordinal();
    private boolean enabled = true;
    private int speed = 1;
    private float beamRange = 12f;
    private float beamSpread = 1f;
    private float lightRadius = 40f;
    private float lightIntensity = 1f;
    private float beamYaw;
    private float beamPitch;

    /**
     * Ticks left in a flash started by fire; tickFlash counts it down, and 0 means no flash is
     * pending.
     */
    private int flashTicks;

    public AddonLightBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistry.ADDON_BE, pos, state);
        // Aim depends only on the block's kind and facing, so it can be computed from the
        // constructor's state before any saved data is read.
        updateAim();
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        this.addonId = in.getIntOr("addon_id", 0);
        // Masking drops alpha and any higher bits, e.g. a stored 0xFF123456 becomes 0x123456.
        this.rgb = in.getIntOr("addon_rgb", rgb) & 0xFFFFFF;
        // Kept in the same 0..15 range that setBlockLit writes into the block's COLOR property.
        this.colorIndex = Math.max(0, Math.min(15, in.getIntOr("addon_color", colorIndex)));
        this.active = in.getBooleanOr("addon_active", active);
        this.strobe = in.getBooleanOr("addon_strobe", false);
        this.pattern = Pattern.clamp(in.getIntOr("addon_pattern", pattern));
        this.enabled = in.getBooleanOr("addon_enabled", true);
        // Out-of-range values are clamped rather than rejected: a stored speed of 0 loads as 1,
        // and 25 loads as 20.
        this.speed = Math.max(AddonSpec.MIN_SPEED, Math.min(AddonSpec.MAX_SPEED, in.getIntOr("addon_speed", speed)));
        this.beamRange = Math.max(2f, Math.min(48f, in.getFloatOr("addon_range", beamRange)));
        this.beamSpread = BeamSpread.clamp(in.getFloatOr("addon_spread", beamSpread));
        this.lightRadius = Math.max(2f, Math.min(48f, in.getFloatOr("addon_pool_radius", lightRadius)));
        this.lightIntensity = Math.max(0f, Math.min(2f, in.getFloatOr("addon_pool_intensity", lightIntensity)));
        this.flashTicks = Math.max(0, in.getIntOr("addon_flash", 0));
        updateAim();
        // Cleared so the next ensureInitialized re-reads the scene store, and its spec overrides
        // the values just loaded.
        this.initialized = false;
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putInt("addon_id", addonId);
        out.putInt("addon_rgb", rgb);
        out.putInt("addon_color", colorIndex);
        out.putBoolean("addon_active", active);
        out.putBoolean("addon_strobe", strobe);
        out.putInt("addon_pattern", pattern);
        out.putBoolean("addon_enabled", enabled);
        out.putInt("addon_speed", speed);
        out.putFloat("addon_range", beamRange);
        out.putFloat("addon_spread", beamSpread);
        out.putFloat("addon_pool_radius", lightRadius);
        out.putFloat("addon_pool_intensity", lightIntensity);
        out.putInt("addon_flash", flashTicks);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider p) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("addon_id", addonId);
        tag.putInt("addon_rgb", rgb);
        tag.putInt("addon_color", colorIndex);
        tag.putBoolean("addon_active", active);
        tag.putBoolean("addon_strobe", strobe);
        tag.putInt("addon_pattern", pattern);
        tag.putBoolean("addon_enabled", enabled);
        tag.putInt("addon_speed", speed);
        tag.putFloat("addon_range", beamRange);
        tag.putFloat("addon_spread", beamSpread);
        tag.putFloat("addon_pool_radius", lightRadius);
        tag.putFloat("addon_pool_intensity", lightIntensity);
        tag.putInt("addon_flash", flashTicks);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the tag from getUpdateTag; sync triggers it through sendBlockUpdated.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public void onPlaced() {
        // Clearing the flag first means placement always reaches the scene store, even if
        // setAddonId had marked the entity initialized.
        this.initialized = false;
        ensureInitialized();
    }

    public void ensureInitialized() {
        if (initialized) return;
        Level level = getLevel();
        // Only the server consults the scene store, and clients get their values from synced tags.
        // With no level yet the call does nothing and can be retried later.
        if (level == null || level.isClientSide()) return;
        MinecraftServer server = level.getServer();
        if (server == null) return;
        // The store receives the current id, the dimension id string, the position and the kind
        // key, and returns the spec to use; the id it returns may differ from the one passed in.
        AddonSpec spec = SceneStore.get(server).ensureAddon(addonId,
                level.dimension().identifier().toString(), worldPosition, kind().key());
        if (spec.id != addonId) addonId = spec.id;
        applySpec(spec);
        initialized = true;
        setChanged();
        sync();
    }

    /**
     * Copies a spec over every show field and cancels any running cue by turning strobe off and
     * zeroing the flash count.
     */
    public void applySpec(AddonSpec spec) {
        this.addonId = spec.id;
        this.enabled = spec.enabled;
        this.rgb = spec.rgbValue() & 0xFFFFFF;
        this.colorIndex = spec.colorIndex();
        this.pattern = spec.patternValue().ordinal();
        this.speed = spec.speed;
        this.beamRange = (float) spec.rangeValue();
        this.beamSpread = BeamSpread.clamp((float) spec.spread);
        this.lightRadius = (float) spec.lightRadius;
        this.lightIntensity = (float) spec.lightIntensity;
        this.strobe = false;
        this.flashTicks = 0;
        updateAim();

        // Beaming kinds that don't flash stay active while enabled.
        this.active = enabled && kind().beams() && !kind().flashes();
        // The block is lit only for kinds that are lit when idle; COLOR is written either way.
        setBlockLit(enabled && kind().idleLit(), colorIndex);
        setChanged();
        sync();
    }

    /** Lights the fixture for a cue; flashing kinds stay lit for the given number of ticks. */
    public void fire(int rgbValue, int color, int holdTicks, boolean strobeEnabled) {
        this.rgb = rgbValue & 0xFFFFFF;
        this.colorIndex = Math.max(0, Math.min(15, color));
        this.strobe = strobeEnabled;
        // Non-flashing kinds get 0, so tickFlash ignores them; flashing kinds last at least one
        // tick, e.g. a holdTicks of 0 becomes 1.
        this.flashTicks = kind().flashes() ? Math.max(1, holdTicks) : 0;
        // The block is lit below even when disabled or non-beaming; only the beam flag depends on
        // enabled and kind.
        this.active = enabled && kind().beams();
        setBlockLit(true, colorIndex);
        setChanged();
        sync();
    }

    /**
     * The parameter shadows the field, so the value passed in, not the stored enabled flag,
     * decides the idle lighting.
     */
    public void setIdle(boolean enabled) {
        this.active = false;
        this.strobe = false;
        this.flashTicks = 0;
        setBlockLit(enabled && kind().idleLit(), colorIndex);
        setChanged();
        sync();
    }

    /**
     * Counts a flash down one tick: with flashTicks at 3, the light goes idle on the third call,
     * and calls after that return at once.
     */
    public void tickFlash() {
        if (flashTicks <= 0) return;
        flashTicks--;
        if (flashTicks == 0) {
            active = false;
            strobe = false;
            // Unlike setIdle, this step checks only whether the kind is lit when idle and ignores
            // the enabled flag.
            setBlockLit(kind().idleLit(), colorIndex);
            setChanged();
            sync();
        }
    }

    /**
     * Writes LIT and COLOR into whichever of the two block types is present and leaves any other
     * block untouched.
     */
    private void setBlockLit(boolean value, int color) {
        Level level = getLevel();
        if (level == null || level.isClientSide()) return;
        BlockState state = getBlockState();
        int clean = Math.max(0, Math.min(15, color));
        if (state.getBlock() instanceof AddonLightBlock) {
            BlockState next = state.setValue(AddonLightBlock.LIT, value)
                    .setValue(AddonLightBlock.COLOR, clean);
            // Writing only on a change avoids a redundant block update; flag 3 notifies neighbours
            // and sends the change to clients.
            if (!next.equals(state)) level.setBlock(worldPosition, next, Block.UPDATE_ALL);
        } else if (state.getBlock() instanceof LedStripBlock) {
            BlockState next = state.setValue(LedStripBlock.LIT, value)
                    .setValue(LedStripBlock.COLOR, clean);
            if (!next.equals(state)) level.setBlock(worldPosition, next, Block.UPDATE_ALL);
        }
    }

    /**
     * Yaw comes from the block's facing through AddonLightBlock.beamYaw, and pitch is a fixed
     * angle per kind. FLOOR_LAMP is the only kind with a positive pitch, and unlisted kinds such
     * as STRIP get 0.
     */
    private void updateAim() {
        Direction facing = facing();
        this.beamYaw = (float) AddonLightBlock.beamYaw(facing);
        this.beamPitch = switch (kind()) {
            case GARLAND -> -70f;
            case SUNSTRIP -> -12f;
            case WASH -> -18f;
            case CEILING -> -55f;
            case WORKLIGHT -> -25f;
            case FLOOR_LAMP -> 55f;
            case WALL -> -12f;
            case EXIT -> -20f;
            case UV -> -4f;
            case BEACON -> -8f;
            default -> 0f;
        };
    }

    /**
     * Falls back to NORTH when the block is neither fixture type.
     */
    private Direction facing() {
        BlockState state = getBlockState();
        if (state.getBlock() instanceof AddonLightBlock) return state.getValue(AddonLightBlock.FACING);
        if (state.getBlock() instanceof LedStripBlock) return state.getValue(LedStripBlock.FACING);
        return Direction.NORTH;
    }

    /**
     * Kind is read from the block, not from stored data, so it follows whatever block occupies the
     * position; LED strips report STRIP, and any other block reports WASH.
     */
    public AddonKind kind() {
        BlockState state = getBlockState();
        if (state.getBlock() instanceof AddonLightBlock al) return al.kind();
        // LED strip
        if (state.getBlock() instanceof com.draronor.techno.block.LedStripBlock) return AddonKind.STRIP;
        return AddonKind.WASH;
    }

    /**
     * Flag 3, with identical old and new states, makes the server resend this entity's update
     * packet to clients.
     */
    private void sync() {
        Level level = getLevel();
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public int getAddonId() { return addonId; }
    /**
     * Marks the entity initialized, so a later ensureInitialized keeps this id without consulting
     * the scene store.
     */
    public void setAddonId(int id) { this.addonId = id; this.initialized = true; setChanged(); sync(); }
    public int speed() { return speed; }
    public boolean enabled() { return enabled; }
    /**
     * Read from the block state rather than from a field, so it reflects the most recent LIT
     * write.
     */
    public boolean lit() {
        BlockState s = getBlockState();
        if (s.getBlock() instanceof AddonLightBlock) return s.getValue(AddonLightBlock.LIT);
        if (s.getBlock() instanceof LedStripBlock) return s.getValue(LedStripBlock.LIT);
        return false;
    }

    public int rgb() { return rgb; }
    public int colorIndex() { return colorIndex; }
    public int pattern() { return pattern; }
    public boolean isActive() { return active; }

    /**
     * BeamFixture views of the same fields; beamActive and isActive both return active.
     */
    @Override public float beamYaw() { return beamYaw; }
    @Override public float beamPitch() { return beamPitch; }
    @Override public int beamRgb() { return rgb; }
    @Override public float beamRange() { return beamRange; }
    @Override public float beamSpread() { return beamSpread; }
    @Override public boolean beamActive() { return active; }
    @Override public boolean beamStrobe() { return strobe; }
    @Override public float beamLightRadius() { return lightRadius; }
    @Override public float beamLightIntensity() { return lightIntensity; }
}
