/*
 * Places the projector's beam start point. It supplies the baseline origin height, and on every
 * extract it moves the origin onto one of five lens points chosen from the interpolated pitch and
 * yaw. BeamRenderer then uses that point for clipping, pool tracing and drawing.
 */
package com.draronor.techno.client.render;

import com.draronor.techno.block.entity.BeamProjectorBlockEntity;

/**
 * Beam projector: the beam starts at the lens, not the block midpoint. The lens point is picked
 * from the current pitch and yaw.
 */
public final class BeamProjectorRenderer extends BeamRenderer<BeamProjectorBlockEntity> {

    /** Lens-centre offsets from the block origin. */
    private static final float LENS_TOP = 0.82f;     // y, beam pointing up
    private static final float LENS_BOTTOM = 0.18f;  // y, beam pointing down
    private static final float LENS_SIDE = 0.18f;    // north/west side of the block
    private static final float LENS_FACE = 0.82f;    // south/east side of the block

    /** Baseline origin height before {@link #adjustOrigin} picks the lens point. */
    @Override
    protected float originY() {
        return LENS_TOP;
    }

    @Override
    protected void adjustOrigin(BeamRenderState state, BeamProjectorBlockEntity unit) {
        // steep beams leave through the top or bottom, the rest through the side they point at
        float yaw = ((state.yaw % 360f) + 360f) % 360f;
        if (state.pitch > 45f) {
            state.originY = LENS_TOP;
        } else if (state.pitch < -45f) {
            state.originY = LENS_BOTTOM;
        } else {
            // Only one horizontal coordinate is moved below; the other keeps the 0.5 that extract
            // resets before calling this hook.
            state.originY = 0.5f;
            if (yaw >= 45f && yaw < 135f) {
                state.originX = LENS_FACE;      // faces east
            } else if (yaw >= 135f && yaw < 225f) {
                state.originZ = LENS_SIDE;      // faces north
            } else if (yaw >= 225f && yaw < 315f) {
                state.originX = LENS_SIDE;      // faces west
            } else {
                state.originZ = LENS_FACE;      // faces south
            }
        }
    }
}
