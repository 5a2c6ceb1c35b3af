/*
 * Mutable settings record for one moving-head fixture: world position and dimension, group,
 * colour, mode, beam pattern, base orientation, mount, beam range and spread, and emitted light.
 * Fields are public and unchecked until normalize() clamps or canonicalises each one through the
 * show helper classes; the *Value accessors parse stored names on demand. key() and samePosition
 * identify a fixture by dimension and block position rather than by id. copy() duplicates every
 * field into a new, independent instance.
 */
package com.draronor.techno.show;

import java.util.Objects;

public final class MovingHeadSpec {
    public int id;
    public int x;
    public int y;
    public int z;
    public String dim = "minecraft:overworld";
    public String group = "A";
    public int color = 14;
    /**
     * -1 means no custom RGB, so rgbValue falls back to the palette colour selected by color.
     */
    public int rgb = -1;
    public String mode = "AUTO";
    public String pattern = "SWEEP";
    /** Orientation de base (0..15). */
    public int baseYaw = 0;
    public String mount = HeadMount.CENTER.name();
    public double range = BeamRange.DEFAULT_MOVING_HEAD;
    public double spread = BeamSpread.DEFAULT_MOVING_HEAD;
    public boolean enabled = true;
    public boolean rainbow = false;
    public double lightRadius = LightRange.DEFAULT_RADIUS;
    public double lightIntensity = LightRange.DEFAULT_INTENSITY;

    public MovingHeadSpec() {}

    public MovingHeadSpec(int id, int x, int y, int z, String dim, int baseYaw) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.dim = dim;
        this.baseYaw = baseYaw;
    }

    public String key() { return key(dim, x, y, z); }

    public static String key(String dim, int x, int y, int z) {
        // A null dimension is keyed as the overworld. For example, dim null at 10,64,-3 gives
        // "minecraft:overworld|10,64,-3".
        return (dim == null ? "minecraft:overworld" : dim) + "|" + x + "," + y + "," + z;
    }

    public String groupOrDefault() { return ShowGroup.normalize(group); }

    public BeamPattern patternValue() { return BeamPattern.byName(pattern); }

    public HeadMount mountValue() { return HeadMount.byName(mount); }

    public LightMode modeValue() { return LightMode.byName(mode); }

    public String effectiveMode(String globalMode) { return modeValue().resolve(globalMode); }

    public int colorIndex() { return LightColor.clamp(color); }

    /**
     * A custom RGB is masked to its low 24 bits; otherwise the palette entry for the clamped
     * colour index supplies the value.
     */
    public int rgbValue() { return rgb >= 0 ? rgb & 0xFFFFFF : LightColor.byIndex(colorIndex()).rgb(); }

    public void setRgb(int value) {
        rgb = Rgb.clamp(value);
        // When the clamped value is a real RGB, the palette index follows it to the nearest
        // palette colour, so code reading color stays consistent with rgb.
        if (rgb >= 0) color = LightColor.nearest(rgb).index();
    }

    public int diameterCm() { return BeamSpread.diameterCm(spread); }

    public void normalize() {
        if (dim == null || dim.isBlank()) dim = "minecraft:overworld";
        group = groupOrDefault();
        color = LightColor.clamp(color);
        rgb = Rgb.clamp(rgb);
        mode = modeValue().name();
        pattern = patternValue().name();
        // floorMod keeps the yaw in 0..15 even for negative input: -1 becomes 15 and 17 becomes 1.
        baseYaw = Math.floorMod(baseYaw, 16);
        mount = mountValue().name();
        range = BeamRange.clamp(range);
        spread = BeamSpread.clamp(spread);
        lightRadius = LightRange.radius(lightRadius);
        lightIntensity = LightRange.intensity(lightIntensity);
    }

    public MovingHeadSpec copy() {
        MovingHeadSpec copy = new MovingHeadSpec(id, x, y, z, dim, baseYaw);
        copy.group = group;
        copy.color = color;
        copy.rgb = rgb;
        copy.mode = mode;
        copy.pattern = pattern;
        copy.mount = mount;
        copy.range = range;
        copy.spread = spread;
        copy.enabled = enabled;
        copy.rainbow = rainbow;
        copy.lightRadius = lightRadius;
        copy.lightIntensity = lightIntensity;
        return copy;
    }

    public boolean samePosition(MovingHeadSpec other) {
        // The id is ignored. Dimensions are compared as stored, so two null dimensions count as
        // equal.
        return other != null && x == other.x && y == other.y && z == other.z && Objects.equals(dim, other.dim);
    }
}
