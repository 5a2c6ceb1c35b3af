/*
 * Defines the flash ramp: LIT while a flash or strobe fires, FACING the horizontal side the light
 * comes out of, and FLOOR for a floor mount (otherwise it hangs on a wall, facing away from it).
 * A FlashRampBlockEntity holds its settings and timers; the server ticks it to advance timed
 * flashes, a right-click opens it through TechnoServer.openFlash, and breaking it removes its
 * SceneStore flash entry, keyed by dimension identifier and position.
 */
package com.draronor.techno.block;

import com.draronor.techno.block.entity.FlashRampBlockEntity;
import com.draronor.techno.scene.SceneStore;
import com.draronor.techno.server.TechnoServer;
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
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

/** Flash mural (ou pose au sol) : eclaire vers {@link #FACING} quand {@link #LIT}. */
public class FlashRampBlock extends BaseEntityBlock {

    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /** Pose au sol plutot qu'au mur. */
    public static final BooleanProperty FLOOR = BooleanProperty.create("floor");

    public FlashRampBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is unlit, facing north and wall-mounted; getStateForPlacement sets all
        // three again whenever a player places the block.
        registerDefaultState(stateDefinition.any()
                .setValue(LIT, false)
                .setValue(FACING, Direction.NORTH)
                .setValue(FLOOR, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(FlashRampBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT, FACING, FLOOR);
    }

    @Override
    protected boolean shouldChangedStateKeepBlockEntity(BlockState state) {
        // Any new state of this same block keeps the block entity, so switching LIT or turning
        // FACING leaves the stored settings and running timers in place, while replacing it with
        // another block drops the entity.
        return state.getBlock() == this;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // mural → dos au mur ; au sol → face au joueur
        Direction clicked = context.getClickedFace();
        // A click on a top or bottom face counts as a floor mount, and FACING is then opposite the
        // player's horizontal look: a player looking east gets a ramp facing west, toward them. A
        // click on a side face, such as the east face of a wall block, gives FACING east, pointing
        // away from that wall.
        boolean floor = clicked.getAxis() == Direction.Axis.Y;
        return defaultBlockState()
                .setValue(FACING, floor ? context.getHorizontalDirection().getOpposite() : clicked)
                .setValue(FLOOR, floor)
                .setValue(LIT, false);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FlashRampBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The client gets no ticker, so flash timing runs only on the server.
        if (level.isClientSide()) {
            return null;
        }
        return (world, pos, blockState, blockEntity) -> {
            if (blockEntity instanceof FlashRampBlockEntity flash) {
                // ensureInitialized is called on each tick before tickFlash, so tickFlash always
                // runs after that call, even on the entity's first tick.
                flash.ensureInitialized();
                flash.tickFlash();
            }
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.isClientSide()) {
            // The client reports success without doing anything; only the server side calls
            // openFlash.
            return InteractionResult.SUCCESS;
        }
        // openFlash checks the operator level and resolves the id itself.
        if (player instanceof ServerPlayer serverPlayer) {
            TechnoServer.openFlash(serverPlayer, pos);
            return InteractionResult.CONSUME;
        }
        // A player that is not a ServerPlayer reaches PASS, and nothing is opened.
        return InteractionResult.PASS;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            LivingEntity by, ItemStack stack) {
        // The vanilla placement logic runs first; onPlaced then runs only on the server and only
        // when the entity at pos is a FlashRampBlockEntity.
        super.setPlacedBy(level, pos, state, by, stack);
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof FlashRampBlockEntity flash) {
            flash.onPlaced();
        }
    }

    @Override
    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {
        // The SceneStore entry is dropped before the vanilla destroy handling runs.
        forget(level, pos);
        super.destroy(level, pos, state);
    }

    @Override
    public void playerDestroy(Level level, Player player, BlockPos pos,
                              BlockState state, BlockEntity blockEntity, ItemStack tool) {
        // On the server, a player break both forgets the entry and, outside creative mode, drops
        // exactly one ramp item; in creative mode nothing is dropped here.
        if (!level.isClientSide()) {
            forget(level, pos);
            if (!player.isCreative()) {
                Block.popResource(level, pos, new ItemStack(this));
            }
        }
        super.playerDestroy(level, player, pos, state, blockEntity, tool);
    }

    private static void forget(LevelAccessor level, BlockPos pos) {
        // Only a ServerLevel reaches SceneStore, and any other LevelAccessor makes forget a no-op.
        // The key is the dimension identifier as text, such as minecraft:overworld, together with
        // the position.
        if (level instanceof ServerLevel serverLevel) {
            SceneStore.get(serverLevel.getServer())
                    .removeFlashAt(serverLevel.dimension().identifier().toString(), pos);
        }
    }
}
