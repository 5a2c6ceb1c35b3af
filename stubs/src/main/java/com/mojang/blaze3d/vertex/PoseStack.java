/*
 * Stand-in for blaze3d's PoseStack: the stand-in game does not transform vertices, so the stack is
 * one identity pose that the renderers pass back to the vertex consumer.
 */
package com.mojang.blaze3d.vertex;

public class PoseStack {
    private final Pose pose = new Pose();

    public Pose last() { return pose; }

    public static final class Pose {}
}
