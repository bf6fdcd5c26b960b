// Stand-in for Media3's DefaultLoadErrorHandlingPolicy (minified k.g_2; library not served):
// c(info) gives the retry delay in ms, or -9223372036854775807 (C.TIME_UNSET) for no retry.
package k;

import app.core.support.z_2;

public class g_2 {
    public final int minRetryCount;

    public g_2(int minRetryCount) {
        this.minRetryCount = minRetryCount;
    }

    public long c(z_2 errorInfo) {
        // Like Media3: a read position out of range is final; other errors retry after
        // (count - 1) s, at most 5 s.
        if (errorInfo.c instanceof w.i_2 && ((w.i_2) errorInfo.c).e == 2008) {
            return -9223372036854775807L;
        }
        return Math.min((errorInfo.b - 1) * 1000L, 5000L);
    }
}
