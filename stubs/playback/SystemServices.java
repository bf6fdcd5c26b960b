// Stand-in for Media3's AudioManagerCompat.getAudioManager (library not served).
package playback;

import android.content.Context;
import android.media.AudioManager;

public final class SystemServices {
    public static AudioManager getAudioManager(Context context) {
        return (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }
}
