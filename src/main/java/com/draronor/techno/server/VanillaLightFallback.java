/*
 * Lights the world around scene fixtures with light-node blocks whose LEVEL is set per block, and
 * drives one node for each flash ramp. Nodes sit on a sparse grid around each emitting fixture.
 * tick runs once per server tick: it drains a removal queue, resets when the lighting mode
 * changes, recomputes wanted levels every fifth tick in refresh, and writes a bounded batch in
 * applyStep. Static maps hold the state: DESIRED for target levels, APPLIED for written levels,
 * PENDING for outstanding writes (0 means remove) and FLASH_NODES for positions the flash path
 * owns, which the grid path skips. Block edits are capped per tick, so large changes spread over
 * several ticks.
 */
package com.draronor.techno.server;

import com.draronor.techno.ModRegistry;
import com.draronor.techno.block.AddonLightBlock;
import com.draronor.techno.block.BeamBlock;
import com.draronor.techno.block.FlashRampBlock;
import com.draronor.techno.block.LightBlock;
import com.draronor.techno.block.LightNodeBlock;
import com.draronor.techno.block.entity.FlashRampBlockEntity;
import com.draronor.techno.block.entity.LaserBlockEntity;
import com.draronor.techno.block.entity.MovingHeadBlockEntity;
import com.draronor.techno.scene.SceneStore;
import com.draronor.techno.show.AddonSpec;
import com.draronor.techno.show.BeamSpec;
import com.draronor.techno.show.FlashSpec;
import com.draronor.techno.show.LaserSpec;
import com.draronor.techno.show.LightFallbackMath;
import com.draronor.techno.show.LightRange;
import com.draronor.techno.show.LightSpec;
import com.draronor.techno.show.MovingHeadSpec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Places vanilla light-node blocks around active show fixtures and flash ramps. */
public final class VanillaLightFallback {
    /**
     * Grid pitch in blocks; node counts per fixture and in total are capped, and each tick limits
     * how many PENDING entries and queued removals are handled.
     */
    private static final int SPACING = 12;
    private static final int MAX_NODES_PER_FIXTURE = 180;
    private static final int MAX_TOTAL_NODES = 1_400;
    private static final int MAX_UPDATES_PER_TICK = 16;
    private static final int MAX_CLEAR_PER_TICK = 24;
    private static final long GRID_REFRESH_TICKS = 100L;
    private static final float FLASH_DECAY = 0.15f;

    private enum Kind { LIGHT, BEAM, LASER, HEAD, ADDON }
    /**
     * Identifies a node by dimension and position, so equal coordinates in different dimensions
     * stay distinct.
     */
    private record NodeKey(ResourceKey<Level> dim, BlockPos pos) {}
    private record Node(BlockPos pos, double distance) {}
    /**
     * signature is compared with a freshly computed one, and builtAt with ticks, to decide whether
     * the grid must be rebuilt.
     */
    private record Grid(long signature, long builtAt, List<Node> nodes) {}
    /**
     * key has the form type|id|dim and ties a fixture to its cached Grid across refreshes.
     */
    private record Fixture(String key, ServerLevel level, BlockPos pos, double radius, double intensity, boolean active) {}
    private record FlashNode(BlockPos pos, ResourceKey<Level> dim) {}
    private static final Map<String, Grid> GRIDS = new HashMap<>();
    private static final Map<NodeKey, Integer> DESIRED = new HashMap<>();
    private static final Map<NodeKey, Integer> APPLIED = new HashMap<>();
    /**
     * Insertion-ordered, so applyStep handles writes in the order refresh queued them.
     */
    private static final Map<NodeKey, Integer> PENDING = new LinkedHashMap<>();
    private static final Deque<NodeKey> CLEAR_QUEUE = new ArrayDeque<>();
    private static final Map<String, FlashNode> FLASHES = new HashMap<>();
    private static final Map<String, Float> FLASH_LEVELS = new HashMap<>();
    private static final Set<NodeKey> FLASH_NODES = new HashSet<>();
    /**
     * Counts calls to tick; it paces refresh and dates grids and is never reset.
     */
    private static long ticks;
    private static String lastMode = "";

    private VanillaLightFallback() {
    }

