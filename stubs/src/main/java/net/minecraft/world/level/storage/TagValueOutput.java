/* Stand-in for Minecraft's TagValueOutput: a ValueOutput writing into a CompoundTag. */
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;

public record TagValueOutput(CompoundTag tag) implements ValueOutput {
    @Override
    public void putInt(String key, int value) { tag.putInt(key, value); }

    @Override
    public void putBoolean(String key, boolean value) { tag.putBoolean(key, value); }

    @Override
    public void putFloat(String key, float value) { tag.putFloat(key, value); }
}
