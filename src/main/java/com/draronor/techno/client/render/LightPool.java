/*
 * Turns a stage light's aim into at most four flat decal planes, then draws them as fading fans.
 * compute fires nine rays and groups their hits by struck face and coordinate. It averages each
 * group into a centre and sizes each plane by probing how far its surface runs before a block
 * stops it. addMountDisc appends one extra dim plane on a given face. The caller owns a
 * preallocated Plane array, which compute fills from index 0 and addMountDisc from count. The
 * returned count must be passed on to draw, which emits only that many planes.
 */
package com.draronor.techno.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Computes and draws the soft "light pool" a stage light throws onto nearby surfaces.
 *
 * <p>Each lit source fires a small spray of rays from the lens along its aim. Wherever a ray lands
 * (a floor, wall or ceiling) becomes a planar pool decal oriented to that surface's normal, so the
 * pool follows whatever surfaces the beam actually reaches.
 */
public final class LightPool {

    /** Most pool planes one source may emit. */
    public static final int MAX_PLANES = 4;

    private LightPool() {
    }

    /**
     * One surface decal. The decal lies in the surface it lit; {@code cx/cy/cz} are its centre relative
     * to the block entity's position, {@code ux/uy/uz} and {@code vx/vy/vz} are unit axes spanning the
     * surface (scaled by {@code halfU/halfV} when drawn), {@code nx/ny/nz} its outward normal.
     */
    public static final class Plane {
        public float cx;
        public float cy;
        public float cz;
        public float ux;
        public float uy;
        public float uz;
        public float vx;
        public float vy;
        public float vz;
        public float nx;
        public float ny;
        public float nz;
        /**
         * These defaults only show on planes that were never filled, because compute and
         * addMountDisc overwrite every field of each plane they write.
         */
        public float halfU = 1F;
        public float halfV = 1F;
        /** Beam prominence — scales opacity so secondary and oblique pools fade. */
        public float power = 1F;
    }

    // Ray count of the spray and segment counts of the drawn fans.
    private static final int RAYS = 9;
    private static final int HALO_SEGMENTS = 16;
    private static final int CORE_SEGMENTS = 24;
    /**
     * Packed light value with block light and sky light both at 15, so pools draw at full
     * brightness whatever the light level where they land.
     */
    private static final int FULLBRIGHT = 0xF000F0;
    /** Lift the decal a hair off the face it lands on so it never z-fights the block's own faces. */
    private static final double SURFACE_OFFSET = 0.025;

