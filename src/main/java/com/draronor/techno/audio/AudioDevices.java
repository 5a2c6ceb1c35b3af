/*
 * Enumerates the JavaSound mixers that can record and picks a PCM format for a chosen mixer. It
 * also matches configured or auto-detected device names against the listed devices. list builds
 * the device list, find and autoName select from it by name, and chooseFormat is applied once a
 * mixer has been chosen. isLoopback uses the same three name tags as autoName.
 */
package com.draronor.techno.audio;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/** Capture mixers exposing a TargetDataLine. */
public final class AudioDevices {
    private AudioDevices() {}

    public record CaptureDevice(String name, Mixer.Info info) {}

    /**
     * Returns one entry per distinct mixer name that offers at least one TargetDataLine. A mixer
     * that throws while it is inspected is skipped. Any Throwable from JavaSound as a whole
     * returns whatever was collected so far, which may be an empty list.
     */
    public static List<CaptureDevice> list() {
        List<CaptureDevice> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        try {
            for (Mixer.Info info : AudioSystem.getMixerInfo()) {
                try {
                    Mixer mixer = AudioSystem.getMixer(info);
                    boolean capture = false;
                    for (Line.Info li : mixer.getTargetLineInfo()) {
                        if (TargetDataLine.class.isAssignableFrom(li.getLineClass())) {
                            capture = true;
                            break;
                        }
                    }
                    // Only the first mixer with a given name is kept, because seen.add returns
                    // false for repeats.
                    if (capture && seen.add(info.getName())) {
                        out.add(new CaptureDevice(info.getName(), info));
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    /** Prefers 48 kHz over 44.1 kHz, stereo over mono; null if none is supported. */
    public static AudioFormat chooseFormat(Mixer mixer) {
        // All four are 16-bit signed little-endian PCM, and the array order is the preference
        // order.
        AudioFormat[] prefs = {
            new AudioFormat(48000f, 16, 2, true, false),
            new AudioFormat(48000f, 16, 1, true, false),
            new AudioFormat(44100f, 16, 2, true, false),
            new AudioFormat(44100f, 16, 1, true, false)
        };
        for (AudioFormat f : prefs) {
            if (mixer.isLineSupported(new DataLine.Info(TargetDataLine.class, f))) return f;
        }
        return null;
    }

    /**
     * Tries an exact case-insensitive match first. Otherwise it returns the first device whose
     * lowercased name contains the wanted text or is contained in it, so "mic" matches "USB Mic".
     * Null or blank input returns null.
     */
    public static CaptureDevice find(List<CaptureDevice> devices, String wanted) {
        if (wanted == null || wanted.isBlank()) return null;
        for (CaptureDevice d : devices) if (d.name().equalsIgnoreCase(wanted)) return d;
        String w = wanted.toLowerCase(Locale.ROOT);
        for (CaptureDevice d : devices) {
            String n = d.name().toLowerCase(Locale.ROOT);
            if (n.contains(w) || w.contains(n)) return d;
        }
        return null;
    }

    public static boolean isLoopback(String name) {
        if (name == null) return false;
        String n = name.toLowerCase(Locale.ROOT);
        return n.contains("cable output") || n.contains("loopback") || n.contains("what u hear");
    }

    /** Auto pick: first device matching "cable output", then "loopback", then "what u hear". */
    public static String autoName(List<CaptureDevice> devices) {
        for (String tag : new String[] {"cable output", "loopback", "what u hear"}) {
            for (CaptureDevice d : devices) {
                if (d.name().toLowerCase(Locale.ROOT).contains(tag)) return d.name();
            }
        }
        return null;
    }
}
