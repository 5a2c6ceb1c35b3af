/*
 * Carries one fixture's per-frame beam and light-pool values from extract to submit. The renderers
 * overwrite the fields they use on every extract, so the defaults only matter before the first
 * one.
 */
package com.draronor.techno.client.render;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

/**
 * Per-block beam state extracted on the main thread and read by the render pass.
 * Owns its Plane array so pool computation in extract can reuse a stable instance.
 */
public final class BeamRenderState extends BlockEntityRenderState {
    public float yaw;
    public float pitch;
    public int rgb = 0xFFFFFF;
    public float range = 256f;
    public float animation;
    public boolean active;
    public boolean strobe;
    public float spread = 1f;
    /** Beam origin in block-local space. */
    public float originX = 0.5f;
    public float originY = 1f;
    public float originZ = 0.5f;

    public int addonKind = -1;
    public int segments;
    public int speed = 1;
    public int pattern = -1;
    public float dim = 1f;

    // per-fixture light-pool scalars
    public float poolRadius = 40f;
    public float poolIntensity = 1f;
    public float poolHalfAngle = 14f;

    // pool planes computed in extract
    public boolean poolActive;
    /**
     * Fixed room for four pool planes, filled in place by LightPool.compute. Only the first
     * poolCount entries are valid, and the constructor fills every slot so none is null.
     */
    public final LightPool.Plane[] pools = new LightPool.Plane[LightPool.MAX_PLANES];
    public int poolCount;

    public BeamRenderState() {
        for (int i = 0; i < pools.length; i++) {
            pools[i] = new LightPool.Plane();
        }
    }
}
