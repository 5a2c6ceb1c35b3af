/*
 * Describes one flash display at a block position, with its group name, trigger mode, style, beat
 * interval, strobe timing and light settings. Mode and style are stored as text and parsed on read
 * through FlashMode and FlashStyle, so normalize rewrites them to canonical names and clamps the
 * numbers into range. Each tick, liveMode picks the effective trigger from the global and playlist
 * settings, and firesOn combines it with the beat and kick signals into a fire decision.
 */
package com.draronor.techno.show;

/**
 * Un BlockDisplay flash partagé. Pas un subset : des flashes individuels
 * assignables individuellement ou en "groupe" (field {@link #group}, juste
 * un attribut). Chaque flash a son propre mode / style / intervalle ; le
 * groupe regroupe 2+ flashes pour les gérer d'un coup.
 */
public final class FlashSpec {

    public static final int MIN_BEATS = 1;
    public static final int MAX_BEATS = 32;

    public int id;
    public int x;
    public int y;
    public int z;
    public String dim = "minecraft:overworld";
    /** Nom libre du groupe (par défaut "A"), géré en bloc par FlashGroup. */
    public String group = "A";

    /** Un parmi {@link FlashMode#name()}. */
    public String mode = FlashMode.MANUAL.name();
    /** BPM : déclenche à chaque N temps (1 = chaque temps). */
    public int intervalBeats = 4;
    /** Un parmi {@link FlashStyle#name()}. */
    public String style = FlashStyle.FLASH.name();

    /** Durée du strobe, en ticks, indépendante du BPM. */
    public int strobeTicks = FlashPulse.STROBE_TICKS;
    /** Spacing entre deux bursts lumineux : 2 = 10/s, 3 = 6,7/s, etc. */
    public int strobePeriod = FlashPulse.STROBE_PERIOD_TICKS;

    /** Portée des lumières (défaut 40). */
    public double lightRadius = LightRange.DEFAULT_RADIUS;
    /** Intensité des lumières (défaut 1.0). */
    public double lightIntensity = LightRange.DEFAULT_INTENSITY;

    public FlashSpec() {
    }

    public FlashSpec(int id, int x, int y, int z, String dim) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.dim = dim;
    }

    /**
     * Clé stable ("dim@x,y,z") pour dédupliquer/retrouver un flash par
     * identité.
     */
    public static String key(String dim, int x, int y, int z) {
        // A null dimension uses the same default as the field, so both yield the same key, e.g.
        // "minecraft:overworld@1,64,-3".
        return (dim == null ? "minecraft:overworld" : dim) + "@" + x + "," + y + "," + z;
    }

    public String key() {
        return key(dim, x, y, z);
    }

    /**
     * Nom de groupe normalisé.
     */
    public String groupOrDefault() {
        return ShowGroup.normalize(group);
    }

    public boolean inGroup(String other) {
        return groupOrDefault().equals(ShowGroup.normalize(other));
    }

    public FlashMode modeValue() {
        return FlashMode.byName(mode);
    }

    public FlashStyle styleValue() {
        return FlashStyle.byName(style);
    }

    /**
     * Garde de battement : vrai tous les N temps (N clampé 1..32), jamais
     * pour un temps nul ou négatif.
     */
    public boolean dueOnBeat(long beatStep) {
        // Example with interval 4: beat 8 fires and beat 6 does not; beat 0 or below never fires.
        int interval = Math.max(MIN_BEATS, Math.min(MAX_BEATS, intervalBeats));
        return beatStep > 0 && beatStep % interval == 0;
    }

    /**
     * Le mode EFFECTIF de CE flash :
     * - mode global forcé (AUDIO ou BPM) → il l'emporte sur le réglage
     * particulier ;
     * - sinon le réglage particulier s'il n'est pas MANUAL ;
     * - sinon AUDIO si la playlist bat en AUDIO, BPM sinon.
     */
    public FlashMode liveMode(String globalLightMode, String playlistBeat) {
        LightMode global = LightMode.byName(globalLightMode);
        // A global BPM or AUDIO overrides this flash's own mode, even MANUAL; any other global
        // value leaves the choice to the flash.
        if (global == LightMode.BPM) {
            return FlashMode.BPM;
        }
        if (global == LightMode.AUDIO) {
            return FlashMode.AUDIO;
        }
        FlashMode own = modeValue();
        if (own != FlashMode.MANUAL) {
            return own;
        }
        // A MANUAL flash still gets an automatic trigger here: AUDIO when the playlist beat parses
        // as AUDIO, otherwise BPM.
        return LightMode.byName(playlistBeat) == LightMode.AUDIO ? FlashMode.AUDIO : FlashMode.BPM;
    }

    /**
     * Le flash se déclenche-t-il maintenant ? BPM : sur un nouveau battement
     * dû ; AUDIO : sur un kick ; MANUAL : jamais.
     *
     * @param freshBeat un nouveau battement est tombé ce tick
     * @param audioKick un kick a été détecté ce tick
     */
    public boolean firesOn(FlashMode live, long beatStep, boolean freshBeat, boolean audioKick) {
        if (live == null) {
            return false;
        }
        return switch (live) {
            // BPM needs freshBeat as well as a due beat, so a beat step that stays unchanged over
            // several ticks fires only on the tick it arrives.
            case BPM -> freshBeat && dueOnBeat(beatStep);
            case AUDIO -> audioKick;
            case MANUAL -> false;
        };
    }

    /**
     * Durée valide du strobe pour ce display, en secondes.
     */
    public double strobeSeconds() {
        return FlashPulse.strobeSeconds(strobeTicks);
    }

    /**
     * Fréquence de flash du strobe pour ce display, en Hz.
     */
    public double strobeHz() {
        return FlashPulse.strobeHz(strobePeriod);
    }

    /**
     * Valeurs toujours dans les bornes de l'UI.
     */
    public void normalize() {
        if (id < 0) {
            id = 0;
        }
        if (dim == null || dim.isBlank()) {
            dim = "minecraft:overworld";
        }
        // The group is stored in normalized form, and unknown mode or style text becomes MANUAL or
        // FLASH.
        group = groupOrDefault();
        mode = modeValue().name();
        style = styleValue().name();
        intervalBeats = Math.max(MIN_BEATS, Math.min(MAX_BEATS, intervalBeats));
        strobeTicks = FlashPulse.clampStrobeTicks(strobeTicks);
        strobePeriod = FlashPulse.clampStrobePeriod(strobePeriod);
        lightRadius = LightRange.radius(lightRadius);
        lightIntensity = LightRange.intensity(lightIntensity);
    }

    public FlashSpec copy() {
        // Field-by-field copy; every field is a primitive or a String, so the copy shares nothing
        // mutable.
        FlashSpec copy = new FlashSpec(id, x, y, z, dim);
        copy.group = group;
        copy.mode = mode;
        copy.intervalBeats = intervalBeats;
        copy.style = style;
        copy.strobeTicks = strobeTicks;
        copy.strobePeriod = strobePeriod;
        copy.lightRadius = lightRadius;
        copy.lightIntensity = lightIntensity;
        return copy;
    }
}