    /**
     * Cast the spray from {@code origin} along {@code dir} for the source at {@code sourcePos}, and write
     * one decal per distinct lit surface into {@code out}. Returns how many planes were written.
     *
     * @param dir       aim direction
     * @param radius    pool size in blocks (clamped to 2..48)
     * @param maxRange  cast range in blocks (clamped to 2..48, plus 1.5)
     * @param intensity 0..2 dimmer level, scaling every plane's power
     * @param halfAngle half-angle of the spray cone in degrees (clamped to 3..80)
     */
    public static int compute(Plane[] out, Level level, BlockPos sourcePos, Vec3 origin, Vec3 dir,
                              double radius, double maxRange, float intensity, double halfAngle) {
        // No early return writes anything to out, so planes past the returned count keep old data
        // and must not be drawn.
        if (level == null || out.length == 0) {
            return 0;
        }
        Vec3 axis = dir.normalize();
        // A zero-length dir cannot normalise to unit length, so its squared length stays below 0.5
        // and the light casts no pool.
        if (axis.lengthSqr() < 0.5) {
            return 0;
        }
        // Example: maxRange 11.5 gives a reach of 13, and anything above 48 is cut to 48, for a
        // reach of 49.5.
        double reach = Math.min(48.0, Math.max(2.0, maxRange)) + 1.5;
        // The spray opens to the head's half-angle: a narrow spot throws a tight patch, a wide
        // wash fills more of the floor, and the centre ray rides the beam axis either way.
        double spread = Math.tan(Math.toRadians(Math.max(3.0, Math.min(80.0, halfAngle))));

        // Two axes perpendicular to the beam span the spray ring.
        Vec3 u = tangentU(axis);
        // u is already perpendicular to axis, so the cross product gives a third perpendicular
        // unit axis, and u and v form the ring's basis.
        Vec3 v = axis.cross(u).normalize();

        // Rays that land on the same surface slab merge into one decal — their hits are averaged so the
        // pool centres on where the beam actually falls. At most MAX_PLANES surfaces are kept.
        Direction[] planeFace = new Direction[MAX_PLANES];
        // These are parallel arrays indexed by slot. Face and coordinate identify a surface, while
        // the sums and votes collect its hits. Only the first count slots are in use.
        double[] planeCoord = new double[MAX_PLANES];
        double[] sumX = new double[MAX_PLANES];
        double[] sumY = new double[MAX_PLANES];
        double[] sumZ = new double[MAX_PLANES];
        int[] votes = new int[MAX_PLANES];
        int count = 0;
        // This stays -1 only when the centre ray misses. Ray 0 runs first, so when it hits it
        // always finds a free slot.
        int anchorPlane = -1;

        for (int i = 0; i < RAYS; i++) {
            // Ray 0 runs straight along the axis; the rest fan around it on a ring at the spread angle.
            double ringAngle = 2.0 * Math.PI * (i - 1) / (RAYS - 1);
            // The eight ring rays sit 45 degrees apart, from angle 0; ray 0's zero tilt keeps it
            // on the axis.
            double ringTilt = i == 0 ? 0.0 : spread;
            Vec3 d = axis.add(u.scale(Math.cos(ringAngle) * ringTilt))
                    .add(v.scale(Math.sin(ringAngle) * ringTilt)).normalize();
            // A ray that reaches nothing within reach returns null and adds no vote.
            BlockHitResult hit = cast(level, sourcePos, origin, d, reach);
            if (hit == null) {
                continue;
            }
            Direction face = hit.getDirection();
            double coord = planeCoord(hit.getLocation(), face);
            int slot = -1;
            for (int s = 0; s < count; s++) {
                // Example: floor hits at y 64.0 and 64.5 share a slot, but hits at 64.0 and 65.0
                // do not, and neither do an up face and a down face at the same height. The first
                // matching slot wins, so a slab keeps the coordinate of its first hit.
                if (planeFace[s] == face && Math.abs(planeCoord[s] - coord) < 1.0) {
                    slot = s;
                    break;
                }
            }
            if (slot < 0) {
                // Once four surfaces are recorded, hits on any further surface are dropped.
                if (count >= MAX_PLANES) {
                    continue;
                }
                slot = count++;
                planeFace[slot] = face;
                planeCoord[slot] = coord;
            }
            if (i == 0) {
                anchorPlane = slot;
            }
            // Each hit adds to its slot's running sums, and dividing by votes later gives the mean
            // hit point.
            Vec3 hp = hit.getLocation();
            sumX[slot] += hp.x;
            sumY[slot] += hp.y;
            sumZ[slot] += hp.z;
            votes[slot]++;
        }
        if (count == 0) {
            return 0;
        }

        // The centre ray's surface is the anchor; without one, the surface hit most often.
        int anchor = anchorPlane >= 0 ? anchorPlane : 0;
        if (anchorPlane < 0) {
            for (int s = 1; s < count; s++) {
                if (votes[s] > votes[anchor]) {
                    anchor = s;
                }
            }
        }

        // Intensity is clamped to 0..2 here whatever the caller passes, so power can reach 2.
        float dim = (float) Math.max(0.0, Math.min(2.0, intensity));
        int emitted = 0;
        for (int s = 0; s < count; s++) {
            // Writing stops once out is full, even if more surfaces were found. The caller gets
            // back emitted, not count.
            if (votes[s] == 0 || emitted >= out.length) {
                continue;
            }
            Direction face = planeFace[s];
            // Unit vector along the struck face's outward direction, for example (0, 1, 0) for the
            // top of a floor block.
            Vec3 normal = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
            Vec3 center = new Vec3(sumX[s] / votes[s], sumY[s] / votes[s], sumZ[s] / votes[s]);

            // Tangent axes spanning the face the beam struck.
            Vec3 gu;
            Vec3 gv;
            // These are fixed world axes, so every decal lines up with the block grid whatever the
            // beam's yaw.
            switch (face.getAxis()) {
                case Y -> {
                    gu = new Vec3(1, 0, 0);
                    gv = new Vec3(0, 0, 1);
                }
                case Z -> {
                    gu = new Vec3(1, 0, 0);
                    gv = new Vec3(0, 1, 0);
                }
                default -> {
                    gu = new Vec3(0, 0, 1);
                    gv = new Vec3(0, 1, 0);
                }
            }

            // Size each pool by how far the surface runs each way (bounded), recentred along U between
            // those limits. Secondary pools are smaller and a shade quieter.
            double maxLen = Math.min(48.0, Math.max(2.0, radius)) * (s == anchor ? 1.0 : 0.55);
            // Probing from just off the face keeps the extent rays above the surface rather than
            // inside its block.
            Vec3 onFace = center.add(normal.scale(SURFACE_OFFSET));
            double posU = extent(level, sourcePos, onFace, gu, maxLen);
            double negU = extent(level, sourcePos, onFace, gu.scale(-1), maxLen);
            // Example: posU 4 and negU 1 give halfU 2.5 and move the centre 1.5 along +U, so the
            // decal runs from 1 behind to 4 ahead of the mean hit. The 0.6 floor keeps a cramped
            // pool visible.
            double halfU = Math.max(0.6, (posU + negU) * 0.5);
            Vec3 midU = onFace.add(gu.scale((posU - negU) * 0.5));
            // V is probed from the point recentred along U, lifted slightly further. Here the V
            // extents only set halfV, and the centre does not move along V.
            Vec3 lift = midU.add(normal.scale(0.006));
            double posV = extent(level, sourcePos, lift, gv, maxLen);
            double negV = extent(level, sourcePos, lift, gv.scale(-1), maxLen);
            double halfV = Math.max(0.6, (posV + negV) * 0.5);

            Plane p = out[emitted++];
            // The centre is stored relative to sourcePos, matching a pose stack placed at the
            // block's corner. It keeps the SURFACE_OFFSET lift but not the extra 0.006.
            p.cx = (float) (midU.x - sourcePos.getX());
            p.cy = (float) (midU.y - sourcePos.getY());
            p.cz = (float) (midU.z - sourcePos.getZ());
            p.ux = (float) gu.x;
            p.uy = (float) gu.y;
            p.uz = (float) gu.z;
            p.vx = (float) gv.x;
            p.vy = (float) gv.y;
            p.vz = (float) gv.z;
            p.nx = face.getStepX();
            p.ny = face.getStepY();
            p.nz = face.getStepZ();
            p.halfU = (float) halfU;
            p.halfV = (float) halfV;
            // The anchor plane carries the pool; the others fade behind it, and faces struck at a
            // shallow angle dim down to a quarter.
            float aim = (float) Math.max(0.25, Math.min(1.0, Math.abs(axis.dot(normal))));
            // Example: a secondary pool at intensity 1.5 with aim 0.5 gets power 0.55 × 1.5 × 0.5,
            // about 0.41.
            p.power = (s == anchor ? 1.0F : 0.55F) * dim * aim;
        }
        return emitted;
    }

