/*
 * Stand-in for a sound card's loopback capture device: its TargetDataLine. Audio "arrives" in
 * real time: once started, the line has captured (elapsed nanoseconds x frame rate) frames, and
 * read blocks until the frames it asks for have arrived, then returns them. Captured frame n is
 * frame n of the looped WAV (LoopbackSource) converted to the line's format, or silence when no
 * WAV is set. The buffer holds bufferSize bytes: frames older than that are lost, as on an
 * overrun. stop freezes capture (buffered frames stay readable), flush drops them, close ends it.
 */
package standin.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.TargetDataLine;

final class LoopbackLine extends LoopbackLineBase implements TargetDataLine {
    private final LoopbackMixer mixer;
    private final DataLine.Info info;
    private AudioFormat format;
    private LoopbackSource source;
    private int bufferFrames;
    private boolean open;
    private boolean running;
    /** Frames captured before the last start, nanoTime of that start, frames handed to read. */
    private long capturedBase;
    private long startNanos;
    private long delivered;
    private int flushes;

    LoopbackLine(LoopbackMixer mixer, DataLine.Info info, AudioFormat format) {
        this.mixer = mixer;
        this.info = info;
        this.format = format;
    }

    @Override
    public void open(AudioFormat wanted, int bufferSize) {
        synchronized (this) {
            if (open) throw new IllegalStateException("Ligne deja ouverte");
            AudioFormat chosen = null;
            for (AudioFormat f : LoopbackMixer.FORMATS) if (chosen == null && wanted.matches(f)) chosen = f;
            if (chosen == null) throw new IllegalArgumentException("Format non supporte: " + wanted);
            format = chosen;
            int frameRate = Math.round(format.getFrameRate());
            bufferFrames = bufferSize > 0 ? Math.max(1, bufferSize / format.getFrameSize()) : frameRate / 2;
            source = LoopbackSource.load(System.getProperty("techno.standin.wav"));
            capturedBase = 0;
            delivered = 0;
            open = true;
            mixer.openLines.add(this);
        }
        fire(LineEvent.Type.OPEN, 0);
    }

    @Override
    public void open(AudioFormat wanted) {
        open(wanted, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void open() {
        open(format, AudioSystem.NOT_SPECIFIED);
    }

    @Override
    public void close() {
        long pos;
        synchronized (this) {
            if (!open) return;
            pos = captured();
            open = false;
            running = false;
            source = null;
            mixer.openLines.remove(this);
            notifyAll();
        }
        fire(LineEvent.Type.CLOSE, pos);
    }

    @Override
    public void start() {
        synchronized (this) {
            if (!open || running) return;
            startNanos = System.nanoTime();
            running = true;
        }
        fire(LineEvent.Type.START, capturedBase);
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (!running) return;
            capturedBase = captured();
            running = false;
            notifyAll();
        }
        fire(LineEvent.Type.STOP, capturedBase);
    }

    @Override
    public synchronized void flush() {
        if (!open) return;
        delivered = captured();
        flushes++;
        notifyAll();
    }

    /** Blocks until the reader has taken every buffered frame or the line closes. */
    @Override
    public synchronized void drain() {
        try {
            while (open && buffered() > 0) wait(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns once len bytes are read, or early (with the bytes read so far) when the line is
     * stopped, flushed, closed or the thread interrupted. len must hold whole frames.
     */
    @Override
    public synchronized int read(byte[] b, int off, int len) {
        int frameSize = format.getFrameSize();
        if (len % frameSize != 0) throw new IllegalArgumentException("Longueur non multiple d'une trame: " + len);
        if (off < 0 || len < 0 || off + len > b.length) throw new ArrayIndexOutOfBoundsException(off + len);
        int flushMark = flushes;
        int done = 0;
        while (open) {
            int frames = (int) Math.min(buffered(), (len - done) / frameSize);
            for (int i = 0; i < frames; i++, done += frameSize) {
                if (source == null) for (int k = 0; k < frameSize; k++) b[off + done + k] = 0;
                else source.write(delivered + i, format, b, off + done);
            }
            delivered += frames;
            if (done == len || !running || flushes != flushMark) break;
            // Wakes at least every 10 ms, like a device delivering periods, to copy what arrived.
            long waitMs = (long) (((len - done) / frameSize) * 1000.0 / format.getFrameRate());
            try {
                wait(Math.max(1, Math.min(10, waitMs)));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return done;
    }

    private long captured() {
        if (!running) return capturedBase;
        return capturedBase + (long) ((System.nanoTime() - startNanos) * (double) format.getFrameRate() / 1e9);
    }

    /** Frames waiting in the buffer; on overrun the oldest are dropped. */
    private long buffered() {
        long now = captured();
        if (now - delivered > bufferFrames) delivered = now - bufferFrames;
        return now - delivered;
    }

    @Override
    public synchronized int available() {
        return open ? (int) buffered() * format.getFrameSize() : 0;
    }

    @Override
    public synchronized boolean isOpen() {
        return open;
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public synchronized boolean isActive() {
        return running;
    }

    @Override
    public synchronized AudioFormat getFormat() {
        return format;
    }

    @Override
    public synchronized int getBufferSize() {
        return bufferFrames * format.getFrameSize();
    }

    @Override
    public synchronized int getFramePosition() {
        return (int) captured();
    }

    @Override
    public synchronized long getLongFramePosition() {
        return captured();
    }

    @Override
    public synchronized long getMicrosecondPosition() {
        return (long) (captured() * 1e6 / format.getFrameRate());
    }

    /** No level meter on this device. */
    @Override
    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    @Override
    public DataLine.Info getLineInfo() {
        return info;
    }
}
