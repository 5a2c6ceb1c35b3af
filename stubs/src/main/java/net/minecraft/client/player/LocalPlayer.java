/* Stand-in for Minecraft's LocalPlayer: the client's player; the stand-in game keeps it where the server player is. */
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(UUID uuid, String name, ClientLevel level) {
        super(uuid, name, level);
    }
}
