/* Stand-in for Minecraft's CompoundTag: named values (int, boolean, float) kept in key order. */
package net.minecraft.nbt;

import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

public class CompoundTag {
    private final Map<String, Object> values = new TreeMap<>();

    public void putInt(String key, int value) { values.put(key, value); }

    public void putBoolean(String key, boolean value) { values.put(key, value); }

    public void putFloat(String key, float value) { values.put(key, value); }

    /** The stored value, or null; read by the stand-in ValueInput. */
    public Object get(String key) { return values.get(key); }

    public boolean isEmpty() { return values.isEmpty(); }

    @Override
    public String toString() {
        StringJoiner out = new StringJoiner(",", "{", "}");
        values.forEach((k, v) -> out.add(k + ":" + (v instanceof Float ? v + "f" : v)));
        return out.toString();
    }
}
