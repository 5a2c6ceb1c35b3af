/*
 * Tests of the capture frame helpers as AudioEngine and DjCapture chain them: 16-bit PCM decoded
 * to mono, resampled to 960 samples at 48 kHz, gain clipped, loudness measured.
 */
package com.draronor.techno.audio;

import static org.junit.jupiter.api.Assertions.*;

import javax.sound.sampled.AudioFormat;
import org.junit.jupiter.api.Test;

class AudioFramesTest {
    @Test
    void stereo44kChunkBecomesMono48kFrame() {
        // 44.1 kHz, 16-bit, two channels, signed, little-endian.
        AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
        int frames = 882;
        // 882 frames of 4 bytes each, which is 20 ms at 44.1 kHz.
        byte[] buf = new byte[frames * 4];
        for (int i = 0; i < frames; i++) {
            int left = 20 * i, right = 20 * i - 400;
            // Little-endian: the low byte comes first, then the high byte.
            buf[i * 4] = (byte) left;
            buf[i * 4 + 1] = (byte) (left >> 8);
            buf[i * 4 + 2] = (byte) right;
            buf[i * 4 + 3] = (byte) (right >> 8);
        }
        short[] mono = AudioFrames.decode(buf, frames, format);
        assertEquals(882, mono.length);
        // Mono is the mean of the two channels: (0 + -400) / 2 = -200, and at the last frame
        // (17620 + 17220) / 2 = 17420.
        assertEquals(-200, mono[0]);
        assertEquals(20 * 881 - 200, mono[881]);
        short[] out = AudioFrames.resample(mono, format.getSampleRate());
        assertEquals(AudioFrames.FRAME, out.length);
        assertEquals(-200, out[0]);
        // Stretching 882 samples to 960 maps output 0 to input 0, output 480 to input 441 and
        // output 959 to the last input.
        assertEquals(20 * 441 - 200, out[480]);
        assertEquals(20 * 881 - 200, out[959]);
    }

    @Test
    void bigEndianMono48kPassesThroughAndOtherLengthsAreFitted() {
        AudioFormat format = new AudioFormat(48000f, 16, 1, true, true);
        byte[] buf = new byte[960 * 2];
        // Big-endian: bytes 0x12 0x34 decode to 0x1234, and 0xff 0xfe decode to 0xfffe, which is
        // -2.
        buf[0] = 0x12;
        buf[1] = 0x34;
        buf[2] = (byte) 0xff;
        buf[3] = (byte) 0xfe;
        short[] mono = AudioFrames.decode(buf, 960, format);
        assertEquals(0x1234, mono[0]);
        assertEquals(-2, mono[1]);
        // 960 samples already at 48 kHz come back as the very same array.
        assertSame(mono, AudioFrames.resample(mono, 48000f));
        assertEquals(960, AudioFrames.resample(new short[1000], 48000f).length);
        // An empty input still yields a full frame of 960 zeros.
        assertArrayEquals(new short[960], AudioFrames.resample(new short[0], 44100f));
    }

    @Test
    void gainClipsAndRmsMeasuresLevel() {
        short[] pcm = {20000, -20000, 100, 16384};
        AudioFrames.gain(pcm, 2.0);
        // 20000 × 2 = 40000 clips to 32767, -40000 clips to -32768, 100 becomes 200, and 16384 × 2
        // = 32768 also clips to 32767.
        assertArrayEquals(new short[] {32767, -32768, 200, 32767}, pcm);
        short[] half = new short[960];
        java.util.Arrays.fill(half, (short) 16384);
        // Every sample at 16384 / 32768 gives an RMS of 0.5, and an empty array gives 0 instead of
        // a division by zero.
        assertEquals(0.5, AudioFrames.rms(half), 1e-9);
        assertEquals(0.0, AudioFrames.rms(new short[0]));
    }
}
