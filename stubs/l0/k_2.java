// Stand-in for Media3's DefaultTrackSelector.Parameters (minified l0.k_2; library not served): only the members callers use.
package l0;

public class k_2 extends r.e1_2 {
}