    /**
     * While CLEAR_QUEUE holds entries, only clearing runs, so no new nodes are placed until old
     * ones are gone. A mode change leaves CLEAR_QUEUE filled by reset, so the early return below
     * also stops this tick. In mode POOL nothing beyond clearing ever runs.
     */
    public static void tick(MinecraftServer server, SceneStore store) {
        ticks++;
        if (!CLEAR_QUEUE.isEmpty()) {
            clearStep(server);
        }
        String mode = LightFallbackMath.normalizeMode(store.data().lightingMode);
        if (!mode.equals(lastMode)) {
            reset(server);
            lastMode = mode;
        }
        if ("POOL".equals(mode) || !CLEAR_QUEUE.isEmpty()) return;
        if (ticks % 5L == 0L) {
            refresh(server, store);
        }
        applyStep(server);
        tickFlashes(server, store);
    }

    /**
     * Moves every applied and flash-owned position into CLEAR_QUEUE for gradual removal. APPLIED
     * is left intact here; clearStep drops each entry as it removes the block. Positions still
     * queued by an earlier reset stay queued.
     */
    public static void reset(MinecraftServer server) {
        CLEAR_QUEUE.removeIf(APPLIED::containsKey);
        for (NodeKey key : APPLIED.keySet()) CLEAR_QUEUE.add(key);
        for (NodeKey key : FLASH_NODES) {
            if (!APPLIED.containsKey(key)) CLEAR_QUEUE.add(key);
        }
        DESIRED.clear();
        PENDING.clear();
        GRIDS.clear();
        FLASHES.clear();
        FLASH_LEVELS.clear();
        FLASH_NODES.clear();
    }

    /**
     * Removes every tracked node at once, ignoring the per-tick budgets, then empties all state.
     * lastMode is blanked, so the next tick sees a mode change.
     */
    public static void shutdown(MinecraftServer server) {
        for (NodeKey key : new HashSet<>(APPLIED.keySet())) removeNode(server, key);
        for (NodeKey key : new HashSet<>(FLASH_NODES)) removeNode(server, key);
        APPLIED.clear();
        FLASH_NODES.clear();
        FLASHES.clear();
        FLASH_LEVELS.clear();
        DESIRED.clear();
        PENDING.clear();
        CLEAR_QUEUE.clear();
        GRIDS.clear();
        lastMode = "";
    }

    /**
     * True for positions this class has written a node to and still tracks, from the grid path or
     * the flash path.
     */
    public static boolean isTracked(ResourceKey<Level> key, BlockPos pos) {
        NodeKey node = new NodeKey(key, pos);
        return APPLIED.containsKey(node) || FLASH_NODES.contains(node);
    }

    /**
     * Grids of fixtures that vanished are dropped. At most two grids are rebuilt per call; other
     * stale grids keep their old nodes, and fixtures without a grid are skipped until a later call
     * builds one. Each node gets the brightest level any fixture asks for, and levels below 2 are
     * skipped. Growth stops once DESIRED reaches MAX_TOTAL_NODES entries. New, changed or missing
     * nodes are queued, and applied nodes nobody wants are queued with 0 for removal. Missing grids
     * are built first, then the oldest rebuilt, so every fixture gets its turn.
     */
    private static void refresh(MinecraftServer server, SceneStore store) {
        List<Fixture> fixtures = fixtures(server, store);
        Set<String> live = new HashSet<>();
        for (Fixture fixture : fixtures) live.add(fixture.key());
        GRIDS.keySet().removeIf(key -> !live.contains(key));
        int built = 0;
        List<Fixture> byAge = new ArrayList<>(fixtures);
        byAge.sort(Comparator.comparingLong(f -> GRIDS.containsKey(f.key()) ? GRIDS.get(f.key()).builtAt() : Long.MIN_VALUE));
        for (Fixture fixture : byAge) {
            long signature = signature(fixture);
            Grid grid = GRIDS.get(fixture.key());
            // Rebuilds on a position or radius change, or once the grid is more than 100 ticks
            // old, so it picks up blocks placed or broken near the fixture.
            if (grid == null || grid.signature() != signature || ticks - grid.builtAt() > GRID_REFRESH_TICKS) {
                if (built++ < 2) GRIDS.put(fixture.key(), buildGrid(fixture, signature));
            }
        }
        DESIRED.clear();
        for (Fixture fixture : fixtures) {
            if (!fixture.active() || fixture.intensity() <= 0.001) continue;
            Grid grid = GRIDS.get(fixture.key());
            if (grid == null) continue;
            for (Node node : grid.nodes()) {
                int value = LightFallbackMath.level(fixture.intensity(), node.distance() * node.distance(),
                        fixture.radius() * fixture.radius());
                if (value < 2) continue;
                DESIRED.merge(new NodeKey(fixture.level().dimension(), node.pos()), value, Math::max);
                if (DESIRED.size() >= MAX_TOTAL_NODES) break;
            }
            if (DESIRED.size() >= MAX_TOTAL_NODES) break;
        }
        for (var entry : DESIRED.entrySet()) {
            if (FLASH_NODES.contains(entry.getKey())) continue;
            Integer current = APPLIED.get(entry.getKey());
            if (current == null || !current.equals(entry.getValue()) || !nodePresent(server, entry.getKey())) {
                PENDING.put(entry.getKey(), entry.getValue());
            }
        }
        for (NodeKey key : APPLIED.keySet()) {
            if (!DESIRED.containsKey(key) && !FLASH_NODES.contains(key)) PENDING.put(key, 0);
        }
    }

