/*
 * Defines a light block whose AddonKind decides whether it must hang on a sturdy wall and whether
 * it flashes. Placement picks a horizontal FACING and the kind's default COLOR with LIT off, and
 * wall kinds are rechecked through canSurvive and updateShape. An AddonLightBlockEntity holds
 * per-block data: it is told onPlaced after placement, is ticked on the server for flashing kinds,
 * and a right-click opens it through TechnoServer.openAddon. Breaking the block removes its
 * SceneStore addon entry, keyed by dimension identifier and position.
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Bloc lumineux additionnel, orienté horizontalement ; selon sa
 * {@link AddonKind}, fixé au mur et/ou clignotant.
 */
public class AddonLightBlock extends BaseEntityBlock {

    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    public static final EnumProperty<Direction> FACING =
            BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Colour index 0–15; each kind supplies its own default through defaultColor.
     */
    public static final IntegerProperty COLOR = IntegerProperty.create("color", 0, 15);

    /**
     * Placement, survival and ticking all branch on this kind.
     */
    private final AddonKind kind;

    public AddonLightBlock(AddonKind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
        this.registerDefaultState(stateDefinition.any()
                .setValue(LIT, false)
                .setValue(FACING, Direction.NORTH)
                .setValue(COLOR, kind.defaultColor()));
    }

    public AddonKind kind() {
        return kind;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The lambda captures this block's kind, so a block rebuilt through the codec keeps the
        // same AddonKind.
        return simpleCodec(properties -> new AddonLightBlock(kind, properties));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT, FACING, COLOR);
    }

    @Override
    protected boolean shouldChangedStateKeepBlockEntity(BlockState state) {
        // The existing block entity, and the data it holds, stay while this block stays; another
        // block drops them.
        return state.getBlock() == this;
    }

    /** Yaw de scène du faisceau selon l'orientation (sud 0, est 90, nord 180, ouest 270). */
    public static double beamYaw(Direction facing) {
        // Although FACING is horizontal, this accepts any Direction: up and down fall to the
        // default 0, the same as south, while east, for example, yields 90.
        return switch (facing) {
            case SOUTH -> 0;
            case WEST -> 270;
            case EAST -> 90;
            case NORTH -> 180;
            default -> 0;
        };
    }

    /** Orientation du bloc s'il s'agit d'un AddonLightBlock, sinon nord. */
    public static Direction facingOf(BlockState state) {
        // Any other block gets north, which is also this block's default FACING, so callers need
        // no type check first.
        return state.getBlock() instanceof AddonLightBlock ? state.getValue(FACING) : Direction.NORTH;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction clicked = context.getClickedFace();
        if (kind.wallOnly()) {
            // Returning null cancels placement: wall kinds refuse a click on a top or bottom face,
            // and the clicked block behind must be sturdy on the face pointing at the new block.
            if (clicked.getAxis() == Direction.Axis.Y) {
                return null; // un mur, pas un socle
            }
            BlockPos behind = context.getClickedPos().relative(clicked.getOpposite());
            if (!context.getLevel().getBlockState(behind).isFaceSturdy(
                    context.getLevel(), behind, clicked)) {
                return null;
            }
        }
        // mural → dos au support ; au sol → face au joueur
        Direction facing = kind.wallOnly()
                ? clicked : context.getHorizontalDirection().getOpposite();
        // A floor light placed by a player looking north faces south, giving beamYaw 0; a wall
        // light clicked on the east face of its support faces east, away from the wall.
        return defaultBlockState()
                .setValue(FACING, facing)
                .setValue(COLOR, kind.defaultColor())
                .setValue(LIT, false);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        if (!kind.wallOnly()) {
            return true;
        }
        // Wall kinds survive only while the block opposite FACING keeps a sturdy face toward them;
        // other kinds always survive.
        Direction facing = state.getValue(FACING);
        BlockPos behind = pos.relative(facing.getOpposite());
        return level.getBlockState(behind).isFaceSturdy(level, behind, facing);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level,
            ScheduledTickAccess ticks, BlockPos pos, Direction direction,
            BlockPos neighbor, BlockState neighborState, RandomSource random) {
        // Only an update from the support side, the neighbour opposite FACING, can remove the
        // block; it turns to air once canSurvive fails, and updates from other sides leave the
        // state unchanged.
        if (kind.wallOnly() && direction.getOpposite() == state.getValue(FACING)
                && !canSurvive(state, level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return state;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AddonLightBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The client and non-flashing kinds get no ticker, so those block entities never tick;
        // otherwise ensureInitialized runs before tickFlash on each server tick.
        if (level.isClientSide() || !kind.flashes()) {
            return null;
        }
        return (world, pos, blockState, blockEntity) -> {
            if (blockEntity instanceof AddonLightBlockEntity addon) {
                addon.ensureInitialized();
                addon.tickFlash();
            }
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client reports success at once; the screen is opened only on the server, and only
        // when the block entity is present, otherwise PASS.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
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
        super.setPlacedBy(level, pos, state, by, stack);
        // onPlaced runs only on the server and after the base placement logic.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof AddonLightBlockEntity addon) {
            addon.onPlaced();
        }
    }

    @Override
    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {
        // Drops the SceneStore record before the base removal, for any removal that reaches
        // destroy.
        forget(level, pos);
        super.destroy(level, pos, state);
    }

    @Override
    public void playerDestroy(Level level, Player player, BlockPos pos,
                              BlockState state, BlockEntity blockEntity, ItemStack tool) {
        // On the server the record is dropped, and a non-creative player receives one item of this
        // block whatever the tool.
        if (!level.isClientSide()) {
            forget(level, pos);
            if (!player.isCreative()) {
                Block.popResource(level, pos, new ItemStack(this));
            }
        }
        super.playerDestroy(level, player, pos, state, blockEntity, tool);
    }

    private static void forget(LevelAccessor level, BlockPos pos) {
        // Only a ServerLevel reaches SceneStore; the key is the dimension identifier as a string
        // plus the position.
        if (level instanceof ServerLevel serverLevel) {
            SceneStore.get(serverLevel.getServer())
                    .removeAddonAt(serverLevel.dimension().identifier().toString(), pos);
        }
    }

    /** Les blocs addon, tous rôles confondus. */
    public static boolean isAddon(Block block) {
        // True for this class, whatever its AddonKind, and for LedStripBlock.
        return block instanceof AddonLightBlock || block instanceof LedStripBlock;
    }
}
