/*
 * Mutable per-speaker settings whose public fields are read directly by SpeakerBus and SvcOutput.
 * normalize and copy bring the zone into canonical form through ShowGroup, and key builds the
 * string identity that layouts list as members.
 */
package com.draronor.techno.show;

import java.util.Objects;

public final class SpeakerSpec {
    public int id;
    public int x;
    public int y;
    public int z;
    public String dim = "minecraft:overworld";
    /** Empty/invalid means SpeakerBus.AUTO; valid values are A-Z. */
    public String zone = SpeakerBus.AUTO;
    public double range = 32.0;
    public double volume = 1.0;
    public boolean enabled = true;

    public SpeakerSpec() {}

    public SpeakerSpec(int id, int x, int y, int z, String dim) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.dim = dim;
    }

    public String key() {
        return key(dim, x, y, z);
    }

    public boolean hasExplicitZone() {
        return ShowGroup.isValid(zone);
    }

    public String zoneOrDefault() {
        return hasExplicitZone() ? ShowGroup.normalize(zone) : SpeakerBus.AUTO;
    }

    /**
     * Cycles through zones: no explicit zone gives "A", "Z" wraps back to AUTO, and any other
     * valid zone advances through ShowGroup.next.
     */
    public String nextZone() {
        if (!hasExplicitZone()) return String.valueOf(ShowGroup.FIRST);
        String current = ShowGroup.normalize(zone);
        return current.equals(String.valueOf(ShowGroup.LAST)) ? SpeakerBus.AUTO : ShowGroup.next(current);
    }

    /**
     * Repairs an entry in place; out-of-band range and volume values are pulled to the nearest
     * SpeakerBus bound.
     */
    public void normalize() {
        if (dim == null || dim.isBlank()) dim = "minecraft:overworld";
        zone = zoneOrDefault();
        range = SpeakerBus.clampRange(range);
        volume = SpeakerBus.clampVolume(volume);
    }

    /**
     * A null dim falls back to the overworld name, but a blank dim is kept as is.
     */
    public static String key(String dim, int x, int y, int z) {
        return (dim == null ? "minecraft:overworld" : dim) + "|" + x + "," + y + "," + z;
    }

    /**
     * The copy gets a normalized zone, but range, volume and dim exactly as stored.
     */
    public SpeakerSpec copy() {
        SpeakerSpec copy = new SpeakerSpec(id, x, y, z, dim);
        copy.zone = zoneOrDefault();
        copy.range = range;
        copy.volume = volume;
        copy.enabled = enabled;
        return copy;
    }

    /**
     * Dimensions are compared as exact strings, so a null dim never matches the overworld name.
     */
    public boolean samePosition(SpeakerSpec other) {
        return other != null && x == other.x && y == other.y && z == other.z
                && Objects.equals(dim, other.dim);
    }
}
