// Stand-in for Media3's ParsableByteArray (minified u.u_2; library not served): only the members callers use.
package u;

public final class u_2 {
    public byte[] a;
    /** position */
    public int b;
    /** limit */
    public int c;

    public u_2() {
        this.a = new byte[0];
    }

    /** reset(limit): a new zeroed array of that size. */
    public final void J(int limit) {
        K(limit, a.length < limit ? new byte[limit] : a);
    }

    /** reset(data, limit). */
    public final void K(int limit, byte[] data) {
        this.a = data;
        this.c = limit;
        this.b = 0;
    }

    /** setPosition */
    public final void M(int position) {
        // Sets the position with no range check, while Media3's setPosition rejects a position
        // outside zero to the limit.
        this.b = position;
    }

    /** skipBytes */
    public final void N(int count) {
        this.b += count;
    }

    /** bytesLeft */
    public final int a() {
        return c - b;
    }

    /** peekUnsignedByte */
    public final int j() {
        return a[b] & 0xFF;
    }

    /** readBytes(buffer, offset, length) */
    public final void k(byte[] buffer, int offset, int length) {
        System.arraycopy(a, b, buffer, offset, length);
        b += length;
    }

    /** readUnsignedByte */
    public final int z() {
        return a[b++] & 0xFF;
    }

    /** readUnsignedShort */
    public final int G() {
        return (z() << 8) | z();
    }

    /** readUnsignedInt24 */
    public final int C() {
        return (z() << 16) | (z() << 8) | z();
    }
}
