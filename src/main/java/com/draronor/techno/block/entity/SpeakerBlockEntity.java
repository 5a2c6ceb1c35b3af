/*
 * Ties a speaker block to its id in SceneStore and saves only that id. After a load or placement,
 * ensureInitialized runs only on the server: it asks the store for the speaker's spec and adopts
 * the id it returns. Nothing else is stored, and this entity defines no update tag for clients.
 */
package com.draronor.techno.block.entity;

import com.draronor.techno.ModRegistry;
import com.draronor.techno.scene.SceneStore;
import com.draronor.techno.show.SpeakerSpec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Links a speaker block to its stable id in the SceneStore.
 */
public class SpeakerBlockEntity extends BlockEntity {
    private int speakerId;
    private boolean initialized;

    public SpeakerBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistry.SPEAKER_BE, pos, state);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        speakerId = in.getIntOr("speaker_id", 0);
        // A loaded id counts as unresolved until the next ensureInitialized on the server.
        initialized = false;
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.putInt("speaker_id", speakerId);
    }

    /** Resolves this speaker against the SceneStore; idempotent. */
    public void onPlaced() {
        // No sync follows here, because this entity sends no data of its own to clients.
        initialized = false;
        ensureInitialized();
    }

    /** Registers this speaker with the SceneStore once; does nothing on the client. */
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
        SpeakerSpec spec = SceneStore.get(server).ensureSpeaker(
                speakerId, world.dimension().identifier().toString(),
                worldPosition);
        // The entity is marked dirty only when the store returns a different id, so that the
        // adopted id gets saved.
        if (spec.id != speakerId) {
            speakerId = spec.id;
            setChanged();
        }
        initialized = true;
    }

    public int getSpeakerId() {
        return speakerId;
    }

    public void setSpeakerId(int speakerId) {
        this.speakerId = speakerId;
        // Marking the speaker resolved stops ensureInitialized from replacing this id until
        // onPlaced or a reload clears the flag.
        initialized = true;
        setChanged();
    }
}
