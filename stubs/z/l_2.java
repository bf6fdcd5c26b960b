// Stand-in for Media3's androidx.media3.exoplayer.analytics.PlayerId (minified z.l_2; library not served): only the members callers use.
package z;

public final class l_2 {
    /** Holds the LogSessionId (API 31). */
    public static final class Holder {
        public final String a;

        public Holder(String name) {
            this.a = name;
        }
    }

    /** UNSET */
    public static final l_2 c = new l_2("");

    /** name */
    public final String a;
    public final v.v_2 b = new v.v_2();

    public l_2(String name) {
        this.a = name;
    }
}
