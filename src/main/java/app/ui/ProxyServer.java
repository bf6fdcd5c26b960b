/*
 * Runs a proxy on a hotspot's gateway address: an HTTP proxy listener and, when pacEnabled is set,
 * a SOCKS5 listener, both bound to bindAddress and open only to addresses the filter admits. Each
 * accepted socket is checked against per-address quotas in acceptLoop and wrapped in a
 * SocketConnection. Its handler runs on the shared executor and dispatches to handleHttp or
 * handleSocks. Both handlers reach their targets through connectUpstream, which tunnels through a
 * local SOCKS5 relay on relayPort, and then copy bytes in both directions while counting traffic.
 * The same HTTP port also serves a PAC script, a setup page in English or French, and per-guest
 * tunnel configuration downloads. The quota counters, the per-address stats and the
 * activeAddresses/allowedTotal fields are guarded by the addressTimestamps monitor, and
 * releaseSession and markIdle must run under it to keep them in step.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import app.compat.TaskRunnable;
import common.StatusEvent;
import util.HostPort;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Closing is one-way: after close() the closed flag stays set and start() refuses to run again.
 */
public final class ProxyServer implements Closeable {
        /**
         * Two minutes: an address counts as active for this long after its last accept or release,
         * both in the fairness check and when countActiveAddresses prunes entries.
         */
        public static final long IDLE_TIMEOUT_NANOS = TimeUnit.MINUTES.toNanos(2);
        public static final Pattern HOSTNAME_PATTERN = Pattern.compile("");
        /**
         * Matches any run of digits and dots, so such a host is treated as an IPv4 literal and
         * must then parse as exactly four octets.
         */
        public static final Pattern IPV4_PATTERN = Pattern.compile("[0-9.]+");
        public static final Pattern OCTET_PATTERN = Pattern.compile("");
        /**
         * Allows 1 to 18 digits. It is also reused for Content-Length values, and 18 decimal
         * digits always fit in a long, so the later Long.parseLong cannot overflow.
         */
        public static final Pattern PORT_PATTERN = Pattern.compile("[0-9]{1,18}");
        public static final Pattern CHUNK_SIZE_PATTERN = Pattern.compile("");
        public static final Pattern METHOD_PATTERN = Pattern.compile("");
        public static final Pattern HTTP_VERSION_PATTERN = Pattern.compile("HTTP/1\\.[01]");
        /**
         * Fixes the layout of a status line, so characters 9 to 11 are always the three status
         * digits that handleHttp parses.
         */
        public static final Pattern HTTP_STATUS_LINE_PATTERN =
                Pattern.compile("HTTP/1\\.[01] [1-5][0-9]{2}( .*)?");
        public static final Pattern CONFIG_PATH_PATTERN = Pattern.compile("");
        public static final Pattern WG_FILENAME_PATTERN = Pattern.compile("");
        /**
         * Lower-case header names that are never forwarded in either direction. Names listed in a
         * Connection header are added to these per message.
         */
        public static final List<String> HOP_BY_HOP_HEADERS = Arrays.asList("connection", "proxy-connection",
                "keep-alive", "proxy-authorization", "proxy-authenticate", "", "upgrade");

        public final Inet4Address bindAddress;
        public final int relayPort;
        public final int defaultHttpPort;
        public final int defaultSocksPort;
        public final int maxSessions;
        public final int maxSessionsPerAddress;
        public final int reserveSlots;
        public final int connectTimeoutMillis;
        public final long connectTimeoutNanos;
        public final long idleTimeoutNanos;
        public final long cleanupIntervalNanos;
        public final int queueLimit;
        public final Predicate<InetAddress> addressFilter;
        public final ThreadPoolExecutor executor;
        /**
         * A concurrent set, so close() can iterate it while accept threads add sessions and
         * handler threads remove them.
         */
        public final Set<SocketConnection> sessions = Collections.newSetFromMap(new ConcurrentHashMap<>());
        /**
         * Per-address counters: index 0 is open sessions, 1 is the time of the last accept or
         * release, and 2 is allowed sessions not yet marked connected. Guarded by its own monitor,
         * together with allowedTotal and activeAddresses.
         */
        public final HashMap<InetAddress, long[]> addressTimestamps = new HashMap<>();
        /**
         * Allowed sessions still in their setup phase. markIdle or releaseSession takes each one
         * off exactly once.
         */
        public final AtomicInteger allowedSessions = new AtomicInteger();
        /**
         * Denied sessions that are still open. Each one only gets an error reply, and at most 16
         * are kept at a time.
         */
        public final AtomicInteger deniedSessions = new AtomicInteger();
        public final AtomicLong uploadBytes = new AtomicLong();
        public final AtomicLong downloadBytes = new AtomicLong();
        public final AtomicLong rejectedCount = new AtomicLong();
        public final AtomicBoolean closed = new AtomicBoolean();
        public ServerSocket httpListener;
        public ServerSocket socksListener;
        /**
         * Volatile because the ports are read on handler threads when building the PAC script and
         * the setup page.
         */
        public volatile int httpPort;
        public volatile int socksPort;
        public volatile boolean pacEnabled = true;
        /**
         * All allowed sessions that have not been released, including connected ones. It caps the
         * total at one and a half times maxSessions.
         */
        public int allowedTotal;
        /**
         * Number of addresses whose index-2 counter is above zero. It is the divisor for the
         * per-address quota.
         */
        public int activeAddresses;

        public volatile HotspotStateTask sharingState;

        /**
         * Only the bind address, prefix and slot budget come from the caller. Ports, timeouts and
         * per-address limits are fixed here.
         */
        public ProxyServer(Inet4Address bindAddress, int prefixLength, int totalSlots) {
            // Uses three eighths of the slot budget, clamped to 1..96. For example, 100 slots give
            // 37 sessions, 512 slots give 192 capped to 96, and zero or negative budgets give 1.
            int maxSessions = Math.max(1, Math.min(96, Math.min(4096, totalSlots) * 3 / 8));
            if (bindAddress == null || bindAddress.isAnyLocalAddress() || maxSessions < 1) {
                throw new IllegalArgumentException();
            }
            // A prefix outside 16..30 falls back to 24, so a bad value cannot widen or empty the
            // admitted subnet.
            int safePrefixLength = prefixLength < 16 || prefixLength > 30 ? 24 : prefixLength;
            this.bindAddress = bindAddress;
            this.relayPort = 10871;
            this.defaultHttpPort = 8080;
            this.defaultSocksPort = 1080;
            this.maxSessions = maxSessions;
            this.maxSessionsPerAddress = 32;
            this.reserveSlots = 16;
            this.connectTimeoutMillis = 15_000;
            this.connectTimeoutNanos = TimeUnit.MILLISECONDS.toNanos((long) this.connectTimeoutMillis);
            // The session idle timeout is five minutes, so cleanupIntervalNanos works out to
            // thirty seconds. This is distinct from the two-minute address window in
            // IDLE_TIMEOUT_NANOS.
            this.idleTimeoutNanos = TimeUnit.MILLISECONDS.toNanos((long) 300_000);
            this.cleanupIntervalNanos = this.idleTimeoutNanos / 10L;
            // Evaluates to 3750: 15000 / 4, which lies inside the 20..10000 clamp.
            this.queueLimit = Math.max(20, Math.min(10000, Math.min(15000, 300000) / 4));
            this.addressFilter = new HostMatcher(bindAddress, safePrefixLength);
            // A SynchronousQueue holds no tasks, so each execute either gets a thread or throws
            // RejectedExecutionException. Three threads per session plus 34 spare gives 322
            // threads at most when maxSessions is 96. Idle threads end after 30 seconds, since the
            // core size is zero.
            this.executor = new ThreadPoolExecutor(0, maxSessions * 3 + 34, 30, TimeUnit.SECONDS,
                    new SynchronousQueue<>(), new NamedThreadFactory("geny-share-proxy", Thread.NORM_PRIORITY));
        }

