/*
 * The moving head mounted up (beam straight up at rest). Everything but mount() and the codec
 * comes from MovingHeadBlock.
 */
package com.draronor.techno.block;

import com.draronor.techno.show.HeadMount;
import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Lyre montee vers le haut. */
public class MovingHeadUpBlock extends MovingHeadBlock {

    public MovingHeadUpBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public HeadMount mount() {
        return HeadMount.UP;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(MovingHeadUpBlock::new);
    }
}
