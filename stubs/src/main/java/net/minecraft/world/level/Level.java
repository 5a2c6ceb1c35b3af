/*
 * Stand-in for Minecraft's Level: the block states and block entities of one dimension. The world
 * is flat: solid stone at y 63 and below, air above, unless a block was set. setBlock makes and
 * drops block entities through EntityBlock.newBlockEntity (an entity stays while its block stays;
 * when another block replaces it, the old block's shouldChangedStateKeepBlockEntity decides); tick
 * advances the game time and runs the tickers from getTicker. clip walks the blocks along a
 * segment and hits their collision boxes.
 * Every chunk is loaded. A server-side change passes through its neighbours' updateShape, and a
 * neighbour that turns to air is broken. sendBlockUpdated does nothing here; ServerLevel hooks it.
 */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements LevelAccessor, ScheduledTickAccess {
    public static final ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final ResourceKey<Level> NETHER = dimensionKey("the_nether");

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<String> drops = new ArrayList<>();
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    private static ResourceKey<Level> dimensionKey(String path) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", path));
    }

    public boolean isClientSide() { return clientSide; }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = states.get(pos);
        if (state != null) return state;
        return (pos.getY() <= 63 ? Blocks.STONE : Blocks.AIR).defaultBlockState();
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        states.put(pos, state);
        BlockEntity entity = blockEntities.get(pos);
        if (entity != null && state.getBlock() != old.getBlock() && !old.shouldChangedStateKeepBlockEntity(state)) {
            blockEntities.remove(pos).setRemoved();
            entity = null;
        }
        if (entity != null) {
            entity.setBlockState(state);
        } else if (state.getBlock() instanceof EntityBlock block) {
            BlockEntity created = block.newBlockEntity(pos, state);
            if (created != null) {
                created.setLevel(this);
                blockEntities.put(pos, created);
            }
        }
        if ((flags & 2) != 0) sendBlockUpdated(pos, old, state, flags);
        // Shape updates here run on every server-side change whatever the flags, with no recursion
        // limit, and no neighbour is told through neighborChanged; in Minecraft flag bit 1
        // notifies neighbours, bit 16 skips shape updates, and shape updates stop at a recursion
        // limit.
        if (!clientSide) updateNeighbourShapes(pos, state);
        return true;
    }

    /** Each neighbour's updateShape sees the change; one that turns to air is removed (no destroy, nothing drops). */
    private void updateNeighbourShapes(BlockPos pos, BlockState state) {
        for (Direction direction : Direction.values()) {
            BlockPos next = pos.relative(direction);
            BlockState current = getBlockState(next);
            BlockState shaped = current.updateShape(this, next, direction.getOpposite(), pos, state);
            if (shaped.equals(current)) continue;
            setBlock(next, shaped, 3);
        }
    }

    public boolean removeBlock(BlockPos pos, boolean moving) {
        // The moving flag is ignored and the position always becomes air; Minecraft leaves the
        // position's fluid in place and adds a moving bit to the flags.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    public MinecraftServer getServer() { return null; }

    public ResourceKey<Level> dimension() { return dimension; }

    public long getGameTime() { return gameTime; }

    public boolean isLoaded(BlockPos pos) { return true; }

    public boolean hasChunkAt(BlockPos pos) { return true; }

    /** Drops popped in this level, as printed. */
    public List<String> drops() { return drops; }

    /** One game tick: the time moves on, then every block entity's ticker runs. */
    @SuppressWarnings("unchecked")
    public void tick() {
        gameTime++;
        for (BlockEntity entity : new ArrayList<>(blockEntities.values())) {
            if (entity.isRemoved() || !(entity.getBlockState().getBlock() instanceof EntityBlock block)) continue;
            // The ticker is asked for anew on every tick here; Minecraft asks getTicker when a
            // block entity is added or its state changes and keeps what it built.
            BlockEntityTicker<BlockEntity> ticker = block.getTicker(this, entity.getBlockState(),
                    (BlockEntityType<BlockEntity>) entity.getType());
            if (ticker != null) ticker.tick(this, entity.getBlockPos(), entity.getBlockState(), entity);
        }
    }

    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 d = to.subtract(from);
        int x = floor(from.x), y = floor(from.y), z = floor(from.z);
        int stepX = (int) Math.signum(d.x), stepY = (int) Math.signum(d.y), stepZ = (int) Math.signum(d.z);
        double maxX = boundary(from.x, d.x, x), maxY = boundary(from.y, d.y, y), maxZ = boundary(from.z, d.z, z);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1 / d.x);
        double deltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1 / d.y);
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1 / d.z);
        while (true) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = hitBlock(pos, from, d);
            if (hit != null) return hit;
            double next = Math.min(maxX, Math.min(maxY, maxZ));
            if (next > 1) break;
            if (next == maxX) { x += stepX; maxX += deltaX; }
            else if (next == maxY) { y += stepY; maxY += deltaY; }
            else { z += stepZ; maxZ += deltaZ; }
        }
        return BlockHitResult.miss(to, nearest(from.subtract(to)), BlockPos.containing(to));
    }

    private BlockHitResult hitBlock(BlockPos pos, Vec3 from, Vec3 d) {
        BlockHitResult best = null;
        double bestT = Double.MAX_VALUE;
        for (AABB box : getBlockState(pos).getCollisionShape(this, pos).move(pos.getX(), pos.getY(), pos.getZ()).toAabbs()) {
            double enter = 0, exit = 1;
            Direction face = nearest(d.scale(-1));
            double[] o = {from.x, from.y, from.z}, v = {d.x, d.y, d.z};
            double[] lo = {box.minX, box.minY, box.minZ}, hi = {box.maxX, box.maxY, box.maxZ};
            Direction[] minFace = {Direction.WEST, Direction.DOWN, Direction.NORTH};
            boolean missed = false;
            for (int a = 0; a < 3 && !missed; a++) {
                if (v[a] == 0) {
                    missed = o[a] < lo[a] || o[a] > hi[a];
                    continue;
                }
                double t1 = (lo[a] - o[a]) / v[a], t2 = (hi[a] - o[a]) / v[a];
                if (Math.min(t1, t2) > enter) {
                    enter = Math.min(t1, t2);
                    face = v[a] > 0 ? minFace[a] : minFace[a].getOpposite();
                }
                exit = Math.min(exit, Math.max(t1, t2));
                missed = enter > exit;
            }
            if (!missed && enter < bestT) {
                bestT = enter;
                best = new BlockHitResult(from.add(d.scale(enter)), face, pos);
            }
        }
        return best;
    }

    private static int floor(double v) { return (int) Math.floor(v); }

    private static double boundary(double start, double d, int cell) {
        if (d > 0) return (cell + 1 - start) / d;
        if (d < 0) return (start - cell) / -d;
        return Double.MAX_VALUE;
    }

    private static Direction nearest(Vec3 v) {
        Direction best = Direction.NORTH;
        double bestDot = -Double.MAX_VALUE;
        for (Direction dir : Direction.values()) {
            double dot = v.dot(dir.getUnitVec3());
            if (dot > bestDot) { bestDot = dot; best = dir; }
        }
        return best;
    }
}