    /**
     * The cube half-width is the radius rounded up to a multiple of SPACING. For radius 20:
     * ceil(20/12)=2, so the limit is 24 and offsets -24, -12, 0, 12 and 24 give 125 points per
     * axis combination. (12,12,0) at 16.97 is kept and (12,12,12) at 20.78 is dropped. The
     * fixture's own block is excluded by the 0.5 check. Only loaded air or existing nodes in line
     * of sight qualify, and the nearest 180 are kept.
     */
    private static Grid buildGrid(Fixture fixture, long signature) {
        ServerLevel level = fixture.level();
        List<Node> nodes = new ArrayList<>();
        int limit = (int) Math.ceil(fixture.radius() / SPACING) * SPACING;
        for (int x = -limit; x <= limit; x += SPACING)
        for (int y = -limit; y <= limit; y += SPACING)
        for (int z = -limit; z <= limit; z += SPACING) {
            double distance = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
            if (distance < 0.5 || distance > fixture.radius()) continue;
            BlockPos pos = fixture.pos().offset(x, y, z);
            if (!level.hasChunkAt(pos)) continue;
            BlockState state = level.getBlockState(pos);
            if ((state.isAir() || state.getBlock() == ModRegistry.LIGHT_NODE) && visible(level, fixture.pos(), pos)) {
                nodes.add(new Node(pos, distance));
            }
        }
        nodes.sort(Comparator.comparingDouble(Node::distance));
        if (nodes.size() > MAX_NODES_PER_FIXTURE) nodes = new ArrayList<>(nodes.subList(0, MAX_NODES_PER_FIXTURE));
        return new Grid(signature, ticks, nodes);
    }

    /**
     * Samples the segment between block centres about every 0.6 blocks, skipping both endpoints
     * and the origin block. At distance 12 that gives 20 steps and 19 samples. Any sample in an
     * unloaded chunk or in a block other than air or a light node hides the target.
     */
    private static boolean visible(ServerLevel level, BlockPos origin, BlockPos target) {
        Vec3 start = Vec3.atCenterOf(origin);
        Vec3 end = Vec3.atCenterOf(target);
        int steps = (int) Math.ceil(start.distanceTo(end) / 0.60);
        for (int i = 1; i < steps; i++) {
            BlockPos pos = BlockPos.containing(start.lerp(end, i / (double) steps));
            if (pos.equals(origin)) continue;
            if (!level.hasChunkAt(pos)) return false;
            BlockState state = level.getBlockState(pos);
            if (!state.isAir() && state.getBlock() != ModRegistry.LIGHT_NODE) return false;
        }
        return true;
    }

    /**
     * An absent level or unloaded chunk counts as present, so refresh does not requeue nodes it
     * cannot check.
     */
    private static boolean nodePresent(MinecraftServer server, NodeKey key) {
        ServerLevel level = server.getLevel(key.dim());
        if (level == null || !level.hasChunkAt(key.pos())) return true;
        return level.getBlockState(key.pos()).getBlock() == ModRegistry.LIGHT_NODE;
    }

