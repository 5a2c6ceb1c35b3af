/*
 * Computes a full-screen white veil for nearby flash ramps and blinder add-ons that fire at the
 * local camera. Server packets pass through add, which stores one Burst per block position in a
 * capped list. tick drops bursts that have expired or belong to another dimension. Each frame,
 * render scores every live burst by how close it is to the centre of the view, its distance, which
 * way it faces, whether it is visible and its pulse intensity, then paints one translucent white
 * fill using the strongest score. All state is static and is read and written from the client
 * thread.
 */
package com.draronor.techno.client;

import com.draronor.techno.ModRegistry;
import com.draronor.techno.block.AddonLightBlock;
import com.draronor.techno.client.screen.TechnoScreen;
import com.draronor.techno.net.FlashBurstS2C;
import com.draronor.techno.show.AddonKind;
import com.draronor.techno.show.FlashPulse;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

/**
 * Effet d'une frappe flash rapprochee : le spectateur voit le faisceau depuis sa camera,
 * c'est donc toute la vue qui se blanchit selon l'orientation de la tete.
 */
public final class FlashDazzle {
    /**
     * Hard cap on stored bursts; once it is exceeded, add drops the oldest entries first.
     */
    private static final int MAX_BURSTS = 128;
    private static final List<Burst> BURSTS = new ArrayList<>();
    /**
     * Dimension the stored bursts belong to; when it changes, add and tick wipe the list.
     */
    private static ResourceKey<Level> currentLevel;

    private FlashDazzle() {}

