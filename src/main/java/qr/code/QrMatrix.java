/*
 * Turns finished data codewords into a square grid of booleans, and sizes how many data codewords
 * a version and level allow. The constructor leaves error correction, mask choice and module
 * placement to qrcodegen's QrCode, then copies its modules out. getNumDataCodewords is static and
 * reads the two tables. A caller must keep dataCodewords within that capacity for the same version
 * and level, or the library constructor refuses the input. Both tables index the level as ecl - 1,
 * so ecl must be 1..4.
 */
package qr.code;

import io.nayuki.qrcodegen.QrCode;

/**
 * The QR symbol for data codewords already assembled by WireGuardPeers.encodeQr. Error correction,
 * masking and module placement come from the qrcodegen library; size and modules[y][x] are what the
 * QR dialog paints. The error correction level is given as 1..4 (low, medium, quartile, high).
 */
public final class QrMatrix {
    // Error correction codewords per block and number of blocks, by level (low..high) and version.
    private static final byte[][] ECC_CODEWORDS_PER_BLOCK = {
        {-1, 7, 10, 15, 20, 26, 18, 20, 24, 30, 18, 20, 24, 26, 30, 22, 24, 28, 30, 28, 28, 28, 28, 30, 30, 26, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30},
        {-1, 10, 16, 26, 18, 24, 16, 18, 22, 22, 26, 30, 22, 22, 24, 24, 28, 28, 26, 26, 26, 26, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28},
        {-1, 13, 22, 18, 26, 18, 24, 18, 22, 20, 24, 28, 26, 24, 20, 30, 24, 28, 28, 26, 30, 28, 30, 30, 30, 30, 28, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30},
        {-1, 17, 28, 22, 16, 22, 28, 26, 26, 24, 28, 24, 28, 22, 24, 24, 30, 28, 28, 26, 28, 30, 24, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30},
    };
    /**
     * Column 0 of both tables holds -1 and is never read for a valid version, so versions 1..40
     * index their own column directly.
     */
    private static final byte[][] NUM_ERROR_CORRECTION_BLOCKS = {
        {-1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 4, 4, 4, 4, 4, 6, 6, 6, 6, 7, 8, 8, 9, 9, 10, 12, 12, 12, 13, 14, 15, 16, 17, 18, 19, 19, 20, 21, 22, 24, 25},
        {-1, 1, 1, 1, 2, 2, 4, 4, 4, 5, 5, 5, 8, 9, 9, 10, 10, 11, 13, 14, 16, 17, 17, 18, 20, 21, 23, 25, 26, 28, 29, 31, 33, 35, 37, 38, 40, 43, 45, 47, 49},
        {-1, 1, 1, 2, 2, 4, 4, 6, 6, 8, 8, 8, 10, 12, 16, 12, 17, 16, 18, 21, 20, 23, 23, 25, 27, 29, 34, 34, 35, 38, 40, 43, 45, 48, 51, 53, 56, 59, 62, 65, 68},
        {-1, 1, 1, 2, 4, 4, 4, 5, 6, 8, 8, 11, 11, 16, 16, 18, 16, 19, 21, 25, 25, 25, 34, 30, 32, 35, 37, 40, 42, 45, 48, 51, 54, 57, 60, 63, 66, 70, 74, 77, 81},
    };

    /**
     * Side length in modules, taken from the library symbol (version v gives 4v + 17).
     */
    public final int size;
    /**
     * Row-major: modules[y][x] is row y and column x, true for a dark module.
     */
    public final boolean[][] modules;

    /**
     * The library Ecc enum is ordered LOW, MEDIUM, QUARTILE, HIGH, so ecl 1..4 maps to
     * values()[0..3]; ecl outside that range throws ArrayIndexOutOfBoundsException.
     */
    public QrMatrix(byte[] dataCodewords, int version, int ecl) {
        // A mask of -1 lets qrcodegen try every mask pattern and keep the one with the lowest
        // penalty.
        QrCode code = new QrCode(version, QrCode.Ecc.values()[ecl - 1], dataCodewords, -1);
        size = code.size;
        modules = new boolean[size][size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // getModule takes x before y, so the indices are swapped here to fill the
                // row-major array.
                modules[y][x] = code.getModule(x, y);
            }
        }
    }

    /** Data codewords (8 bits each) a symbol of this version and level holds. */
    public static int getNumDataCodewords(int version, int ecl) {
        // Raw module count for the version before function patterns are removed; e.g. version 7
        // gives (112 + 128) * 7 + 64 = 1744.
        int result = (16 * version + 128) * version + 64;
        if (version >= 2) {
            // Alignment patterns per side; version 7 gives 7 / 7 + 2 = 3, so 1744 - ((75 - 10) * 3
            // - 55) = 1744 - 140 = 1604.
            int numAlign = version / 7 + 2;
            result -= (25 * numAlign - 10) * numAlign - 55;
            if (version >= 7) {
                // Version 7 and above also carry two 18-module version blocks, so 1604 - 36 = 1568
                // modules.
                result -= 36;
            }
        }
        // Integer division drops leftover remainder bits (1568 / 8 = 196 for version 7), then
        // every error correction codeword, per block times block count, is subtracted.
        return result / 8 - ECC_CODEWORDS_PER_BLOCK[ecl - 1][version] * NUM_ERROR_CORRECTION_BLOCKS[ecl - 1][version];
    }
}