    /**
     * Every entry taken spends budget, even when it is skipped. Entries for flash-owned positions
     * or unloaded chunks are dropped, and a later refresh requeues them if still needed. A
     * placement only replaces air or an existing node, never other blocks, and its level is
     * clamped to 1..15.
     */
    private static void applyStep(MinecraftServer server) {
        int budget = MAX_UPDATES_PER_TICK;
        for (var iterator = PENDING.entrySet().iterator(); iterator.hasNext() && budget > 0;) {
            var entry = iterator.next();
            iterator.remove();
            budget--;
            NodeKey key = entry.getKey();
            if (FLASH_NODES.contains(key)) continue;
            ServerLevel level = server.getLevel(key.dim());
            if (level == null || !level.hasChunkAt(key.pos())) continue;
            int value = entry.getValue();
            BlockState state = level.getBlockState(key.pos());
            if (value <= 0) {
                if (state.getBlock() == ModRegistry.LIGHT_NODE) level.removeBlock(key.pos(), false);
                APPLIED.remove(key);
            } else if (state.isAir() || state.getBlock() == ModRegistry.LIGHT_NODE) {
                APPLIED.put(key, value);
                level.setBlock(key.pos(), ModRegistry.LIGHT_NODE.defaultBlockState().setValue(
                        LightNodeBlock.LEVEL, Math.max(1, Math.min(15, value))), Block.UPDATE_ALL);
            }
        }
    }

    /**
     * Takes up to 24 queued positions per tick, removes any node block there and forgets it in
     * APPLIED.
     */
    private static void clearStep(MinecraftServer server) {
        int budget = MAX_CLEAR_PER_TICK;
        while (!CLEAR_QUEUE.isEmpty() && budget-- > 0) {
            NodeKey key = CLEAR_QUEUE.poll();
            removeNode(server, key);
            APPLIED.remove(key);
        }
    }

