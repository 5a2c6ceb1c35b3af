/*
 * Beam values a fixture exposes for rendering. By default, previous yaw and pitch equal the
 * current ones, and the light pool has radius 40 and intensity 1.
 */
package com.draronor.techno.block.entity;

/** Beam data shared by light fixtures for rendering. */
public interface BeamFixture {
    float beamYaw();
    float beamPitch();
    default float beamPrevYaw() { return beamYaw(); }
    default float beamPrevPitch() { return beamPitch(); }
    int beamRgb();
    float beamRange();
    float beamSpread();
    boolean beamActive();
    boolean beamStrobe();
    default float beamLightRadius() { return 40f; }
    default float beamLightIntensity() { return 1f; }
}
