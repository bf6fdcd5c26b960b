// Stand-in for Media3's DefaultExtractorsFactory (minified r0.l_2; library not served): the stand-in
// player decodes nothing, so it offers no extractor.
package r0;

public final class l_2 implements r_2 {
    @Override
    public extractor.Extractor[] e() {
        return new extractor.Extractor[0];
    }
}
