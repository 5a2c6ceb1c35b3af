/* Stand-in for Minecraft's Player: a living entity with an inventory and a creative flag. */
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    private boolean creative;

    protected Player(UUID uuid, String name, Level level) {
        super(uuid, name, level);
    }

    public boolean isCreative() { return creative; }


    public Inventory getInventory() { return inventory; }
}
