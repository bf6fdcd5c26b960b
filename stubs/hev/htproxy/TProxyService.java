// Stand-in for the native library hev-socks5-tunnel (libhev-socks5-tunnel.so, JNI class
// hev/htproxy/TProxyService), which is not available here. It is a device: it keeps the running
// flag and zero traffic counters so that the app code runs; it moves no packets.
package hev.htproxy;

public final class TProxyService {
    private static volatile boolean running;

    private TProxyService() {
    }

    /** Starts on any readable config file and valid descriptor. */
    public static boolean TProxyStartService(String configPath, int fd) {
        running = configPath != null && new java.io.File(configPath).isFile() && fd >= 0;
        return running;
    }

    public static boolean TProxyIsRunning() {
        return running;
    }

    /** [txPackets, txBytes, rxPackets, rxBytes]; nothing flows through the stand-in. */
    public static long[] TProxyGetStats() {
        return new long[4];
    }

    public static void TProxyStopService() {
        running = false;
    }
}
