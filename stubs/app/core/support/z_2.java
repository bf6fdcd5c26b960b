// Stand-in for Media3's LoadErrorHandlingPolicy.LoadErrorInfo (minified z_2; library not
// served): c = the load error, b = how many errors in a row for this load.
package app.core.support;

import java.io.IOException;

public final class z_2 {
    public final IOException c;
    public final int b;

    public z_2(IOException c, int b) {
        this.c = c;
        this.b = b;
    }
}
