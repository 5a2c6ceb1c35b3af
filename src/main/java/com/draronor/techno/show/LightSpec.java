/*
 * Stores one light fixture's position and look, and converts its aim codes into a 3D beam
 * direction. Yaw is a 0..15 code in sectors of 22.5°. Pitch is a wheel value from 0 to 60 where 30
 * is level, and each step is 6°, so the wheel spans -180° to 180°. normalize moves stored specs
 * onto the current pitch scale before clamping, while key, copy and samePosition identify and
 * duplicate a light the same way LaserSpec does.
 */
package com.draronor.techno.show;

public final class LightSpec {
    /**
     * Degres par pas de molette, dans {@link #MIN_PITCH}..{@link #MAX_PITCH}.
     * La valeur {@link #PITCH_CENTER} regarde a l'horizontale, au-dela le faisceau
     * monte ({@code +PITCH_STEP_DEGREES} par pas) et en-deca il descend.
     */
    public static final int PITCH_STEP_DEGREES = 6;
    public static final int MIN_PITCH = 0;
    public static final int MAX_PITCH = 60;
    public static final int PITCH_CENTER = 30;
    /** Aim pitch par defaut d'un appareil cree. */
    public static final int PITCH_UP = 45;

    /** Echelle de molette courante. */
    public static final int PITCH_SCALE = 1;

    /** Decalage applique aux valeurs basses des appareils d'echelle anterieure a {@link #PITCH_SCALE}. */
    public static final int LEGACY_PITCH_OFFSET = 14;

    /**
     * Direction 3D (Minecraft XYZ) d'un faisceau pour le couple (yaw codé, aim pitch) :
     * yaw * 22,5° autour de +Y, inclinaison donnee par {@link #pitchDegrees(int)}.
     */
    public static double[] lensDirection(int yaw, int pitch) {
        // Example: yaw 4 gives 90°, so the horizontal part points along +X; the default pitch of
        // 45 gives 90° of tilt, so cosTilt is about 0 and the direction is roughly straight up (0,
        // 1, 0).
        double yawRad = Math.toRadians(Math.floorMod(yaw, 16) * 22.5);
        double tiltRad = Math.toRadians(pitchDegrees(pitch));
        double cosTilt = Math.cos(tiltRad);
        return new double[] { Math.sin(yawRad) * cosTilt, Math.sin(tiltRad), Math.cos(yawRad) * cosTilt };
    }

    /** Inclinaison (degres) de l'aim pitch borne : (valeur - PITCH_CENTER) * PITCH_STEP_DEGREES. */
    public static int pitchDegrees(int pitch) {
        // The wheel value is clamped first, so 70 acts as 60 (180°) and -5 acts as 0 (-180°).
        return (Math.max(MIN_PITCH, Math.min(MAX_PITCH, pitch)) - PITCH_CENTER) * PITCH_STEP_DEGREES;
    }
    public int        id;
    public int        x;
    public int        y;
    public int        z;
    public String     dim   = "minecraft:overworld";
    public String     group = "A";
    public int        color = 0;     // dye index (WHITE)
    /**
     * -1 means no custom colour; rgbValue then uses the dye colour.
     */
    public int        rgb   = -1;
    public String     mode  = "AUTO";
    public String     pattern = "FLASH";
    public boolean    rainbow = false;
    /** Code d'orientation (0..15) : direction horizontale du faisceau. */
    public int        aimYaw   = 0;
    /** Valeur de molette (MIN_PITCH..MAX_PITCH, PITCH_CENTER = horizontal) : inclinaison verticale du faisceau. */
    public int        aimPitch = PITCH_UP;
    /** Echelle de la molette ; absente ou inferieure a 1 = ancienne valeur, decalee de +{@link #LEGACY_PITCH_OFFSET} a la normalisation. */
    public Integer    pitchScale;
    /** Diffusion globale de la lumière du spot, en blocs. */
    public double     lightRadius = LightRange.DEFAULT_RADIUS;
    /** Multiplicateur d'éclat (0..{@link LightRange#MAX_INTENSITY}). */
    public double     lightIntensity = LightRange.DEFAULT_INTENSITY;

    public LightSpec() {}

