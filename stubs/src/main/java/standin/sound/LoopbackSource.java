/*
 * Stand-in for a sound card's loopback capture device: the sound it "hears", the 16-bit PCM of a
 * WAV file played in a loop. load reads the whole file through AudioSystem (converting other PCM
 * encodings to 16-bit signed if the JDK can) and returns null for a blank path or an unreadable
 * file, which the line turns into silence. write renders frame n of the loop in a line's format:
 * the sample rate is changed by linear interpolation, mono output averages all channels, stereo
 * output takes channel c modulo the file's channel count (mono is duplicated).
 */
package standin.sound;

import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

final class LoopbackSource {
    private final short[] pcm;
    private final int channels;
    private final int frames;
    private final float rate;

    private LoopbackSource(short[] pcm, int channels, float rate) {
        this.pcm = pcm;
        this.channels = channels;
        this.frames = pcm.length / channels;
        this.rate = rate;
    }

    static LoopbackSource load(String path) {
        if (path == null || path.isBlank()) return null;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(path))) {
            AudioFormat src = in.getFormat();
            AudioFormat pcm16 = new AudioFormat(src.getSampleRate(), 16, src.getChannels(), true, false);
            byte[] bytes;
            if (src.matches(pcm16)) bytes = in.readAllBytes();
            else try (AudioInputStream conv = AudioSystem.getAudioInputStream(pcm16, in)) {
                bytes = conv.readAllBytes();
            }
            short[] pcm = new short[bytes.length / 2 / src.getChannels() * src.getChannels()];
            for (int i = 0; i < pcm.length; i++) pcm[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
            if (pcm.length == 0) throw new IllegalArgumentException("fichier vide");
            return new LoopbackSource(pcm, src.getChannels(), src.getSampleRate());
        } catch (Exception e) {
            System.err.println("[stand-in son] WAV illisible (" + path + "), silence: " + e);
            return null;
        }
    }

    /** Writes loop frame n (counted at the line's rate) as 16-bit little-endian at b[p]. */
    void write(long n, AudioFormat out, byte[] b, int p) {
        double pos = n * (double) rate / out.getSampleRate();
        long whole = (long) Math.floor(pos);
        double frac = pos - whole;
        int i0 = (int) (whole % frames);
        int i1 = (i0 + 1) % frames;
        int outCh = out.getChannels();
        for (int c = 0; c < outCh; c++) {
            double v = 0;
            if (outCh == 1) {
                for (int s = 0; s < channels; s++) v += sample(i0, i1, s, frac);
                v /= channels;
            } else {
                v = sample(i0, i1, c % channels, frac);
            }
            int x = (int) Math.max(-32768, Math.min(32767, Math.round(v)));
            b[p++] = (byte) x;
            b[p++] = (byte) (x >> 8);
        }
    }

    private double sample(int i0, int i1, int ch, double frac) {
        return pcm[i0 * channels + ch] * (1 - frac) + pcm[i1 * channels + ch] * frac;
    }
}
