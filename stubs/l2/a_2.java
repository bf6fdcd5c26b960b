// Stand-in for Media3's a media-period filter (unidentified) (minified l2.a_2; library not served): only the members callers use.
package l2;

public final class a_2 {
}
