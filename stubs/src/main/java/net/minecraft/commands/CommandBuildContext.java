/* Stand-in for Minecraft's CommandBuildContext: handed to command registration; nothing is looked up in it here. */
package net.minecraft.commands;

public interface CommandBuildContext {}
