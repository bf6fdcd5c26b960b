// Stand-in for Media3's SubtitleParser.OutputOptions (minified o1.k_2; library not served).
package o1;

public final class k_2 {
}
