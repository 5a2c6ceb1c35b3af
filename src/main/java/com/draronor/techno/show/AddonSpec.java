/*
 * Holds one placed add-on as mutable public fields: position, dimension, type key and show
 * settings stored as strings and ints. The typed views (kind, patternValue, modeValue, colorIndex)
 * resolve those strings again on every call and fall back when a value is unknown. The position
 * constructor seeds colour, RGB, range, spread, speed and pattern from the kind's defaults.
 * normalize rewrites every field into its canonical form and valid range.
 */
package com.draronor.techno.show;

import java.util.Set;

/** One decorative light add-on placed in the world. */
public final class AddonSpec {
    public static final int MIN_SPEED = 1;
    public static final int MAX_SPEED = 20;

    public int id;
    public int x;
    public int y;
    public int z;
    public String dim = "minecraft:overworld";
    public String type = "wash_light";
    public String group = "A";
    public int color = 3;
    public int rgb = -1;
    public String mode = "AUTO";
    public String pattern = "FLASH";
    public boolean rainbow;
    public boolean enabled = true;

    public int speed = MIN_SPEED;
    public double range;
    public double spread;

    public AddonSpec() {
    }

    public AddonSpec(int id, int x, int y, int z, String dim, String type) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.dim = dim;
        this.type = type;
        AddonKind kind = AddonKind.byKey(type);
        this.color = kind.defaultColor();
        this.rgb = kind.defaultRgb();
        this.range = kind.defaultRange();
        this.spread = kind.defaultSpread();
        // Kinds whose default speed is 0 still start at MIN_SPEED, which is 1.
        this.speed = Math.max(MIN_SPEED, kind.defaultSpeed());
        // Only EXIT starts with pattern OFF; every other kind starts as FLASH.
        this.pattern = kind == AddonKind.EXIT ? "OFF" : "FLASH";
    }

    /**
     * These are field initialisers even though they sit after the constructors, so they run before
     * either constructor body.
     */
    public double lightRadius = LightRange.DEFAULT_RADIUS;
    public double lightIntensity = LightRange.DEFAULT_INTENSITY;

    public String key() {
        return key(dim, x, y, z);
    }

    public static String key(String dim, int x, int y, int z) {
        // Same dim|x,y,z format as BeamSpec.key, for example "minecraft:overworld|10,64,-3". A
        // null dim is written as the overworld.
        return (dim == null ? "minecraft:overworld" : dim) + "|" + x + "," + y + "," + z;
    }

    /** Lowest id from 1 to 999 not in use; 999 when all are taken. */
    public static int freeId(Set<Integer> used) {
        for (int id = 1; id <= 999; id++) {
            if (!used.contains(id)) {
                return id;
            }
        }
        return 999;
    }

    public AddonKind kind() {
        return AddonKind.byKey(type);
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
        if (rgb >= 0) {
            return rgb & 0xFFFFFF;
        }
        AddonKind kind = kind();
        // The kind's exact RGB only applies while the palette colour is still the kind's default.
        // For example, a UV lamp with rgb -1 and color 10 returns the kind's RGB, but with color 4
        // it returns palette entry 4.
        if (kind.defaultRgb() >= 0 && colorIndex() == kind.defaultColor()) {
            return kind.defaultRgb() & 0xFFFFFF;
        }
        return LightColor.byIndex(colorIndex()).rgb();
    }

    public void setRgb(int rgbValue) {
        // When the stored value is non-negative, color is snapped to the nearest palette entry so
        // that the index and the RGB agree. Otherwise color is left as it was.
        this.rgb = Rgb.clamp(rgbValue);
        if (this.rgb >= 0) {
            this.color = LightColor.nearest(this.rgb).index();
        }
    }

    public int diameterCm() {
        return BeamSpread.diameterCm(spread);
    }

    public double rangeValue() {
        AddonKind kind = kind();
        // A range of zero or less means the kind default. The result is then held to 2..48, so a
        // stored 60 reads as 48.
        double value = range > 0 ? range : kind.defaultRange();
        return Math.max(2.0, Math.min(48.0, value));
    }

    public void normalize() {
        if (dim == null || dim.isBlank()) {
            dim = "minecraft:overworld";
        }
        // byKey's fallback turns an unknown type into "wash_light", and an enum name such as "UV"
        // becomes its key "uv_lamp".
        type = kind().key();
        group = groupOrDefault();
        color = LightColor.clamp(color);
        rgb = Rgb.clamp(rgb);
        mode = modeValue().name();
        pattern = patternValue().name();
        // Resolved after type has been rewritten, so the defaults below come from the canonical
        // kind.
        AddonKind kind = kind();
        // Zero or negative range and spread are replaced by the kind's defaults before clamping,
        // rather than being clamped up to the minimum.
        if (range <= 0) {
            range = kind.defaultRange();
        }
        range = Math.max(2.0, Math.min(48.0, range));
        if (spread <= 0) {
            spread = kind.defaultSpread();
        }
        spread = BeamSpread.clamp(spread);
        speed = Math.max(MIN_SPEED, Math.min(MAX_SPEED, speed));
        lightRadius = LightRange.radius(lightRadius);
        lightIntensity = LightRange.intensity(lightIntensity);
    }
}
