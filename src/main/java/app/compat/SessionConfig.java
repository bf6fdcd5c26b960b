/*
 * Mutable holder for a session's active flag, sink stage, support, policy and saver, which start
 * as false or null. The context and the ErrorCodeException.DEFAULT defaults are fixed at
 * construction.
 */
package app.compat;

import android.content.Context;

public final class SessionConfig
{
    public boolean active;
    public SinkStage stage;
    public SinkSupport support;
    public SinkPolicy policy;
    public DebouncedSaver saver;
    public final Context context;
    public final ErrorCodeException defaults;

    public SessionConfig(Context context)
    {
        super();
        this.context = context;
        this.defaults = ErrorCodeException.DEFAULT;
    }
}
