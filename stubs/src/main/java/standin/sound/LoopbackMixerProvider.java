/*
 * Stand-in for a sound card's loopback capture device, as its Java Sound driver would register
 * it: a MixerProvider that offers the single mixer "Loopback (stand-in)" (see LoopbackMixer).
 */
package standin.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class LoopbackMixerProvider extends MixerProvider {
    private static final LoopbackMixer MIXER = new LoopbackMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {LoopbackMixer.INFO};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info != LoopbackMixer.INFO) throw new IllegalArgumentException("Mixer inconnu: " + info);
        return MIXER;
    }
}
