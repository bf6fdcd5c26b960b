// Stand-in for Media3's an unidentified state (flushed through Renderer) (library not served; readable name in the first commit): only the members callers use.
package app.render;

public class RenderState {
}
