// Stand-in for Media3's AudioManagerCompat (library not served; readable name in the first commit): only the members callers use.
package app.audio;

import android.media.AudioManager;

public final class AudioManagerHolder {
    public static AudioManager audioManager;
}
