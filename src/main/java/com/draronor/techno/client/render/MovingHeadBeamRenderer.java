/*
 * Overrides BeamRenderer's origin hooks for a moving head. originY gives a fixed height.
 * adjustOrigin reads the mount, yaw and pitch from the block state, rotates a fixed lens offset
 * about the mount's pivot, and then turns the horizontal part by the yaw.
 */
package com.draronor.techno.client.render;

import com.draronor.techno.block.MovingHeadBlock;
import com.draronor.techno.block.entity.MovingHeadBlockEntity;
import com.draronor.techno.show.HeadMount;

/**
 * Projects a moving head's beam from its lens. The lens position follows the yaw and pitch notches
 * baked into the block state and the head's mount: side-mounted heads tilt the lens around a pivot
 * above the block centre, while up- and down-mounted heads swing it around a pivot above or below.
 */
public final class MovingHeadBeamRenderer extends BeamRenderer<MovingHeadBlockEntity> {

    /** Height of the tilt pivot for heads that are neither up- nor down-mounted. */
    private static final float PIVOT_Y = 0.5625F;
    /** Lens offset from the pivot at level pitch: up, and forward. */
    private static final float LENS_Y = 0.1875F;
    private static final float LENS_Z = 0.3125F;
    private static final float UP_PIVOT_Y = 0.625F;
    private static final float DOWN_PIVOT_Y = 0.375F;
    /** Lens distance from the pivot for up- and down-mounted heads. */
    private static final float VERTICAL_LENS = 0.25F;

    @Override
    protected float originY() {
        // The lens height of a side-mounted head at level pitch, 0.75.
        return PIVOT_Y + LENS_Y;
    }

    @Override
    protected void adjustOrigin(BeamRenderState state, MovingHeadBlockEntity head) {
        // Yaw notches are 22.5 degrees apart; pitch notch 8 is level and each notch tilts 3 degrees.
        HeadMount mount = head.getBlockState().getBlock() instanceof MovingHeadBlock mh ? mh.mount() : HeadMount.CENTER;
        int yaw = head.getBlockState().getBlock() instanceof MovingHeadBlock
                ? head.getBlockState().getValue(MovingHeadBlock.YAW) : 0;
        int pitch = head.getBlockState().getBlock() instanceof MovingHeadBlock
                ? head.getBlockState().getValue(MovingHeadBlock.PITCH) : 8;
        // The sine of the yaw feeds X and the cosine feeds Z, so yaw 0 points along +Z.
        double baseYaw = Math.toRadians(yaw * 22.5F);
        double base = Math.sin(baseYaw);
        double baseForward = Math.cos(baseYaw);
        // Example: pitch 12 tilts the head 12 degrees, and pitch 0 tilts it -24 degrees.
        double theta = (pitch - 8) * 3.0;
        if (mount == HeadMount.UP || mount == HeadMount.DOWN) {
            double tiltRad = Math.toRadians(theta);
            // This is the horizontal lens offset. At level pitch it is 0, leaving the lens
            // straight over or under the pivot: at 0.875 for an up mount and 0.125 for a down
            // mount.
            double horizontalOffset = Math.sin(tiltRad) * VERTICAL_LENS;
            state.originX = 0.5F + (float) (horizontalOffset * base);
            state.originZ = 0.5F + (float) (horizontalOffset * baseForward);
            // An up-mounted head's lens sits above its pivot; a down-mounted one hangs the same
            // distance below.
            state.originY = mount == HeadMount.UP
                    ? UP_PIVOT_Y + (float) (VERTICAL_LENS * Math.cos(tiltRad))
                    : DOWN_PIVOT_Y - (float) (VERTICAL_LENS * Math.cos(tiltRad));
            return;
        }
        double rad = Math.toRadians(theta);
        // Rotate the lens offset around the pivot by the tilt, then turn its forward part by the yaw.
        double forward = LENS_Z * Math.cos(rad) - LENS_Y * Math.sin(rad);
        state.originX = 0.5F + (float) (forward * base);
        state.originY = PIVOT_Y + (float) (LENS_Y * Math.cos(rad) + LENS_Z * Math.sin(rad));
        state.originZ = 0.5F + (float) (forward * baseForward);
    }
}
