/*
 * Renders a beam fixture as a ring of quads running from its emitter point, plus the light pools
 * where it lands. Extract copies the interpolated pose into a reused BeamRenderState, sets the
 * origin through originY and adjustOrigin, shortens the range with a block trace, then fills the
 * pool planes. Submit later queues beam and pools from that state alone, with every alpha scaled
 * by the global BeamSettings opacity.
 */
package com.draronor.techno.client.render;

import com.draronor.techno.block.entity.BeamFixture;
import com.draronor.techno.show.BeamMotion;
import com.draronor.techno.show.BeamRange;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Shared BER for the light fixtures: a 3D beam frustum plus the lit pools where the beam lands,
 * both drawn at full block brightness.
 *
 * EXTRACT (main thread): pose interpolation → origin adjust → clipped range → pool scalars →
 * camera-distance pool gate → pool planes.
 */
public abstract class BeamRenderer<T extends BlockEntity & BeamFixture> implements BlockEntityRenderer<T, BeamRenderState> {

    /**
     * Number of side quads around the beam axis; each covers 360 / 16 = 22.5 degrees.
     */
    private static final int SIDES = 16;
    private static final Identifier BEAM_TEXTURE = Identifier.fromNamespaceAndPath("draronor_techno", "textures/effect/white.png");
    /** Beams are translucent and emissive. */
    protected static final RenderType BEAM_TYPE = RenderTypes.entityTranslucentEmissive(BEAM_TEXTURE);
    /** Pools use the same material and texture as the beam. */
    protected static final RenderType POOL_TYPE = RenderTypes.entityTranslucentEmissive(BEAM_TEXTURE);
    /**
     * Packed light with block and sky light both at 15, so beams and pools ignore world lighting.
     */
    protected static final int FULLBRIGHT = 0x00F000F0;

    @Override
    public BeamRenderState createRenderState() {
        return new BeamRenderState();
    }

    @Override
    public void extractRenderState(T beam, BeamRenderState state, float pt, Vec3 cameraPos,
                                   ModelFeatureRenderer.CrumblingOverlay crumble) {
        BlockEntityRenderState.extractBase(beam, state, crumble);
        // Clamped copy of the partial tick used for the pose interpolation; the animation clock
        // below adds the raw pt.
        float subtick = Math.max(0f, Math.min(1f, pt));
        state.yaw = (float) BeamMotion.lerpAngle(beam.beamPrevYaw(), beam.beamYaw(), subtick);
        state.pitch = beam.beamPrevPitch() + (beam.beamPitch() - beam.beamPrevPitch()) * subtick;
        state.range = beam.beamRange();
        state.active = beam.beamActive();
        state.strobe = beam.beamStrobe();
        // The state object is reused across frames, so the origin is reset before the hook runs.
        // Otherwise a side offset that adjustOrigin set on an earlier frame would persist.
        state.originX = 0.5f;
        state.originY = originY();
        state.originZ = 0.5f;
        adjustOrigin(state, beam);
        state.spread = beam.beamSpread();
        // Game ticks plus partial tick, or just the partial tick when there is no level; beamPower
        // reads this to time the strobe.
        state.animation = (beam.getLevel() == null ? 0L : beam.getLevel().getGameTime()) + pt;
        state.rgb = beam.beamRgb();
        // stop the beam at the first block it hits, not at the full rated range
        state.range = clippedRange(beam, state);

        // Radius is clamped to [2, 48] and intensity to [0, 2]; a fixture reporting radius 60 gets
        // 48.
        state.poolRadius = Math.max(2f, Math.min(48f, beam.beamLightRadius()));
        state.poolIntensity = Math.max(0f, Math.min(2f, beam.beamLightIntensity()));
        state.poolHalfAngle = poolHalfAngle(state);
        state.poolActive = state.active;
        state.poolCount = 0;
        // Pools are traced only when the fixture is active and the subclass allows it; otherwise
        // poolCount stays 0 and submitPools draws nothing.
        if (state.poolActive && computePoolsInExtract()) {
            computePools(state, beam, cameraPos);
        }
    }

