/*
 * Holds a running total, an average and an entry map as mutable fields.
 */
package app.ui;

import java.util.HashMap;

public final class Accumulator {

    public final HashMap entries = new HashMap<>();

    public double total;

    public double average;
}
