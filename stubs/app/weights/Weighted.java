// Stand-in for Media3's a weighted entry (unidentified internal) (library not served; readable name in the first commit): only the members callers use.
package app.weights;

public final class Weighted {
    public int priority;
    public float score;
}