    /**
     * Resolve pools for the extracted scalars. Reads level block data, so it must stay on the
     * main thread.
     */
    protected void computePools(BeamRenderState state, T beam, Vec3 cameraPos) {
        state.poolCount = 0;
        if (beam.getLevel() == null) {
            return;
        }
        Vec3 origin = Vec3.atLowerCornerOf(beam.getBlockPos()).add(state.originX, state.originY, state.originZ);
        // Squared distance is compared to 110 squared, so a fixture more than 110 blocks from the
        // camera keeps poolCount at 0.
        if (cameraPos.distanceToSqr(origin) > 110d * 110d) {
            return; // far fixtures skip the trace entirely
        }
        // Limited by both pool radius and clipped range, each with 1.5 of slack: radius 40 and
        // range 10 give 11.5, and a range under 2 counts as 2, giving 3.5.
        double maxPoolDistance = Math.min(state.poolRadius + 1.5, Math.max(2d, state.range) + 1.5);
        // seed at the beam origin, not the block midpoint, so occlusion is traced along the real beam
        state.poolCount = LightPool.compute(state.pools, beam.getLevel(), beam.getBlockPos(), origin,
                direction(state.yaw, state.pitch), state.poolRadius, maxPoolDistance,
                state.poolIntensity, state.poolHalfAngle);
    }

    /** Whether extract runs {@link #computePools}. */
    protected boolean computePoolsInExtract() {
        return true;
    }

    /** The pool cone half-angle in degrees. */
    protected float poolHalfAngle(BeamRenderState state) {
        return 14f;
    }

    /** The beam's forward unit vector from yaw/pitch (mirrors {@link #drawBeam}'s components). */
    protected static Vec3 direction(float yaw, float pitch) {
        // Yaw 0 points toward +Z (south) and yaw 90 toward +X (east); pitch 90 points straight up.
        // The horizontal part is scaled by cos(pitch), so the result has length 1.
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double horiz = Math.cos(pitchRad);
        return new Vec3(Math.sin(yawRad) * horiz, Math.sin(pitchRad), Math.cos(yawRad) * horiz);
    }

    /**
     * Submit the cached pool planes as one custom geometry node. Nothing is drawn when pools are
     * disabled, the fixture is inactive, or a strobe is in its dark phase.
     */
    protected void submitPools(BeamRenderState state, PoseStack poseStack, SubmitNodeCollector collector) {
        if (!LightPoolSettings.poolsEnabled()) {
            return;
        }
        // beamPower is 1, or 0.03 in a strobe's dark phase, so the 0.5 cut hides pools only while
        // the strobe is dark.
        if (!state.poolActive || state.poolCount <= 0 || beamPower(state) < 0.5f) {
            return;
        }
        collector.submitCustomGeometry(poseStack, POOL_TYPE,
                (pose, vertexConsumer) -> LightPool.draw(pose, vertexConsumer, state.pools,
                        state.poolCount, state.rgb, BeamSettings.opacity()));
    }

    @Override
    public void submit(BeamRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState cameraRenderState) {
        if (!state.active) {
            return;
        }
        // drawBeam runs inside the lambda and reads only the state fields set in extract.
        collector.submitCustomGeometry(poseStack, BEAM_TYPE, (pose, vertexConsumer) -> drawBeam(state, pose, vertexConsumer));
        submitPools(state, poseStack, collector);
    }

    public int getViewDistance() {
        return (int) Math.ceil(BeamRange.MAX);
    }

    public boolean shouldRenderOffScreen() {
        return true;
    }

    /** Beam origin height in block-local space. */
    protected abstract float originY();

    /**
     * Hook to correct {@code state.originX/Y/Z} for the fixture's actual emitter point. Runs
     * after the {@link #originY} baseline; the default keeps the baseline.
     */
    protected void adjustOrigin(BeamRenderState state, T entity) {
    }

    private void drawBeam(BeamRenderState state, PoseStack.Pose pose, VertexConsumer vertexConsumer) {
        if (!state.active) {
            return;
        }
        float yaw = (float) Math.toRadians(state.yaw);
        float pitch = (float) Math.toRadians(state.pitch);
        float horizontal = (float) Math.cos(pitch);
        float dx = (float) Math.sin(yaw) * horizontal;
        float dy = (float) Math.sin(pitch);
        float dz = (float) Math.cos(yaw) * horizontal;

        float power = beamPower(state);
        // one user-set opacity for all beams (BeamSettings)
        float alpha = power * BeamSettings.opacity();
        // Faint beams are skipped. A dark strobe phase has power 0.03, so with opacity 0.7 the
        // alpha is 0.021 and still shows; above transparency 0.5 it is not drawn.
        if (alpha <= 0.015f) {
            return;
        }

        // Radius scales with spread, 0.08 blocks at spread 1. addFrustum gets the same radius at
        // both ends and the fractions 0 to 1, so one prism spans the visible range.
        float baseRadius = 0.08f * state.spread;
        // A clipped range is never below 0.2, and this keeps an unclipped zero or negative range
        // at a short stub too.
        float visibleRange = Math.max(0.2f, state.range);
        int rgb = state.rgb & 0xFFFFFF;

        addFrustum(state, pose, vertexConsumer, dx, dy, dz, 0f, 1f, baseRadius, rgb, alpha, visibleRange);
    }

