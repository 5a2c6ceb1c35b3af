/*
 * Stand-in for Minecraft's Camera: first person, at the local player's eyes (1.62 above the feet,
 * 1.27 when crouching), looking along the player's yaw and pitch (yaw 0 faces south, +Z; pitch 90
 * looks down), with a 70 degree vertical field of view.
 */
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public class Camera {
    private final Minecraft minecraft;

    public Camera(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Vec3 position() {
        if (minecraft.player == null) return new Vec3(0, 0, 0);
        return minecraft.player.position().add(0, minecraft.player.isShiftKeyDown() ? 1.27 : 1.62, 0);
    }

    public Vector3fc forwardVector() {
        double yaw = yaw(), pitch = pitch();
        return new Vector3f((float) (-Math.sin(yaw) * Math.cos(pitch)), (float) -Math.sin(pitch),
                (float) (Math.cos(yaw) * Math.cos(pitch)));
    }

    public Vector3fc leftVector() {
        return new Vector3f((float) Math.cos(yaw()), 0, (float) Math.sin(yaw()));
    }

    public Vector3fc upVector() {
        return new Vector3f(forwardVector()).cross(leftVector());
    }

    public double getFov() { return 70.0; }

    private double yaw() { return minecraft.player == null ? 0 : Math.toRadians(minecraft.player.getYRot()); }

    private double pitch() { return minecraft.player == null ? 0 : Math.toRadians(minecraft.player.getXRot()); }
}
