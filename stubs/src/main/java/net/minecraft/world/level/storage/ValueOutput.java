/* Stand-in for Minecraft's ValueOutput: typed writes of block-entity data. */
package net.minecraft.world.level.storage;

public interface ValueOutput {
    void putInt(String key, int value);

    void putBoolean(String key, boolean value);

    void putFloat(String key, float value);
}
