// Stand-in for Media3's a sized entry (unidentified internal) (library not served; readable name in the first commit): only the members callers use.
package app.render;

public final class SizedItem {
    public int size;
}
