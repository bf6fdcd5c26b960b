// Stand-in for Media3's an unidentified renderer state (library not served; readable name in the first commit): only the members callers use.
package app.renderer;

public class Renderer extends app.render.RenderState {
    public Object flush() {
        return null;
    }
}
