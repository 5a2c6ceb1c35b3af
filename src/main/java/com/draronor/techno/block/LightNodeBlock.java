/*
 * Defines the invisible light node that VanillaLightFallback writes into the air near fixtures so
 * that the game's own lighting shows them. Its light is its LEVEL (0 for a dark strobe
 * placeholder). It has no item, no use and no drops. Its block entity only hosts a server ticker
 * that removes a node the fallback no longer tracks, such as one left over from a crash, since the
 * fallback's records are not saved.
 */
package com.draronor.techno.block;

import com.draronor.techno.block.entity.LightNodeBlockEntity;
import com.draronor.techno.server.VanillaLightFallback;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Noeud de lumiere invisible pose par le repli d'eclairage vanilla. */
public class LightNodeBlock extends BaseEntityBlock {

    /** Niveau de lumiere emis (0..15). */
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);

    public LightNodeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LEVEL, 15));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(LightNodeBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LightNodeBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        if (level.isClientSide()) {
            return null;
        }
        return (world, pos, blockState, blockEntity) -> {
            if (!VanillaLightFallback.isTracked(world.dimension(), pos)) {
                world.removeBlock(pos, false);
            }
        };
    }
}
