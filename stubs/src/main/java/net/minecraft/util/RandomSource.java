/* Stand-in for Minecraft's RandomSource: only named as an updateShape parameter. */
package net.minecraft.util;

public interface RandomSource {}
