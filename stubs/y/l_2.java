// Stand-in for Media3's SeekParameters (minified y.l_2; library not served): only the members callers use.
package y;

public final class l_2 {
    /**
     * Media3 keeps separate tolerances before and after the target.
     */
    public final long toleranceUs;

    public l_2(long toleranceUs) {
        this.toleranceUs = toleranceUs;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof l_2 && ((l_2) o).toleranceUs == toleranceUs;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(toleranceUs);
    }
}