    /**
     * Append a faint disc on the surface through {@code center} facing {@code face}, sized by how far
     * that surface runs each way (up to {@code radius}, clamped to 0.5..12). Returns the new plane count,
     * unchanged when {@code out} is already full.
     */
    public static int addMountDisc(Plane[] out, int count, Level level, BlockPos sourcePos, Vec3 center,
                                   Direction face, double radius, float intensity) {
        // Nothing is written when out has no free slot at count.
        if (count >= out.length) {
            return count;
        }
        Vec3 gu;
        Vec3 gv;
        switch (face.getAxis()) {
            case Y -> {
                gu = new Vec3(1, 0, 0);
                gv = new Vec3(0, 0, 1);
            }
            case Z -> {
                gu = new Vec3(1, 0, 0);
                gv = new Vec3(0, 1, 0);
            }
            default -> {
                gu = new Vec3(0, 0, 1);
                gv = new Vec3(0, 1, 0);
            }
        }
        Vec3 normal = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
        // 0.027 is slightly more than SURFACE_OFFSET. When the disc and a computed pool start from
        // the same surface, the disc lies just above the pool.
        Vec3 onFace = center.add(normal.scale(SURFACE_OFFSET + 0.002));
        // The bounds are tighter than in compute: a reach of 0.5..12 each way and half-sizes of at
        // least 0.4.
        double maxLen = Math.max(0.5, Math.min(12.0, radius));
        double posU = extent(level, sourcePos, onFace, gu, maxLen);
        double negU = extent(level, sourcePos, onFace, gu.scale(-1), maxLen);
        double halfU = Math.max(0.4, (posU + negU) * 0.5);
        Vec3 midU = onFace.add(gu.scale((posU - negU) * 0.5));
        Vec3 lift = midU.add(normal.scale(0.004));
        double posV = extent(level, sourcePos, lift, gv, maxLen);
        double negV = extent(level, sourcePos, lift, gv.scale(-1), maxLen);
        double halfV = Math.max(0.4, (posV + negV) * 0.5);
        // Unlike compute, the disc is recentred along V as well as U, so it sits midway between
        // the blocks that bound it in both directions.
        Vec3 mid = midU.add(gv.scale((posV - negV) * 0.5));

        Plane p = out[count];
        p.cx = (float) (mid.x - sourcePos.getX());
        p.cy = (float) (mid.y - sourcePos.getY());
        p.cz = (float) (mid.z - sourcePos.getZ());
        p.ux = (float) gu.x;
        p.uy = (float) gu.y;
        p.uz = (float) gu.z;
        p.vx = (float) gv.x;
        p.vy = (float) gv.y;
        p.vz = (float) gv.z;
        p.nx = face.getStepX();
        p.ny = face.getStepY();
        p.nz = face.getStepZ();
        p.halfU = (float) halfU;
        p.halfV = (float) halfV;
        // Power ignores the beam angle, so intensity 2 gives 0.6 on any face.
        p.power = 0.3F * Math.max(0.0F, Math.min(2.0F, intensity));
        return count + 1;
    }

