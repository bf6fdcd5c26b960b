// Stand-in for Media3's an unidentified item (library not served; readable name in the first commit): only the members callers use.
package app.items;

public final class Item {
}
