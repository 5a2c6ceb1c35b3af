/* Stand-in for Minecraft's ModelFeatureRenderer: only its CrumblingOverlay (a block being broken) is named; the stand-in game passes none. */
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    public record CrumblingOverlay() {}
}
