/*
 * Holds a mutable attack-hold-release shape and maps progress through a beat to a 0..1 level. The
 * three shares are relative, so they need not sum to 1.
 */
package com.draronor.techno.show;

public final class FxEnvelope {
    public double attack = 0.05D;
    public double hold = 0.55D;
    public double release = 0.40D;
    public String easing = "LINEAR";

    public FxEnvelope() {
    }

    public FxEnvelope(double attack, double hold, double release, String easing) {
        this.attack = attack;
        this.hold = hold;
        this.release = release;
        this.easing = easing;
    }

    public FxEnvelope copy() {
        return new FxEnvelope(attack, hold, release, easing);
    }

    public FxEasing easingValue() {
        return FxEasing.byName(easing);
    }

    /**
     * Progress is scaled by the summed shares. With the defaults (sum 1.0), progress 0.3 falls in
     * the hold and gives 1, and progress 0.8 is halfway through the release. A zero sum gives a
     * constant 1, and a zero release holds 1 to the end.
     */
    public double level(double progress) {
        double attackShare = clamp01(attack);
        double holdShare = clamp01(hold);
        double releaseShare = clamp01(release);
        double sum = attackShare + holdShare + releaseShare;
        if (sum <= 0.0001D) {
            return 1.0D;
        }
        double value = clamp01(progress) * sum;
        FxEasing easing = easingValue();
        if (value < attackShare) {
            return easing.apply(value / attackShare);
        }
        if (value < attackShare + holdShare || releaseShare <= 0.0D) {
            return 1.0D;
        }
        return 1.0D - easing.apply((value - attackShare - holdShare) / releaseShare);
    }

    /**
     * Clamps the shares in place. If all three are zero it becomes a pure hold, and easing is
     * rewritten to the name byName resolves to.
     */
    public void normalize() {
        attack = clamp01(attack);
        hold = clamp01(hold);
        release = clamp01(release);
        if (attack + hold + release <= 0.0001D) {
            attack = 0.0D;
            hold = 1.0D;
            release = 0.0D;
        }
        easing = easingValue().name();
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
