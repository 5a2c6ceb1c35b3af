/* Stand-in for Minecraft's ModelFeatureRenderer: only its CrumblingOverlay (block breaking progress) is named. */
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    public record CrumblingOverlay(int progress) {}
}
