/*
 * Defines the laptop that hosts the techno desk. It has no block entity: a right-click opens the
 * desk through TechnoServer.openDesk, which checks the operator level itself, and breaking it
 * closes the desk sessions aimed at it through TechnoServer.laptopRemoved, keyed by dimension
 * identifier and position.
 */
package com.draronor.techno.block;

import com.draronor.techno.server.TechnoServer;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** PC portable : ouvre la console techno. */
public class LaptopBlock extends Block {

    public LaptopBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(LaptopBlock::new);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            TechnoServer.openDesk(serverPlayer, pos);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {
        forget(level, pos);
        super.destroy(level, pos, state);
    }

    @Override
    public void playerDestroy(Level level, Player player, BlockPos pos,
                              BlockState state, BlockEntity blockEntity, ItemStack tool) {
        if (!level.isClientSide()) {
            forget(level, pos);
            if (!player.isCreative()) {
                Block.popResource(level, pos, new ItemStack(this));
            }
        }
        super.playerDestroy(level, player, pos, state, blockEntity, tool);
    }

    private static void forget(LevelAccessor level, BlockPos pos) {
        if (level instanceof ServerLevel serverLevel) {
            TechnoServer.laptopRemoved(serverLevel.dimension().identifier().toString(), pos);
        }
    }
}
