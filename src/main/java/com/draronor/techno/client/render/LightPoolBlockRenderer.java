/*
 * Fills a BeamRenderState for a stage light during extraction, including pool planes from
 * LightPool.compute, and later submits them as custom geometry. All raycasting happens at extract
 * time. submit only draws what extraction stored, so the poolCount set there limits how many
 * planes are drawn. The pool toggle is checked only at submit time.
 */
package com.draronor.techno.client.render;

import com.draronor.techno.block.entity.LightBlockEntity;
import com.draronor.techno.show.LightColor;
import com.draronor.techno.show.LightSpec;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

/**
 * Renders a {@link LightBlockEntity}'s cast pool onto the real world — an additive decal floated just
 * off the surfaces the beam lands on, sized and dimmed from the light's radius and intensity.
 *
 * <p>Drawing is gated behind {@link LightPoolSettings#poolsEnabled()}.
 */
public final class LightPoolBlockRenderer implements BlockEntityRenderer<LightBlockEntity, BeamRenderState> {

    /** Half-angle of the spray cone, in degrees. */
    private static final float HALF_ANGLE = 62.0f;

    @Override
    public BeamRenderState createRenderState() {
        return new BeamRenderState();
    }

    @Override
    public void extractRenderState(LightBlockEntity be, BeamRenderState state, float partialTick,
                                   Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay crumbling) {
        BlockEntityRenderState.extractBase(be, state, crumbling);
        // The colour comes from the light's palette index.
        state.rgb = LightColor.byIndex(be.colorIndex()).rgb();
        // Unlit means no pool.
        state.active = be.lit();
        state.poolActive = state.active;
        // These are the same bounds LightPool.compute applies itself, so the stored values match
        // what is cast.
        state.poolRadius = Math.max(2.0f, Math.min(48.0f, be.lightRadius()));
        state.poolIntensity = Math.max(0.0f, Math.min(2.0f, be.lightIntensity()));
        state.poolHalfAngle = HALF_ANGLE;
        // Yaw and pitch are stored in degrees. Yaw notches are 22.5 degrees apart, and LightSpec
        // converts the pitch.
        state.yaw = be.aimYaw() * 22.5f;
        state.pitch = LightSpec.pitchDegrees(be.aimPitch());
        // Lens just above the block centre; the pool is cast from here.
        state.originX = 0.5f;
        state.originY = 0.55f;
        state.originZ = 0.5f;
        // Resetting before any early return means a dark, distant or level-less light draws no
        // planes.
        state.poolCount = 0;
        if (!state.poolActive || be.getLevel() == null) {
            return;
        }
        // World position of the lens: the block's corner plus the local origin set above.
        Vec3 lens = Vec3.atLowerCornerOf(be.getBlockPos()).add(state.originX, state.originY, state.originZ);
        // No pool for lights more than 110 blocks from the camera.
        if (cameraPos.distanceToSqr(lens) > 110.0 * 110.0) {
            return;
        }
        double[] f = LightSpec.lensDirection(be.aimYaw(), be.aimPitch());
        // maxRange is the radius plus 1.5, and compute adds another 1.5 after clamping. So radius
        // 10 casts 13 blocks and radius 48 casts 49.5.
        state.poolCount = LightPool.compute(state.pools, be.getLevel(), be.getBlockPos(), lens,
                new Vec3(f[0], f[1], f[2]), state.poolRadius, state.poolRadius + 1.5, state.poolIntensity, state.poolHalfAngle);
    }

    @Override
    public void submit(BeamRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        // Pools are still computed during extraction while the toggle is off; only the drawing is
        // skipped.
        if (!LightPoolSettings.poolsEnabled() || !state.poolActive || state.poolCount <= 0) {
            return;
        }
        // Plane coordinates are relative to the block, matching the pose stack's block origin.
        collector.submitCustomGeometry(poseStack, BeamRenderer.POOL_TYPE, (pose, buffer) ->
                LightPool.draw(pose, buffer, state.pools, state.poolCount, state.rgb));
    }

    /**
     * This is wider than the 110-block pool cutoff, so that cutoff applies first.
     */
    public int getViewDistance() {
        return 128;
    }

    /**
     * Pools can land far from the block, so they are not culled with the block's own bounds.
     */
    public boolean shouldRenderOffScreen() {
        return true;
    }
}
