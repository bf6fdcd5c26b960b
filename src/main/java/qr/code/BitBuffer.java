/*
 * Growable bit sequence for QR encoding: append writes the low len bits of value at the end, most
 * significant first, and clone copies the BitSet so the copy grows independently.
 */
package qr.code;

import java.util.BitSet;

public final class BitBuffer implements Cloneable {
    public BitSet bits = new BitSet();
    public int length = 0;

    public void append(int value, int len) {
        // Example: append(5, 3) adds bits 1, 0, 1, and append(8, 3) throws because 8 needs four
        // bits.
        if (len < 0 || len > 31 || value >>> len != 0)
            throw new IllegalArgumentException("Value out of range");
        if (Integer.MAX_VALUE - this.length < len)
            throw new IllegalStateException("Maximum length reached");
        for (int i = len - 1; i >= 0; ++this.length, i--)
            this.bits.set(this.length, BitOps.getBit(value, i));
    }

    @Override
    public BitBuffer clone() {
        try {
            final BitBuffer result = (BitBuffer) super.clone();
            result.bits = (BitSet) this.bits.clone();
            return result;
        } catch (final CloneNotSupportedException e) {
            // This should not happen, since we are Cloneable
            throw new AssertionError(e);
        }
    }
}
