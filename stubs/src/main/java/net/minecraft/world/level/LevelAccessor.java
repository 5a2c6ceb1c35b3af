/* Stand-in for Minecraft's LevelAccessor: a level as block destroy hooks receive it. */
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {}
