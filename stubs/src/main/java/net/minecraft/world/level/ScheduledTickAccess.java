/* Stand-in for Minecraft's ScheduledTickAccess: only named as an updateShape parameter. */
package net.minecraft.world.level;

public interface ScheduledTickAccess {}
