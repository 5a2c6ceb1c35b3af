/* Stand-in for Minecraft's Entity: identity, name, level, position, view angles and crouching. */
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final UUID uuid;
    private final String name;
    private Level level;
    private Vec3 position = new Vec3(0, 0, 0);
    private float yRot;
    private float xRot;
    private boolean shiftKeyDown;

    protected Entity(UUID uuid, String name, Level level) {
        this.uuid = uuid;
        this.name = name;
        this.level = level;
    }

    public UUID getUUID() { return uuid; }

    public Component getName() { return Component.literal(name); }

    public Level level() { return level; }

    public BlockPos blockPosition() { return BlockPos.containing(position); }

    public boolean isShiftKeyDown() { return shiftKeyDown; }

    public Vec3 position() { return position; }

    public float getYRot() { return yRot; }

    public float getXRot() { return xRot; }

    /** Moves the entity (the stand-in game's tp). */
    public void moveTo(Level level, Vec3 position, float yRot, float xRot) {
        // Unlike the game's moveTo, which keeps the level, this also sets it.
        this.level = level;
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
}
