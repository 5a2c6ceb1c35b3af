/*
 * Holds the whole show as a model saved to JSON with Gson: scalar settings, audio settings, the
 * rotation, fixture lists, and fx and live state. fromJson parses and then calls normalize, and
 * toJson calls normalize before writing, so every load and save passes through it. normalize fills
 * nulls, clamps values and migrates older files using the version read before it is replaced by
 * VERSION. applyLiveTarget builds a live FxSpec from the effect's default and layer settings and
 * stores it in fx. The migrated flag records that old audio settings were rewritten during this
 * load, and being transient it is never saved.
 */
package com.draronor.techno.show;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

/**
 * Modele persistant complet d'un show, serialise en JSON.
 */
public final class ShowData {
    /** Version actuelle du schema persistant. */
    public static final int VERSION = 6;
    /** Transparence par defaut des faisceaux. */
    public static final double DEFAULT_BEAM_TRANSPARENCY = 0.3;
    public static final double MAX_BEAM_TRANSPARENCY = 0.9;
    public static final double BEAM_TRANSPARENCY_STEP = 0.1;
    /**
     * These exact values identify old audio settings in normalize; they are compared, never
     * written.
     */
    private static final double LEGACY_SENSITIVITY = 2.6;
    private static final int LEGACY_MIN_INTERVAL_MS = 180;

    /**
     * Ce chargement a corrige la sensibilite audio d'un ancien fichier.
     *
     * <p>Champ transient : il ne passe pas dans le JSON.
     */
    private transient boolean migrated;

    /**
     * PRETTY gives readable files and COMPACT gives parsing and one-line output.
     * disableHtmlEscaping stops Gson from writing characters such as < or = as unicode escapes.
     */
    private static final Gson PRETTY = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .create();
    private static final Gson COMPACT = new GsonBuilder()
            .disableHtmlEscaping()
            .create();

    /**
     * Gson builds the object with this constructor, so a file without a version field would keep 6
     * here; fromJson checks the raw JSON for that reason.
     */
    public int version = VERSION;
    /** Mode de declenchement : AUDIO, BPM ou TEMPS. */
    public String mode = "AUDIO";
    /** Mode d'eclairage, normalise par {@link LightFallbackMath}. */
    public String lightingMode = "VANILLA";
    public int bpm = 128;
    public double beamTransparency = DEFAULT_BEAM_TRANSPARENCY;
    /** Style donne aux eclairs du bouton FLASH manuel : {@link FlashStyle}. */
    public String manualFlashStyle = "FLASH";

    public AudioSettings audio = new AudioSettings();
    public PatternRotation rotation = new PatternRotation();
    public List<LightSpec> lights = new ArrayList<>();
    public List<SpeakerSpec> speakers = new ArrayList<>();
    public List<LaserSpec> lasers = new ArrayList<>();
    public List<MovingHeadSpec> movingHeads = new ArrayList<>();
    public List<BeamSpec> beams = new ArrayList<>();
    public List<FlashSpec> flashes = new ArrayList<>();
    /** Accessoires additionnels. */
    public List<AddonSpec> addons = new ArrayList<>();
    /** Effets calcules (layers et live). */
    public FxData fx = new FxData();
    /** Etat de la pose live. */
    public LiveData live = new LiveData();

    /**
     * @param value taux brut venu d'un slider
     * @return valeur bornee a {@code [0, 0.9]} et arrondie au dixieme
     */
    public static double normalizeBeamTransparency(double value) {
        // NaN and infinities are replaced by the default 0.3.
        if (!Double.isFinite(value)) {
            return DEFAULT_BEAM_TRANSPARENCY;
        }
        // The value is clamped and then rounded to tenths: 0.37 gives 0.4, 1.5 gives 0.9 and -1
        // gives 0.0.
        return Math.round(Math.max(0.0, Math.min(MAX_BEAM_TRANSPARENCY, value)) * 10.0) / 10.0;
    }

    /**
     * @param current taux courant
     * @return taux suivant : 0 -> 0.1 -> ... -> 0.9 -> 0 ...
     */
    public static double nextBeamTransparency(double current) {
        double normalized = normalizeBeamTransparency(current);
        // Compares against 0.85, half a step below the maximum, so 0.9 wraps to 0 even when
        // floating-point error leaves it slightly below.
        if (normalized >= MAX_BEAM_TRANSPARENCY - BEAM_TRANSPARENCY_STEP / 2.0) {
            return 0.0;
        }
        // Normalizing again after the addition keeps steps on exact tenths: 0.7 + 0.1 is
        // 0.7999999999999999 in double, and rounding turns it into 0.8.
        return normalizeBeamTransparency(normalized + BEAM_TRANSPARENCY_STEP);
    }

