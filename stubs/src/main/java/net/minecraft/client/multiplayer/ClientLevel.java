/*
 * Stand-in for Minecraft's ClientLevel: the client's copy of one dimension. The stand-in game
 * mirrors the server's block updates into it (states, and block-entity data loaded into the
 * client's own block entities). The stand-in world holds no fluid, so every fluid state is empty.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public FluidState getFluidState(BlockPos pos) { return FluidState.EMPTY; }
}