    /**
     * Draw {@code count} planes into {@code buf}. Each plane is a radial fan that fades to transparent at
     * its rim, drawn twice: a faint flat-fading wash plus a stronger shaped core.
     */
    public static void draw(PoseStack.Pose pose, VertexConsumer buf, Plane[] planes, int count, int argb) {
        // A strength of 1 draws every pool at the opacity its power gives.
        draw(pose, buf, planes, count, argb, 1.0f);
    }

    /**
     * As {@link #draw(PoseStack.Pose, VertexConsumer, Plane[], int, int)} but with every pool's opacity
     * scaled by {@code strength} (clamped to 0..1).
     */
    public static void draw(PoseStack.Pose pose, VertexConsumer buf, Plane[] planes, int count, int argb, float strength) {
        float clampedStrength = Math.max(0.0f, Math.min(1.0f, strength));
        // The alpha byte of argb is ignored. Opacity comes only from each plane's power, the
        // colour's brightness and strength.
        int r0 = (argb >> 16) & 0xFF;
        int g0 = (argb >> 8) & 0xFF;
        int b0 = argb & 0xFF;
        // Dark colours barely register on a dark floor, so boost the channels in proportion to how dark
        // the light is (at most 2.4x), keeping the hue. Bright colours keep their own level.
        int peak = Math.max(r0, Math.max(g0, b0));
        if (peak < 6) {
            return; // effectively black — nothing to cast
        }
        // Any peak of 82 or more ends with its brightest channel near 196, so bright colours are
        // scaled down just as dark ones are scaled up. Below 82 the 2.4 cap applies. Example: peak
        // 98 doubles to 196, and peak 255 is scaled by about 0.77.
        float lift = Math.min(2.4f, 196f / peak);
        int r = Math.min(255, Math.round(r0 * lift));
        int g = Math.min(255, Math.round(g0 * lift));
        int b = Math.min(255, Math.round(b0 * lift));
        // How strongly the pool reads: full at a peak channel of 210 and above, weaker below.
        float luminance = Math.min(1.0f, peak / 210f);

        for (int i = 0; i < count; i++) {
            Plane p = planes[i];
            // Example: power 1, luminance 1 and strength 1 give 0.42, so the core centre gets
            // alpha 107 and the wash centre 21.
            float pool = 0.42f * p.power * luminance * clampedStrength;
            if (pool < 0.012f) {
                continue; // faded to nothing — emit no geometry
            }
            // The wash goes first and the core is drawn over it. Both span the plane's full
            // half-sizes.
            fan(pose, buf, p, r, g, b, pool * 0.20f, 1.00f, HALO_SEGMENTS, false); // wide soft wash
            fan(pose, buf, p, r, g, b, pool, 1.00f, CORE_SEGMENTS, true);          // soft inner core
        }
    }

