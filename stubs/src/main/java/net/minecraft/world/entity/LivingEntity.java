/* Stand-in for Minecraft's LivingEntity: the entity that places a block (setPlacedBy). */
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(UUID uuid, String name, Level level) {
        super(uuid, name, level);
    }
}
