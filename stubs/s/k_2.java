// Stand-in for Media3's a Media3 message built by QueryState (unidentified) (minified s.k_2; library not served): only the members callers use.
package s;

public final class k_2 {
    public final Object builder;

    public k_2(Object builder) {
        this.builder = builder;
    }
}
