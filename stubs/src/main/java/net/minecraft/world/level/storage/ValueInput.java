/* Stand-in for Minecraft's ValueInput: typed reads with a fallback, over saved block-entity data. */
package net.minecraft.world.level.storage;

public interface ValueInput {
    int getIntOr(String key, int fallback);

    boolean getBooleanOr(String key, boolean fallback);

    float getFloatOr(String key, float fallback);
}
