/*
 * Draws the flash ramp's light pools with no beam. Extract reads the block's lit, floor and facing
 * properties and updates a per-position fade record. It derives pool power from that record, then
 * traces pools along a fixed, slightly downward direction. It also adds a small mount disc, either
 * on the surface below or behind the unit. Submit only queues those planes, so all level access
 * stays in extract.
 */
package com.draronor.techno.client.render;

import com.draronor.techno.block.FlashRampBlock;
import com.draronor.techno.block.entity.FlashRampBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Flash Ramp's light pools, drawn without a beam. State comes from the block's LIT, FLOOR and
 * FACING properties. When a non-strobing ramp goes dark its pools fade out over
 * {@link #RELEASE_TICKS}; strobing ramps switch between full and no power. Pools are built in
 * {@link #extractRenderState} (main thread).
 */
public final class FlashPoolBlockRenderer implements BlockEntityRenderer<FlashRampBlockEntity, BeamRenderState> {

    private static final int WARM_WHITE = 0xFFF6E2;
    private static final float HALF_ANGLE = 66f;
    private static final int RELEASE_TICKS = 7;       // lever-off fade
    private static final float MOUNT_RADIUS = 9f;

    /** Per-position lit state + fade. Main-thread only (extract). */
    private final Map<BlockPos, Fade> fades = new HashMap<>();

    private static final class Fade {
        boolean lit;
        long lastLit;     // game time of the last lit instant or off-transition
        float level;      // 0..1 fade power
    }

    @Override
    public BeamRenderState createRenderState() {
        return new BeamRenderState();
    }

    @Override
    public void extractRenderState(FlashRampBlockEntity block, BeamRenderState state, float pt, Vec3 cameraPos,
                                   ModelFeatureRenderer.CrumblingOverlay crumble) {
        BlockEntityRenderState.extractBase(block, state, crumble);
        BlockPos pos = block.getBlockPos();
        BlockState bs = block.getBlockState();
        // The block here is no longer a flash ramp, so its fade is dropped and nothing is drawn.
        if (!(bs.getBlock() instanceof FlashRampBlock)) {
            fades.remove(pos);
            state.poolCount = 0;
            state.poolActive = false;
            return;
        }
        boolean lit = bs.getValue(FlashRampBlock.LIT);
        boolean floor = bs.getValue(FlashRampBlock.FLOOR);

        Fade fade = fades.computeIfAbsent(pos, p -> new Fade());
        long now = block.getLevel() == null ? 0L : block.getLevel().getGameTime();
        // Strobing ramps follow LIT directly with no fade, and lastLit keeps tracking the current
        // tick.
        if (block.strobing()) {
            fade.level = lit ? 1f : 0f;
            fade.lastLit = now;
            fade.lit = lit;
        } else if (lit) {
            fade.level = 1f;
            fade.lastLit = now;
            fade.lit = true;
        } else {
            // The first dark frame after a lit one marks the off-transition time the fade counts
            // from.
            if (fade.lit) {
                fade.lit = false;
                fade.lastLit = now;
            }
            // The level falls linearly over 7 ticks. Switched off at tick 100, a frame at tick 103
            // with pt 0.5 has elapsed 3.5 and level 0.5. A fresh record for an unlit ramp has
            // lastLit 0, so its level is 0 at once.
            float elapsed = (now - fade.lastLit) + pt;
            fade.level = (float) Math.max(0, 1.0 - elapsed / (double) RELEASE_TICKS);
        }
        // A dark, faded record is removed; if the ramp stays unlit, the next frame creates a new
        // record that lands back here at level 0.
        if (!lit && fade.level <= 0f) {
            fades.remove(pos);
        } else if (fades.size() > 64) {
            // prune finished fades once the map grows
            fades.entrySet().removeIf(e -> e.getValue().level <= 0f && !e.getValue().lit);
        }

        float power = fade.level;
        state.rgb = WARM_WHITE;
        // Below 2% power the ramp counts as off and no pools are traced.
        state.active = power > 0.02f;
        state.poolActive = state.active;
        state.poolRadius = Math.max(2f, Math.min(48f, block.lightRadius()));
        // Intensity is scaled by fade power, so pools dim during the release.
        state.poolIntensity = Math.max(0f, Math.min(2f, block.lightIntensity())) * power;
        state.poolHalfAngle = HALF_ANGLE;

        Direction facing = bs.getValue(FlashRampBlock.FACING);
        state.yaw = yawOf(facing);
        // Points 6 degrees downward; the origin sits 0.46 from the centre toward the facing side,
        // at height 0.47.
        state.pitch = -6f;
        state.originX = 0.5f + facing.getStepX() * 0.46f;
        state.originY = 0.47f;
        state.originZ = 0.5f + facing.getStepZ() * 0.46f;

        state.poolCount = 0;
        if (!state.poolActive || block.getLevel() == null) {
            return;
        }
        // far fixtures skip the trace entirely
        Vec3 origin = Vec3.atLowerCornerOf(pos).add(state.originX, state.originY, state.originZ);
        if (cameraPos.distanceToSqr(origin) > 110d * 110d) {
            return;
        }
        // With no beam to clip, the trace limit is just the radius plus 1.5.
        state.poolCount = LightPool.compute(state.pools, block.getLevel(), pos, origin,
                BeamRenderer.direction(state.yaw, state.pitch), state.poolRadius,
                state.poolRadius + 1.5, state.poolIntensity, state.poolHalfAngle);
        if (floor) {
            // floor mount: a small disc on the top surface of the block below,
            // raised a hair so it doesn't z-fight
            double floorY = pos.getY() + 0.002;
            BlockPos below = pos.below();
            VoxelShape beneath = block.getLevel().getBlockState(below)
                    .getCollisionShape(block.getLevel(), below);
            if (!beneath.isEmpty()) {
                floorY = below.getY() + beneath.max(Direction.Axis.Y) + 0.002;
            }
            Vec3 mount = new Vec3(pos.getX() + 0.5, floorY, pos.getZ() + 0.5);
            // The disc radius is 35% of the pool radius, at most 9: radius 10 gives 3.5, and
            // radius 40 gives 9. The returned count replaces poolCount.
            state.poolCount = LightPool.addMountDisc(state.pools, state.poolCount, block.getLevel(),
                    pos, mount, Direction.UP, Math.min(MOUNT_RADIUS, state.poolRadius * 0.35f),
                    state.poolIntensity);
        } else {
            // wall mount: a small disc behind the unit, facing the same way
            Vec3 outward = new Vec3(facing.getStepX(), 0, facing.getStepZ());
            // The wall disc sits 0.46 behind the centre, opposite the origin offset. Its radius is
            // 28% of the pool radius, capped at 6.75.
            Vec3 mount = new Vec3(pos.getX() + 0.5, pos.getY() + 0.47, pos.getZ() + 0.5)
                    .add(outward.scale(-0.46));
            state.poolCount = LightPool.addMountDisc(state.pools, state.poolCount, block.getLevel(),
                    pos, mount, facing, Math.min(MOUNT_RADIUS * 0.75f, state.poolRadius * 0.28f),
                    state.poolIntensity);
        }
    }

    @Override
    public void submit(BeamRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState cameraRenderState) {
        if (!LightPoolSettings.poolsEnabled()) {
            return;
        }
        // There is no strobe check here, since a dark strobing ramp already has level 0 and so
        // poolActive false.
        if (!state.poolActive || state.poolCount <= 0) {
            return;
        }
        collector.submitCustomGeometry(poseStack, BeamRenderer.POOL_TYPE,
                (pose, vertexConsumer) -> LightPool.draw(pose, vertexConsumer, state.pools,
                        state.poolCount, state.rgb));
    }

    public int getViewDistance() {
        return 112;
    }

    public boolean shouldRenderOffScreen() {
        return true;
    }

    /** Horizontal facing to yaw, matching BeamRenderer's direction (south = 0). */
    private static float yawOf(Direction facing) {
        // Matches direction(): south gives +Z and east gives +X. UP and DOWN fall to the default
        // 180, pointing north.
        return switch (facing) {
            case SOUTH -> 0f;
            case WEST -> 270f;
            case NORTH -> 180f;
            case EAST -> 90f;
            default -> 180f;
        };
    }
}
