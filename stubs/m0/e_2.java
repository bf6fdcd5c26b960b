// Stand-in for Media3's DefaultAllocator (minified m0.e_2; library not served): only the members callers use.
package m0;

public final class e_2 {
}
