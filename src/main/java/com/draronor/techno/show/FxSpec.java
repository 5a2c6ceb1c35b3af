/*
 * Holds one timeline effect's settings, where an empty string, -1 or 0 marks a field as unset, so
 * that mergeFrom can lay a partial spec over a full one field by field. normalize maps the string
 * fields onto their enum names and clamps set numbers into range. It leaves every unset marker in
 * place, so a normalized spec can still act as a partial overlay. The two methods are independent,
 * and neither one calls the other.
 */
package com.draronor.techno.show;

/**
 * Détail d'un effet de timeline. Lors d'une fusion, seuls les champs
 * renseignés de la source écrasent ceux de la cible.
 */
public final class FxSpec {
    public java.lang.String     effect = "";
    public java.lang.String     palette = "";
    /**
     * -1 means no explicit colour; mergeFrom copies only values of 0 or more.
     */
    public int                  rgb = -1;
    public java.lang.String     subdivision = "";
    public java.lang.String     direction = "";
    /**
     * A negative value means unset for dimmer, strobe, fadeIn, fadeOut and phase; once set,
     * normalize holds each of them to 0..1.
     */
    public double               dimmer = -1.0;
    public double               strobe = -1.0;
    public double               fadeIn = -1.0;
    public double               fadeOut = -1.0;
    /**
     * Unlike the other numbers, 0 is the unset marker here, and a set speed is held to 0.25..4.
     */
    public double               speed = 0.0;
    public double               phase = -1.0;
    /**
     * 0 means unset; a set length is held to 1..8.
     */
    public int                  length = 0;
    public java.lang.String     easing = "";
    public FxEnvelope           envelope;

    public boolean hasEffect() {
        return this.effect != null && !this.effect.isBlank();
    }

    /**
     * A field is taken from other only when other holds a real value, so a spec left at its
     * defaults changes nothing. Example: other.dimmer = -1 keeps this.dimmer, while other.dimmer =
     * 0 overwrites it with 0.
     */
    public void mergeFrom(FxSpec other) {
        if (other == null) return;
        if (other.hasEffect()) this.effect = other.effect;
        if (other.palette != null && !other.palette.isBlank()) this.palette = other.palette;
        if (other.rgb >= 0) this.rgb = other.rgb;
        if (other.subdivision != null && !other.subdivision.isBlank()) this.subdivision = other.subdivision;
        if (other.direction != null && !other.direction.isBlank()) this.direction = other.direction;
        if (other.dimmer >= 0.0) this.dimmer = other.dimmer;
        if (other.strobe >= 0.0) this.strobe = other.strobe;
        if (other.fadeIn >= 0.0) this.fadeIn = other.fadeIn;
        if (other.fadeOut >= 0.0) this.fadeOut = other.fadeOut;
        if (other.speed > 0.0) this.speed = other.speed;
        if (other.phase >= 0.0) this.phase = other.phase;
        if (other.length > 0) this.length = other.length;
        if (other.easing != null && !other.easing.isBlank()) this.easing = other.easing;
        // Takes the envelope through copy() rather than keeping other's reference.
        if (other.envelope != null) this.envelope = other.envelope.copy();
    }

    /**
     * String fields are resolved through their byName lookups and stored as the enum name; blank
     * effect, subdivision, direction and easing values stay blank.
     */
    public void normalize() {
        if (this.effect == null) this.effect = "";
        else if (!this.effect.isBlank()) this.effect = Pattern.byName(this.effect).name();
        if (this.palette == null) this.palette = "";
        else {
            // A palette that the lookup returns as null is cleared to an empty string rather than
            // kept.
            FxPalette palette = FxPalette.byName(this.palette);
            this.palette = palette == null ? "" : palette.name();
        }
        this.rgb = Rgb.clamp(this.rgb);
        if (this.subdivision == null) this.subdivision = "";
        else if (!this.subdivision.isBlank()) this.subdivision = FxSubdivision.byName(this.subdivision).name();
        if (this.direction == null) this.direction = "";
        else if (!this.direction.isBlank()) this.direction = FxDirection.byName(this.direction).name();
        if (this.easing == null) this.easing = "";
        else if (!this.easing.isBlank()) this.easing = FxEasing.byName(this.easing).name();
        if (this.dimmer >= 0.0) this.dimmer = clamp01(this.dimmer);
        if (this.strobe >= 0.0) this.strobe = clamp01(this.strobe);
        if (this.fadeIn >= 0.0) this.fadeIn = clamp01(this.fadeIn);
        if (this.fadeOut >= 0.0) this.fadeOut = clamp01(this.fadeOut);
        // Example: speed 6 becomes 4, speed 0.1 becomes 0.25, and speed 0 stays unset.
        if (this.speed > 0.0) this.speed = Math.max(0.25, Math.min(4.0, this.speed));
        if (this.phase >= 0.0) this.phase = Math.max(0.0, Math.min(1.0, this.phase));
        // Example: a length of 12 becomes 8.
        if (this.length > 0) this.length = Math.max(1, Math.min(8, this.length));
        if (this.envelope != null) this.envelope.normalize();
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
