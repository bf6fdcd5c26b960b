// Stand-in for Media3's a ranked entry (unidentified internal) (library not served; readable name in the first commit): only the members callers use.
package app.ranking;

public final class RankedEntry {
    public int weight;
    public int rank;
    public String name;
    public String label;
}
