package qr.code;

import java.util.regex.Pattern;

public final class QrSegment {
    public static final Pattern NUMERIC_REGEX =
            Pattern.compile("[0-9]*");
    /**
     * Matches only uppercase letters, digits, space and $%*+./:-. Both patterns accept the empty
     * string.
     */
    public static final Pattern ALPHANUMERIC_REGEX =
            Pattern.compile("[A-Z0-9 $%*+./:-]*");
    public final BitBuffer bits;
    public final int charCount;
    public final QrMode mode;

    /* this constructor makes a copy of the BitBuffer for us which is
    valuable because BitBuffer is mutable */
    public QrSegment(QrMode mode, int numCh, BitBuffer data) {
        this.mode = mode;
        // A zero count is allowed; only negative counts throw.
        if (numCh < 0)
            throw new IllegalArgumentException("Invalid value");
        charCount = numCh;
        bits = data.clone();
    }
}