    /**
     * Handles every spec whose position holds a FlashRampBlock in a loaded chunk. The brightness
     * factor is 1 while the ramp is lit and 0 while it strobes unlit. Otherwise it decays by 0.15
     * per tick from its previous value: 1, 0.85, 0.70 … reaching 0 after seven ticks. Light is
     * round(15 × min(1, intensity) × factor); with intensity 1 and factor 0.85 that gives
     * round(12.75)=13.
     */
    private static void tickFlashes(MinecraftServer server, SceneStore store) {
        Set<String> live = new HashSet<>();
        for (FlashSpec spec : store.data().flashes) {
            if (spec == null) continue;
            ServerLevel level = level(store, server, spec.dim);
            if (level == null) continue;
            BlockPos clusterPos = new BlockPos(spec.x, spec.y, spec.z);
            if (!level.hasChunkAt(clusterPos)) continue;
            BlockState clusterState = level.getBlockState(clusterPos);
            if (!(clusterState.getBlock() instanceof FlashRampBlock)) continue;
            // The key includes id, dimension and coordinates, so moving a ramp makes it a
            // different flash.
            String key = "flash|" + dim(spec.dim) + "|" + spec.id + "|" + spec.x + "," + spec.y + "," + spec.z;
            live.add(key);
            boolean clusterLit = clusterState.getValue(FlashRampBlock.LIT);
            boolean strobePulsing = level.getBlockEntity(clusterPos) instanceof FlashRampBlockEntity fr
                    && fr.isStrobing();
            float flashLevel = clusterLit ? 1f : strobePulsing ? 0f
                    : Math.max(0f, FLASH_LEVELS.getOrDefault(key, 0f) - FLASH_DECAY);
            FLASH_LEVELS.put(key, flashLevel);
            int light = (int) Math.round(15.0 * Math.min(1.0, LightRange.intensity(spec.lightIntensity)) * flashLevel);
            FlashNode node = FLASHES.get(key);
            // A node position is only looked for once light is first above zero.
            if (node == null && light <= 0) {
                FLASH_LEVELS.remove(key);
                continue;
            }
            if (node == null) {
                BlockPos pos = findFlashNode(level, clusterPos);
                if (pos == null) continue;
                node = new FlashNode(pos, level.dimension());
                FLASHES.put(key, node);
            }
            NodeKey nk = new NodeKey(node.dim(), node.pos());
            if (light <= 0) {
                // While strobing, the node is kept at LEVEL 0 instead of removed, so the next
                // pulse reuses the same position without another search.
                if (strobePulsing) {
                    FLASH_NODES.add(nk);
                    APPLIED.remove(nk);
                    BlockState ns = level.getBlockState(node.pos());
                    boolean isNode = ns.getBlock() == ModRegistry.LIGHT_NODE;
                    if (isNode && ns.getValue(LightNodeBlock.LEVEL) != 0) {
                        level.setBlock(node.pos(), ns.setValue(LightNodeBlock.LEVEL, 0), Block.UPDATE_ALL);
                    } else if (ns.isAir()) {
                        level.setBlock(node.pos(), ModRegistry.LIGHT_NODE.defaultBlockState()
                                .setValue(LightNodeBlock.LEVEL, 0), Block.UPDATE_ALL);
                    }
                    continue;
                }
                // Otherwise, once the light is fully dark, the node is removed and all state for
                // this flash is forgotten.
                removeNode(server, nk);
                FLASH_NODES.remove(nk);
                APPLIED.remove(nk);
                FLASH_LEVELS.remove(key);
                FLASHES.remove(key);
                continue;
            }
            // Flash nodes are managed here, so refresh and applyStep leave them alone.
            FLASH_NODES.add(nk);
            APPLIED.remove(nk);
            int ll = Math.max(1, Math.min(15, light));
            BlockState current = level.getBlockState(node.pos());
            // The block is written only when its level differs, avoiding a block update every tick
            // while brightness is steady.
            boolean already = current.getBlock() == ModRegistry.LIGHT_NODE
                    && current.getValue(LightNodeBlock.LEVEL) == ll;
            if (!already && (current.isAir() || current.getBlock() == ModRegistry.LIGHT_NODE)) {
                level.setBlock(node.pos(), ModRegistry.LIGHT_NODE.defaultBlockState()
                        .setValue(LightNodeBlock.LEVEL, ll), Block.UPDATE_ALL);
            }
        }
        // Flashes not seen this tick (spec gone, ramp broken, chunk unloaded or level unresolved)
        // lose their node and state.
        for (String old : new ArrayList<>(FLASHES.keySet())) {
            if (live.contains(old)) continue;
            FlashNode node = FLASHES.remove(old);
            NodeKey nodeKey = new NodeKey(node.dim(), node.pos());
            removeNode(server, nodeKey);
            FLASH_NODES.remove(nodeKey);
            APPLIED.remove(nodeKey);
            FLASH_LEVELS.remove(old);
        }
    }

    /**
     * Looks for loaded air in priority order: above the ramp, in front of it by FACING, then
     * north, south, east, west and below. Returns null when none is free, and the caller retries
     * on a later tick.
     */
    private static BlockPos findFlashNode(ServerLevel level, BlockPos cluster) {
        BlockPos above = cluster.above();
        if (level.hasChunkAt(above) && level.getBlockState(above).isAir()) return above;
        BlockState state = level.getBlockState(cluster);
        if (state.getBlock() instanceof FlashRampBlock) {
            BlockPos front = cluster.relative(state.getValue(FlashRampBlock.FACING));
            if (level.hasChunkAt(front) && level.getBlockState(front).isAir()) return front;
        }
        for (BlockPos side : new BlockPos[] {
                cluster.north(), cluster.south(), cluster.east(), cluster.west(), cluster.below()
        }) {
            if (level.hasChunkAt(side) && level.getBlockState(side).isAir()) return side;
        }
        return null;
    }

    /**
     * Only removes a light-node block, so a block that has since replaced the node is left in
     * place; unloaded positions are skipped silently.
     */
    private static void removeNode(MinecraftServer server, NodeKey key) {
        ServerLevel level = server.getLevel(key.dim());
        if (level == null || !level.hasChunkAt(key.pos())) return;
        if (level.getBlockState(key.pos()).getBlock() == ModRegistry.LIGHT_NODE) {
            level.removeBlock(key.pos(), false);
        }
    }

