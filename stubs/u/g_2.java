// Stand-in for Media3's androidx.media3.common.util.Consumer (minified u.g_2; library not served).
package u;

public interface g_2 {
    void accept(Object value);
}
