/* Stand-in for Minecraft's DeltaTracker: the frame timing handed to HUD layers (the mod's layers do not read it). */
package net.minecraft.client;

public interface DeltaTracker {}
