/* Stand-in for Minecraft's GameRenderer: only its main camera is used. */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private final Camera camera;

    public GameRenderer(Minecraft minecraft) {
        this.camera = new Camera(minecraft);
    }

    public Camera getMainCamera() { return camera; }
}
