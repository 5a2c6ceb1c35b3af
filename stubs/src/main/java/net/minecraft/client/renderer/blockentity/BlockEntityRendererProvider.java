/* Stand-in for Minecraft's BlockEntityRendererProvider: makes a block entity's renderer. */
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface BlockEntityRendererProvider<T extends BlockEntity, S extends BlockEntityRenderState> {
    BlockEntityRenderer<T, S> create(Context context);

    /** What a provider may use to build its renderer (the mod's use nothing). */
    final class Context {}
}