        public static int ipToInt(Inet4Address address) {
            byte[] bytes = address.getAddress();
            return ((bytes[0] & 0xff) << 24)
                    | ((bytes[1] & 0xff) << 16)
                    | ((bytes[2] & 0xff) << 8)
                    | (bytes[3] & 0xff);
        }

        // Copies up to remaining bytes (all of the stream when negative), counting them.
        public static void copyBytes(InputStream in, OutputStream out, long remaining, AtomicLong counter)
                throws IOException {
            if (remaining == 0L) {
                return;
            }
            // One 16 KiB buffer per call, reused for every read.
            byte[] buffer = new byte[16384];
            while (remaining != 0L) {
                // With a positive budget each read is capped at what is left. For example, 20000
                // bytes are read as 16384 and then at most 3616.
                int read = in.read(buffer, 0, remaining < 0L ? 16384 : (int) Math.min(16384L, remaining));
                if (read < 0) {
                    // Running out of data before a positive budget is used up is an error, while
                    // an unbounded copy simply ends at EOF.
                    if (remaining >= 0L) {
                        throw new EOFException();
                    }
                    return;
                }
                out.write(buffer, 0, read);
                counter.addAndGet(read);
                if (remaining > 0L) {
                    remaining -= read;
                }
            }
        }

        // Returns the lower-cased host, or null for invalid ports and local, private or reserved targets.
        public static String normalizeHost(String host, int port) {
            // Rejects port 0 and values above 65535. This matters because parseHostPort accepts up
            // to five digits, such as 99999.
            if (port < 1 || port > 65535) {
                return null;
            }
            String normalized = host.toLowerCase(Locale.ROOT);
            // Only one trailing dot is removed, so that a fully qualified name compares equal to
            // its plain form.
            if (normalized.endsWith(".")) {
                normalized = normalized.substring(0, normalized.length() - 1);
            }
            // 253 is the longest allowed dotted host name. Loopback names and .local multicast
            // names are refused by name before any lookup.
            if (normalized.length() > 253 || !HOSTNAME_PATTERN.matcher(normalized).matches()
                    || normalized.equals("localhost") || normalized.endsWith(".localhost")
                    || normalized.endsWith(".local")) {
                return null;
            }
            // A digits-and-dots host that is not a valid four-octet address is refused outright
            // instead of being sent as a name.
            if (IPV4_PATTERN.matcher(normalized).matches()) {
                byte[] address = parseIpv4(normalized);
                if (address == null) {
                    return null;
                }
                int first = address[0] & 0xff;
                int second = address[1] & 0xff;
                if (first == 0 || first == 10 || first == 127 || first >= 224
                        || first == 169 && second == 254
                        || first == 172 && second >= 16 && second < 32
                        || first == 192 && second == 168
                        || first == 100 && second >= 64 && second < 128) {
                    return null;
                }
            }
            return normalized;
        }

        /**
         * Returns the start line and the header lines without their terminators. The whole block,
         * counting two bytes per line ending, may use at most 65536 bytes, or ProtocolException is
         * thrown.
         */
        public static ArrayList<String> readHeaders(BufferedInputStream in) throws IOException {
            ArrayList<String> lines = new ArrayList<>();
            int budget = 65536;
            do {
                // Each line may only use what is left of the budget. Once the budget reaches zero,
                // only an empty line can still be read.
                String line = readLine(Math.max(0, budget), in);
                // For example, a 100-character line costs 102, leaving 65434 for the rest.
                budget -= line.length() + 2;
                // Empty lines before the start line are skipped. The first empty line after it
                // ends the block.
                if (!line.isEmpty()) {
                    lines.add(line);
                } else if (!lines.isEmpty()) {
                    return lines;
                }
            } while (budget >= 0);
            throw new ProtocolException();
        }

        // Hop-by-hop header names, including those listed in Connection headers.
        public static HashSet<String> connectionHeaders(ArrayList<String> headers) {
            // Works on a copy of the static list, so additions for one message never leak into the
            // next. The caller must pass a list whose first entry is the start line, which is
            // skipped.
            HashSet<String> names = new HashSet<>(HOP_BY_HOP_HEADERS);
            for (String header : headers.subList(1, headers.size())) {
                int colon = header.indexOf(':');
                String name = colon <= 0 ? "" : header.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                if (!name.equals("connection") && !name.equals("proxy-connection")) {
                    continue;
                }
                // Connection tokens are comma-separated and case-insensitive. For example,
                // "Connection: close, X-Trace" also drops "x-trace".
                for (String token : header.substring(colon + 1).split(",")) {
                    names.add(token.trim().toLowerCase(Locale.ROOT));
                }
            }
            // Framing headers are always kept, even if a Connection header names them, so the body
            // length stays known to both sides.
            names.remove("content-length");
            names.remove("transfer-encoding");
            return names;
        }

        public static byte[] parseIpv4(String host) {
            // The -1 limit keeps trailing empty parts, so "1.2.3.4." yields five parts and is
            // rejected.
            String[] parts = host.split("\\.", -1);
            if (parts.length != 4) {
                return null;
            }
            byte[] address = new byte[4];
            for (int i = 0; i < 4; i++) {
                // Each part is range-checked against 255 before the byte is stored, so 256 is
                // rejected instead of wrapping to 0.
                if (!OCTET_PATTERN.matcher(parts[i]).matches() || Integer.parseInt(parts[i]) > 255) {
                    return null;
                }
                address[i] = (byte) Integer.parseInt(parts[i]);
            }
            return address;
        }

        /**
         * Reads one byte at a time, so no bytes past the newline are consumed from the shared
         * stream. Each byte becomes a char directly, which writeCounted maps back to the same byte
         * through ISO-8859-1.
         */
        public static String readLine(int maxLength, InputStream in) throws IOException {
            StringBuilder line = new StringBuilder();
            while (true) {
                int read = in.read();
                if (read == '\n') {
                    break;
                }
                if (read < 0) {
                    throw new EOFException();
                }
                // maxLength counts every byte before the newline, including a trailing carriage
                // return.
                if (line.length() >= maxLength) {
                    throw new ProtocolException();
                }
                line.append((char) read);
            }
            // Only one carriage return just before the newline is removed. A bare newline is
            // accepted as a line end too.
            if (line.length() > 0 && line.charAt(line.length() - 1) == '\r') {
                line.setLength(line.length() - 1);
            }
            // Any carriage return or NUL left inside the line makes it invalid, so such bytes
            // never reach a forwarded header.
            for (int i = 0; i < line.length(); i++) {
                if (line.charAt(i) == '\r' || line.charAt(i) == '\0') {
                    throw new ProtocolException();
                }
            }
            return line.toString();
        }

