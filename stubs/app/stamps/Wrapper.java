// Stand-in for Media3's a wrapper of a positioned entry (unidentified internal) (library not served; readable name in the first commit): only the members callers use.
package app.stamps;

public final class Wrapper {
    public static final class Entry {
        public int position;
    }

    public Entry inner;
}
