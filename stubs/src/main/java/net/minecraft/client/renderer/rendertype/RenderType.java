/* Stand-in for Minecraft's RenderType: a named way of drawing geometry. */
package net.minecraft.client.renderer.rendertype;

public class RenderType {
    private final String name;

    RenderType(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
