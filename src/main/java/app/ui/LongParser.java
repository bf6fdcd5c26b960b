/*
 * Parses a string as a decimal long, throwing NumberFormatException on bad input.
 */
package app.ui;

import java.util.function.ToLongFunction;

public final class LongParser implements ToLongFunction<String> {
    @Override
    public final long applyAsLong(String value) {
        return Long.parseLong(value);
    }
}
