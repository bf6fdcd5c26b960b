// Stand-in for Media3's PlayerId.LogSessionIdApi31 (minified v.v_2; library not served): only the members callers use.
package v;

public final class v_2 {
    /** logSessionId */
    public Object a = android.media.metrics.LogSessionId.LOG_SESSION_ID_NONE;
}