        /**
         * Null-tolerant and swallows IOException, so cleanup paths can close several resources in
         * a row without stopping at the first failure.
         */
        public static void closeQuietly(Closeable closeable) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }

        public static void writeStatus(OutputStream out, int status) throws IOException {
            out.write(new byte[]{});
        }

        /**
         * Anything other than 400, 403, 404 or 502 is labelled Service Unavailable, which is what
         * 503 replies rely on. The empty body and Connection: close let the client stop reading at
         * once.
         */
        public static void writeHttpError(OutputStream out, int status) throws IOException {
            out.write(("HTTP/1.1 " + status + " " + (status == 400 ? "Bad Request"
                    : status == 403 ? "Forbidden" : status == 404 ? "Not Found"
                    : status == 502 ? "Bad Gateway" : "Service Unavailable")
                    + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        }

        /**
         * Splits at the last colon. For example, "example.com:443" gives example.com and 443, and
         * "host" with a default of 80 gives port 80.
         */
        public static HostPort parseHostPort(String value, int defaultPort) {
            int colon = value.lastIndexOf(':');
            // A closing bracket after the last colon means a bracketed IPv6 address with no port,
            // so the whole value is the host.
            if (value.lastIndexOf(']') > colon) {
                colon = -1;
            }
            String host = colon < 0 ? value : value.substring(0, colon);
            String port = colon < 0 ? "" : value.substring(colon + 1);
            // A default of 0 means a port is mandatory: CONNECT "example.com" yields null and
            // becomes a 400 reply.
            if (!host.isEmpty() && (!port.isEmpty() || defaultPort != 0) && port.length() <= 5
                    && (port.isEmpty() || PORT_PATTERN.matcher(port).matches())) {
                return new HostPort(host, !port.isEmpty() ? Integer.parseInt(port) : defaultPort, 8);
            }
            return null;
        }

        public static void writeCounted(OutputStream out, String text, AtomicLong counter) throws IOException {
            // ISO-8859-1 reproduces the bytes that readLine read, one byte per char, and the count
            // feeds the traffic totals.
            byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
            out.write(bytes);
            counter.addAndGet(bytes.length);
        }

        /**
         * Synchronized with the listener block in close(). A second call after a successful start
         * returns without doing anything.
         */
        public final synchronized void start() throws IOException {
            if (closed.get()) {
                throw new IOException();
            }
            if (httpListener != null) {
                return;
            }

            // Binds the HTTP port first. A failure here throws before any field is set, so a later
            // retry starts clean.
            ServerSocket httpSocket = bindListener(defaultHttpPort);
            ServerSocket socksSocket = null;
            // The SOCKS listener exists only while pacEnabled is set. If it cannot bind, the HTTP
            // socket is closed so no half-started server remains.
            if (pacEnabled) {
                try {
                    socksSocket = bindListener(defaultSocksPort);
                } catch (IOException e) {
                    closeQuietly(httpSocket);
                    throw e;
                }
            }
            httpListener = httpSocket;
            socksListener = socksSocket;
            // Records the ports actually bound, which can differ from the defaults when
            // bindListener moved up.
            httpPort = httpSocket.getLocalPort();
            socksPort = socksSocket == null ? 0 : socksSocket.getLocalPort();

            // Hands each listener to its own task on the executor, along with a third task, so
            // start() returns without blocking.
            try {
                executor.execute(new SocketCloser(this, httpSocket, 0));
                if (socksSocket != null) {
                    executor.execute(new SocketCloser(this, socksSocket, 1));
                }
                executor.execute(new ServerStartTask(22, this));
            } catch (RejectedExecutionException e) {
                close();
                throw new IOException(e);
            }
        }

        /**
         * Runs on its own thread per listener until close() sets the flag. For each socket it
         * decides under the addressTimestamps monitor whether the session is allowed, denied with
         * an error reply, or dropped.
         */
        public final void acceptLoop(ServerSocket listener, boolean pacLocalListener) {
            while (!closed.get()) {
                SocketConnection session;
                Socket socket;
                try {
                    socket = listener.accept();
                } catch (IOException e) {
                    // The 200 ms pause keeps a lasting accept error from spinning the thread. A
                    // closed listener ends the loop.
                    if (closed.get() || listener.isClosed()) {
                        return;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException interrupted) {
                        return;
                    }
                    continue;
                }
                InetAddress address = socket.getInetAddress();
                // Addresses outside the admitted subnet are closed without any reply and leave no
                // stats behind.
                if (!addressFilter.test(address)) {
                    closeQuietly(socket);
                    continue;
                }
                synchronized (addressTimestamps) {
                    long now = System.nanoTime();
                    // Creates the three counters on the first connection from an address, and
                    // stamps the accept time.
                    long[] stats = addressTimestamps.computeIfAbsent(address, __ -> new long[3]);
                    stats[1] = now;
                    boolean hasOthers = false;
                    for (long[] other : addressTimestamps.values()) {
                        // Another address counts as present if it has open sessions or was seen
                        // within the last two minutes. Only then does the reserve rule apply.
                        if (other != stats && (other[0] > 0L || now - other[1] < IDLE_TIMEOUT_NANOS)) {
                            hasOthers = true;
                            break;
                        }
                    }
                    int ownerActive = (int) stats[2];
                    int allowed = allowedSessions.get();
                    // Shares the slots fairly between addresses and keeps a reserve for newcomers.
                    boolean secure = allowed < maxSessions
                            && allowedTotal < maxSessions / 2 + maxSessions;
                    if (secure) {
                        int newBuckets = activeAddresses + (ownerActive <= 0 ? 1 : 0);
                        int quota = newBuckets <= 1 ? maxSessions
                                : Math.max(maxSessionsPerAddress, maxSessions / newBuckets);
                        // With 96 slots, two active addresses plus a new one form 3 buckets,
                        // giving a quota of max(32, 32) = 32. An address already holding 32 may
                        // only grow while fewer than 80 sessions are allowed, which keeps 16 for
                        // others.
                        secure = ownerActive < quota
                                && (!hasOthers || ownerActive < maxSessionsPerAddress
                                || allowed < maxSessions - reserveSlots);
                    }
                    if (!secure) {
                        rejectedCount.incrementAndGet();
                    }
                    // Up to 16 denied sessions at a time are kept open only to send an error
                    // reply. Beyond that, sockets are closed silently.
                    if (!secure && deniedSessions.get() >= 16) {
                        session = null;
                    } else {
                        if (secure) {
                            allowedSessions.incrementAndGet();
                            allowedTotal++;
                            // The first allowed setup session of an address adds one to
                            // activeAddresses, matching the decrement in markIdle and
                            // releaseSession.
                            if (stats[2]++ == 0L) {
                                activeAddresses++;
                            }
                        } else {
                            deniedSessions.incrementAndGet();
                        }
                        // Every kept session, allowed or denied, counts in index 0 until
                        // releaseSession undoes it.
                        stats[0]++;
                        // The deadline is based on the accept time, so the session gets
                        // connectTimeoutNanos to finish its setup.
                        session = new SocketConnection(socket, address, secure, stats[1] + connectTimeoutNanos);
                    }
                }
                if (session == null) {
                    closeQuietly(socket);
                    continue;
                }
                // Added before the task is queued, so close() reaches the session even if the
                // handler has not started yet.
                sessions.add(session);
                try {
                    if (closed.get()) {
                        throw new RejectedExecutionException();
                    }
                    // The closed check turns a session accepted during shutdown into the same path
                    // as a rejected task.
                    executor.execute(new DeferredAction2(this, session, pacLocalListener, 2));
                } catch (RejectedExecutionException e) {
                    // Releasing undoes the counters and closes the socket, so a full pool does not
                    // leak slots.
                    releaseSession(session);
                }
            }
        }

        // Forwards a chunked request body, checking each chunk size line.
        public final void copyChunked(BufferedInputStream in, OutputStream out) throws IOException {
            // Forwards each size line unchanged, including extensions, and copies exactly the
            // declared bytes. Any malformed part throws ProtocolException.
            while (true) {
                String line = readLine(8192, in);
                int semicolon = line.indexOf(';');
                // Extensions after a semicolon are ignored for the size. For example, "1a;x=y"
                // gives 26 bytes.
                String size = (semicolon < 0 ? line : line.substring(0, semicolon)).trim();
                if (!CHUNK_SIZE_PATTERN.matcher(size).matches()) {
                    throw new ProtocolException();
                }
                long chunkLength = Long.parseLong(size, 16);
                writeCounted(out, line.concat("\r\n"), uploadBytes);
                // The zero-size chunk ends the body. Trailer lines are forwarded up to the empty
                // line, and the final CRLF is then written.
                if (chunkLength == 0L) {
                    while (true) {
                        String trailer = readLine(8192, in);
                        if (trailer.isEmpty()) {
                            break;
                        }
                        writeCounted(out, trailer.concat("\r\n"), uploadBytes);
                    }
                    writeCounted(out, "\r\n", uploadBytes);
                    return;
                }
                // copyBytes throws EOFException if the client stops mid-chunk.
                copyBytes(in, out, chunkLength, uploadBytes);
                // The data must be followed by an empty line. Anything else breaks out and fails
                // the request.
                if (!readLine(8192, in).isEmpty()) {
                    break;
                }
                writeCounted(out, "\r\n", uploadBytes);
            }
            throw new ProtocolException();
        }

        /**
         * Counts addresses with open sessions or activity in the last two minutes, and deletes the
         * rest. Apart from close(), this is the only place stale addresses leave the map.
         */
        public final int countActiveAddresses() {
            if (closed.get()) {
                return 0;
            }
            long now = System.nanoTime();
            int active = 0;
            synchronized (addressTimestamps) {
                for (Iterator<long[]> it = addressTimestamps.values().iterator(); it.hasNext(); ) {
                    long[] stats = it.next();
                    if (stats[0] > 0L || now - stats[1] < IDLE_TIMEOUT_NANOS) {
                        active++;
                    } else {
                        it.remove();
                    }
                }
            }
            return active;
        }

        /**
         * Reads one request, then either serves a local page, tunnels a CONNECT, or forwards a
         * single absolute-form request with Connection: close and streams back the response. Every
         * early return sends a complete error reply first.
         */
        public final void handleHttp(SocketConnection session) throws IOException {
            OutputStream clientOut = session.socket.getOutputStream();
            ArrayList<String> headers;
            try {
                // A malformed or oversized header block gets 400. An EOF propagates to the caller
                // instead.
                headers = readHeaders(session.input);
            } catch (ProtocolException e) {
                writeHttpError(clientOut, 400);
                return;
            }

            // The request line must split on single spaces into exactly three parts, so extra or
            // doubled spaces give 400.
            String[] parts = headers.get(0).split(" ", -1);
            if (parts.length != 3 || !METHOD_PATTERN.matcher(parts[0]).matches()
                    || !HTTP_VERSION_PATTERN.matcher(parts[2]).matches()) {
                writeHttpError(clientOut, 400);
                return;
            }
            // A denied session is only told 503, and only after a well-formed request line.
            if (!session.secure) {
                writeHttpError(clientOut, 503);
                return;
            }

            String method = parts[0];
            String target = parts[1];
            // With the proxy disabled, only origin-form paths for local pages are served. A
            // CONNECT target has no leading slash, so it gets 403 too.
            if (!pacEnabled && !target.startsWith("/")) {
                writeHttpError(clientOut, 403);
                return;
            }

            if ("CONNECT".equals(method)) {
                // CONNECT needs an explicit port. A missing or bad one gives 400, and a refused
                // destination gives 403.
                HostPort hostPort = parseHostPort(target, 0);
                String upstreamHost = hostPort == null ? null
                        : normalizeHost((String) hostPort.host, hostPort.port);
                if (upstreamHost == null) {
                    writeHttpError(clientOut, hostPort == null ? 400 : 403);
                    return;
                }
                try {
                    connectUpstream(session, upstreamHost, hostPort.port);
                } catch (IOException e) {
                    writeHttpError(clientOut, 502);
                    return;
                }
                // The success line goes out only after the tunnel is open. Any headers after the
                // request line are not forwarded.
                clientOut.write("HTTP/1.1 200 Connection established\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                relay(session);
                return;
            }

            // An origin-form target such as "/proxy.pac" is a request for the proxy itself.
            if (target.startsWith("/")) {
                serveLocalPage(method, target, headers, clientOut);
                return;
            }

            if (!target.regionMatches(true, 0, "http://", 0, 7)) {
                writeHttpError(clientOut, 400);
                return;
            }

            // The authority ends at the first slash, question mark or hash after the scheme.
            int pathStart = 7;
            while (pathStart < target.length() && "/?#".indexOf(target.charAt(pathStart)) < 0) {
                pathStart++;
            }
            String authority = target.substring(
                    Math.max(7, target.lastIndexOf('@', pathStart - 1) + 1), pathStart);
            String path = target.substring(pathStart);
            int fragmentStart = path.indexOf('#');
            if (fragmentStart >= 0) {
                path = path.substring(0, fragmentStart);
            }
            if (!path.startsWith("/")) {
                path = "/" + path;
            }

            HostPort hostPort = parseHostPort(authority, 80);
            if (hostPort == null) {
                writeHttpError(clientOut, 400);
                return;
            }
            // A request through the proxy for the proxy's own address and port is served locally.
            // normalizeHost would otherwise refuse the private bind address.
            if (((String) hostPort.host).equals(bindAddress.getHostAddress()) && hostPort.port == httpPort) {
                serveLocalPage(method, path, headers, clientOut);
                return;
            }

            // The forwarded request line uses origin form with the client's HTTP version.
            String upstreamRequestLine = method + " " + path + " " + parts[2];
            String upstreamHost = normalizeHost((String) hostPort.host, hostPort.port);
            int upstreamPort = hostPort.port;
            if (upstreamHost == null) {
                writeHttpError(clientOut, 403);
                return;
            }

            HashSet<String> hopHeaders = connectionHeaders(headers);
            StringBuilder upstream = new StringBuilder(upstreamRequestLine);
            // Host is rebuilt from the URL authority. Any Host header sent by the client is
            // dropped in the loop below.
            upstream.append("\r\nHost: ").append(authority).append("\r\n");
            boolean chunked = false;
            boolean hasContentLength = false;
            long contentLength = 0L;
            for (String header : headers.subList(1, headers.size())) {
                int colon = header.indexOf(':');
                String name = header.substring(0, Math.max(colon, 0))
                        .toLowerCase(Locale.ROOT);
                String value = header.substring(colon + 1).trim();
                if (!METHOD_PATTERN.matcher(name).matches()) {
                    writeHttpError(clientOut, 400);
                    return;
                }
                // Only one Transfer-Encoding header is accepted, and its value must end in
                // chunked, so the body framing is never ambiguous.
                if (name.equals("transfer-encoding")) {
                    if (chunked || !value.toLowerCase(Locale.ROOT).endsWith("chunked")) {
                        writeHttpError(clientOut, 400);
                        return;
                    }
                    chunked = true;
                } else if (name.equals("content-length")) {
                    // Repeated Content-Length headers must agree. For example, 10 and 10 pass,
                    // while 10 and 12 give 400.
                    if (!PORT_PATTERN.matcher(value).matches()
                            || (hasContentLength && Long.parseLong(value) != contentLength)) {
                        writeHttpError(clientOut, 400);
                        return;
                    }
                    contentLength = Long.parseLong(value);
                    hasContentLength = true;
                }
                // Kept headers are copied verbatim, including the client's original spelling of
                // the name.
                if (!name.equals("host") && !hopHeaders.contains(name)) {
                    upstream.append(header).append("\r\n");
                }
            }
            // A request that declares both chunked and a length gives 400 instead of guessing
            // which one wins.
            if (chunked && hasContentLength) {
                writeHttpError(clientOut, 400);
                return;
            }

            try {
                connectUpstream(session, upstreamHost, upstreamPort);
            } catch (IOException e) {
                writeHttpError(clientOut, 502);
                return;
            }
            // The upstream socket exists only after connectUpstream succeeds, so the request head
            // is written only then.
            OutputStream upstreamOut = session.activeSocket.getOutputStream();

            // Forcing close means the response body always ends at upstream EOF, which is how it
            // is copied below.
            upstream.append("Connection: close\r\n\r\n");
            writeCounted(upstreamOut, upstream.toString(), uploadBytes);
            session.running = true;
            // The request body is pushed on another thread so the response can be read at the same
            // time. A body of zero length needs no task.
            if (chunked || contentLength > 0L) {
                executor.execute(new StreamCopyTask(this, chunked, session, upstreamOut, contentLength));
            }

            boolean sentResponse = false;
            // Loops only past interim responses. The first final response is streamed, and then
            // the method returns.
            while (true) {
                ArrayList<String> responseHeaders;
                try {
                    responseHeaders = readHeaders(session.output);
                } catch (ProtocolException | EOFException e) {
                    break;
                }
                // A response that is not a valid status line ends the exchange. It becomes a 502
                // only if nothing was forwarded yet.
                if (!HTTP_STATUS_LINE_PATTERN.matcher(responseHeaders.get(0)).matches()) {
                    break;
                }
                // For example, "HTTP/1.1 204 No Content" gives 204.
                int status = Integer.parseInt(responseHeaders.get(0).substring(9, 12));
                // Interim 1xx replies other than 101 are passed through with all headers, since a
                // final response still follows.
                boolean informational = status < 200 && status != 101;
                Set<String> responseHopHeaders = informational
                        ? Collections.emptySet()
                        : connectionHeaders(responseHeaders);
                StringBuilder response = new StringBuilder(responseHeaders.get(0)).append("\r\n");
                for (String header : responseHeaders.subList(1, responseHeaders.size())) {
                    int colon = header.indexOf(':');
                    if (colon > 0 && responseHopHeaders.contains(header.substring(0, colon)
                            .trim().toLowerCase(Locale.ROOT))) {
                        continue;
                    }
                    response.append(header).append("\r\n");
                }
                // A final response always gets Connection: close so the client also reads its body
                // to EOF.
                response.append(informational ? "" : "Connection: close\r\n").append("\r\n");
                writeCounted(clientOut, response.toString(), downloadBytes);
                sentResponse = true;
                if (!informational) {
                    copyBytes(session.output, clientOut, -1L, downloadBytes);
                    return;
                }
            }

            // Once any reply has reached the client, an error status cannot be sent, so 502
            // applies only here.
            if (!sentResponse) {
                writeHttpError(clientOut, 502);
            }
        }

        /**
         * Handles one SOCKS5 exchange: version check, no-auth method negotiation, one request,
         * then a reply and a relay. Only CONNECT to IPv4 or a domain name is served.
         */
        public final void handleSocks(SocketConnection session) throws IOException {
            DataInputStream input = new DataInputStream(session.input);
            OutputStream output = session.socket.getOutputStream();
            // A wrong version byte closes the exchange with no reply.
            if (input.readUnsignedByte() != 5) {
                return;
            }

            int methodCount = input.readUnsignedByte();
            boolean noAuth = false;
            // Reads every offered method byte so the stream stays aligned. Only method 0, no
            // authentication, is accepted.
            for (int i = methodCount; i > 0; i--) {
                noAuth |= input.readUnsignedByte() == 0;
            }
            // Replies 255 when no acceptable method was offered, and then stops reading.
            output.write(new byte[]{5, (byte) (noAuth ? 0 : 255)});
            if (!noAuth || input.readUnsignedByte() != 5) {
                return;
            }

            int command = input.readUnsignedByte();
            // Skips the reserved byte of the request.
            input.readUnsignedByte();
            int addressType = input.readUnsignedByte();
            String host = null;
            if (addressType == 1) {
                byte[] address = new byte[4];
                input.readFully(address);
                host = (address[0] & 0xff) + "." + (address[1] & 0xff) + "."
                        + (address[2] & 0xff) + "." + (address[3] & 0xff);
            } else if (addressType == 3) {
                // The name is prefixed by one length byte, so it is at most 255 bytes long.
                byte[] address = new byte[input.readUnsignedByte()];
                input.readFully(address);
                host = new String(address, StandardCharsets.ISO_8859_1);
            } else if (addressType == 4) {
                // IPv6 addresses are read and discarded so the port can still be read. A null host
                // later gives status 8.
                input.readFully(new byte[16]);
            } else {
                writeStatus(output, 8);
                return;
            }

            int port = input.readUnsignedShort();
            String upstreamHost = host == null ? null : normalizeHost(host, port);
            // The checks run in a fixed order, so the first failing one decides: a denied session
            // asking for BIND gets 7, not 1.
            int status = command != 1
                    ? 7
                    : host == null
                    ? 8
                    : !session.secure
                    ? 1
                    : upstreamHost == null
                    ? 2
                    : 0;
            if (status != 0) {
                writeStatus(output, status);
                return;
            }

            try {
                connectUpstream(session, upstreamHost, port);
            } catch (IOException e) {
                // A relay refusal passes its own reply code through. For example, the relay's 5
                // reaches the client as 5. Other I/O errors give 1.
                writeStatus(output, e instanceof StatusException ? ((StatusException) e).code : 1);
                return;
            }
            writeStatus(output, 0);
            relay(session);
        }

        // Opens the upstream connection through the local SOCKS5 relay.
        public final void connectUpstream(SocketConnection session, String host, int port)
                throws IOException {
            // Opens a socket to the relay and sends a SOCKS5 request for the target, then consumes
            // the relay's reply. A non-zero reply becomes a StatusException carrying its code.
            Socket upstream = new Socket();
            // Published before connecting, so a concurrent session close can reach and close this
            // socket.
            session.activeSocket = upstream;
            // A session closed already has its socket closed at once, so the connect below fails
            // instead of opening a new tunnel.
            if (session.closed) {
                closeQuietly(upstream);
            }
            // Gives the setup a fresh connect-timeout deadline from now.
            session.timeout = System.nanoTime() + connectTimeoutNanos;
            upstream.connect(
                    new InetSocketAddress(InetAddress.getByAddress(
                            new byte[]{}),
                            relayPort),
                    connectTimeoutMillis);
            // The read timeout also bounds each wait for the relay's reply bytes.
            upstream.setSoTimeout(connectTimeoutMillis);
            upstream.setTcpNoDelay(true);
            // All later reads from upstream, in handleHttp and relay, use this buffered, counting
            // stream stored in session.output.
            session.output = new BufferedInputStream(
                    new CountingInputStream(this, upstream.getInputStream(), session), 16384);

            // A dotted IPv4 target is sent as four address bytes. Any other host is sent as a
            // length-prefixed name.
            byte[] literalAddress = parseIpv4(host);
            byte[] hostBytes = host.getBytes(StandardCharsets.US_ASCII);
            ByteArrayOutputStream request = new ByteArrayOutputStream(hostBytes.length + 16);
            request.write(new byte[]{}, 0, 6);
            if (literalAddress != null) {
                request.write(1);
                request.write(literalAddress, 0, 4);
            } else {
                request.write(3);
                // normalizeHost limits names to 253 characters, so the length fits in the one byte
                // written here.
                request.write(hostBytes.length);
                request.write(hostBytes, 0, hostBytes.length);
            }
            // The port goes out big-endian. For example, 443 becomes 0x01 and 0xBB.
            request.write(port >> 8);
            request.write(port);
            upstream.getOutputStream().write(request.toByteArray());

            DataInputStream response = new DataInputStream(session.output);
            // Expects the method-selection reply 5, 0 and then the version byte 5 of the request
            // reply. Anything else is reported as a general failure.
            if (response.readUnsignedByte() != 5
                    || response.readUnsignedByte() != 0
                    || response.readUnsignedByte() != 5) {
                throw new StatusException(1);
            }
            int status = response.readUnsignedByte();
            // Reply codes above 8 are not defined for SOCKS5, so they are mapped to general
            // failure 1.
            if (status != 0) {
                throw new StatusException(status <= 8 ? status : 1);
            }
            response.readUnsignedByte();
            int addressBytes;
            // The bound-address field length depends on its type. A domain name carries its own
            // length byte.
            int atyp = response.readUnsignedByte();
            if (atyp == 1) {
                addressBytes = 4;
            } else if (atyp == 4) {
                addressBytes = 16;
            } else if (atyp == 3) {
                addressBytes = response.readUnsignedByte();
            } else {
                addressBytes = -1;
            }
            if (addressBytes < 0) {
                throw new StatusException(1);
            }
            // Skips the bound address and its two port bytes, so the stream is positioned at the
            // first tunnelled byte.
            response.readFully(new byte[addressBytes + 2]);
        }

        /**
         * Called only after connectUpstream. The client-to-upstream direction runs as a task on
         * the executor, while this thread copies upstream to client until EOF.
         */
        public final void relay(SocketConnection session) throws IOException {
            session.running = true;
            Socket upstream = session.activeSocket;
            // Submitting can throw RejectedExecutionException when the pool is full.
            executor.execute(new TaskRunnable(this, session, upstream, 5));
            copyBytes(session.output, session.socket.getOutputStream(),
                    -1L, downloadBytes);
        }

        /**
         * Serves GET and HEAD only. HEAD gets the same headers, including the full Content-Length,
         * but no body. Unknown paths give 404.
         */
        public final void serveLocalPage(String method, String target,
                                    ArrayList<String> headers, OutputStream out)
                throws IOException {
            boolean head = "HEAD".equals(method);
            boolean get = "GET".equals(method);
            // The query string is ignored for routing.
            String path = target.indexOf('?') >= 0
                    ? target.substring(0, target.indexOf('?')) : target;
            if (!get && !head) {
                writeHttpError(out, 404);
                return;
            }
            String gatewayIp = bindAddress.getHostAddress();
            // The PAC script tries the HTTP proxy first and then SOCKS5. It is served only while
            // the proxy is enabled.
            if (pacEnabled && path.equals("/proxy.pac")) {
                String body = "function FindProxyForURL(url,host){return \"PROXY "
                        + gatewayIp + ":" + httpPort + "; SOCKS5 "
                        + gatewayIp + ":" + socksPort + "\";}";
                byte[] content = body.getBytes(StandardCharsets.US_ASCII);
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/x-ns-proxy-autoconfig"
                        + "\r\nContent-Length: " + content.length
                        + "\r\nCache-Control: no-store"
                        + "\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                if (get) {
                    out.write(content);
                }
                return;
            }
            if (path.equals("/")) {
                String accept = null;
                // Only the first Accept-Language header is considered.
                for (String header : headers.subList(1, headers.size())) {
                    int colon = header.indexOf(':');
                    if (colon > 0 && header.substring(0, colon).trim()
                            .toLowerCase(Locale.ROOT).equals("accept-language")) {
                        accept = header.substring(colon + 1).trim();
                        break;
                    }
                }
                double scoreFr = -1;
                double scoreEn = -1;
                if (accept != null) {
                    String[] entries = accept.split(",");
                    // At most 32 entries are scored, which bounds the work done on a long header.
                    for (int i = 0; i < entries.length && i < 32; i++) {
                        String[] parts = entries[i].split(";");
                        String tag = parts[0].trim().toLowerCase(Locale.ROOT);
                        double quality = 1.0;
                        for (int j = 1; j < parts.length; j++) {
                            String part = parts[j].trim();
                            if (part.startsWith("")) {
                                quality = 0;
                                try {
                                    quality = Double.parseDouble(part.substring(2));
                                } catch (NumberFormatException ignored) {
                                }
                            }
                        }
                        // Entries with quality 0, a negative quality, a quality above 1 or NaN are
                        // ignored.
                        if (!(quality > 0) || quality > 1) {
                            continue;
                        }
                        // Earlier entries win ties. For example, two entries at 0.8 in positions 0
                        // and 1 score 0.8 and 0.7999.
                        double score = quality - i * 0.0001;
                        if (tag.equals("") || tag.startsWith("")) {
                            scoreFr = Math.max(scoreFr, score);
                        } else if (tag.equals("") || tag.startsWith("")) {
                            scoreEn = Math.max(scoreEn, score);
                        }
                    }
                }
                // With no matching entry both scores stay at -1, and equal scores also pick
                // English.
                boolean english = scoreFr <= scoreEn;
                int websitePort = httpPort;
                // Zero means no SOCKS listener is offered, which also removes the proxy section
                // from the page below.
                int socksPortValue = pacEnabled ? socksPort : 0;
                String wpadUrl = "http://" + gatewayIp + ":" + websitePort + "/proxy.pac";
                String pageTitle = english
                        ? "Geny connection sharing" : "Partage de connexion Geny";
                String intro = english
                        ? "<h2>WireGuard · everything works (WhatsApp, calls, games)</h2>"
                        + "<ol><li>Install the free WireGuard app on this device: Play Store, "
                        + "App Store or wireguard.com. Without another connection to download "
                        + "it, set the proxy below first.</li>"
                        + "<li>On the sharing phone, open Geny › Settings › Connection sharing "
                        + "and tap \"Add a device\".</li>"
                        + "<li>In WireGuard, tap + then scan the QR code Geny shows, or open "
                        + "the download link Geny shows in this device's browser and import "
                        + "the file into WireGuard.</li>"
                        + "<li>Turn the tunnel on in WireGuard.</li></ol>"
                        + "<p class=\"note\">WireGuard imports only a file ending in "
                        + "<code>.conf</code>: if the browser saved it as .txt, rename it "
                        + "(no space or bracket) or scan the QR code instead. Each download "
                        + "has a new name (Geny-…-3.conf): it imports even if an older Geny "
                        + "tunnel exists.</p>"
                        + "<p class=\"note\">If the sharing phone's hotspot is turned off and "
                        + "on again, its address changes: in WireGuard, either edit only the "
                        + "Endpoint of the Geny tunnel (Geny shows the new one), or delete that "
                        + "tunnel before importing the new configuration.</p></section>"
                        + "<section><h2>Without an app: proxy</h2>"
                        + "<p>Set this Wi-Fi's proxy to Automatic with the URL <code>"
                        + wpadUrl + "</code>, or Manual: host <code>" + gatewayIp
                        + "</code>, port <code>" + websitePort
                        + "</code> (SOCKS5: port <code>" + socksPortValue + "</code>).</p>"
                        + "<p class=\"note\">Only browsing and proxy-compatible apps work (no "
                        + "online games or calls).</p>"
                        : "<h2>WireGuard · tout fonctionne (WhatsApp, appels, jeux)</h2>"
                        + "<ol><li>Installez l’application gratuite WireGuard sur cet appareil "
                        + ": Play Store, App Store ou wireguard.com. Sans autre connexion pour "
                        + "la télécharger, réglez d’abord le proxy ci-dessous.</li>"
                        + "<li>Sur le téléphone qui partage, ouvrez Geny › Réglages › Partage "
                        + "de connexion et touchez « Ajouter un appareil ».</li>"
                        + "<li>Dans WireGuard, touchez + puis scannez le code QR affiché par "
                        + "Geny, ou ouvrez dans le navigateur de cet appareil le lien de "
                        + "téléchargement affiché par Geny et importez le fichier dans "
                        + "WireGuard.</li>"
                        + "<li>Activez le tunnel dans WireGuard.</li></ol>"
                        + "<p class=\"note\">WireGuard n’importe qu’un fichier terminé par "
                        + "<code>.conf</code> : si le navigateur l’a enregistré en .txt, "
                        + "renommez-le (sans espace ni parenthèse) ou scannez plutôt le code "
                        + "QR. Chaque téléchargement porte un nouveau nom (Geny-…-3.conf) : "
                        + "il s’importe même si un ancien tunnel Geny existe.</p>"
                        + "<p class=\"note\">Si le point d’accès du téléphone qui partage est "
                        + "désactivé puis réactivé, son adresse change : dans WireGuard, "
                        + "modifiez seulement l’Endpoint du tunnel Geny (Geny affiche le "
                        + "nouveau), ou supprimez ce tunnel avant d’importer la nouvelle "
                        + "configuration.</p></section>"
                        + "<section><h2>Sans application : proxy</h2>"
                        + "<p>Réglez le proxy de ce Wi-Fi sur Automatique avec l’URL <code>"
                        + wpadUrl + "</code>, ou Manuel : hôte <code>" + gatewayIp
                        + "</code>, port <code>" + websitePort
                        + "</code> (SOCKS5 : port <code>" + socksPortValue + "</code>).</p>"
                        + "<p class=\"note\">Seules la navigation et les applications "
                        + "compatibles proxy fonctionnent (pas de jeux en ligne ni d’appels).</p>";
                // Without a proxy, the page is cut before its second section, and the advice to
                // set the proxy first is removed from the first step.
                if (socksPortValue == 0) {
                    int splitAt = intro.indexOf("</section><section><h2>");
                    if (splitAt >= 0) {
                        intro = intro.substring(0, splitAt);
                    }
                    intro = intro.replace(" Without another connection to download it, set the proxy below first.", "")
                            .replace(" Sans autre connexion pour la télécharger, réglez d’abord le proxy ci-dessous.",
                                    "");
                }
                String page = "<!doctype html><html lang=\"" + (english ? "" : "")
                        + "\"><head><meta charset=\"utf-8\">"
                        + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                        + "<title>" + pageTitle + "</title><style>"
                        + "body{margin:0;padding:20px 16px;font:16px/1.5 system-ui,sans-serif;"
                        + "color:#211A35;background:#F8F7FC}"
                        + "main{max-width:560px;margin:auto}"
                        + "h1{font-size:23px;color:#7544DD}"
                        + "h2{font-size:17px;margin:0 0 8px}"
                        + "section{background:#fff;border:1px solid #EBE7F4;border-radius:18px;"
                        + "padding:16px;margin-top:14px}"
                        + "ol{padding-left:22px;margin:0}li{margin:6px 0}"
                        + "code{background:#EFE7FF;border-radius:6px;padding:1px 6px;"
                        + "word-break:break-all}"
                        + ".note{color:#736B83;font-size:14px;margin:10px 0 0}"
                        + "@media(prefers-color-scheme:dark){body{color:#F6F3FF;background:#100E19}"
                        + "h1{color:#BB99FF}section{background:#1C182A;border-color:#332C46}"
                        + "code{background:#2C2145}.note{color:#BCB4CD}}"
                        + "</style></head><body><main><h1>" + pageTitle + "</h1><section>"
                        + intro + "</section></main></body></html>";
                byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
                // Vary tells caches the page depends on Accept-Language. The policy allows only
                // the inline style block and nothing else.
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8"
                        + "\r\nContent-Language: " + (english ? "" : "")
                        + "\r\nContent-Length: " + bytes.length
                        + "\r\nCache-Control: no-store"
                        + "\r\nX-Content-Type-Options: nosniff"
                        + "\r\nContent-Security-Policy: default-src 'none'; style-src 'unsafe-inline'"
                        + "\r\nVary: Accept-Language"
                        + "\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                if (get) {
                    out.write(bytes);
                }
                return;
            }

            // Serves the WireGuard configuration of the guest whose token is in the path.
            HotspotStateTask state = sharingState;
            String[] config = null;
            // The token is whatever follows the first three characters of the path.
            String configToken = path.startsWith("")
                    ? path.substring(3) : "";
            // Nothing is served while no sharing state is published, or when the token has the
            // wrong form. Both cases end in 404 below.
            if (state != null && CONFIG_PATH_PATTERN.matcher(configToken).matches()) {
                HotspotSession shareManager = state.wifi;
                String serverPublicKey = shareManager.shareUrl;
                if (!serverPublicKey.isEmpty()) {
                    Context context = shareManager.context;
                    if (configToken != null && WireGuardPeers.tokenPattern.matcher(configToken).matches()
                            && !serverPublicKey.isEmpty()) {
                        SharedPreferences configPrefs = WireGuardPeers.getPreferences(context);
                        // A stored key that fails validation is treated as absent, which also
                        // yields 404.
                        String sharePublicKey = configPrefs.getString("wg_public", "");
                        if (!WireGuardPeers.isValidKey(sharePublicKey)) {
                            sharePublicKey = "";
                        }
                        if (!sharePublicKey.isEmpty()) {
                            // Tokens are compared with MessageDigest.isEqual, whose time does not
                            // depend on where the bytes differ.
                            byte[] tokenBytes = configToken.getBytes(StandardCharsets.US_ASCII);
                            for (PeerConfig guest : WireGuardPeers.loadGuests(context)) {
                                byte[] guestKeyBytes =
                                        guest.token.getBytes(StandardCharsets.US_ASCII);
                                // The first guest with a matching token wins, and the loop then
                                // stops.
                                if (MessageDigest.isEqual(tokenBytes, guestKeyBytes)) {
                                    WireGuardPeers.updateGuest(context, guest.n,
                                            new StatusEvent(11, serverPublicKey));
                                    String guestName = guest.name;
                                    int fileId;
                                    // The counter is read and written under guestLock so two
                                    // downloads cannot get the same number.
                                    synchronized (WireGuardPeers.guestLock) {
                                        SharedPreferences shareState = context
                                                .getSharedPreferences("geny_share", Context.MODE_PRIVATE);
                                        // Cycles from 1 to 9999. For example, a stored 41 gives
                                        // 42, and 9999 wraps to 1.
                                        fileId = shareState.getInt("wg_downloads", 0) % 9999 + 1;
                                        shareState.edit().putInt("wg_downloads", fileId).apply();
                                    }
                                    config = new String[]{
                                            WireGuardPeers.buildConfigFileName(guestName, fileId),
                                            WireGuardPeers.buildClientConfig(guest, sharePublicKey, serverPublicKey)
                                    };
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // The file name must pass the pattern before it is put inside the quoted
            // Content-Disposition header.
            if (config == null || config.length != 2 || config[0] == null || config[1] == null
                    || !WG_FILENAME_PATTERN.matcher(config[0]).matches()) {
                writeHttpError(out, 404);
                return;
            }
            byte[] configBytes = config[1].getBytes(StandardCharsets.UTF_8);
            // Sent as an attachment with the generated name, so the browser saves it as a file.
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/x-wireguard-profile"
                    + "\r\nContent-Disposition: attachment; filename=\"" + config[0] + "\""
                    + "\r\nContent-Length: " + configBytes.length
                    + "\r\nCache-Control: no-store"
                    + "\r\nX-Content-Type-Options: nosniff"
                    + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            if (get) {
                out.write(configBytes);
            }
        }

        /**
         * Can be called from several paths for the same session. Only the call that removes it
         * from sessions changes the counters, so each session is counted down exactly once.
         */
        public final void releaseSession(SocketConnection session) {
            session.close();
            // Closing happens first, even on a repeated call, so the sockets are always shut.
            if (!sessions.remove(session)) {
                return;
            }
            synchronized (addressTimestamps) {
                // Marked under the lock so a later markIdle sees it and does not decrement again.
                session.stopped = true;
                long[] stats = addressTimestamps.computeIfAbsent(session.address, __ -> new long[3]);
                stats[0]--;
                stats[1] = System.nanoTime();
                // A denied session holds no quota, so only the denied count is returned.
                if (!session.secure) {
                    deniedSessions.decrementAndGet();
                    return;
                }
                // A connected session already gave back its setup slot in markIdle. Only a session
                // still in setup returns it here.
                allowedTotal--;
                if (!session.connected) {
                    allowedSessions.decrementAndGet();
                    if (--stats[2] == 0L) {
                        activeAddresses--;
                    }
                }
            }
        }

        /**
         * Moves an allowed session out of the setup quota once its tunnel is working, so
         * long-lived connections stop blocking new ones. allowedTotal still counts it until
         * release.
         */
        public final void markIdle(SocketConnection session) {
            synchronized (addressTimestamps) {
                // Runs at most once per allowed session, and never after releaseSession.
                if (!session.secure || session.connected || session.stopped) {
                    return;
                }
                session.lastActivity = System.nanoTime();
                session.connected = true;
                // Frees the admission slot and the address's setup count. The last one ends that
                // address's bucket.
                allowedSessions.decrementAndGet();
                long[] stats = addressTimestamps.get(session.address);
                if (stats != null && --stats[2] == 0L) {
                    activeAddresses--;
                }
            }
        }

        // Binds to the desired port or, failing that, one of the next nine.
        public final ServerSocket bindListener(int desiredPort) throws IOException {
            IOException lastError = null;
            // Port 0 asks the system for any free port, so only one attempt is made. Otherwise ten
            // ports are tried: 8080 busy leads to 8081 and so on up to 8089.
            int scanLimit = desiredPort == 0 ? 0 : 9;
            for (int delta = 0; delta <= scanLimit; delta++) {
                ServerSocket listener = new ServerSocket();
                try {
                    // Set before binding so a port left in TIME_WAIT by an earlier run can be
                    // bound again.
                    listener.setReuseAddress(true);
                    listener.bind(
                            new InetSocketAddress(bindAddress, desiredPort + delta), 64);
                    return listener;
                } catch (IOException e) {
                    // Each failed socket is closed before the next port is tried.
                    closeQuietly(listener);
                    lastError = e;
                }
            }
            // Throws the error from the last port tried.
            throw lastError;
        }

        @Override
        public final void close() {
            // Only the first call does the work. Later calls return at once.
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            // Holds the same monitor as start(), so listeners being set there are either closed
            // here or never published.
            synchronized (this) {
                closeQuietly(httpListener);
                closeQuietly(socksListener);
            }
            // Closing sessions ends their blocking reads and copies, so handler threads can
            // finish.
            for (SocketConnection session : sessions) {
                session.close();
            }
            // Interrupts the workers and makes any further execute call throw
            // RejectedExecutionException.
            executor.shutdownNow();
            // The address map is emptied, but the other counters keep their values.
            synchronized (addressTimestamps) {
                addressTimestamps.clear();
                activeAddresses = 0;
            }
        }
    }
