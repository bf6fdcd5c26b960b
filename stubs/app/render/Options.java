// Stand-in for Media3's unidentified options (library not served; readable name in the first commit): only the members callers use.
package app.render;

public final class Options {
}
