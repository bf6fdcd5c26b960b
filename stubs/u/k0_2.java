// Stand-in for Media3's androidx.media3.common.util.Util (minified u.k0_2; library not served): only the members callers use.
package u;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class k0_2 {
    /** Util.DEVICE_DEBUG_INFO-like marker string. */
    public static final String a = "Geny";

    /** constrainValue(value, min, max). */
    public static int i(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /** getAudioTrackChannelConfig(channelCount): the AudioFormat channel mask for a count, 0 if none. */
    public static int p(int channelCount) {
        switch (channelCount) {
            case 1: return 4;
            case 2: return 12;
            case 3: return 28;
            case 4: return 204;
            case 5: return 220;
            case 6: return 252;
            case 7: return 1276;
            case 8: return 6396;
            case 10: return 737532;
            case 12: return 743676;
            default: return 0;
        }
    }

    /** maybeInflate(input, output, inflater): inflates input's remaining bytes into output. */
    public static boolean G(u_2 input, u_2 output, Inflater inflater) {
        if (input.a() <= 0) {
            return false;
        }
        if (output.a.length < input.a()) {
            output.a = new byte[input.a() * 2];
        }
        // Unlike Media3, a null inflater is not replaced by a new one here, so it fails at
        // setInput.
        inflater.setInput(input.a, input.b, input.a());
        try {
            int outputSize = 0;
            while (true) {
                outputSize += inflater.inflate(output.a, outputSize, output.a.length - outputSize);
                if (inflater.finished()) {
                    output.K(outputSize, output.a);
                    return true;
                }
                if (inflater.needsDictionary() || inflater.needsInput()) {
                    return false;
                }
                if (outputSize == output.a.length) {
                    output.a = java.util.Arrays.copyOf(output.a, output.a.length * 2);
                }
            }
        } catch (DataFormatException e) {
            return false;
        } finally {
            inflater.reset();
        }
    }
}