    /**
     * Ignores a packet when no level is loaded or when the block at its position no longer
     * dazzles, so stale packets for broken blocks leave nothing behind.
     */
    public static void add(FlashBurstS2C packet) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        BlockPos pos = BlockPos.of(packet.pos());
        if (!dazzles(minecraft.level.getBlockState(pos).getBlock())) {
            return;
        }
        ResourceKey<Level> dimension = minecraft.level.dimension();
        // A burst that arrives right after a dimension change also clears the bursts left over
        // from the previous dimension.
        if (!dimension.equals(currentLevel)) {
            BURSTS.clear();
            currentLevel = dimension;
        }
        // The byte is masked to an unsigned 0..255 value before it is turned into a Direction.
        Direction facing = Direction.from3DDataValue(packet.facing() & 0xFF);
        // At most one burst per position: a new strike replaces the running one instead of
        // stacking with it.
        BURSTS.removeIf(burst -> burst.pos.equals(pos));
        BURSTS.add(new Burst(pos, facing, packet.strobe(), packet.startTick(), dimension, packet.strobeTicks(), packet.strobePeriod()));
        // Insertion order is age order, so index 0 is always the oldest burst.
        while (BURSTS.size() > MAX_BURSTS) {
            BURSTS.remove(0);
        }
    }

    /**
     * Long.MIN_VALUE means clear everything; any other value is a packed BlockPos and removes only
     * that position.
     */
    public static void clear(long pos) {
        if (pos == Long.MIN_VALUE) {
            BURSTS.clear();
        } else {
            BURSTS.removeIf(burst -> burst.pos.asLong() == pos);
        }
    }

    /**
     * Called every client tick; it unloads everything when the level is gone and otherwise prunes
     * bursts whose age exceeds the lifespan from FlashPulse.
     */
    public static void tick(Minecraft minecraft) {
        if (minecraft.level == null) {
            clear();
            return;
        }
        ResourceKey<Level> dimension = minecraft.level.dimension();
        if (!dimension.equals(currentLevel)) {
            BURSTS.clear();
            currentLevel = dimension;
            // The list was just emptied, so there is nothing left to prune this tick.
            return;
        }
        long now = minecraft.level.getGameTime();
        BURSTS.removeIf(burst -> !dimension.equals(burst.dimension)
                || now - burst.startTick > lifespanTicks(burst.strobe, burst.strobeTicks));
    }

    public static void clear() {
        BURSTS.clear();
        currentLevel = null;
    }

    /**
     * Each burst passes a chain of cheap rejections before the raycast in visible, and the one
     * with the highest alpha sets the veil opacity.
     */
    public static void render(GuiGraphicsExtractor context) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null || BURSTS.isEmpty()
                // Pas d'overlay aveuglant tant qu'un ecran du mod est ouvert.
                || minecraft.screen instanceof TechnoScreen) {
            return;
        }

        Camera camera = minecraft.gameRenderer.getMainCamera();
        Vec3 eye = camera.position();
        Vec3 forward = vector(camera.forwardVector());
        Vec3 left = vector(camera.leftVector());
        Vec3 up = vector(camera.upVector());
        double verticalFov = camera.getFov();
        // NaN, values near zero and values near 180 fall back to 70 degrees; the negated
        // comparison also catches NaN.
        if (!(verticalFov > 0.1D) || verticalFov > 179.0D) {
            verticalFov = 70.0D;
        }
        double halfVertical = Math.toRadians(verticalFov) * 0.5D;
        double aspect = (double) minecraft.getWindow().getWidth()
                / Math.max(1, minecraft.getWindow().getHeight());
        // The horizontal half-angle comes from the aspect ratio: 70 degrees vertical on a 16:9
        // window gives a half-angle of 35 degrees, tan 0.700 times 1.778 is 1.245, and the atan of
        // that is about 51 degrees.
        double halfHorizontal = Math.atan(Math.tan(halfVertical) * aspect);

        long now = minecraft.level.getGameTime();
        ResourceKey<Level> dimension = minecraft.level.dimension();
        int maxAlpha = 0;
        for (Burst burst : BURSTS) {
            if (!dimension.equals(burst.dimension)) {
                continue;
            }
            long age = now - burst.startTick;
            // A negative age means the start tick is still ahead of the client clock, so the burst
            // is skipped for now rather than dropped.
            if (age < 0 || age > lifespanTicks(burst.strobe, burst.strobeTicks)
                    || !dazzles(minecraft.level.getBlockState(burst.pos).getBlock())) {
                continue;
            }

            Vec3 center = new Vec3(burst.pos.getX() + 0.5D, burst.pos.getY() + 0.5D, burst.pos.getZ() + 0.5D);
            Vec3 toBurst = center.subtract(eye);
            double distance = toBurst.length();
            if (distance < 0.001D) {
                continue;
            }
            Vec3 direction = toBurst.scale(1.0D / distance);
            double forwardDot = direction.dot(forward);
            // Sources behind the camera or almost 90 degrees off-axis can never dazzle.
            if (forwardDot <= 0.05D) {
                continue;
            }

            // The dot products use absolute values, so the sign of each camera axis has no effect;
            // only the angular distance from the view centre counts.
            double horizontal = Math.atan2(Math.abs(direction.dot(left)), forwardDot);
            double vertical = Math.atan2(Math.abs(direction.dot(up)), forwardDot);
            // The extra tolerance lets a block just past the screen edge still count; it shrinks
            // with distance, to about 3 degrees at 10 blocks, and is capped at distances under
            // 0.6.
            double horizontalTolerance = Math.atan(0.55D / Math.max(0.6D, distance));
            double verticalTolerance = Math.atan(0.32D / Math.max(0.6D, distance));
            double ellipse = Math.max(
                    horizontal / (halfHorizontal + horizontalTolerance),
                    vertical / (halfVertical + verticalTolerance));
            // A value of 1.0 or less means the burst lies inside the widened elliptical view cone;
            // 0 is dead centre.
            if (ellipse > 1.0D) {
                continue;
            }

            // The burst must face the viewer: this is the cosine between the block's facing and
            // the direction back toward the eye.
            double faceDot = burst.facing.getUnitVec3().dot(eye.subtract(center).scale(1.0D / distance));
            if (faceDot <= 0.05D || !visible(minecraft.level, player, eye, center, direction, burst.pos)) {
                continue;
            }

            double flash = FlashPulse.intensity(burst.strobe, age / 20.0D, burst.strobeTicks, burst.strobePeriod);
            if (flash <= 0.0D) {
                continue;
            }

            // Example: a centred burst that is facing straight at the eye at distance 0 with
            // intensity 1 gives 252 × 1 × 1 × 1 × 1 = 252; at 36 blocks the range factor falls to
            // 0.675 and the alpha to 170.
            double centrality = 0.3D + 0.7D * (1.0D - ellipse);
            double range = 0.35D + 0.65D * clamp(1.0D - distance / FlashPulse.FALLOFF_DISTANCE);
            double facingStrength = 0.35D + 0.65D * Math.min(1.0D, faceDot * 1.8D);
            int alpha = (int) Math.round(252.0D * flash * centrality * range * facingStrength);
            maxAlpha = Math.max(maxAlpha, Math.min(252, alpha));
        }
        // Faint veils below alpha 8 are skipped entirely.
        if (maxAlpha < 8) {
            return;
        }

        // Voile blanc pur, opacite donnee par le flash le plus fort.
        int color = (maxAlpha << 24) | 0x00FFFFFF;
        context.fill(0, 0, context.guiWidth(), context.guiHeight(), color);
    }

    private static boolean dazzles(Block block) {
        return block == ModRegistry.FLASH_RAMP
                || block instanceof AddonLightBlock addon && addon.kind() == AddonKind.BLINDER;
    }

    /**
     * Returns true if the source is reachable from the eye, stepping through blocks that do not
     * occlude, such as glass.
     */
    private static boolean visible(
            ClientLevel level, LocalPlayer player, Vec3 eye, Vec3 target, Vec3 direction, BlockPos source) {
        // The first clip also stops on fluids, so the lava check below only looks at the first
        // thing hit.
        BlockHitResult liquid = level.clip(new ClipContext(
                eye, target, ClipContext.Block.VISUAL, ClipContext.Fluid.ANY, player));
        // Si le premier obstacle rencontre est de la lave, pas d'eblouissement.
        if (liquid.getType() != HitResult.Type.MISS
                && level.getFluidState(liquid.getBlockPos()).is(FluidTags.LAVA)) {
            return false;
        }
        Vec3 cursor = eye;
        double original = eye.distanceTo(target);
        // Each step restarts the clip 0.06 past the last hit; the 32-step limit bounds the cost
        // for dense transparent geometry.
        for (int i = 0; i < 32; i++) {
            BlockHitResult hit = level.clip(new ClipContext(
                    cursor, target, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
            if (hit.getType() == HitResult.Type.MISS) {
                return true;
            }
            // Hitting the source block itself counts as visible, even though it stops the ray.
            if (hit.getBlockPos().equals(source)) {
                return true;
            }
            if (level.getBlockState(hit.getBlockPos()).canOcclude()) {
                return false;
            }
            // On contourne les vitres et autres blocs non opaques sans risquer une boucle infinie.
            cursor = hit.getLocation().add(direction.scale(0.06D));
            // Once the cursor has moved past the target distance, nothing opaque lay in between.
            if (cursor.distanceTo(eye) >= original) {
                return true;
            }
        }
        // Running out of steps is treated as occluded.
        return false;
    }

    private static Vec3 vector(Vector3fc vector) {
        return new Vec3(vector.x(), vector.y(), vector.z());
    }

    private static long lifespanTicks(boolean strobe, int strobeTicks) {
        return FlashPulse.lifespanTicks(strobe, strobeTicks);
    }

    private static double clamp(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Snapshot of one strike: startTick is a game time, and strobeTicks and strobePeriod are
     * passed unchanged to FlashPulse.
     */
    private record Burst(
            BlockPos pos,
            Direction facing,
            boolean strobe,
            long startTick,
            ResourceKey<Level> dimension,
            int strobeTicks,
            int strobePeriod) {
    }
}
