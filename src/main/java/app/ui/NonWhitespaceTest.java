package app.ui;

import java.util.function.IntPredicate;

/**
 * Accepts code points that are neither whitespace, space separators nor format characters.
 */
public final class NonWhitespaceTest implements IntPredicate {

    @Override
    public final boolean test(int n) {
        if (!Character.isWhitespace(n) && !Character.isSpaceChar(n)) {
            // Type 16 is Character.FORMAT, so format characters are rejected as well.
            return Character.getType(n) != 16;
        }

        return false;
    }
}
