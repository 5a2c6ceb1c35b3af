/*
 * Stand-in for Minecraft's BlockBehaviour: the overridable block behaviour (use, survival, shape
 * update, keeping the block entity) and the Properties a block is built from (id, strength with -1
 * for unbreakable, light level per state, collision, occlusion, replaceable).
 */
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;

import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() { return properties; }

    protected static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        // Returns an empty codec and ignores the factory; Minecraft's builds a codec that encodes
        // the block's properties.
        return new MapCodec<>() {};
    }

    /** Asked when another block replaces this one: by default its block entity goes. */
    protected boolean shouldChangedStateKeepBlockEntity(BlockState next) {
        return next.getBlock() == this;
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighbor, BlockState neighborState, RandomSource random) {
        return state;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public static class Properties {
        private ResourceKey<Block> id;
        private float destroyTime;
        private ToIntFunction<BlockState> lightEmission = state -> 0;
        private boolean hasCollision = true;
        private boolean canOcclude = true;
        private boolean replaceable;

        public static Properties of() { return new Properties(); }

        public Properties setId(ResourceKey<Block> id) { this.id = id; return this; }

        /**
         * The colour is ignored here; Minecraft stores it in the properties.
         */
        public Properties mapColor(MapColor color) { return this; }

        public Properties strength(float destroyTime) { return strength(destroyTime, destroyTime); }

        /**
         * The resistance is dropped here; Minecraft keeps it, at least 0, as the explosion
         * resistance.
         */
        public Properties strength(float destroyTime, float resistance) {
            this.destroyTime = destroyTime;
            return this;
        }

        /**
         * The sound type is ignored here; Minecraft stores it in the properties.
         */
        public Properties sound(SoundType sound) { return this; }

        public Properties lightLevel(ToIntFunction<BlockState> light) { this.lightEmission = light; return this; }

        public Properties noOcclusion() { canOcclude = false; return this; }

        public Properties noCollision() { hasCollision = false; canOcclude = false; return this; }

        public Properties replaceable() { replaceable = true; return this; }

        public ResourceKey<Block> id() { return id; }

        public float destroyTime() { return destroyTime; }


        public ToIntFunction<BlockState> lightEmission() { return lightEmission; }

        public boolean hasCollision() { return hasCollision; }

        public boolean canOcclude() { return canOcclude; }

        public boolean isReplaceable() { return replaceable; }
    }
}