    public LightSpec(int id, int x, int y, int z, String dim) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.dim = dim;
        this.aimPitch = PITCH_UP;
        // A spec built here is already on the current scale, so normalize will not shift its
        // pitch; the no-arg constructor leaves pitchScale null, which normalize treats as legacy.
        this.pitchScale = PITCH_SCALE;
    }

    public String key() {
        return LightSpec.key(this.dim, this.x, this.y, this.z);
    }

    public static String key(String dim, int x, int y, int z) {
        return (dim == null ? "minecraft:overworld" : dim) + "|" + x + "," + y + "," + z;
    }

    public String groupOrDefault() {
        return ShowGroup.normalize(this.group);
    }

    /** Pattern de rendu. */
    public Pattern patternValue() {
        return Pattern.byName(this.pattern);
    }

    /** Mode produit brut (AUTO/AUDIO/BPM). */
    public LightMode modeValue() {
        return LightMode.byName(this.mode);
    }

    /** Source effective. Auto suit la source du show (BPM -> BPM, TEMPS -> TIME, sinon AUDIO). */
    public String effectiveMode(String showSource) {
        return this.modeValue().resolve(showSource);
    }

    public int colorIndex() {
        return LightColor.clamp(this.color);
    }

    public int rgbValue() {
        // A custom rgb is masked to 24 bits, or else the dye colour is used; the default color 0
        // yields WHITE.
        return this.rgb >= 0 ? this.rgb & 0xFFFFFF : LightColor.byIndex(this.colorIndex()).rgb();
    }

    /**
     * Snaps color to the nearest dye whenever Rgb.clamp leaves a non-negative value.
     */
    public void setRgb(int rgb) {
        this.rgb = Rgb.clamp(rgb);
        if (this.rgb >= 0) this.color = LightColor.nearest(this.rgb).index();
    }

    /**
     * The legacy shift reads the raw aimPitch, so it has to run before the clamp; aimYaw wraps
     * with floorMod, so 17 becomes 1.
     */
    public void normalize() {
        if (this.dim == null || this.dim.isBlank()) this.dim = "minecraft:overworld";
        this.color = LightColor.clamp(this.color);
        this.rgb = Rgb.clamp(this.rgb);
        this.group = this.groupOrDefault();
        this.mode = this.modeValue().name();
        this.pattern = this.patternValue().name();
        this.aimYaw = Math.floorMod(this.aimYaw, 16);
        // Ancienne echelle (pitchScale absent ou < 1) : les valeurs basses sont decalees, puis l'echelle est mise a jour.
        boolean currentScale = this.pitchScale != null && this.pitchScale >= PITCH_SCALE;
        // Example: a legacy pitch of 20 becomes 34 and one of 40 stays 40; setting pitchScale
        // right afterwards makes the shift run only once.
        if (!currentScale) {
            if (this.aimPitch <= 32) this.aimPitch += LEGACY_PITCH_OFFSET;
            this.pitchScale = PITCH_SCALE;
        }
        // The clamp runs after the shift, so every stored value, legacy or current, ends in 0..60.
        this.aimPitch = Math.max(MIN_PITCH, Math.min(MAX_PITCH, this.aimPitch));
        this.lightRadius = LightRange.radius(this.lightRadius);
        this.lightIntensity = LightRange.intensity(this.lightIntensity);
    }

    /**
     * The constructor sets pitchScale to PITCH_SCALE, but the source's value overwrites it below,
     * so a copy of a legacy spec is still shifted on its next normalize.
     */
    public LightSpec copy() {
        LightSpec out = new LightSpec(this.id, this.x, this.y, this.z, this.dim);
        out.group = this.group;
        out.color = this.color;
        out.rgb = this.rgb;
        out.mode = this.mode;
        out.pattern = this.pattern;
        out.rainbow = this.rainbow;
        out.aimYaw = this.aimYaw;
        out.aimPitch = this.aimPitch;
        out.pitchScale = this.pitchScale;
        out.lightRadius = this.lightRadius;
        out.lightIntensity = this.lightIntensity;
        return out;
    }

    /**
     * Matches on block coordinates and dimension only; dim is compared with Objects.equals, so a
     * null dim never matches "minecraft:overworld" even though key treats the two as one.
     */
    public boolean samePosition(LightSpec other) {
        return other != null
                && this.x == other.x
                && this.y == other.y
                && this.z == other.z
                && java.util.Objects.equals(this.dim, other.dim);
    }
}
