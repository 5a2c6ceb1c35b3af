/*
 * Stand-in for Minecraft's Registry: values kept by id in registration order. Registering an id
 * twice throws, as the game refuses it.
 */
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> ids = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        registry.put(key.identifier(), value);
        return value;
    }

    public static <T> T register(Registry<? super T> registry, Identifier id, T value) {
        registry.put(id, value);
        return value;
    }

    private void put(Identifier id, T value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Id deja enregistre dans " + key.identifier() + ": " + id);
        byId.put(id, value);
        // A value registered under a second id is accepted, getKey then giving the later id; the
        // game throws instead.
        ids.put(value, id);
    }

    public T getValue(Identifier id) { return byId.get(id); }

    public Identifier getKey(T value) { return ids.get(value); }

    public Set<Identifier> keySet() { return byId.keySet(); }
}
