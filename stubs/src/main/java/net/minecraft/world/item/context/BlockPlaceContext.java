/*
 * Stand-in for Minecraft's BlockPlaceContext: a block placement at a position, made by clicking a
 * face of the neighbouring block; the horizontal direction is where the player looks (from its yaw:
 * 0 south, 90 west, 180 north, 270 east).
 */
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BlockPlaceContext {
    private static final Direction[] BY_QUARTER = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};
    private final Level level;
    private final Player player;
    private final BlockPos pos;
    private final Direction face;

    public BlockPlaceContext(Level level, Player player, BlockPos pos, Direction face) {
        this.level = level;
        this.player = player;
        this.pos = pos;
        this.face = face;
    }

    public Direction getClickedFace() { return face; }

    public BlockPos getClickedPos() { return pos; }

    public Level getLevel() { return level; }

    public Direction getHorizontalDirection() {
        return BY_QUARTER[Math.floorMod((int) Math.floor(player.getYRot() / 90.0 + 0.5), 4)];
    }
}
