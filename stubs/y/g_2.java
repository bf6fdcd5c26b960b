// Stand-in for Media3's DefaultLoadControl (minified y.g_2; library not served): only the members callers use.
package y;

import java.util.HashMap;

public final class g_2 {
    public final int minBufferMs;
    public final int maxBufferMs;

    public g_2(m0.e_2 allocator, int minBufferAudioMs, int minBufferVideoMs, int maxBufferAudioMs, int maxBufferVideoMs,
            int bufferForPlaybackMs, boolean prioritizeTime, int backBufferMs, boolean retainBackBuffer,
            HashMap targetBuffers) {
        // Keeps only the video limits and checks nothing, while Media3's constructor asserts the
        // order of all these values.
        this.minBufferMs = minBufferVideoMs;
        this.maxBufferMs = maxBufferVideoMs;
    }

    /** assertGreaterOrEqual */
    public static void a(int value1, int value2, String name1, String name2) {
        s2.a_2.s(name1 + " cannot be less than " + name2, value1 >= value2);
    }
}
