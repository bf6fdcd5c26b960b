// Stand-in for Media3's a named entry (unidentified internal) (library not served; readable name in the first commit): only the members callers use.
package app.entries;

public final class NamedEntry {
    public String name;
}
