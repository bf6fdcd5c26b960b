// Stand-in for Media3's DataSource (minified w.h_2; library not served): the members the app's
// data source implements. Nothing here decodes media.
package w;

import android.net.Uri;

import java.io.IOException;
import java.util.Map;

public interface h_2 {
    long j(l_2 dataSpec) throws IOException;

    int read(byte[] buffer, int offset, int length) throws IOException;

    Uri m();

    Map g();

    void close() throws IOException;
}
