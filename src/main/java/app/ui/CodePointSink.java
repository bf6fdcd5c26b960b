package app.ui;

import java.util.function.IntConsumer;

public final class CodePointSink implements IntConsumer {

    public final int kind;

    public final Object target;

    public CodePointSink(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(int type) {
        // Kind 0 appends each code point to a StringBuilder target. Any other kind passes it to
        // the player held by a ValueBox target, skipped while its j0 flag is set.
        switch (kind) {
            case 0: {
                ((StringBuilder) target).appendCodePoint(type);
                return;
            }
            default: {
                final y.w_2 cm = (y.w_2) ((app.compat.ValueBox) target).value;
                if (!cm.j0) {
                    cm.R(1, 19, type);
                }
                return;
            }
        }
    }
}
