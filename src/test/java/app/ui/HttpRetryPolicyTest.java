/*
 * Checks the player's HTTP retry policy by passing it wrapped load errors with an attempt number.
 * Final errors, gone or forbidden media and the refused-address code, get NO_RETRY, even when they
 * are wrapped in another exception. Server and network errors get a delay of 500 ms times the
 * attempt, capped at 2000 ms.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.util.Collections;

import app.core.support.z_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which media load errors the player retries, and after how long. */
@RunWith(RobolectricTestRunner.class)
public class HttpRetryPolicyTest {
    /**
     * The exact value expected whenever an error is not to be retried.
     */
    private static final long NO_RETRY = -9223372036854775807L;

    @Test
    public void finalErrorsAreNotRetriedOthersBackOff() {
        HttpRetryPolicy policy = new HttpRetryPolicy(3);
        // Gone or forbidden media, also when wrapped in another error.
        assertEquals(NO_RETRY, policy.c(new z_2(new w.u_2(404, null, Collections.EMPTY_MAP), 1)));
        // The 403 is the cause of a plain IOException here, so the policy has to look through
        // wrapped causes to find it.
        assertEquals(NO_RETRY, policy.c(new z_2(new IOException(new w.u_2(403, null, Collections.EMPTY_MAP)), 1)));
        // A refused address (2006) is final too.
        assertEquals(NO_RETRY, policy.c(new z_2(new w.i_2("Media address refused", 2006), 1)));
        // Server and network errors back off 500 ms per attempt, at most 2 s.
        assertEquals(500L, policy.c(new z_2(new w.u_2(503, null, Collections.EMPTY_MAP), 1)));
        // Attempt 3 gives 3 × 500 = 1500 ms. Attempt 6 would give 3000 ms, so the cap of 2000 ms
        // applies.
        assertEquals(1500L, policy.c(new z_2(new IOException("reset"), 3)));
        assertEquals(2000L, policy.c(new z_2(new IOException("reset"), 6)));
    }
}
