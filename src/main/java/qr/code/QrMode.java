/*
 * Each constant pairs its 4-bit mode indicator with three character-count field widths, which are
 * indexed 0, 1 and 2 by version range; the varargs array is stored as given.
 */
package qr.code;

/**
 * Segment modes used by WireGuardPeers.encodeQr: the 4-bit mode indicator and the width of the
 * character-count field for versions 1–9, 10–26 and 27–40.
 */
public enum QrMode {
    NUMERIC(0x1, 10, 12, 14),
    ALPHANUMERIC(0x2, 9, 11, 13),
    BYTE(0x4, 8, 16, 16);

    public final int modeBits;
    public final int[] numBitsCharCount;

    QrMode(int modeBits, int... numBitsCharCount) {
        this.modeBits = modeBits;
        this.numBitsCharCount = numBitsCharCount;
    }
}
