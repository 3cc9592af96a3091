// Stand-in for the machine's sound device: a Java Sound mixer provider, found through
// META-INF/services, so AudioSystem.getLine has a SourceDataLine to give where no sound card is.
package stubaudio;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class FileMixerProvider extends MixerProvider {
    // One mixer for the whole JVM; its lines are separate objects.
    static final FileMixer MIXER = new FileMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { FileMixer.INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        // null asks for the provider's default mixer.
        if (info == null || info.equals(FileMixer.INFO)) {
            return MIXER;
        }
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }
}
