package braderen.j3dextensions;

import com.sun.j3d.audioengines.javasound.JavaSoundMixer;

import braderen.proxy.SoundProxy;

import javax.media.j3d.MediaContainer;
import javax.media.j3d.PhysicalEnvironment;

/**
 * Any errors occuring during the playing of sounds is consumed by the superclass
 * JavaSoundMixer and we have no means of detecting such errors.
 * This class will notify a SoundProxy that loading failed so that it can
 * perform clean up actions. This method is called for any error and not
 * just errors related to loading audio.
 * 
 */

public class JavaSoundMixerExtension extends JavaSoundMixer {
    public JavaSoundMixerExtension(PhysicalEnvironment physicalEnvironment) {
        super(physicalEnvironment);
    }

    @Override
    public int prepareSound(int soundId, MediaContainer mediaContainer) {
        int result = super.prepareSound(soundId, mediaContainer);
        // -1 is the failure result of prepareSound, and the proxy is told the load failed.
        if (result == -1) {
            // The cast assumes any non-null user data on the container is a SoundProxy.
            SoundProxy soundProxy = (SoundProxy) mediaContainer.getUserData();
            if (soundProxy != null) {
                soundProxy.loadFailed();
            }
        }
        // The result is passed through unchanged in every case.
        return result;
    }
}
