// Stand-in for Media3's HLS steering pathway clone (library not served; readable name in the first commit): only the members callers use.
package app.steering;

public final class PathwayClone {
    public String baseId;
    public String id;
    public UriReplacement replacement;
}
