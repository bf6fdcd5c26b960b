/*
 * Listens for audio routing changes and, while the owner's data field is non-null, hands the new
 * router to the I/O executor as a kind-2 PlayerEventTask.
 */
package app.compat;

import android.media.AudioRouting;

import app.util.ExecutorHolder;

public final class RoutingChangeListener
        implements AudioRouting.OnRoutingChangedListener
{
    public final SubtitleDecoder owner;

    public RoutingChangeListener(SubtitleDecoder owner) {
        this.owner = owner;
    }

    @Override
    public final void onRoutingChanged(AudioRouting router) {
        SubtitleDecoder own = owner;
        if ((RoutingChangeListener) own.data == null) {
            return;
        }
        ExecutorHolder.io().execute(new PlayerEventTask(own, router, 2));
    }
}
