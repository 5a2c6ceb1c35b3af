/*
 * A block entity with no data of its own; it only binds ModRegistry.LIGHT_NODE_BE to the block's
 * position and state.
 */
package com.draronor.techno.block.entity;

import com.draronor.techno.ModRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class LightNodeBlockEntity extends BlockEntity {
    public LightNodeBlockEntity(BlockPos pos, BlockState state) {
        super(ModRegistry.LIGHT_NODE_BE, pos, state);
    }
}
