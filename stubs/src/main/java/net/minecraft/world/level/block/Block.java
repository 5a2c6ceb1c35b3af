/*
 * Stand-in for Minecraft's Block: builds its state definition from createBlockStateDefinition,
 * holds the default state, and offers the placement, placed, destroy and player-destroy hooks the
 * game calls. popResource records a drop on the level and prints it; the base playerDestroy drops nothing (there
 * are no loot tables).
 */
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_ALL = 3;

    protected final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create(BlockState::new);
        defaultState = stateDefinition.any();
    }

    /**
     * Records and prints even an empty stack, and on the client side too; Minecraft spawns an item
     * entity only on the server, for a non-empty stack, when block drops are enabled.
     */
    public static void popResource(Level level, BlockPos pos, ItemStack stack) {
        String line = stack + " a " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " (" + level.dimension().identifier() + ")";
        level.drops().add(line);
        System.out.println("[drop] " + line);
    }

    protected void registerDefaultState(BlockState state) { defaultState = state; }

    public final BlockState defaultBlockState() { return defaultState; }


    protected MapCodec<? extends Block> codec() { return simpleCodec(Block::new); }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {}

    public BlockState getStateForPlacement(BlockPlaceContext context) { return defaultBlockState(); }

    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity by, ItemStack stack) {}

    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {}

    /**
     * Also awards no statistic and adds no exhaustion, both of which Minecraft's version does.
     */
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity, ItemStack tool) {}

    @Override
    public Item asItem() { return BlockItem.byBlock(this); }

    @Override
    public String toString() { return "Block{" + properties.id().identifier() + "}"; }
}
