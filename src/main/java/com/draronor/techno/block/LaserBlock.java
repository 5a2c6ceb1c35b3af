/*
 * Defines the laser: its COLOR index and YAW (16 steps of 22.5 degrees, 0 = south) live in the
 * state, backed by a LaserBlockEntity. Placement turns the laser to face the player, and that YAW
 * seeds the SceneStore record. The server ticks each laser to resolve it and to run beamTick,
 * which ends strobes; a right-click opens it through TechnoServer.openLaser, and breaking it
 * removes its SceneStore laser entry, keyed by dimension identifier and position.
 */
package com.draronor.techno.block;

import com.draronor.techno.block.entity.LaserBlockEntity;
import com.draronor.techno.scene.SceneStore;
import com.draronor.techno.server.TechnoServer;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/** Laser : faisceau orientable, couleur d'index {@link #COLOR}. */
public class LaserBlock extends BaseEntityBlock {

    /** Cap en 16 pas de 22,5 degres (0 = sud, 4 = est). */
    public static final IntegerProperty YAW = IntegerProperty.create("yaw", 0, 15);
    /** Index de couleur (0..15). */
    public static final IntegerProperty COLOR = IntegerProperty.create("color", 0, 15);

    public LaserBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(YAW, 0)
                .setValue(COLOR, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(LaserBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(YAW, COLOR);
    }

    @Override
    protected boolean shouldChangedStateKeepBlockEntity(BlockState state) {
        return state.getBlock() == this;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Face au joueur : a player looking north places a laser aimed south, YAW 0.
        return defaultBlockState().setValue(YAW, facingPlayer(context));
    }

    /** YAW step that faces the placing player, on the same scale as AddonLightBlock.beamYaw. */
    static int facingPlayer(BlockPlaceContext context) {
        return (int) (AddonLightBlock.beamYaw(context.getHorizontalDirection().getOpposite()) / 22.5);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LaserBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        if (level.isClientSide()) {
            return null;
        }
        return (world, pos, blockState, blockEntity) -> {
            if (blockEntity instanceof LaserBlockEntity laser) {
                laser.ensureInitialized();
                laser.beamTick();
            }
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof LaserBlockEntity laser) {
            laser.ensureInitialized();
            TechnoServer.openLaser(serverPlayer, pos, laser.getLaserId());
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof LaserBlockEntity laser) {
            laser.onPlaced();
        }
    }

    @Override
    public void destroy(LevelAccessor level, BlockPos pos, BlockState state) {
        forget(level, pos);
        super.destroy(level, pos, state);
    }

    @Override
    public void playerDestroy(Level level, Player player, BlockPos pos,
                              BlockState state, BlockEntity blockEntity, ItemStack tool) {
        if (!level.isClientSide()) {
            forget(level, pos);
            if (!player.isCreative()) {
                Block.popResource(level, pos, new ItemStack(this));
            }
        }
        super.playerDestroy(level, player, pos, state, blockEntity, tool);
    }

    private static void forget(LevelAccessor level, BlockPos pos) {
        if (level instanceof ServerLevel serverLevel) {
            SceneStore.get(serverLevel.getServer())
                    .removeLaserAt(serverLevel.dimension().identifier().toString(), pos);
        }
    }
}
