/*
 * Stand-in for a sound card's loopback capture device: the capture-only mixer "Loopback
 * (stand-in)". It offers TargetDataLines (LoopbackLine) in 16-bit signed little-endian PCM at
 * 48000 or 44100 Hz, mono or stereo, and no source lines. getLine hands out a new line each call;
 * getTargetLines lists those that are open. The mixer counts as open while it was opened itself
 * or one of its lines is open; closing it closes its lines.
 */
package standin.sound;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

final class LoopbackMixer extends LoopbackLineBase implements Mixer {
    static final Mixer.Info INFO = new Mixer.Info("Loopback (stand-in)", "stand-in",
            "Capture en boucle du fichier WAV de -Dtechno.standin.wav", "1.0") {};
    static final AudioFormat[] FORMATS = {
        new AudioFormat(48000f, 16, 2, true, false),
        new AudioFormat(48000f, 16, 1, true, false),
        new AudioFormat(44100f, 16, 2, true, false),
        new AudioFormat(44100f, 16, 1, true, false)
    };
    private static final DataLine.Info TARGET = new DataLine.Info(TargetDataLine.class, FORMATS,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    final List<LoopbackLine> openLines = new CopyOnWriteArrayList<>();
    private volatile boolean opened;

    @Override
    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    @Override
    public Line.Info[] getSourceLineInfo() {
        return new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[] {TARGET};
    }

    @Override
    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    @Override
    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0];
    }

    @Override
    public boolean isLineSupported(Line.Info info) {
        return info != null && info.matches(TARGET);
    }

    /** The line's format is the first of FORMATS that the requested format matches. */
    @Override
    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (!isLineSupported(info)) throw new IllegalArgumentException("Ligne non supportee: " + info);
        AudioFormat format = FORMATS[0];
        if (info instanceof DataLine.Info d && d.getFormats().length > 0) {
            for (int i = FORMATS.length - 1; i >= 0; i--) if (d.getFormats()[0].matches(FORMATS[i])) format = FORMATS[i];
        }
        return new LoopbackLine(this, TARGET, format);
    }

    @Override
    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    @Override
    public Line[] getSourceLines() {
        return new Line[0];
    }

    @Override
    public Line[] getTargetLines() {
        return openLines.toArray(new Line[0]);
    }

    @Override
    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronisation non supportee");
    }

    @Override
    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("Synchronisation non supportee");
    }

    @Override
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    @Override
    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    @Override
    public void open() {
        if (opened) return;
        opened = true;
        fire(LineEvent.Type.OPEN, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void close() {
        for (LoopbackLine line : new ArrayList<>(openLines)) line.close();
        if (!opened) return;
        opened = false;
        fire(LineEvent.Type.CLOSE, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public boolean isOpen() {
        return opened || !openLines.isEmpty();
    }
}
