// Stand-in for Media3's a media-source-factory supplier lambda (minified i0.o_2; library not served): only the members callers use.
package i0;

public final class o_2 {
    public final int kind;
    public final Object value;

    public o_2(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }
}
