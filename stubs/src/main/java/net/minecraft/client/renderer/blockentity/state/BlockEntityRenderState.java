/* Stand-in for Minecraft's BlockEntityRenderState: the per-frame state of one block entity; extractBase copies its position, state and type. */
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityRenderState {
    public BlockPos blockPos;
    public BlockState blockState;
    public BlockEntityType<?> blockEntityType;

    public static void extractBase(BlockEntity entity, BlockEntityRenderState state,
                                   ModelFeatureRenderer.CrumblingOverlay crumbling) {
        state.blockPos = entity.getBlockPos();
        state.blockState = entity.getBlockState();
        state.blockEntityType = entity.getType();
    }
}
