/*
 * Computes the retry delay for a failed load on top of g_2. Some error chains get the same value
 * that the superclass result is compared against. Otherwise a delay that grows with b and is
 * capped at 2000 is returned, unless the superclass already gave that value.
 */
package app.ui;

import app.core.support.z_2;
import k.g_2;
import w.i_2;
import w.u_2;

import java.io.IOException;

public final class HttpRetryPolicy extends g_2 {

    public HttpRetryPolicy(int minRetryCount) {
        super(minRetryCount);
    }

    @Override
    public final long c(z_2 errorInfo) {
        IOException error = (IOException) errorInfo.c;
        int statusCode = 0;
        Throwable cause = error;
        // Looks at most eight levels into the cause chain and takes g from the first u_2 it finds.
        for (int depth = 0; cause != null && depth < 8; depth++) {
            if (cause instanceof u_2) {
                statusCode = ((u_2) cause).g;
                break;
            }
            cause = cause.getCause();
        }
        if (statusCode == 401 || statusCode == 403 || statusCode == 404 || statusCode == 410) {
            return -9223372036854775807L;
        }
        Throwable state = error;
        // Unlike the status scan, this walks the whole cause chain with no depth limit.
        while (state != null) {
            if (!(state instanceof i_2) || ((i_2) state).e != 2006) {
                state = state.getCause();
            } else {
                return -9223372036854775807L;
            }
        }
        if (super.c(errorInfo) == -9223372036854775807L) {
            return -9223372036854775807L;
        }
        // 500 per unit of b, at least 500 and at most 2000: b of 1 gives 500, 3 gives 1500, and 5
        // or more gives 2000.
        return Math.min(((long) Math.max(1, errorInfo.b)) * 500, 2000);
    }
}
