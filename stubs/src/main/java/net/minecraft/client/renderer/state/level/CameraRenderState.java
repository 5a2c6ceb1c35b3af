/* Stand-in for Minecraft's CameraRenderState: the camera's per-frame state handed to submit (the mod's renderers do not read it). */
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {}
