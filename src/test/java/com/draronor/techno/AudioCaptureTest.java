/*
 * Sound capture in the stand-in game: the loopback device plays a 120 BPM kick WAV made here, the
 * server capture or the DJ client's stream finds the beat (the desk's AUDIO tab), the lights flash
 * on the kicks and the DJ frames reach the speaker's voice-chat channel. Capture runs in real
 * time, so each test plays "wait" and "tick" lines, as a player would, until a deadline.
 */
package com.draronor.techno;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AudioCaptureTest extends InGame {
    private static final Pattern BPM = Pattern.compile("BPM detecte (\\d+)");
    private final List<BlockState> seen = new ArrayList<>();

    /** 4 s of 44.1 kHz mono: a 55 Hz sine dying out over each half second. */
    @BeforeEach
    void kickWav() throws Exception {
        int rate = 44100, n = rate * 4;
        byte[] b = new byte[2 * n];
        for (int i = 0; i < n; i++) {
            double t = (i % (rate / 2)) / (double) rate;
            short s = (short) (20000 * Math.exp(-12 * t) * Math.sin(2 * Math.PI * 55 * t));
            b[2 * i] = (byte) s;
            b[2 * i + 1] = (byte) (s >> 8);
        }
        AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(b), new AudioFormat(rate, 16, 1, true, false), n);
        AudioSystem.write(in, AudioFileFormat.Type.WAVE, config.resolve("kick.wav").toFile());
        System.setProperty("techno.standin.wav", config.resolve("kick.wav").toString());
        run(LIGHT);
        run("place draronor_techno:laptop 0 64 3");
    }

    @AfterEach
    void noWav() { System.clearProperty("techno.standin.wav"); }

    /** Opens the desk on its AUDIO tab; a desk the last game closed here stays shut 800 ms (reopen guard). */
    private void desk() {
        for (int i = 0; i < 20 && game.minecraft().screen == null; i++) {
            run("use 0 64 3");
            if (game.minecraft().screen == null) run("wait 100");
        }
        run("click AUD.");
        run("tick");
    }

    /** Plays "wait 100" and two ticks until the desk shows a BPM, the light flashed and more holds, or 10 s pass. */
    private String play(BooleanSupplier more) {
        String screen = run("screen");
        for (long end = System.nanoTime() + 10_000_000_000L; System.nanoTime() < end; screen = run("screen")) {
            if (BPM.matcher(screen).find() && flashes(seen) > 0 && more.getAsBoolean()) break;
            run("wait 100");
            seen.addAll(watch(2));
        }
        return screen;
    }

    private static int bpm(String screen) {
        Matcher m = BPM.matcher(screen);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** Frames sent on the voice-chat channel of the placed speaker. */
    private int speakerFrames() {
        return game.voice().channels().isEmpty() ? 0 : game.voice().channels().getFirst().frames();
    }

    @Test
    void serverCaptureFindsTheBeatAndFlashesTheLights() {
        run("/techno audio on");
        desk();
        String screen = play(() -> true);
        assertTrue(screen.contains("Peripherique: Loopback (stand-in) - OK"), screen);
        assertEquals(120, bpm(screen), 2, screen);
        assertTrue(flashes(seen) > 0);
    }

    @Test
    void djStreamSendsTheKicksToTheServerAndTheSpeakers() {
        run("place draronor_techno:speaker 2 64 2");
        run("/techno source dj");
        desk();
        assertTrue(run("click Stream").contains("Stream: OFF"));
        String screen = play(() -> speakerFrames() > 50);
        assertTrue(screen.contains("DJ (ce PC): Loopback (stand-in) - OK"), screen);
        assertEquals(120, bpm(screen), 2, screen);
        assertTrue(flashes(seen) > 0);
        assertTrue(speakerFrames() > 50, "trames " + speakerFrames());
        assertTrue(run("click Stream").contains("Stream: ON"));
        run("tick 20");
        int sent = speakerFrames();
        run("wait 300");
        run("tick 6");
        assertEquals(sent, speakerFrames());
    }
}