    /**
     * Installe l'effet live sur la cible donnee, sans declencheur impose.
     */
    public void applyLiveTarget(String group, Pattern effect, int color, String palettePreset) {
        // Passing AUTO leads to an empty liveTrigger, meaning no forced trigger.
        applyLiveTarget(group, effect, color, palettePreset, LightMode.AUTO.name());
    }

    public void applyLiveTarget(String group, Pattern effect, int color, String palettePreset, String liveOverrideTrigger) {
        // A null effect returns before anything is created, leaving fx untouched.
        if (effect == null) {
            return;
        }
        if (fx == null) {
            fx = new FxData();
        }
        FxSpec liveSpec = new FxSpec();
        liveSpec.effect = effect.name();
        // Le live part des reglages layer de cet effet quand ils existent ; le
        // defaut de l'effet n'est qu'un repli.
        FxSpec seed = FxData.defaultDefinition(effect).spec;
        // When a layer definition exists, a new spec is merged first from the effect default and
        // then from the layer spec, so the layer's values are applied last.
        FxData.Definition layerDef = fx.definition(effect.name());
        if (layerDef != null && layerDef.spec != null) {
            FxSpec merged = new FxSpec();
            merged.mergeFrom(seed);
            merged.mergeFrom(layerDef.spec);
            merged.normalize();
            seed = merged;
        }
        // Each field falls back to a fixed value when the seed leaves it blank or too small: speed
        // 0 becomes 1.0, length 0 becomes 4, and a negative phase becomes 0.
        liveSpec.subdivision = seed.subdivision != null && !seed.subdivision.isBlank()
                ? seed.subdivision : "QUARTER";
        liveSpec.direction = seed.direction != null && !seed.direction.isBlank()
                ? seed.direction : "FORWARD";
        liveSpec.speed = seed.speed > 0.0 ? seed.speed : 1.0;
        liveSpec.phase = Math.max(0.0, seed.phase);
        liveSpec.length = seed.length > 0 ? seed.length : 4;
        liveSpec.easing = seed.easing != null && !seed.easing.isBlank()
                ? seed.easing : "LINEAR";
        liveSpec.envelope = seed.envelope == null ? new FxEnvelope() : seed.envelope.copy();
        // Dimmer, strobe and fades are always reset here, whatever the layer settings hold.
        liveSpec.dimmer = 1.0;
        liveSpec.strobe = 0.0;
        liveSpec.fadeIn = 0.0;
        liveSpec.fadeOut = 0.0;
        // A color of 0 or more takes priority, keeping only its low 24 bits (0x12FF8800 gives
        // 0xFF8800) and clearing the palette. A negative color with a non-blank preset uses the
        // palette with rgb -1. A negative color without a preset leaves both fields as the new
        // FxSpec holds them.
        if (color >= 0) {
            liveSpec.rgb = color & 0xFFFFFF;
            liveSpec.palette = "";
        } else if (palettePreset != null && !palettePreset.isBlank()) {
            liveSpec.palette = palettePreset;
            liveSpec.rgb = -1;
        }
        liveSpec.normalize();
        fx.liveTarget = LiveTarget.normalize(group);
        fx.liveSpec = liveSpec;
        LightMode requestedMode = LightMode.byName(liveOverrideTrigger);
        // AUTO is stored as an empty string, and any other mode is stored by its name.
        fx.liveTrigger = requestedMode == LightMode.AUTO ? "" : requestedMode.name();
    }

    /**
     * @return vrai si le chargement a corrige une sensibilite audio
     *         heritee d'un fichier ancien
     */
    public boolean migrated() {
        return migrated;
    }

    public static ShowData fromJson(String json) throws JsonSyntaxException {
        if (json == null || json.isBlank()) {
            return new ShowData();
        }
        // Gson throws JsonSyntaxException on malformed text, and the literal JSON null makes it
        // return null, which falls back to a fresh show.
        ShowData data = COMPACT.fromJson(json, ShowData.class);
        if (data == null) {
            return new ShowData();
        }
        // Un fichier sans champ version est traite comme un schema v4.
        JsonElement root = JsonParser.parseString(json);
        if (!root.isJsonObject() || !root.getAsJsonObject().has("version")) {
            data.version = 4;
        }
        data.normalize();
        return data;
    }

