/*
 * Defines the centre-mounted moving head and the base of its up and down variants. COLOR, YAW
 * (16 steps of 22.5 degrees, 0 = south) and PITCH (0-16, 8 at rest, 3 degrees a step) live in the
 * state, backed by a MovingHeadBlockEntity; mount() tells how the head hangs. Placement turns the
 * head to face the player, and that YAW seeds the SceneStore record. The server ticks each head to
 * resolve it and to run beamTick, which ends strobes; a right-click opens it through
 * TechnoServer.openMovingHead, and breaking it removes its SceneStore entry, keyed by dimension
 * identifier and position.
 */
package com.draronor.techno.block;

import com.draronor.techno.block.entity.MovingHeadBlockEntity;
import com.draronor.techno.scene.SceneStore;
import com.draronor.techno.server.TechnoServer;
import com.draronor.techno.show.HeadMount;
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

/** Lyre (tete mobile) montee au centre ; les variantes haut et bas changent {@link #mount()}. */
public class MovingHeadBlock extends BaseEntityBlock {

    /** Cap en 16 pas de 22,5 degres (0 = sud, 4 = est). */
    public static final IntegerProperty YAW = IntegerProperty.create("yaw", 0, 15);
    /** Inclinaison 0..16 par pas de 3 degres, 8 au repos. */
    public static final IntegerProperty PITCH = IntegerProperty.create("pitch", 0, 16);
    /** Index de couleur (0..15). */
    public static final IntegerProperty COLOR = IntegerProperty.create("color", 0, 15);

    public MovingHeadBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(YAW, 0)
                .setValue(PITCH, 8)
                .setValue(COLOR, 0));
    }

    /** Montage de la tete ; les variantes haut et bas le remplacent. */
    public HeadMount mount() {
        return HeadMount.CENTER;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(MovingHeadBlock::new);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(YAW, PITCH, COLOR);
    }

    @Override
    protected boolean shouldChangedStateKeepBlockEntity(BlockState state) {
        return state.getBlock() == this;
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Face au joueur, tete au repos, as the laser does.
        return defaultBlockState()
                .setValue(YAW, LaserBlock.facingPlayer(context))
                .setValue(PITCH, 8);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MovingHeadBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        if (level.isClientSide()) {
            return null;
        }
        return (world, pos, blockState, blockEntity) -> {
            if (blockEntity instanceof MovingHeadBlockEntity head) {
                head.ensureInitialized();
                head.beamTick();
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
                && level.getBlockEntity(pos) instanceof MovingHeadBlockEntity head) {
            head.ensureInitialized();
            TechnoServer.openMovingHead(serverPlayer, pos, head.getHeadId());
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            LivingEntity by, ItemStack stack) {
        super.setPlacedBy(level, pos, state, by, stack);
        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof MovingHeadBlockEntity head) {
            head.onPlaced();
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
                    .removeMovingHeadAt(serverLevel.dimension().identifier().toString(), pos);
        }
    }
}
