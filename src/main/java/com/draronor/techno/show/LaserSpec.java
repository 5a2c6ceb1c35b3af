/*
 * Stores one laser fixture's position and settings in mutable fields, keeping the raw strings and
 * ints until normalize maps them onto enum names and clamped ranges. key and samePosition identify
 * a laser by its dimension and block coordinates. The *Value accessors parse the raw fields on
 * every call, and copy duplicates every field into a new instance.
 */
package com.draronor.techno.show;

public final class LaserSpec {
    public int            id;
    public int            x;
    public int            y;
    public int            z;
    public java.lang.String dim     = "minecraft:overworld";
    public java.lang.String group   = "A";
    public int            color     = 14; // dye index
    /**
     * -1 means no custom colour, and rgbValue then falls back to the dye colour in color.
     */
    public int            rgb       = -1;
    public java.lang.String mode    = "AUTO";
    public java.lang.String pattern = "SWEEP";
    /**
     * normalize wraps this with floorMod, so -1 becomes 15.
     */
    public int            baseYaw   = 0;  // 0..15
    public double         range     = BeamRange.DEFAULT_LASER;
    /** Diamètre de faisceau. */
    public double         spread    = BeamSpread.DEFAULT_LASER;
    public boolean        enabled   = true;
    public boolean        rainbow   = false;
    /** Diffusion globale de la lumière du laser, en blocs. */
    public double         lightRadius = LightRange.DEFAULT_RADIUS;
    /** Multiplicateur d'éclat (0..2). */
    public double         lightIntensity = LightRange.DEFAULT_INTENSITY;

    public LaserSpec() {}

    public LaserSpec(int id, int x, int y, int z, java.lang.String dim, int baseYaw) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.dim = dim;
        this.baseYaw = baseYaw;
    }

    public java.lang.String key() {
        return LaserSpec.key(this.dim, this.x, this.y, this.z);
    }

    public static java.lang.String key(java.lang.String dim, int x, int y, int z) {
        // A null dimension is keyed as the overworld, so null and "minecraft:overworld" produce
        // the same key even though samePosition tells them apart.
        return (dim == null ? "minecraft:overworld" : dim) + "|" + x + "," + y + "," + z;
    }

    public java.lang.String groupOrDefault() { return ShowGroup.normalize(this.group); }

    public BeamPattern patternValue() { return BeamPattern.byName(this.pattern); }
    public LightMode modeValue() { return LightMode.byName(this.mode); }
    public java.lang.String effectiveMode(java.lang.String showMode) { return this.modeValue().resolve(showMode); }
    public int colorIndex() { return LightColor.clamp(this.color); }
    /**
     * A custom rgb is masked to its low 24 bits; otherwise the clamped dye index is looked up,
     * e.g. color 14 gives RED's 11546150.
     */
    public int rgbValue() { return this.rgb >= 0 ? this.rgb & 0xFFFFFF : LightColor.byIndex(this.colorIndex()).rgb(); }
    /**
     * Keeps color in step with a custom rgb by snapping to the nearest dye; a negative result from
     * Rgb.clamp leaves color unchanged.
     */
    public void setRgb(int rgb) {
        this.rgb = Rgb.clamp(rgb);
        if (this.rgb >= 0) this.color = LightColor.nearest(this.rgb).index();
    }

    /** Diamètre physique en centimètres. */
    public int diameterCm() { return BeamSpread.diameterCm(this.spread); }

    /**
     * Rewrites every field in place into canonical form; mode and pattern become the name their
     * byName lookup resolves to, so an unknown mode becomes AUTO.
     */
    public void normalize() {
        if (this.dim == null || this.dim.isBlank()) this.dim = "minecraft:overworld";
        this.group = this.groupOrDefault();
        this.color = LightColor.clamp(this.color);
        this.rgb = Rgb.clamp(this.rgb);
        this.mode = this.modeValue().name();
        this.pattern = this.patternValue().name();
        this.baseYaw = Math.floorMod(this.baseYaw, 16);
        this.range = BeamRange.clamp(this.range);
        this.spread = BeamSpread.clamp(this.spread);
        this.lightRadius = LightRange.radius(this.lightRadius);
        this.lightIntensity = LightRange.intensity(this.lightIntensity);
    }

    /**
     * dim and baseYaw pass through the constructor and the rest are set afterwards, so any field
     * added to the class has to be listed here as well.
     */
    public LaserSpec copy() {
        LaserSpec out = new LaserSpec(this.id, this.x, this.y, this.z, this.dim, this.baseYaw);
        out.group = this.group;
        out.color = this.color;
        out.rgb = this.rgb;
        out.mode = this.mode;
        out.pattern = this.pattern;
        out.range = this.range;
        out.spread = this.spread;
        out.enabled = this.enabled;
        out.rainbow = this.rainbow;
        out.lightRadius = this.lightRadius;
        out.lightIntensity = this.lightIntensity;
        return out;
    }

    /**
     * Compares dim with Objects.equals, so two null dims match but null and "minecraft:overworld"
     * do not.
     */
    public boolean samePosition(LaserSpec other) {
        return other != null
                && this.x == other.x
                && this.y == other.y
                && this.z == other.z
                && java.util.Objects.equals(this.dim, other.dim);
    }
}
