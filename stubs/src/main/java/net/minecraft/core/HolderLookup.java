/* Stand-in for Minecraft's HolderLookup: only its Provider type is named (getUpdateTag's argument). */
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {}
}
