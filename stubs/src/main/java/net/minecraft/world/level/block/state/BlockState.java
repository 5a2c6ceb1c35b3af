/*
 * Stand-in for Minecraft's BlockState: a block with one value for each property of its state
 * definition. States are shared values (equal states are one object). getValue and setValue throw
 * for a property the block does not define, and setValue throws for a value outside the
 * property's range. Light, shape, sturdiness and occlusion come from the block's properties; the
 * use, survival and keep-block-entity entry points let the stand-in game drive the block.
 */
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final StateDefinition<Block, BlockState> definition;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(StateDefinition<Block, BlockState> definition, Map<Property<?>, Comparable<?>> values) {
        this.definition = definition;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() { return definition.getOwner(); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Propriete " + property.getName() + " absente de " + getBlock());
        @SuppressWarnings("unchecked") T t = (T) value;
        return t;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Propriete " + property.getName() + " absente de " + getBlock());
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Valeur " + value + " hors de " + property + " pour " + getBlock());
        }
        if (values.get(property).equals(value)) return this;
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return definition.state(next);
    }

    public boolean isAir() { return getBlock() == Blocks.AIR; }

    public int getLightEmission() { return getBlock().properties().lightEmission().applyAsInt(this); }

    public VoxelShape getCollisionShape(LevelReader level, BlockPos pos) {
        return getBlock().properties().hasCollision() ? Shapes.block() : Shapes.empty();
    }

    /** A full collision cube is sturdy on every face. */
    public boolean isFaceSturdy(LevelReader level, BlockPos pos, Direction face) {
        return !getCollisionShape(level, pos).isEmpty();
    }

    public boolean canOcclude() { return getBlock().properties().canOcclude(); }

    public boolean canSurvive(LevelReader level, BlockPos pos) { return getBlock().canSurvive(this, level, pos); }

    /** The game's shape update: the neighbour in direction changed to neighborState. */
    public BlockState updateShape(Level level, BlockPos pos, Direction direction, BlockPos neighbor, BlockState neighborState) {
        return getBlock().updateShape(this, level, level, pos, direction, neighbor, neighborState, null);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return getBlock().useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    /** Whether the block entity stays when this state is replaced by next (the game also needs the same block). */
    public boolean shouldChangedStateKeepBlockEntity(BlockState next) {
        return getBlock().shouldChangedStateKeepBlockEntity(next);
    }

    /** Property values as "name=value" in definition order. */
    public String describe() {
        StringJoiner out = new StringJoiner(", ", "{", "}");
        values.forEach((p, v) -> out.add(p.getName() + "=" + name(p, v)));
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) {
        return p.getName((T) v);
    }

    @Override
    public String toString() { return getBlock() + describe(); }
}
