// Stand-in for Media3's a Media3 util callback interface whose methods no caller uses (minified u.g0_2; library not served): only the members callers use.
package u;

public interface g0_2 {
}
