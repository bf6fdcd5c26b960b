// Stand-in for Media3's an analytics-listener event lambda (minified w0.c_2; library not served): only the members callers use.
package w0;

public final class c_2 implements u.m_2 {
    public final int kind;

    public c_2(int kind) {
        this.kind = kind;
    }

    @Override
    public void d(Object listener) {
    }
}
