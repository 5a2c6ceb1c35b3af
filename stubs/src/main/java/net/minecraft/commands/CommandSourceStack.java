/*
 * Stand-in for Minecraft's CommandSourceStack: who runs a command, a player or the server console,
 * with a permission level. Replies to a player go to its chat; console replies print as
 * "[console] ..."; failures print as "[erreur] ...".
 */
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("Un joueur est requis pour cette commande");
        return player;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        if (player != null) player.sendSystemMessage(message.get());
        else System.out.println("[console] " + message.get().getString());
    }

    public void sendFailure(Component message) {
        System.out.println("[erreur] " + message.getString());
    }

    public MinecraftServer getServer() { return server; }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
}
