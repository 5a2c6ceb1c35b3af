/*
 * The moving head mounted down (beam straight down at rest). Everything but mount() and the codec
 * comes from MovingHeadBlock.
 */
package com.draronor.techno.block;

import com.draronor.techno.show.HeadMount;
import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Lyre montee vers le bas. */
public class MovingHeadDownBlock extends MovingHeadBlock {

    public MovingHeadDownBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public HeadMount mount() {
        return HeadMount.DOWN;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(MovingHeadDownBlock::new);
    }
}
