/*
 * Stand-in for Minecraft's ServerPlayer: a connected player. Chat and overlay messages are printed
 * ("[chat] ...", "[overlay] ..."); its permission level decides its rights (level 2 and up are
 * gamemasters).
 */
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    private final MinecraftServer server;
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name, int permissionLevel) {
        super(uuid, name, level);
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    @Override
    public ServerLevel level() { return (ServerLevel) super.level(); }

    public MinecraftServer getServer() { return server; }

    public void sendSystemMessage(Component message) { System.out.println("[chat] " + message.getString()); }

    public void sendOverlayMessage(Component message) { System.out.println("[overlay] " + message.getString()); }

    public PermissionSet permissions() { return permission -> permissionLevel >= permission.level(); }

    public int permissionLevel() { return permissionLevel; }

    public void setPermissionLevel(int level) { permissionLevel = level; }
}