    /** Distance along the live beam to the first colliding block, at most the rated range. */
    private static float clippedRange(BlockEntity beam, BeamRenderState state) {
        if (beam.getLevel() == null) {
            return state.range;
        }
        double yaw = Math.toRadians(state.yaw);
        double pitch = Math.toRadians(state.pitch);
        double horizontal = Math.cos(pitch);
        double dx = Math.sin(yaw) * horizontal;
        double dy = Math.sin(pitch);
        double dz = Math.cos(yaw) * horizontal;
        Vec3 start = Vec3.atLowerCornerOf(beam.getBlockPos()).add(state.originX, state.originY, state.originZ);
        Vec3 direction = new Vec3(dx, dy, dz);
        Vec3 end = start.add(direction.scale(state.range));
        BlockHitResult hit = beam.getLevel().clip(new ClipContext(start, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        // the fixture's own block doesn't stop the beam; continue the trace from where it leaves it
        if (hit.getType() == HitResult.Type.BLOCK && hit.getBlockPos().equals(beam.getBlockPos())) {
            // Without this, the fixture's own block would always stop the beam at its origin.
            // exitBlock finds where the ray leaves the cube, and exitPos is the block 0.01 beyond.
            Vec3 exit = exitBlock(beam.getBlockPos(), start, direction);
            BlockPos exitPos = BlockPos.containing(exit.add(direction.scale(0.01)));
            VoxelShape exitShape = beam.getLevel().getBlockState(exitPos).getCollisionShape(beam.getLevel(), exitPos);
            // If the neighbouring block's collision bounds contain the exit point, the beam stops
            // at the fixture's face, 0.02 short of it and at least 0.2 long.
            if (!exitShape.isEmpty() && exitShape.move(exitPos.getX(), exitPos.getY(), exitPos.getZ()).bounds().contains(exit)) {
                double exitDistance = start.distanceTo(exit);
                return (float) Math.max(0.2d, Math.min(state.range, exitDistance - 0.02d));
            }
            // The second trace starts 0.02 past the exit, so it cannot hit the fixture's own block
            // again.
            Vec3 continueFrom = exit.add(direction.scale(0.02));
            hit = beam.getLevel().clip(new ClipContext(continueFrom, end,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        }
        if (hit.getType() == HitResult.Type.BLOCK) {
            // Ends 0.02 before the surface, within [0.2, range]: a hit at 5.0 gives 4.98, one at
            // 0.1 gives 0.2. This is measured from the origin, even after a second trace.
            double distance = start.distanceTo(hit.getLocation());
            return (float) Math.max(0.2d, Math.min(state.range, distance - 0.02d));
        }
        return state.range;
    }

    /**
     * Distance along the ray to the wall of pos's unit cube. Each axis with a non-negligible
     * component gives the distance to its face ahead, and the smallest wins. From (0.5, 0.82, 0.5)
     * going straight up, this is 0.18; a zero direction returns start.
     */
    private static Vec3 exitBlock(BlockPos pos, Vec3 start, Vec3 direction) {
        double exit = Double.MAX_VALUE;
        if (Math.abs(direction.x) > 0.000001d) {
            exit = Math.min(exit, ((direction.x > 0d ? pos.getX() + 1d : pos.getX()) - start.x) / direction.x);
        }
        if (Math.abs(direction.y) > 0.000001d) {
            exit = Math.min(exit, ((direction.y > 0d ? pos.getY() + 1d : pos.getY()) - start.y) / direction.y);
        }
        if (Math.abs(direction.z) > 0.000001d) {
            exit = Math.min(exit, ((direction.z > 0d ? pos.getZ() + 1d : pos.getZ()) - start.z) / direction.z);
        }
        if (exit == Double.MAX_VALUE) {
            return start;
        }
        return start.add(direction.scale(exit));
    }

    /** Discrete on/off strobe blinking; non-strobing beams are always at full power. */
    private static float beamPower(BeamRenderState state) {
        if (state.active && state.strobe) {
            // Halving the tick clock flips the parity every 2 ticks, so ticks 0 to 1.99 are on and
            // 2 to 3.99 are dark, a 4-tick cycle. The dark phase keeps 3% power rather than zero.
            boolean on = ((int) (state.animation * 0.5f) & 0x1) == 0;
            return on ? 1f : 0.03f;
        }
        return 1f;
    }

    /** Frustum around the beam axis between the fractions s0 and s1 of the range. */
    protected static void addFrustum(BeamRenderState state, PoseStack.Pose pose, VertexConsumer vertexConsumer,
                                     float dx, float dy, float dz, float s0, float s1,
                                     float radius, int rgb, float alpha, float range) {
        float ox = state.originX;
        float oy = state.originY;
        float oz = state.originZ;
        // The first side axis is the horizontal perpendicular (-dz, 0, dx). For a vertical beam it
        // has zero length, so +X is used instead.
        float tx = -dz;
        float ty = 0f;
        float tz = dx;
        float length = (float) Math.sqrt(tx * tx + ty * ty + tz * tz);
        if (length < 0.0001f) {
            tx = 1f;
            ty = 0f;
            tz = 0f;
            length = 1f;
        }
        tx /= length;
        ty /= length;
        tz /= length;
        // Second side axis as d × t; for d = (0, 0, 1) and t = (-1, 0, 0) this gives (0, -1, 0).
        // Both axes are unit length and perpendicular to the beam, so each ring is a true circle.
        float bx = dy * tz - dz * ty;
        float by = dz * tx - dx * tz;
        float bz = dx * ty - dy * tx;

        float x0 = ox + dx * range * s0;
        float y0 = oy + dy * range * s0;
        float z0 = oz + dz * range * s0;
        float x1 = ox + dx * range * s1;
        float y1 = oy + dy * range * s1;
        float z1 = oz + dz * range * s1;

        for (int a = 0; a < SIDES; a++) {
            double a0 = Math.PI * 2d * a / SIDES;
            double a1 = Math.PI * 2d * (a + 1) / SIDES;
            float c0 = (float) Math.cos(a0);
            float w0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1);
            float w1 = (float) Math.sin(a1);
            float sx0 = tx * c0 + bx * w0;
            float sy0 = ty * c0 + by * w0;
            float sz0 = tz * c0 + bz * w0;
            float sx1 = tx * c1 + bx * w1;
            float sy1 = ty * c1 + by * w1;
            float sz1 = tz * c1 + bz * w1;
            // Each quad joins angle a to a + 1 on both rings. Its vertices use the outward radial
            // direction at their own angle as the normal, so shading varies smoothly around the
            // beam.
            quad(pose, vertexConsumer,
                    x0 + sx0 * radius, y0 + sy0 * radius, z0 + sz0 * radius,
                    x0 + sx1 * radius, y0 + sy1 * radius, z0 + sz1 * radius,
                    x1 + sx1 * radius, y1 + sy1 * radius, z1 + sz1 * radius,
                    x1 + sx0 * radius, y1 + sy0 * radius, z1 + sz0 * radius,
                    rgb, alpha, sx0, sy0, sz0, sx1, sy1, sz1);
        }
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer vertexConsumer,
                             float x0, float y0, float z0,
                             float x1, float y1, float z1,
                             float x2, float y2, float z2,
                             float x3, float y3, float z3,
                             int rgb, float alphaFloat,
                             float na0, float na1, float na2,
                             float nb0, float nb1, float nb2) {
        byte alpha = alpha(alphaFloat);
        beamVertex(pose, vertexConsumer, x0, y0, z0, rgb, alpha, na0, na1, na2);
        beamVertex(pose, vertexConsumer, x1, y1, z1, rgb, alpha, nb0, nb1, nb2);
        beamVertex(pose, vertexConsumer, x2, y2, z2, rgb, alpha, nb0, nb1, nb2);
        beamVertex(pose, vertexConsumer, x3, y3, z3, rgb, alpha, na0, na1, na2);
    }

    private static byte alpha(float alpha) {
        // Clamped to [0, 1], then scaled to 0–255. Values above 127 wrap negative in the byte: 0.7
        // gives 178.5, stored as -78, which beamVertex turns back into 178 with & 0xFF.
        return (byte) (Math.max(0f, Math.min(1f, alpha)) * 255f);
    }

    private static void beamVertex(PoseStack.Pose pose, VertexConsumer vertexConsumer,
                                   float x, float y, float z, int rgb, byte alpha,
                                   float nx, float ny, float nz) {
        vertexConsumer.addVertex(pose, x, y, z)
                .setColor((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, alpha & 0xFF)
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULLBRIGHT)
                .setNormal(pose, nx, ny, nz);
    }
}
