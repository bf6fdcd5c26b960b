// Stand-in for Media3's androidx.media3.common.AudioAttributes (minified r.e_2; library not served): only the members callers use.
package r;

public final class e_2 {
    public final int usage;

    public e_2(int usage) {
        this.usage = usage;
    }

    @Override
    public boolean equals(Object o) {
        // Equal by usage alone; Media3 also compares content type, flags and the other fields.
        return o instanceof e_2 && ((e_2) o).usage == usage;
    }

    @Override
    public int hashCode() {
        return usage;
    }
}
