// Stand-in for Media3's a timestamped entry (unidentified internal) (library not served; readable name in the first commit): only the members callers use.
package app.stamps;

public final class Stamped {
    public long timestamp;
}
