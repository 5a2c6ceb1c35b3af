/* Stand-in for Minecraft's ClipContext: a raycast segment (the stand-in world has no fluids, and both block modes use collision shapes). */
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public class ClipContext {
    public enum Block { COLLIDER, VISUAL }

    public enum Fluid { NONE, ANY }

    private final Vec3 from;
    private final Vec3 to;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext context) {
        this.from = from;
        this.to = to;
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this(from, to, block, fluid, (CollisionContext) null);
    }

    public Vec3 getFrom() { return from; }

    public Vec3 getTo() { return to; }
}
