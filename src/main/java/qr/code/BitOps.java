/*
 * Static-only bit test: shifts x right by i and reads the lowest bit.
 */
package qr.code;

/** Bit helper of the QR generator. */
public final class BitOps {
    private BitOps() {
    }

    /** True when bit i of x is set. */
    public static boolean getBit(int x, int i) {
        return ((x >>> i) & 1) != 0;
    }
}
