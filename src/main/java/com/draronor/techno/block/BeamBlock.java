/*
 * Defines a beam projector block whose FACING may be any of the six directions and whose COLOR
 * index and LIT flag live in its state, backed by a BeamProjectorBlockEntity. Every new projector
 * starts pointing up, colour 6 and lit. The server ticks each one only to call ensureInitialized,
 * a right-click opens it through TechnoServer.openBeam, and breaking it removes its SceneStore
 * beam entry, keyed by dimension identifier and position. directions and directionLabel supply a
 * fixed order and French labels for the six directions.
 */
package com.draronor.techno.block;

import com.draronor.techno.block.entity.BeamProjectorBlockEntity;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Projecteur à <b>faisceau</b> : le faisceau part dans la direction
 * {@link #FACING}, avec la couleur d'index {@link #COLOR}.
 */
public class BeamBlock extends BaseEntityBlock {

    /** Direction dans laquelle le faisceau rayonne. */
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    /** Index de couleur (0..15). */
    public static final IntegerProperty COLOR = IntegerProperty.create("color", 0, 15);
    /**
     * A property of its own named lit, defaulting to true, so a projector is on as soon as it
     * exists.
     */
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    /** Ordre de parcours des directions. */
    private static final Direction[] ORDER = {
            Direction.UP, Direction.DOWN, Direction.NORTH,
            Direction.EAST, Direction.SOUTH, Direction.WEST
    };

    public BeamBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.UP)
                .setValue(COLOR, 6)
                .setValue(LIT, true));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(BeamBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, COLOR, LIT);
    }

    @Override
    protected boolean shouldChangedStateKeepBlockEntity(BlockState state) {
        // The block entity and its data stay while the projector stays; another block drops them.
        return state.getBlock() == this;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Placement ignores the clicked face and the player's heading: every projector starts up,
        // colour 6 and lit, matching the default state.
        return defaultBlockState()
                .setValue(FACING, Direction.UP)
                .setValue(COLOR, 6)
                .setValue(LIT, true);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BeamProjectorBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // Unlike the addon light, every server-side projector gets a ticker, whose only work is
        // ensureInitialized; the client gets none.
        if (level.isClientSide()) {
            return null;
        }
        return (world, pos, blockState, blockEntity) -> {
            if (blockEntity instanceof BeamProjectorBlockEntity beam) {
                beam.ensureInitialized();
            }
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // Any server player reaches TechnoServer.openBeam, while the client just reports success.
        if (player instanceof ServerPlayer serverPlayer) {
            TechnoServer.openBeam(serverPlayer, pos);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        // onPlaced runs only on the server, after the base placement logic, and only when the
        // block entity is a BeamProjectorBlockEntity.
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof BeamProjectorBlockEntity beam) {
            beam.onPlaced();
        }
    }

    @Override
    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {
        // Removes the SceneStore beam record before the base removal.
        forget(level, pos);
        super.destroy(level, pos, state);
    }

    @Override
    public void playerDestroy(Level level, Player player, BlockPos pos,
                              BlockState state, BlockEntity blockEntity, ItemStack tool) {
        // On the server the record is dropped, and non-creative players receive one projector item
        // regardless of tool.
        if (!level.isClientSide()) {
            forget(level, pos);
            if (!player.isCreative()) {
                Block.popResource(level, pos, new ItemStack(this));
            }
        }
        super.playerDestroy(level, player, pos, state, blockEntity, tool);
    }

    private static void forget(LevelAccessor level, BlockPos pos) {
        // Client levels are ignored; the key is the dimension identifier string plus the block
        // position.
        if (level instanceof ServerLevel serverLevel) {
            SceneStore.get(serverLevel.getServer())
                    .removeBeamAt(serverLevel.dimension().identifier().toString(), pos);
        }
    }

    public static Direction[] directions() {
        // Returns a copy, so callers cannot reorder the shared array: up, down, north, east,
        // south, west.
        return ORDER.clone();
    }

    /** Libellé lisible d'une direction. */
    public static String directionLabel(Direction direction) {
        // The switch covers all six Direction constants, so it needs no default; the labels are
        // French display text.
        return switch (direction) {
            case UP -> "haut";
            case DOWN -> "bas / a l'envers";
            case NORTH -> "avant (nord)";
            case SOUTH -> "arriere (sud)";
            case EAST -> "droite (est)";
            case WEST -> "gauche (ouest)";
        };
    }
}
