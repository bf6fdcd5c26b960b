/*
 * Callback that acts only when the ParentHolderSecond passed in is still its OutputSink's current
 * entry. It then marks the position listener's PlaybackView as ready and posts a StartPositionTask
 * with the stored position to the view's dispatcher handler.
 */
package app.compat;

import android.os.Handler;

import app.util.Callback;

public final class StartPositionListener
        implements Callback
{
    public final long positionUs;

    public StartPositionListener(long positionUs) {
        this.positionUs = positionUs;
    }

    @Override
    public final void onCallback(Object arg) {
        ParentHolderSecond mp = (ParentHolderSecond) arg;
        OutputSink pb = mp.parent;
        // A callback for an entry that is no longer current is ignored.
        if (mp.equals(pb.current)) {
            ValueBox listener = pb.positionListener;
            if (listener != null) {
                PlaybackView view = (PlaybackView) listener.target;
                view.ready = true;
                HandlerDispatcher hd = (HandlerDispatcher) view.dispatcher;
                Handler handler = hd.handler;
                // Without a handler the view is still marked ready, but no task is posted.
                if (handler != null) {
                    handler.post(new StartPositionTask(hd, positionUs));
                }
            }
        }
    }
}
