/*
 * Defines the speaker block, backed by a SpeakerBlockEntity that holds its speaker id. The server
 * ticks each speaker only to call ensureInitialized, a right-click opens it through
 * TechnoServer.openSpeaker with that id, and breaking it removes its SceneStore speaker entry,
 * keyed by dimension identifier and position, which also resyncs the voice output.
 */
package com.draronor.techno.block;

import com.draronor.techno.block.entity.SpeakerBlockEntity;
import com.draronor.techno.scene.SceneStore;
import com.draronor.techno.server.TechnoServer;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Enceinte : diffuse le flux audio techno via Simple Voice Chat. */
public class SpeakerBlock extends BaseEntityBlock {

    public SpeakerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The codec rebuilds the block from its properties alone; the speaker id is read from the
        // block entity, not from the block state.
        return simpleCodec(SpeakerBlock::new);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SpeakerBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Returning null leaves client-side speakers without a ticker, so ensureInitialized only
        // ever runs on the server.
        if (level.isClientSide()) {
            return null;
        }
        // Every server tick calls ensureInitialized on the speaker entity, so a speaker gets set
        // up even when nobody places or uses it; the instanceof check skips any other entity found
        // at this position.
        return (world, pos, blockState, blockEntity) -> {
            if (blockEntity instanceof SpeakerBlockEntity speaker) {
                speaker.ensureInitialized();
            }
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client answers SUCCESS and does nothing more; opening the speaker happens in the
        // server branch below.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // If the player is not a ServerPlayer or no SpeakerBlockEntity sits at pos, the click
        // falls through to PASS.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof SpeakerBlockEntity speaker) {
            // Initialising first means the id handed to openSpeaker comes from an initialised
            // entity, even on the very first click.
            speaker.ensureInitialized();
            TechnoServer.openSpeaker(serverPlayer, pos, speaker.getSpeakerId());
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        // onPlaced runs after super.setPlacedBy, only on the server and only when the entity at
        // pos is a speaker.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof SpeakerBlockEntity speaker) {
            speaker.onPlaced();
        }
    }

    @Override
    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {
        // The store entry is removed before super.destroy runs; forget does nothing unless the
        // level is a ServerLevel.
        forget(level, pos);
        super.destroy(level, pos, state);
    }

    @Override
    public void playerDestroy(Level level, Player player, BlockPos pos,
                              BlockState state, BlockEntity blockEntity, ItemStack tool) {
        if (!level.isClientSide()) {
            forget(level, pos);
            // Outside creative mode the block item is popped at the broken position by this code.
            if (!player.isCreative()) {
                Block.popResource(level, pos, new ItemStack(this));
            }
        }
        super.playerDestroy(level, player, pos, state, blockEntity, tool);
    }

    private static void forget(LevelAccessor level, BlockPos pos) {
        // Removal is keyed by the dimension identifier as a string together with pos; any level
        // that is not a ServerLevel, such as the client's, leaves the store untouched.
        if (level instanceof ServerLevel serverLevel) {
            SceneStore.get(serverLevel.getServer())
                    .removeSpeakerAt(serverLevel.dimension().identifier().toString(), pos);
        }
    }
}
