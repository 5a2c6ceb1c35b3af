/*
 * Builds one flash packet per call and sends that same instance to every player in a level, or,
 * for clearAll, to every player on the server. A burst carries the packed block position, the
 * facing's 3D data value as a byte, a strobe flag that is set only for STROBE, the level's current
 * game time, and strobe timing passed through the FlashPulse clamps.
 */
package com.draronor.techno.server;

import com.draronor.techno.net.FlashBurstS2C;
import com.draronor.techno.net.FlashClearS2C;
import com.draronor.techno.net.Networking;
import com.draronor.techno.show.FlashPulse;
import com.draronor.techno.show.FlashStyle;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sends flash burst and flash clear packets to players.
 */
public final class FlashBlast {
    private FlashBlast() {
    }

    public static void broadcast(ServerLevel level, BlockPos pos, Direction facing, FlashStyle style) {
        // Defaults to 24 strobe ticks and a period of 3; both still go through the FlashPulse
        // clamps.
        broadcast(level, pos, facing, style, FlashPulse.STROBE_TICKS, FlashPulse.STROBE_PERIOD_TICKS);
    }

    public static void broadcast(ServerLevel level, BlockPos pos, Direction facing, FlashStyle style,
            int strobeTicks, int strobePeriod) {
        FlashBurstS2C burst = new FlashBurstS2C(
                pos.asLong(),
                (byte) facing.get3DDataValue(),
                style == FlashStyle.STROBE,
                level.getGameTime(),
                FlashPulse.clampStrobeTicks(strobeTicks),
                FlashPulse.clampStrobePeriod(strobePeriod));
        for (ServerPlayer player : level.players()) {
            Networking.send(player, burst);
        }
    }

    public static void clear(ServerLevel level, BlockPos pos) {
        FlashClearS2C clear = new FlashClearS2C(pos.asLong());
        for (ServerPlayer player : level.players()) {
            Networking.send(player, clear);
        }
    }

    public static void clearAll(MinecraftServer server) {
        // Carries Long.MIN_VALUE where clear carries a packed block position.
        FlashClearS2C clear = new FlashClearS2C(Long.MIN_VALUE);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            Networking.send(player, clear);
        }
    }
}
