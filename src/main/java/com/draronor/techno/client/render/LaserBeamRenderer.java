/*
 * Overrides two BeamRenderer hooks so a laser's beam starts on a circle of radius 0.25 around the
 * block's vertical axis, at a fixed height just below centre.
 */
package com.draronor.techno.client.render;

import com.draronor.techno.block.LaserBlock;
import com.draronor.techno.block.entity.LaserBlockEntity;

/**
 * Projects a laser's beam from its front iris, which sits a quarter block out from the block's centre
 * along the laser's baked yaw.
 */
public final class LaserBeamRenderer extends BeamRenderer<LaserBlockEntity> {

    /** Centre of the front iris, in oriented-local units (just below the block's centre). */
    @Override
    protected float originY() {
        return 0.5F - 0.03125F;
    }

    @Override
    protected void adjustOrigin(BeamRenderState s, LaserBlockEntity laser) {
        // Yaw is the notch index times 22.5 degrees, and a block that is not a LaserBlock counts
        // as yaw 0. Example: notch 4 gives 90 degrees, so the origin lands at (0.75, 0.46875,
        // 0.5).
        float yaw = laser.getBlockState().getBlock() instanceof LaserBlock
                ? laser.getBlockState().getValue(LaserBlock.YAW) * 22.5F : 0F;
        double rad = Math.toRadians(yaw);
        float along = 0.25F;                       // blocks from the block centre to the iris
        s.originX = 0.5F + (float) (along * Math.sin(rad));
        s.originY = originY();
        s.originZ = 0.5F + (float) (along * Math.cos(rad));
    }
}
