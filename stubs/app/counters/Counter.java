// Stand-in for Media3's a counted entry (unidentified internal) (library not served; readable name in the first commit): only the members callers use.
package app.counters;

public final class Counter {
    public int count;
}
