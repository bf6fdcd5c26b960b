// Stand-in for Media3's an unidentified session state (library not served; readable name in the first commit): only the members callers use.
package app.state;

public final class SessionState {
    public app.core.support.ResultBuilder builder;
    public app.render.RenderState store;
}
