/*
 * Callback that serves two interfaces. onSelect writes the chosen value as the music stream
 * volume, and d ignores its argument.
 */
package a0;

import android.media.AudioManager;

/**
 * Kind 10: the settings sheet's media-volume slider, which sets the music stream's volume. Kind
 * 14: the player's "audio attributes changed" event for its listeners (Media3's
 * onAudioAttributesChanged), which none of the app's listeners handles.
 */
public final class u0 implements app.ui.OnSelectListener, u.m_2 {
    public final int kind;
    public final Object target;

    public u0(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Flags of 0 ask the system to show no volume panel and play no sound. The value is passed on
     * unchecked.
     */
    @Override
    public void onSelect(int value) {
        ((AudioManager) target).setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
    }

    @Override
    public void d(Object listener) {
    }
}
