/* Stand-in for Minecraft's OverlayTexture: the overlay coordinate that means no overlay. */
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    public static final int NO_OVERLAY = 0;

    private OverlayTexture() {}
}
