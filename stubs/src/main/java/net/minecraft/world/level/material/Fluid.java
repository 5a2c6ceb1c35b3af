/* Stand-in for Minecraft's Fluid: a fluid type (the stand-in world has none). */
package net.minecraft.world.level.material;

public abstract class Fluid {}