    /**
     * Collects every non-null spec from the five fixture lists; those whose block is missing or
     * unloaded are left out inside add.
     */
    private static List<Fixture> fixtures(MinecraftServer server, SceneStore store) {
        List<Fixture> out = new ArrayList<>();
        for (LightSpec spec : store.data().lights) if (spec != null) add(out, server, store, "light", spec.id, spec.dim, spec.x, spec.y, spec.z, spec.lightRadius, spec.lightIntensity, Kind.LIGHT);
        for (BeamSpec spec : store.data().beams) if (spec != null) add(out, server, store, "beam", spec.id, spec.dim, spec.x, spec.y, spec.z, spec.lightRadius, spec.lightIntensity, Kind.BEAM);
        for (LaserSpec spec : store.data().lasers) if (spec != null) add(out, server, store, "laser", spec.id, spec.dim, spec.x, spec.y, spec.z, spec.lightRadius, spec.lightIntensity, Kind.LASER);
        for (MovingHeadSpec spec : store.data().movingHeads) if (spec != null) add(out, server, store, "head", spec.id, spec.dim, spec.x, spec.y, spec.z, spec.lightRadius, spec.lightIntensity, Kind.HEAD);
        for (AddonSpec spec : store.data().addons) if (spec != null) add(out, server, store, "addon", spec.id, spec.dim, spec.x, spec.y, spec.z, spec.lightRadius, spec.lightIntensity, Kind.ADDON);
        return out;
    }

    private static void add(List<Fixture> out, MinecraftServer server, SceneStore store, String type, int id, String dim, int x, int y, int z, double radius, double intensity, Kind kind) {
        ServerLevel level = level(store, server, dim);
        if (level == null) return;
        BlockPos pos = new BlockPos(x, y, z);
        if (!level.hasChunkAt(pos) || !present(level, pos, kind)) return;
        // Radius and intensity go through LightRange. active reflects whether the block currently
        // emits, so lit-off fixtures keep their grid but add no light.
        out.add(new Fixture(type + "|" + id + "|" + dim(dim), level, pos, LightRange.radius(radius), LightRange.intensity(intensity), emits(level, pos, kind)));
    }

    /**
     * Checks that the expected block type still stands at the spec position.
     */
    private static boolean present(ServerLevel level, BlockPos pos, Kind kind) {
        BlockState state = level.getBlockState(pos);
        return switch (kind) {
            case LIGHT -> state.getBlock() == ModRegistry.LIGHT;
            case BEAM -> state.getBlock() == ModRegistry.BEAM;
            case LASER -> state.getBlock() == ModRegistry.LASER;
            case HEAD -> ModRegistry.isMovingHead(state.getBlock());
            case ADDON -> state.getBlock() instanceof AddonLightBlock;
        };
    }

    /**
     * Lights, beams and addons report emission through a LIT state property; lasers and moving
     * heads report it through their block entity's beamActive.
     */
    private static boolean emits(ServerLevel level, BlockPos pos, Kind kind) {
        BlockState state = level.getBlockState(pos);
        return switch (kind) {
            case LIGHT -> state.getBlock() == ModRegistry.LIGHT && state.getValue(LightBlock.LIT);
            case BEAM -> state.getBlock() == ModRegistry.BEAM && state.getValue(BeamBlock.LIT);
            case LASER -> level.getBlockEntity(pos) instanceof LaserBlockEntity be && be.beamActive();
            case HEAD -> level.getBlockEntity(pos) instanceof MovingHeadBlockEntity be && be.beamActive();
            case ADDON -> state.getBlock() instanceof AddonLightBlock && state.getValue(AddonLightBlock.LIT);
        };
    }

    /**
     * Resolves through the store after defaulting the dimension name.
     */
    private static ServerLevel level(SceneStore store, MinecraftServer server, String dim) {
        return store.level(dim(dim));
    }

    private static String dim(String dim) {
        // A null or blank dimension means the overworld.
        return dim == null || dim.isBlank() ? "minecraft:overworld" : dim;
    }

    private static long signature(Fixture fixture) {
        // Mixes position and radius bits; intensity is left out, because levels are recomputed on
        // every refresh anyway.
        return 31L * fixture.pos().asLong() + Double.doubleToLongBits(fixture.radius());
    }
}
