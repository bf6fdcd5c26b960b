/*
 * Holds one shared INSTANCE with two fixed 60-slot arrays, running sums, and time and delta
 * counters. reset returns every field to zero or false and zero-fills both arrays in place,
 * keeping the same array objects.
 */
package app.ui;

import java.util.Arrays;

/** Deux séries de 60 échantillons avec leurs cumuls et horodatages ;
 *  instance partagée. */
public final class RollingStats {
    public static final RollingStats INSTANCE = new RollingStats();
    public final double[] samplesX = new double[60];
    public final double[] samplesY = new double[60];
    public int count;
    public double sumX;
    public double sumY;
    public long startTime;

    public final void reset() {
        count = 0;
        sumY = 0.0;
        sumX = 0.0;
        maxDelta = 0L;
        lastSample = 0L;
        totalDelta = 0L;
        lastTime = 0L;
        startTime = 0L;
        full = false;
        Arrays.fill(samplesX, 0.0);
        Arrays.fill(samplesY, 0.0);
    }

    public long lastTime;
    public long lastSample;
    public boolean full;

    public long maxDelta;
    public long totalDelta;
}
