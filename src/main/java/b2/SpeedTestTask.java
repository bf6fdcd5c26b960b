/*
 * Kind decides the work: the int constructor leaves service null and serves kinds 0 and 1, while
 * the TunnelService constructor fixes kind 2, the only case that reads service. The test writes
 * RollingStats under the stats monitor, then publishes its result through TunnelHelper.statusCode
 * and clears TunnelService.testRunning under GENY_STATE_LOCK.
 */
package b2;

import android.os.SystemClock;

import hev.htproxy.TProxyService;

import java.io.IOException;

import app.ui.RollingStats;
import app.ui.TunnelHelper;
import app.ui.ViewCounter;
import net.calnorix.geny.TunnelService;

/**
 * Runnables picked by kind. Kind 0 does nothing (a completion callback with no work), kind 1 runs on
 * the main thread once view counts arrive and runs the catalogue's ViewCounter listener,
 * and kind 2 is the connection test started by the TEST action.
 */
public final class SpeedTestTask implements Runnable {
    /** Number of one-second traffic samples the test takes. */
    private static final int TEST_SECONDS = 5;

    public final int kind;
    public final TunnelService service;

    public SpeedTestTask(int kind) {
        this.kind = kind;
        this.service = null;
    }

    public SpeedTestTask(TunnelService service) {
        this.kind = 2;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                return;
            case 1: {
                Runnable listener;
                // The listener is read under ViewCounter.lock but run outside it, so its work
                // never holds the lock.
                synchronized (ViewCounter.lock) {
                    listener = ViewCounter.listener;
                }
                if (listener != null) {
                    listener.run();
                }
                return;
            }
            default:
                runTest();
        }
    }

    /**
     * Samples the tunnel's byte counters once a second into RollingStats (samplesX download,
     * samplesY upload, in bytes per second), then asks the local /health probe. statusCode becomes
     * 1 when the probe passes and 2 otherwise; testRunning is cleared in every case.
     */
    private void runTest() {
        RollingStats stats = RollingStats.INSTANCE;
        boolean passed = false;
        try {
            // The reset and start times are written under the stats monitor, as each sample is, so
            // readers that also lock stats see whole updates.
            synchronized (stats) {
                stats.reset();
                stats.startTime = SystemClock.elapsedRealtime();
                stats.lastTime = stats.startTime;
            }
            long[] previous = TProxyService.TProxyGetStats();
            // Sampling stops early once the service is stopping; each pass sleeps one second, so a
            // full test takes about five seconds plus the probe.
            for (int i = 0; i < TEST_SECONDS && !service.stopping.get(); i++) {
                Thread.sleep(1000L);
                long[] current = TProxyService.TProxyGetStats();
                if (previous == null || current == null || current.length != 4 || previous.length != 4) {
                    break;
                }
                long now = SystemClock.elapsedRealtime();
                synchronized (stats) {
                    // The real elapsed time, at least 1 ms, is the divisor: 2,000,000 bytes over
                    // 1,000 ms gives 2,000,000 bytes per second. Deltas are clamped at zero if a
                    // counter goes backwards.
                    double seconds = Math.max(1L, now - stats.lastTime) / 1000.0;
                    // Indexes 1 and 3 are the rx and tx totals, as in the health watchdog.
                    long rxDelta = Math.max(0L, current[1] - previous[1]);
                    long txDelta = Math.max(0L, current[3] - previous[3]);
                    addSample(stats, rxDelta / seconds, txDelta / seconds);
                    // maxDelta and totalDelta hold raw byte counts per pass, not rates.
                    stats.maxDelta = Math.max(stats.maxDelta, rxDelta);
                    stats.totalDelta += rxDelta;
                    stats.lastSample = current[1];
                    stats.lastTime = now;
                }
                previous = current;
            }
            // The probe runs only if the service is not stopping, so a stop during sampling fails
            // the test.
            passed = !service.stopping.get()
                    && TunnelHelper.isProbeOk(TunnelHelper.fetchLocalJson("/health", 9000));
        } catch (IOException | RuntimeException | LinkageError e) {
            // A failed probe or missing counters count as a failed test.
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the test still ends as failed below.
            Thread.currentThread().interrupt();
        }
        TunnelHelper.statusCode = passed ? 1 : 2;
        // testRunning is cleared under its lock in every outcome, so a new test can start.
        synchronized (TunnelService.GENY_STATE_LOCK) {
            TunnelService.testRunning = false;
        }
    }

    /** Appends one sample; the test takes fewer than the 60 the series hold. */
    private static void addSample(RollingStats stats, double down, double up) {
        // No bounds check here; each test adds at most TEST_SECONDS samples.
        stats.samplesX[stats.count] = down;
        stats.samplesY[stats.count] = up;
        stats.count++;
        stats.sumX += down;
        stats.sumY += up;
    }
}
