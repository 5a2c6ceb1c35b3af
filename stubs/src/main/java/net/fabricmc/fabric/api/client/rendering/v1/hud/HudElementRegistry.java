/* Stand-in for Fabric's HudElementRegistry: HUD layers by id, drawn in the order they were added. */
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {}

    public static synchronized void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) throw new IllegalArgumentException("Couche HUD deja ajoutee: " + id);
    }

    public static synchronized Map<Identifier, HudElement> elements() { return new LinkedHashMap<>(ELEMENTS); }
}
