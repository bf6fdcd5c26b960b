// Stand-in for Media3's a decoder component (unidentified) (minified v.j; library not served): only the members callers use.
package v;

public final class j {
}
