// Stand-in for Media3's a sample buffer (unidentified) (minified l1.e_2; library not served): only the members callers use.
package l1;

public final class e_2 {
}
