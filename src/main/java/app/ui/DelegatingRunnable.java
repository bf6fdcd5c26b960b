/*
 * Wraps a Callback as a Runnable; both constructors store the delegate and set mode, but run calls
 * delegate.run() whatever the mode.
 */
package app.ui;

// Runnable qui délègue à un Callback.
public final class DelegatingRunnable implements Runnable
{
    public final int mode;
    public final Callback delegate;

    public DelegatingRunnable(Callback delegate, boolean flag)
    {
        this.mode = 0;
        this.delegate = delegate;
    }

    public DelegatingRunnable(Callback delegate)
    {
        this.mode = 1;
        this.delegate = delegate;
    }

    @Override public final void run()
    {
        switch (mode)
        {
            default:
                delegate.run();
                break;
        }
    }
}
