/*
 * Lets a sneaking player right-click a lighting device on the client to apply the active live slot
 * to that block. It registers a use-block callback that sends the block position through
 * LiveControls and ends the click on the client.
 */
package com.draronor.techno.client;

import com.draronor.techno.ModRegistry;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.state.BlockState;

/** Interaction directe monde : accroupi, un clic droit sur un appareil lui applique le slot actif. */
public final class LiveInteract {
    private LiveInteract() {
    }

    public static void register() {
        // Passes unless all of these hold: client side, main hand, sneaking, live control not
        // denied, and the target is a device.
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            if (!world.isClientSide() || hand != InteractionHand.MAIN_HAND || !player.isShiftKeyDown()) {
                return InteractionResult.PASS;
            }
            if (LiveControls.denied()) {
                return InteractionResult.PASS;
            }
            if (!isTechnoDevice(world.getBlockState(hit.getBlockPos()))) {
                return InteractionResult.PASS;
            }
            // Without server state it sends -1, which LiveControls uses for no slot; FAIL sends no
            // click to the server, so the normal block use does not run there.
            LiveControls.applyBlock(LiveControls.hasState() ? LiveControls.activeSlot() : -1, hit.getBlockPos().asLong());
            return InteractionResult.FAIL;
        });
    }

    /**
     * Covers the plain light, beam and laser blocks plus every moving-head and add-on block known
     * to ModRegistry.
     */
    private static boolean isTechnoDevice(BlockState state) {
        return state.getBlock() == ModRegistry.LIGHT
                || state.getBlock() == ModRegistry.BEAM
                || state.getBlock() == ModRegistry.LASER
                || ModRegistry.isMovingHead(state.getBlock())
                || ModRegistry.isAddon(state.getBlock());
    }
}