    /**
     * Emit one fan at the given radial {@code scale}. Unshaped fans fade flat from the centre to zero at
     * the rim. Shaped fans fade from the centre to 58% alpha at 55% of the radius, then a skirt falls
     * to zero at the rim.
     */
    private static void fan(PoseStack.Pose pose, VertexConsumer buf, Plane p,
                            int r, int g, int b, float alpha, float scale, int segments, boolean shaped) {
        // The centre plus U·cos + V·sin, with the axes scaled to the half-sizes, traces an ellipse
        // with semi-axes halfU and halfV.
        float hu = p.halfU * scale;
        float hv = p.halfV * scale;
        float cx = p.cx;
        float cy = p.cy;
        float cz = p.cz;
        float uxs = p.ux * hu;
        float uys = p.uy * hu;
        float uzs = p.uz * hu;
        float vxs = p.vx * hv;
        float vys = p.vy * hv;
        float vzs = p.vz * hv;
        int centerA = Math.round(alpha * 255f);
        // Shaped fans keep a soft inner body, then fall away across the final stretch of the radius;
        // unshaped fans fade flat to the rim.
        int rimA = shaped ? Math.round(alpha * 0.58f * 255f) : 0;
        float rimScale = shaped ? 0.55f : 1.0f;
        // Each segment emits vertices in groups of four: four for the body and, when shaped, four
        // more for the skirt. A 24-segment core therefore gives 192 vertices and a 16-segment wash
        // gives 64.
        for (int i = 0; i < segments; i++) {
            double a0 = 2.0 * Math.PI * i / segments;
            // The last segment ends at 2π, closing the ring onto the first segment's start.
            double a1 = 2.0 * Math.PI * (i + 1) / segments;
            float c0 = (float) Math.cos(a0);
            float s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1);
            float s1 = (float) Math.sin(a1);
            // Inner body: a degenerate quad from the centre out to rimScale.
            vertex(pose, buf, cx, cy, cz, r, g, b, centerA, p);
            vertex(pose, buf, cx + uxs * rimScale * c0 + vxs * rimScale * s0, cy + uys * rimScale * c0 + vys * rimScale * s0, cz + uzs * rimScale * c0 + vzs * rimScale * s0, r, g, b, rimA, p);
            vertex(pose, buf, cx + uxs * rimScale * c1 + vxs * rimScale * s1, cy + uys * rimScale * c1 + vys * rimScale * s1, cz + uzs * rimScale * c1 + vzs * rimScale * s1, r, g, b, rimA, p);
            vertex(pose, buf, cx, cy, cz, r, g, b, centerA, p);
            // Fade-out skirt beyond the softened body (shaped only) — guarantees a clean zero rim.
            if (shaped) {
                // The skirt is a band from rimScale out to the full rim, with alpha rimA on its
                // inner edge and 0 on its outer edge.
                vertex(pose, buf, cx + uxs * rimScale * c0 + vxs * rimScale * s0, cy + uys * rimScale * c0 + vys * rimScale * s0, cz + uzs * rimScale * c0 + vzs * rimScale * s0, r, g, b, rimA, p);
                vertex(pose, buf, cx + uxs * c0 + vxs * s0, cy + uys * c0 + vys * s0, cz + uzs * c0 + vzs * s0, r, g, b, 0, p);
                vertex(pose, buf, cx + uxs * c1 + vxs * s1, cy + uys * c1 + vys * s1, cz + uzs * c1 + vzs * s1, r, g, b, 0, p);
                vertex(pose, buf, cx + uxs * rimScale * c1 + vxs * rimScale * s1, cy + uys * rimScale * c1 + vys * rimScale * s1, cz + uzs * rimScale * c1 + vzs * rimScale * s1, r, g, b, rimA, p);
            }
        }
    }

    /**
     * Every vertex uses the same fixed UV, so colour and alpha alone shape the pool. The normal is
     * the plane's face normal.
     */
    private static void vertex(PoseStack.Pose pose, VertexConsumer buf,
                               float x, float y, float z, int r, int g, int b, int a, Plane p) {
        buf.addVertex(pose, x, y, z)
                .setColor(r, g, b, a)
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULLBRIGHT)
                .setNormal(pose, p.nx, p.ny, p.nz);
    }

    /**
     * Cast {@code dir} from {@code origin} for up to {@code length}. A hit on the source's own block is
     * skipped and the ray continues from where it leaves that block; a hit on any other block stops it.
     */
    private static BlockHitResult cast(Level level, BlockPos sourcePos, Vec3 origin, Vec3 dir, double length) {
        // The end point is fixed here, so a ray continued past the source block still stops at
        // length from the original origin.
        Vec3 end = origin.add(dir.scale(length));
        BlockHitResult hit = level.clip(new ClipContext(origin, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        // A miss returns null, which callers treat as open space.
        if (hit.getType() != HitResult.Type.BLOCK) {
            return null;
        }
        // A hit on any block other than the source's ends the cast there.
        if (!hit.getBlockPos().equals(sourcePos)) {
            return hit;
        }
        // Without this step, the source block's own shape would stop every ray cast from inside
        // it.
        Vec3 through = exitBlock(sourcePos, origin, dir);
        // If the ray leaves the source's block straight into another solid (a lens wedged in a wall),
        // give up rather than tunnel through to surfaces behind it.
        if (!level.getBlockState(BlockPos.containing(through.add(dir.scale(0.01))))
                .getCollisionShape(level, BlockPos.containing(through.add(dir.scale(0.01)))).isEmpty()) {
            return null;
        }
        // Restarting 0.02 past the exit point starts the second clip clear of the source block's
        // boundary.
        BlockHitResult beyond = level.clip(new ClipContext(through.add(dir.scale(0.02)), end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
        return beyond.getType() == HitResult.Type.BLOCK ? beyond : null;
    }

    /** Distance a pool may reach that way from {@code from} before it runs into a block, capped at {@code maxLen}. */
    private static double extent(Level level, BlockPos sourcePos, Vec3 from, Vec3 dir, double maxLen) {
        // The cast runs 0.25 past maxLen so a block just beyond the limit still registers. The
        // result stops 0.12 short of the hit and stays within 0.6..maxLen. With maxLen 10, a hit
        // at 3.0 gives 2.88, no hit gives 10 and a hit at 0.5 gives 0.6.
        BlockHitResult hit = cast(level, sourcePos, from, dir, maxLen + 0.25);
        if (hit == null) {
            return maxLen;
        }
        return Math.max(0.6, Math.min(maxLen, from.distanceTo(hit.getLocation()) - 0.12));
    }

    /** The point where a ray from {@code o} along {@code d} leaves the block at {@code pos}. */
    private static Vec3 exitBlock(BlockPos pos, Vec3 o, Vec3 d) {
        // For each axis the ray moves along, t is the distance, in units of d, to the block face
        // it heads toward. The smallest t is where the ray leaves. Example: starting 0.55 above
        // the block's base and going straight down, t is 0.55 and the ray exits through the bottom
        // face.
        double t = Double.MAX_VALUE;
        if (Math.abs(d.x) > 1.0e-6) {
            t = Math.min(t, ((d.x > 0 ? pos.getX() + 1.0 : pos.getX()) - o.x) / d.x);
        }
        if (Math.abs(d.y) > 1.0e-6) {
            t = Math.min(t, ((d.y > 0 ? pos.getY() + 1.0 : pos.getY()) - o.y) / d.y);
        }
        if (Math.abs(d.z) > 1.0e-6) {
            t = Math.min(t, ((d.z > 0 ? pos.getZ() + 1.0 : pos.getZ()) - o.z) / d.z);
        }
        // When d is nearly zero on every axis, no face is found and o is returned.
        return t == Double.MAX_VALUE ? o : o.add(d.scale(t));
    }

    /**
     * Crosses the aim with world up, or with +X when the aim is within about 20 degrees of
     * vertical, so the product does not shrink toward zero. Example: aim (0, -1, 0) gives (0, 0,
     * 1).
     */
    private static Vec3 tangentU(Vec3 aim) {
        Vec3 ref = Math.abs(aim.y) > 0.94 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        return aim.cross(ref).normalize();
    }

    /** The coordinate a face lies on — two rays on the same surface share a plane slab of this height. */
    private static double planeCoord(Vec3 p, Direction face) {
        // East and west faces lie on x, up and down faces on y, and north and south faces on z.
        return switch (face.getAxis()) {
            case X -> p.x;
            case Y -> p.y;
            default -> p.z;
        };
    }
}