    public String toJson(boolean pretty) {
        // Normalizing changes this object itself, so saving also repairs the in-memory show.
        normalize();
        return (pretty ? PRETTY : COMPACT).toJson(this);
    }

    /**
     * Borne tous les champs a des valeurs exploitables et migre les anciens fichiers.
     */
    public void normalize() {
        // The file version is captured before it is overwritten with VERSION, and every migration
        // below compares against this copy.
        int fileVersion = this.version;
        // The test runs before audio.normalize can change these values. Only a file older than
        // version 2 whose sensitivity is exactly 2.6 and whose minimum interval is 180 or 100 is
        // rewritten, to 2.0 and 100 ms.
        boolean legacyAudioSettings = fileVersion < 2
                && audio != null
                && audio.sensitivity == LEGACY_SENSITIVITY
                && (audio.minIntervalMs == LEGACY_MIN_INTERVAL_MS || audio.minIntervalMs == 100);
        if (audio == null) {
            audio = new AudioSettings();
        }
        audio.normalize();
        if (legacyAudioSettings) {
            audio.sensitivity = 2.0;
            audio.minIntervalMs = 100;
            migrated = true;
        }
        this.version = VERSION;
        if (rotation == null) {
            rotation = new PatternRotation();
        }
        rotation.normalize();
        // Reads as mode == null || (not AUDIO and not BPM and not TEMPS), so any other string,
        // including lowercase "bpm", resets to AUDIO.
        if (mode == null || !mode.equals("AUDIO")
                && !mode.equals("BPM")
                && !mode.equals("TEMPS")) {
            mode = "AUDIO";
        }
        lightingMode = LightFallbackMath.normalizeMode(lightingMode);
        beamTransparency = normalizeBeamTransparency(beamTransparency);
        if (fx == null) {
            fx = new FxData();
        }
        fx.normalize();
        if (live == null) {
            live = new LiveData();
        }
        live.normalize();
        // The BPM is held to 40..220, so 30 becomes 40 and 300 becomes 220.
        bpm = (int) Math.round(Math.max(40.0, Math.min(220.0, bpm)));
        manualFlashStyle = FlashStyle.byName(manualFlashStyle).name();
        if (lights == null) {
            lights = new ArrayList<>();
        }
        if (speakers == null) {
            speakers = new ArrayList<>();
        }
        if (lasers == null) {
            lasers = new ArrayList<>();
        }
        if (movingHeads == null) {
            movingHeads = new ArrayList<>();
        }
        if (beams == null) {
            beams = new ArrayList<>();
        }
        if (flashes == null) {
            flashes = new ArrayList<>();
        }
        if (addons == null) {
            addons = new ArrayList<>();
        }
        // Null entries are removed before the per-item passes below, so every remaining item gets
        // normalized.
        lights.removeIf(item -> item == null);
        speakers.removeIf(item -> item == null);
        lasers.removeIf(item -> item == null);
        movingHeads.removeIf(item -> item == null);
        beams.removeIf(item -> item == null);
        flashes.removeIf(item -> item == null);
        addons.removeIf(item -> item == null);
        addons.forEach(item -> {
            if (item != null) {
                item.normalize();
            }
        });
        for (LightSpec light : lights) {
            if (light != null) {
                // Sans le champ, un fichier d'avant la version 5 garde 0,
                // les plus recents prennent 1.
                if (light.pitchScale == null) {
                    // A missing pitchScale becomes 0 for a file older than version 5, or 1
                    // otherwise; a file with the field keeps its own value.
                    light.pitchScale = fileVersion < 5 ? 0 : 1;
                }
                light.normalize();
            }
        }
        speakers.forEach(item -> {
            if (item != null) {
                item.normalize();
            }
        });
        // Les portees des lasers et lyres sont migrees selon la version du fichier.
        lasers.forEach(item -> {
            if (item != null) {
                // The range is migrated before normalize, so the migration sees the value as
                // stored together with the file's version.
                item.range = BeamRange.migrateLaser(item.range, fileVersion);
                item.normalize();
            }
        });
        movingHeads.forEach(item -> {
            if (item != null) {
                item.range = BeamRange.migrateMovingHead(item.range, fileVersion);
                item.normalize();
            }
        });
        beams.forEach(item -> {
            if (item != null) {
                item.normalize();
            }
        });
        flashes.forEach(item -> {
            if (item != null) {
                item.normalize();
            }
        });
    }
}
