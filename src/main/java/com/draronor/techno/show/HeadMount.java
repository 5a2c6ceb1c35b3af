/*
 * Models how a fixture head is mounted and converts pitch between the head's own frame and the
 * world frame. UP and DOWN work from their base pitch of 90 or -90 degrees, and CENTER passes
 * pitch through unchanged.
 */
package com.draronor.techno.show;

public enum HeadMount {
    CENTER(0.0, "Center"),
    UP(90.0, "Up"),
    DOWN(-90.0, "Down");

    public static final HeadMount[] VALUES = HeadMount.values();
    private final double basePitch;
    private final java.lang.String label;

    private HeadMount(double basePitch, java.lang.String label) {
        this.basePitch = basePitch;
        this.label = label;
    }

    public double basePitch() {
        return this.basePitch;
    }

    public java.lang.String label() {
        return this.label;
    }

    /**
     * Example: UP with a local pitch of 30 gives 90 - 30 = 60, and DOWN with 30 gives -90 + 30 =
     * -60.
     */
    public double worldPitch(double pitch) {
        double result;
        switch (this) {
            case UP: {
                result = this.basePitch - pitch;
                break;
            }
            case DOWN: {
                result = this.basePitch + pitch;
                break;
            }
            default: {
                result = pitch;
            }
        }
        return result;
    }

    /**
     * Reverses worldPitch. UP is its own inverse (90 - 60 = 30), and DOWN subtracts the base, so
     * -60 maps back to 30.
     */
    public double localPitch(double pitch) {
        double result;
        switch (this) {
            case UP: {
                result = this.basePitch - pitch;
                break;
            }
            case DOWN: {
                result = pitch - this.basePitch;
                break;
            }
            default: {
                result = pitch;
            }
        }
        return result;
    }

    /**
     * Only the exact enum name matches, after trimming and upper-casing; labels are not accepted,
     * and null or unknown names give CENTER.
     */
    public static HeadMount byName(java.lang.String name) {
        if (name == null) {
            return CENTER;
        }
        java.lang.String value = name.trim().toUpperCase(java.util.Locale.ROOT);
        for (HeadMount mount : VALUES) {
            if (!mount.name().equals(value)) continue;
            return mount;
        }
        return CENTER;
    }

    /**
     * Returns the lower-case enum name, which byName reads back.
     */
    public java.lang.String key() {
        return this.name().toLowerCase(java.util.Locale.ROOT);
    }
}
