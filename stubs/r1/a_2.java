// Stand-in for Media3's PgsParser.CueBuilder state (minified r1.a_2; library not served): the fields SubtitleDecoder reads.
package r1;

public final class a_2 {
    /** bitmap data */
    public final u.u_2 a = new u.u_2();
    /** palette colours */
    public final int[] b = new int[256];
    /** palette seen */
    public boolean c;
    /** plane width, plane height, bitmap x, bitmap y, bitmap width, bitmap height */
    public int d, e, f, g, h, i;
}
