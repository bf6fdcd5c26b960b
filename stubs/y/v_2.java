// Stand-in for Media3's ExoPlayerImpl.MediaSourceHolderSnapshot (minified y.v_2; library not served): only the members callers use.
package y;

public final class v_2 {
    /** uid */
    public final Object a;
    /** timeline */
    public r.z0_2 b;

    public v_2(Object uid, r.z0_2 timeline) {
        this.a = uid;
        this.b = timeline;
    }
}
