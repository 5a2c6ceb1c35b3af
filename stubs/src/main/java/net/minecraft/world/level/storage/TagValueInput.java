/* Stand-in for Minecraft's TagValueInput: a ValueInput reading a CompoundTag (a missing or mistyped key gives the fallback). */
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

public record TagValueInput(CompoundTag tag) implements ValueInput {
    @Override
    public int getIntOr(String key, int fallback) {
        return tag.get(key) instanceof Integer v ? v : fallback;
    }

    @Override
    public boolean getBooleanOr(String key, boolean fallback) {
        return tag.get(key) instanceof Boolean v ? v : fallback;
    }

    @Override
    public float getFloatOr(String key, float fallback) {
        return tag.get(key) instanceof Float v ? v : fallback;
    }
}
