/*
 * Describes one fixed beam fixture as mutable public fields: position, dimension, group, colour as
 * a palette index or exact RGB, mode and pattern strings, facing and spread. The facing index maps
 * to fixed yaw and pitch values. normalize puts every field into its canonical form, copy
 * duplicates all fields, and key and samePosition identify the fixture by dimension and
 * coordinates.
 */
package com.draronor.techno.show;

import java.util.Objects;

/** A placed beam head facing one of 6 directions. */
public final class BeamSpec {
    public static final int FACING_COUNT = 6;

    public int id;
    public int x;
    public int y;
    public int z;
    public String dim = "minecraft:overworld";
    public String group = "A";
    public int color = 6;
    /** Exact RGB, 0-0xFFFFFF, or -1 to use {@link #color}. */
    public int rgb = -1;
    public String mode = "AUTO";
    public String pattern = "FLASH";
    /** Facing index, 0 to 5. */
    public int facing;
    public double spread = BeamSpread.DEFAULT_BEAM;
    public boolean enabled = true;

    public double lightRadius = 40.0;
    public double lightIntensity = 1.0;

    public BeamSpec() {
    }

    public BeamSpec(int id, int x, int y, int z, String dim, int facing) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.dim = dim;
        this.facing = facing;
    }

    public String key() {
        return key(dim, x, y, z);
    }

    public static String key(String dim, int x, int y, int z) {
        return (dim == null ? "minecraft:overworld" : dim) + "|" + x + "," + y + "," + z;
    }

    public String groupOrDefault() {
        return ShowGroup.normalize(group);
    }

    public Pattern patternValue() {
        return Pattern.byName(pattern);
    }

    public LightMode modeValue() {
        return LightMode.byName(mode);
    }

    public String effectiveMode(String mainMode) {
        return modeValue().resolve(mainMode);
    }

    public int colorIndex() {
        return LightColor.clamp(color);
    }

    public int rgbValue() {
        // Unlike AddonSpec, there is no per-kind default RGB: -1 always falls back to the palette
        // colour.
        return rgb >= 0 ? rgb & 0xFFFFFF : LightColor.byIndex(colorIndex()).rgb();
    }

    public void setRgb(int rgbValue) {
        this.rgb = Rgb.clamp(rgbValue);
        if (this.rgb >= 0) {
            this.color = LightColor.nearest(this.rgb).index();
        }
    }

    public int facingIndex() {
        // floorMod keeps any int in 0..5, so 7 gives 1 and -1 gives 5.
        return Math.floorMod(facing, FACING_COUNT);
    }

    public int diameterCm() {
        return BeamSpread.diameterCm(spread);
    }

    /** Yaw in degrees for the facing index. */
    public double yaw() {
        // Indexes 0, 1 and 4 all give yaw 0; for 0 and 1 the pitch of ±90 decides the direction.
        return switch (facingIndex()) {
            case 2 -> 180;
            case 3 -> 90;
            case 5 -> 270;
            default -> 0;
        };
    }

    public double pitch() {
        // Only indexes 0 and 1 tilt, to +90 and -90; the four others stay level.
        return switch (facingIndex()) {
            case 0 -> 90;
            case 1 -> -90;
            default -> 0;
        };
    }

    public boolean lit() {
        return enabled;
    }

    public void normalize() {
        if (dim == null || dim.isBlank()) {
            dim = "minecraft:overworld";
        }
        group = groupOrDefault();
        color = LightColor.clamp(color);
        rgb = Rgb.clamp(rgb);
        mode = modeValue().name();
        pattern = patternValue().name();
        facing = facingIndex();
        spread = BeamSpread.clamp(spread);
        lightRadius = LightRange.radius(lightRadius);
        lightIntensity = LightRange.intensity(lightIntensity);
    }

    public BeamSpec copy() {
        // Every field is copied; the strings are shared references, which is harmless because
        // String is immutable.
        BeamSpec copy = new BeamSpec(id, x, y, z, dim, facing);
        copy.group = group;
        copy.color = color;
        copy.rgb = rgb;
        copy.mode = mode;
        copy.pattern = pattern;
        copy.spread = spread;
        copy.enabled = enabled;
        copy.lightRadius = lightRadius;
        copy.lightIntensity = lightIntensity;
        return copy;
    }

    public boolean samePosition(BeamSpec other) {
        // dim is compared with Objects.equals, so a null dim only matches another null. key()
        // instead writes null as the overworld.
        return other != null && x == other.x && y == other.y && z == other.z && Objects.equals(dim, other.dim);
    }
}
