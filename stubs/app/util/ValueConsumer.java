// Stand-in for Media3's androidx.media3.common.util.Consumer (library not served; readable name in the first commit): only the members callers use.
package app.util;

public interface ValueConsumer {
    void accept(Object value);
}
