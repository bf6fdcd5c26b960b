// Stand-in for Media3's an unidentified session holder (library not served; readable name in the first commit): only the members callers use.
package app.renderer;

public final class SessionHolder {
    public app.state.SessionState session;
}
