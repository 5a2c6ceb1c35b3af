/*
 * Stand-in for the line plumbing of a sound card's loopback capture device: the listeners and
 * (absent) controls shared by LoopbackMixer and LoopbackLine. Listeners get OPEN, CLOSE, START
 * and STOP events as the subclasses fire them.
 */
package standin.sound;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

abstract class LoopbackLineBase implements Line {
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public Control[] getControls() {
        return new Control[0];
    }

    @Override
    public boolean isControlSupported(Control.Type type) {
        return false;
    }

    @Override
    public Control getControl(Control.Type type) {
        throw new IllegalArgumentException("Controle non supporte: " + type);
    }

    @Override
    public void addLineListener(LineListener listener) {
        if (listener != null) listeners.add(listener);
    }

    @Override
    public void removeLineListener(LineListener listener) {
        listeners.remove(listener);
    }

    void fire(LineEvent.Type type, long framePosition) {
        LineEvent event = new LineEvent(this, type, framePosition);
        for (LineListener l : listeners) l.update(event);
    }
}
