/*
 * Defines the LED strip, an add-on built apart from AddonLightBlock: LIT, a horizontal FACING and
 * a COLOR index live in its state, and it shares AddonLightBlockEntity, which reports it as kind
 * STRIP. Placement faces the player, unlit, in the strip's default colour. The strip never
 * flashes, so it gets no ticker; a right-click opens it through TechnoServer.openAddon, and
 * breaking it removes its SceneStore addon entry, keyed by dimension identifier and position.
 */
package com.draronor.techno.block;

import com.draronor.techno.block.entity.AddonLightBlockEntity;
import com.draronor.techno.scene.SceneStore;
import com.draronor.techno.server.TechnoServer;
import com.draronor.techno.show.AddonKind;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/** Ruban LED, accessoire a part entiere. */
public class LedStripBlock extends BaseEntityBlock {

    /**
     * LIT and FACING reuse the vanilla lit and horizontal-facing properties, so FACING only takes
     * the four compass sides; COLOR is created here and holds an index from 0 to 15.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Index de couleur (0..15). */
    public static final IntegerProperty COLOR = IntegerProperty.create("color", 0, 15);

    public LedStripBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default colour comes from AddonKind.STRIP.defaultColor(), which has to lie in 0..15,
        // since setValue rejects a value outside the property's range.
        registerDefaultState(stateDefinition.any()
                .setValue(LIT, false)
                .setValue(FACING, Direction.NORTH)
                .setValue(COLOR, AddonKind.STRIP.defaultColor()));
    }

    /** The STRIP kind's light while lit, 0 otherwise. */
    public static int lightLevel(BlockState state) {
        // Only LIT is read, so colour and facing never change the light level; a lit strip gives
        // AddonKind.STRIP.lightLevel() whatever its COLOR is.
        return state.getValue(LIT) ? AddonKind.STRIP.lightLevel() : 0;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(LedStripBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT, FACING, COLOR);
    }

    @Override
    protected boolean shouldChangedStateKeepBlockEntity(BlockState state) {
        // Any new state of this same block keeps the AddonLightBlockEntity, so toggling LIT,
        // recolouring or turning the strip leaves its stored data in place, while a different
        // block replaces it.
        return state.getBlock() == this;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // FACING is opposite the player's horizontal look: a player looking south places a strip
        // facing north, toward them. Colour and LIT are set again to the STRIP default and false,
        // matching the default state.
        return defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(COLOR, AddonKind.STRIP.defaultColor())
                .setValue(LIT, false);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AddonLightBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.isClientSide()) {
            // The client reports success without acting; only the server calls openAddon.
            return InteractionResult.SUCCESS;
        }
        // The strip opens only when the entity at pos is an AddonLightBlockEntity. No id is read
        // or initialised here, because openAddon receives just the player and the position; any
        // other case falls through to PASS.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof AddonLightBlockEntity) {
            TechnoServer.openAddon(serverPlayer, pos);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            LivingEntity by, ItemStack stack) {
        // Vanilla placement runs first; onPlaced then runs only on the server and only for an
        // AddonLightBlockEntity at pos.
        super.setPlacedBy(level, pos, state, by, stack);
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof AddonLightBlockEntity addon) {
            addon.onPlaced();
        }
    }

    @Override
    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {
        // The addon entry is removed from SceneStore before the vanilla destroy handling runs.
        forget(level, pos);
        super.destroy(level, pos, state);
    }

    @Override
    public void playerDestroy(Level level, Player player, BlockPos pos,
                              BlockState state, BlockEntity blockEntity, ItemStack tool) {
        // On the server, a player break forgets the entry and, outside creative mode, drops one
        // strip item; creative breaks drop nothing here.
        if (!level.isClientSide()) {
            forget(level, pos);
            if (!player.isCreative()) {
                Block.popResource(level, pos, new ItemStack(this));
            }
        }
        super.playerDestroy(level, player, pos, state, blockEntity, tool);
    }

    private static void forget(LevelAccessor level, BlockPos pos) {
        // Only a ServerLevel reaches SceneStore, so forget is a no-op for other accessors. The key
        // pairs the dimension identifier as text, such as minecraft:overworld, with the position.
        if (level instanceof ServerLevel serverLevel) {
            SceneStore.get(serverLevel.getServer())
                    .removeAddonAt(serverLevel.dimension().identifier().toString(), pos);
        }
    }
}
