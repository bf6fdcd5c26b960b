/*
 * Serves media bytes over HTTPS through the overridden j, read and close, turning each open into a
 * checked request that may follow redirects and ask for a byte range. Addresses listed in
 * subtitleUrls are downloaded whole into memory by j and then served from that array; any other
 * address keeps a live stream that read pulls from through readFromStream. The connection, stream,
 * cancel flag and byte counters are shared between j, read and close, and the handoffs run under
 * lock so that close on another thread can cancel and release them. Calls go j, then any number of
 * reads, then close; j refuses to run again until close has cleared the previous open.
 */
package app.ui;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public final class HttpMediaSource extends w.c_2 {

    /**
     * Matches a satisfied Content-Range such as "bytes 100-149/5000"; the total may be "*", in
     * which case group 3 is null.
     */
    public static final Pattern CONTENT_RANGE_PATTERN =
        Pattern.compile("bytes ([0-9]+)-([0-9]+)/(?:([0-9]+)|\\*)");
    public static final Pattern UNSATISFIED_RANGE_PATTERN =
        Pattern.compile("bytes \\*/([0-9]+)");

    /**
     * Sent on every request; caller headers that pass filterRequestHeaders override these by
     * case-insensitive name.
     */
    public final Map defaultHeaders;
    /**
     * Addresses, compared as whole strings, that j buffers in memory instead of streaming.
     */
    public final Set subtitleUrls;
    /**
     * Guards the handoff of connection and inputStream and the opened and cancelled transitions
     * between j, read and close running on different threads.
     */
    public final Object lock = new Object();

    /**
     * Published under lock as soon as a connection is opened so close can reach it; cleared when
     * the connection is replaced or released.
     */
    public volatile HttpsURLConnection connection;
    public volatile InputStream inputStream;
    public volatile Uri uri;
    public volatile Map responseHeaders = Collections.EMPTY_MAP;
    /**
     * Set by close and checked between steps and after blocking calls, so a close from another
     * thread stops a running open or read.
     */
    public volatile boolean cancelled;
    /**
     * True only while readFromStream is blocked in InputStream.read; close then does not treat the
     * connection as reusable.
     */
    public volatile boolean reading;
    /**
     * Non-null only for a buffered subtitle; read serves from this array instead of the stream.
     */
    public byte[] subtitleBytes;
    public int subtitleOffset;
    /**
     * Bytes still to hand out; -1 means unknown, and read returns -1 once this reaches 0.
     */
    public long bytesRemaining;
    /**
     * Bytes the response body still holds, counted down by readFromStream; -1 when unknown.
     */
    public long contentLength;
    public boolean opened;
    public boolean endOfStream;
    /**
     * True when the response gave a usable length, so an early end of stream is an error rather
     * than a normal end.
     */
    public boolean lengthKnown;
    /**
     * Set on any open or read failure; close then skips draining and passes false as the last
     * argument to closeQuietly.
     */
    public boolean errored;

    public HttpMediaSource(Map userAgentHeaders, Set subtitleStreamUrls) {
        super(true);
        defaultHeaders = userAgentHeaders;
        subtitleUrls = subtitleStreamUrls;
    }

    /**
     * Keeps only User-Agent, Accept, Accept-Language, Referer, Origin and Authorization, and only
     * when the name is a valid token of at most 128 characters and the value is at most 8192
     * characters. A null source gives an empty map.
     */
    public static Map filterRequestHeaders(Map source) {
        // Keys compare case-insensitively: two entries differing only in case collapse into one,
        // the later value kept under the first spelling.
        TreeMap filtered = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        if (source != null) {
            Iterator iterator = source.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                String name = (String) entry.getKey();
                String value = (String) entry.getValue();
                if (name == null || value == null || name.length() > 128 || value.length() > 8192) {
                    continue;
                }
                // Names outside the HTTP token characters are dropped, as are values containing
                // any control character, CR and LF included.
                if (!name.matches("[A-Za-z0-9!#$%&'*+.^_`|~-]+") || value.matches("(?s).*[\\x00-\\x1F\\x7F].*")) {
                    continue;
                }
                String lower = name.toLowerCase(Locale.ROOT);
                if (lower.equals("user-agent") || lower.equals("accept") || lower.equals("accept-language")
                    || lower.equals("referer") || lower.equals("origin") || lower.equals("authorization")) {
                    filtered.put(name, value);
                }
            }
        }
        return Collections.unmodifiableMap(filtered);
    }

    /**
     * Turns any failure into the IOException callers see; phase is 1 from opening and 2 from
     * reading. Messages carry only the exception's simple class name, never its own message.
     */
    public static IOException wrapException(Exception failure, int phase) {
        if (failure instanceof w.i_2) return (w.i_2) failure;
        if (failure instanceof PeerRefusedException) return new w.i_2("Media request refused", 2006);
        // SocketTimeoutException is a subclass of InterruptedIOException, so it must be tested
        // first or a timeout would be reported as an interruption.
        if (failure instanceof SocketTimeoutException) return new w.s_2(2002, phase, "Media request timed out");
        if (failure instanceof InterruptedIOException) return new InterruptedIOException("Media request interrupted");
        if (failure instanceof IOException) {
            return new w.s_2(2001, phase, "Media connection failed (" + failure.getClass().getSimpleName() + ")");
        }
        return new w.s_2(2000, phase, "Media request failed (" + failure.getClass().getSimpleName() + ")");
    }

    /**
     * Returns -1 for null, empty, signed or non-digit text. A 19-digit value above Long.MAX_VALUE,
     * such as 9999999999999999999, passes the pattern but fails in parseLong and also gives -1.
     */
    public static long parseLongSafe(String value) {
        if (value != null && value.length() <= 19 && value.matches("[0-9]+")) {
            try { return Long.parseLong(value); } catch (NumberFormatException ignored) { }
        }
        return -1L;
    }

    /**
     * Marks the source opened under lock after a last cancel check, before calling s; close relies
     * on opened to call k once.
     */
    public final void beginTransfer(w.l_2 dataSpec) throws InterruptedIOException {
        synchronized (lock) {
            checkCancelled();
            opened = true;
            s(dataSpec);
        }
    }

    /**
     * Passes positive counts to d only while the source is opened and not cancelled, so nothing is
     * reported after close.
     */
    public final void onBytesRead(int count) {
        synchronized (lock) {
            if (opened && !cancelled && count > 0) {
                d(count);
            }
        }
    }

    /**
     * A close and a thread interrupt both end the current step with InterruptedIOException.
     */
    public final void checkCancelled() throws InterruptedIOException {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Media request cancelled");
        }
    }

    /**
     * Used for connections whose body will not be kept: fetches the error or normal stream,
     * ignoring failures, and passes true as the last argument only when a stream was obtained and
     * ErrorMessages.drainStream returned true.
     */
    public static void closeConnection(HttpsURLConnection target, boolean preferErrorStream) {
        InputStream stream = null;
        try {
            stream = preferErrorStream ? target.getErrorStream() : target.getInputStream();
        } catch (IOException | RuntimeException ignored) { }
        ErrorMessages.closeQuietly(target, stream, stream != null && ErrorMessages.drainStream(stream));
    }

    /**
     * Takes the connection and stream out of the shared fields under lock, then closes them
     * outside it; draining is requested only when drainIfPossible is set, the body reached its end
     * and no read is in progress.
     */
    public final void releaseStreams(boolean drainIfPossible) {
        HttpsURLConnection targetConnection;
        InputStream targetStream;
        synchronized (lock) {
            targetConnection = connection;
            targetStream = inputStream;
            connection = null;
            inputStream = null;
        }
        if (targetConnection != null || targetStream != null) {
            ErrorMessages.closeQuietly(targetConnection, targetStream,
                drainIfPossible && endOfStream && !reading);
        }
    }

    /**
     * Opens the source for dataSpec and returns the requested length if one was given, otherwise
     * bytesRemaining. A failure on the streaming path closes everything before the wrapped
     * exception is thrown.
     */
    @Override
    public final long j(w.l_2 dataSpec) throws IOException {
        synchronized (lock) {
            // A source that is still open, or was opened and never closed, is refused, so close
            // must run between two opens.
            if (connection != null || inputStream != null || subtitleBytes != null || opened) {
                throw new IOException("Source already open");
            }
            // Resets per-open state; cancelled must be cleared here because close sets it.
            cancelled = false;
            errored = false;
            endOfStream = false;
            lengthKnown = false;
            bytesRemaining = 0L;
            contentLength = -1L;
        }
        o();

        // A missing or empty host becomes "invalid" so the URI built below still parses.
        String authorityCheckHost = dataSpec.a.getHost();
        if (authorityCheckHost == null || authorityCheckHost.isEmpty()) {
            authorityCheckHost = "invalid";
        }
        w.k_2 authorizationBuilder = dataSpec.a();
        // The copy points at the bare host with no headers; only its host is used, in the warning
        // log, so the full address and header values stay out of the log.
        authorizationBuilder.a = Uri.parse("https://" + authorityCheckHost + "/");
        authorizationBuilder.d = Collections.EMPTY_MAP;
        w.l_2 authorizationCheck = authorizationBuilder.a();

        // Exact string match on the full address; any other address takes the streaming path
        // below.
        boolean isSubtitleRequest = subtitleUrls.contains(dataSpec.a.toString());
        if (isSubtitleRequest) {
            // Subtitles are buffered whole; a failed fetch falls back to an empty track.
            byte[] loadedSubtitle;
            try {
                // The subtitle is always fetched from byte 0 with no length limit; the requested
                // range is applied to the buffered bytes afterwards.
                w.k_2 unboundedBuilder = dataSpec.a();
                unboundedBuilder.e = 0L;
                unboundedBuilder.f = -1L;
                openConnection(unboundedBuilder.a());
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[16 * 1024];
                while (true) {
                    checkCancelled();
                    int count = readFromStream(chunk, 0, chunk.length);
                    if (count == -1) break;
                    // Caps the buffer at 2 MiB (2,097,152 bytes); the check runs before writing,
                    // so a chunk that would cross the cap fails the whole fetch.
                    if (buffer.size() + count > 2 * 1024 * 1024) {
                        throw new w.s_2(2000, 1, "Subtitle too large");
                    }
                    buffer.write(chunk, 0, count);
                }
                // readFromStream counts contentLength down, so a value above zero at end of stream
                // means fewer bytes arrived than Content-Length promised.
                if (lengthKnown && contentLength > 0L) {
                    throw new w.s_2(2000, 1, "Subtitle truncated");
                }
                loadedSubtitle = buffer.toByteArray();
                // The body was read to its end, so it is released with draining allowed.
                releaseStreams(true);
            } catch (IOException | RuntimeException e) {
                releaseStreams(false);
                // A SocketTimeoutException is also an InterruptedIOException; it is excluded so a
                // timeout still falls back to an empty track, while a real cancel or interrupt
                // propagates.
                if ((e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException))
                    || Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("Media request interrupted");
                }
                // Only the HTTP status or the exception class name goes into the log.
                String detail = e instanceof w.u_2
                    ? "HTTP " + ((w.u_2) e).g
                    : e.getClass().getSimpleName();
                Log.w("GenyPlay", "Subtitle unavailable: " + authorizationCheck.a.getHost() + " " + detail);
                String address = dataSpec.a.toString();
                String lower = address == null ? "" : address.toLowerCase(Locale.ROOT);
                // Ignore the query and fragment when looking at the file extension.
                int pathEnd = lower.length();
                char[] separators = {'?', '#'};
                for (int index = 0; index < 2; index++) {
                    int separatorIndex = lower.indexOf(separators[index]);
                    if (separatorIndex >= 0 && separatorIndex < pathEnd) {
                        pathEnd = separatorIndex;
                    }
                }
                // The fallback is a single newline for .srt addresses and an empty WebVTT header
                // otherwise. Example: an address ending "a.SRT?lang=fr" is lowercased, cut at '?',
                // ends with .srt and gets the newline.
                loadedSubtitle = (lower.substring(0, pathEnd).endsWith(".srt") ? "\n" : "WEBVTT\n\n")
                    .getBytes(StandardCharsets.UTF_8);
                // The fallback reports the requested address and no headers, since no response was
                // used.
                uri = dataSpec.a;
                responseHeaders = Collections.EMPTY_MAP;
            }

            synchronized (lock) {
                // A close that ran during the download wins over the buffered result.
                checkCancelled();
                subtitleBytes = loadedSubtitle;
                // Applies the requested range to the buffer. Example: 1000 bytes, position 200 and
                // length 500 give offset 200, 800 available and bytesRemaining 500; a position
                // past the end clamps the offset to 1000, leaving 0 so read returns -1 at once.
                subtitleOffset = (int) Math.min(dataSpec.e, loadedSubtitle.length);
                long available = loadedSubtitle.length - subtitleOffset;
                bytesRemaining = dataSpec.f == -1L ? available : Math.min(dataSpec.f, available);
                opened = true;
                s(dataSpec);
            }
            return dataSpec.f == -1L ? bytesRemaining : dataSpec.f;
        }

        try {
            // openConnection returns how many bytes precede the position when the server ignored
            // the range; the loop reads and discards them before j returns.
            long remaining = openConnection(dataSpec);
            // The source is marked opened before skipping, so onBytesRead forwards the skipped
            // counts as well.
            beginTransfer(dataSpec);
            byte[] transferBuffer = new byte[16 * 1024];
            while (remaining > 0L) {
                checkCancelled();
                int count = readFromStream(transferBuffer, 0, (int) Math.min(remaining, transferBuffer.length));
                // The body ended before the requested position was reached.
                if (count == -1) throw new w.i_2(2008);
                remaining -= count;
                onBytesRead(count);
            }
            return dataSpec.f == -1L ? bytesRemaining : dataSpec.f;
        } catch (IOException | RuntimeException e) {
            // errored stops close from draining the stream or passing true as its finish flag.
            errored = true;
            close();
            throw wrapException(e, 1);
        }
    }

    /**
     * Copies up to length bytes into buffer at offset; returns 0 for a zero length and -1 once
     * bytesRemaining is 0 or the body ends.
     */
    @Override
    public final int read(byte[] buffer, int offset, int length) throws InterruptedIOException, w.s_2 {
        // Same bounds rule as InputStream.read; comparing offset with buffer.length - length
        // avoids the overflow that offset + length could hit.
        if (offset < 0 || length < 0 || offset > buffer.length - length) throw new IndexOutOfBoundsException();
        if (length == 0) return 0;
        checkCancelled();
        if (bytesRemaining == 0L) return -1;

        if (subtitleBytes != null) {
            // Takes the smallest of the request, the remaining allowance and what is left in the
            // array; the result never exceeds length, so the int cast cannot overflow.
            int available = (int) Math.min(Math.min(length, bytesRemaining), subtitleBytes.length - subtitleOffset);
            if (available <= 0) {
                bytesRemaining = 0L;
                return -1;
            }
            System.arraycopy(subtitleBytes, subtitleOffset, buffer, offset, available);
            subtitleOffset += available;
            bytesRemaining -= available;
            onBytesRead(available);
            return available;
        }

        // A bytesRemaining of -1 means the length is unknown, so the whole request is passed to
        // the stream.
        int requested = bytesRemaining == -1L ? length : (int) Math.min(length, bytesRemaining);
        int read;
        try {
            read = readFromStream(buffer, offset, requested);
        } catch (IOException | RuntimeException e) {
            errored = true;
            // A failure caused by close on another thread surfaces as InterruptedIOException, not
            // as a network error.
            checkCancelled();
            // sneakyThrow lets the wrapped IOException escape although read declares only
            // InterruptedIOException and w.s_2.
            throw sneakyThrow(wrapException(e, 2));
        }
        checkCancelled();
        if (read == -1) {
            // With a known length, ending early is an error. Example: 1000 expected and 900 read,
            // then end of stream leaves bytesRemaining at 100 and throws.
            if (lengthKnown && bytesRemaining > 0L) {
                errored = true;
                throw new w.s_2(2001, 2, "Media response truncated");
            }
            bytesRemaining = 0L;
            return -1;
        }
        // An unknown length stays -1 and is never counted down.
        if (bytesRemaining != -1L) bytesRemaining -= read;
        onBytesRead(read);
        return read;
    }

    /**
     * The final address after redirects, or null once closed.
     */
    @Override
    public final Uri m() {
        return uri;
    }

    /**
     * Headers of the final response without Set-Cookie and Set-Cookie2; empty once closed.
     */
    @Override
    public final Map g() {
        return responseHeaders;
    }

    /**
     * May run on any thread, also while open or read is blocked: it sets cancelled, takes the
     * connection and stream and clears state under lock, then drains and closes outside it.
     */
    @Override
    public final void close() {
        HttpsURLConnection currentConnection;
        InputStream currentStream;
        boolean finish;
        boolean drainStream;
        synchronized (lock) {
            // A connection is kept for reuse only if no failure was recorded and no read is
            // blocked on it.
            boolean reusable = !errored && !reading;
            cancelled = true;
            currentConnection = connection;
            connection = null;
            currentStream = inputStream;
            inputStream = null;
            // finish is true when the body was read to its end without failure.
            finish = reusable && currentStream != null && endOfStream;
            // Only a fully consumed, short remainder is drained so the connection can be reused.
            drainStream = reusable && currentStream != null && !endOfStream
                && bytesRemaining == 0L && (contentLength == -1L || contentLength <= 64 * 1024);
            subtitleBytes = null;
            uri = null;
            responseHeaders = Collections.EMPTY_MAP;
            bytesRemaining = 0L;
            // Clearing opened here makes k run once per open, even if close is called twice.
            if (opened) {
                opened = false;
                k();
            }
        }
        // Draining runs outside the lock and its result becomes finish. Example: with
        // bytesRemaining 0, a body with 2000 bytes left is drained, while one with 100000 left is
        // closed with finish false.
        if (drainStream) finish = ErrorMessages.drainStream(currentStream);
        if (currentConnection != null || currentStream != null) {
            ErrorMessages.closeQuietly(currentConnection, currentStream, finish);
        }
    }

    /**
     * Reads from a local copy of inputStream, so a close that nulls the field meanwhile cannot
     * cause a NullPointerException; reading marks the blocking call for close.
     */
    public final int readFromStream(byte[] buffer, int offset, int length) throws IOException {
        InputStream current = inputStream;
        if (current == null) throw new IOException("Media source not open");
        int count;
        reading = true;
        try {
            count = current.read(buffer, offset, length);
        } finally {
            reading = false;
        }
        if (count == -1) {
            endOfStream = true;
        } else if (contentLength != -1L) {
            // Counts the body down, clamped at 0 so a server sending more than Content-Length
            // cannot make it negative.
            contentLength = Math.max(0L, contentLength - count);
        }
        return count;
    }

    /**
     * Sends the request for dataSpec, following redirects, and leaves the open connection and
     * stream in the shared fields. Returns the bytes to discard before the position: the position
     * itself on a 200 reply, otherwise 0. Declares no exceptions but throws them through
     * sneakyThrow.
     */
    public final long openConnection(w.l_2 dataSpec) {
        try {
            if (dataSpec.b != 1 || dataSpec.c != null) {
                throw new w.i_2("Only media GET requests are supported", 2006);
            }
            long position = dataSpec.e;
            long length = dataSpec.f;
            // The position must be non-negative and the length either -1 for open-ended or
            // positive; a zero length is refused.
            if (position < 0L || (length != -1L && length <= 0L)) {
                throw new IOException("Invalid media range");
            }
            String rangeHeader;
            // A whole-body request sends no Range header. Example: position 100 with length 50
            // gives "bytes=100-149"; position 100 with length -1 gives "bytes=100-".
            if (position == 0L && length == -1L) {
                rangeHeader = null;
            } else {
                // The last byte, position + length - 1, must fit in a long.
                if (length != -1L && position > Long.MAX_VALUE - (length - 1L)) {
                    throw new IOException("Media range overflow");
                }
                rangeHeader = "bytes=" + position + "-"
                    + (length == -1L ? "" : Long.toString(position + length - 1L));
            }

            String currentUrl = dataSpec.a.toString();
            String originHost = null;
            // Each turn handles one hop; UrlGuard checks the address before every connection,
            // redirected ones included.
            for (int redirectCount = 0;; redirectCount++) {
                checkCancelled();
                if (!UrlGuard.isAllowedUrl(currentUrl)) {
                    throw new PeerRefusedException("Media address refused");
                }
                HttpsURLConnection target = ErrorMessages.openSecureConnection(currentUrl);
                String targetHost = target.getURL().getHost();
                // originHost stays the first hop's host for the whole chain.
                if (originHost == null) originHost = targetHost;
                // Publishing under lock lets close reach this connection; if close already ran, it
                // is closed here instead.
                synchronized (lock) {
                    if (cancelled) {
                        ErrorMessages.closeQuietly(target, null, false);
                        throw new InterruptedIOException("Media request cancelled");
                    }
                    connection = target;
                }
                // 8 s to connect and 10 s per read; a read timeout surfaces as
                // SocketTimeoutException.
                target.setConnectTimeout(8000);
                target.setReadTimeout(10000);
                TreeMap requestHeaders = new TreeMap(String.CASE_INSENSITIVE_ORDER);
                // Caller headers override defaults of the same name in any letter case.
                requestHeaders.putAll(defaultHeaders);
                requestHeaders.putAll(filterRequestHeaders(dataSpec.d));
                Iterator iterator = requestHeaders.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    // Credentials are not forwarded to another host after a redirect.
                    if (!originHost.equalsIgnoreCase(targetHost)
                        && ((String) entry.getKey()).equalsIgnoreCase("Authorization")) {
                        continue;
                    }
                    target.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                }
                // Asking for an unencoded body keeps byte offsets aligned with the stored file;
                // any other Content-Encoding is refused further down.
                target.setRequestProperty("Accept-Encoding", "identity");
                // Addresses that UrlGuard.decodeProxyUrl recognises get a fixed Origin header.
                if (UrlGuard.decodeProxyUrl(currentUrl) != null) {
                    target.setRequestProperty("Origin", "https://dramenia.com");
                }
                if (rangeHeader != null) target.setRequestProperty("Range", rangeHeader);

                // getResponseCode blocks until the headers arrive; the cancel check after it
                // catches a close made meanwhile.
                int code = target.getResponseCode();
                checkCancelled();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    String location = target.getHeaderField("Location");
                    // At most five redirects are followed: the sixth, at redirectCount 5, is
                    // refused, as is an empty Location or one over 8192 characters.
                    if (redirectCount >= 5 || location == null || location.isEmpty() || location.length() > 8192) {
                        throw new w.s_2(2001, 1, "Media redirect unusable");
                    }
                    String redirectedUrl;
                    try {
                        // Location may be relative and is resolved against the current URL.
                        redirectedUrl = new URL(target.getURL(), location).toString();
                    } catch (MalformedURLException e) {
                        throw new PeerRefusedException("Media redirect refused");
                    }
                    // The redirect target must pass UrlGuard.isAllowedRedirect from the current URL,
                    // otherwise the request is refused.
                    if (!UrlGuard.isAllowedRedirect(currentUrl, redirectedUrl, true)) {
                        throw new PeerRefusedException("Media redirect refused");
                    }
                    synchronized (lock) {
                        // Clears the field only if it still holds this connection, since close may
                        // already have taken it.
                        if (connection == target) connection = null;
                    }
                    // The redirect body is read through and closed before the next hop.
                    closeConnection(target, false);
                    currentUrl = redirectedUrl;
                    continue;
                }

                // uri and responseHeaders describe the final hop, after all redirects.
                uri = Uri.parse(currentUrl);
                Map rawHeaders = target.getHeaderFields();
                TreeMap storedHeaders = new TreeMap(String.CASE_INSENSITIVE_ORDER);
                if (rawHeaders != null) {
                    Iterator headerIterator = rawHeaders.entrySet().iterator();
                    while (headerIterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) headerIterator.next();
                        // HttpURLConnection reports the status line under a null key, which is
                        // skipped along with cookie-setting headers; each value list is copied
                        // read-only.
                        if (entry.getKey() != null && entry.getValue() != null
                            && !((String) entry.getKey()).equalsIgnoreCase("Set-Cookie")
                            && !((String) entry.getKey()).equalsIgnoreCase("Set-Cookie2")) {
                            storedHeaders.put(entry.getKey(), Collections.unmodifiableList(new ArrayList((Collection) entry.getValue())));
                        }
                    }
                }
                responseHeaders = Collections.unmodifiableMap(storedHeaders);

                if (code == 416) {
                    String contentRange = target.getHeaderField("Content-Range");
                    long rangeTotal = -1L;
                    if (contentRange != null && contentRange.length() <= 100) {
                        Matcher matcher = UNSATISFIED_RANGE_PATTERN.matcher(contentRange);
                        if (matcher.matches()) rangeTotal = parseLongSafe(matcher.group(1));
                    }
                    synchronized (lock) {
                        if (connection == target) connection = null;
                    }
                    // The 416 connection is closed in every case; on the empty outcome no stream
                    // is kept and read returns -1 at once.
                    closeConnection(target, true);
                    if (rangeTotal == -1L || position != rangeTotal) {
                        throw new w.u_2(416, new w.i_2(2008),
                            responseHeaders != null ? responseHeaders : Collections.EMPTY_MAP);
                    }
                    // Requesting from exactly the end of the content yields an empty stream.
                    bytesRemaining = 0L;
                    endOfStream = true;
                    return 0L;
                }
                // Any status other than 200 and 206 closes the connection and throws with the
                // status and headers.
                if (code != 200 && code != 206) {
                    synchronized (lock) {
                        if (connection == target) connection = null;
                    }
                    closeConnection(target, true);
                    throw new w.u_2(code, code == 416 ? new w.i_2(2008) : null,
                        responseHeaders != null ? responseHeaders : Collections.EMPTY_MAP);
                }
                // A compressed body would not match the requested byte offsets, so only an absent
                // or identity encoding is accepted.
                String contentEncoding = target.getHeaderField("Content-Encoding");
                if (contentEncoding != null && !contentEncoding.isEmpty() && !contentEncoding.equalsIgnoreCase("identity")) {
                    throw new w.s_2(2000, 1, "Encoded media response refused");
                }

                // -1 when Content-Length is missing or not plain digits.
                long advertisedLength = parseLongSafe(target.getHeaderField("Content-Length"));
                long skippedBytes;
                if (code == 200) {
                    // The server ignored the range, so the caller has to skip up to the position.
                    skippedBytes = position;
                    // contentLength covers the full body, skipped part included. Example:
                    // Content-Length 10000 with position 4000 gives skippedBytes 4000 and 6000
                    // bytes left; a position above 10000 fails.
                    contentLength = advertisedLength;
                    if (advertisedLength != -1L) {
                        if (skippedBytes > advertisedLength) throw new w.i_2(2008);
                        advertisedLength -= skippedBytes;
                    }
                } else {
                    skippedBytes = 0L;
                    long responseStart = -1L;
                    long responseEnd = -1L;
                    long totalLength = -1L;
                    String contentRange = target.getHeaderField("Content-Range");
                    if (contentRange != null && contentRange.length() <= 100) {
                        // Example: "bytes 100-149/5000" gives start 100, end 149 and total 5000;
                        // an end before the start, an end at Long.MAX_VALUE, or an end at or past
                        // the total marks the header invalid.
                        Matcher matcher = CONTENT_RANGE_PATTERN.matcher(contentRange);
                        if (matcher.matches()) {
                            responseStart = parseLongSafe(matcher.group(1));
                            responseEnd = parseLongSafe(matcher.group(2));
                            if (matcher.group(3) != null) totalLength = parseLongSafe(matcher.group(3));
                            if (responseStart < 0L || responseEnd < responseStart || responseEnd == Long.MAX_VALUE
                                || (matcher.group(3) != null && (totalLength < 0L || responseEnd >= totalLength))) {
                                responseStart = -1L;
                            }
                        }
                    }
                    // The reply must start exactly at the requested position and carry a parsable
                    // range.
                    if (responseStart != position || responseEnd == -1L) {
                        throw new w.s_2(2000, 1, "Invalid media range response");
                    }
                    // Content-Range ends are inclusive, so 100-149 is 50 bytes; a Content-Length
                    // that disagrees is refused.
                    long expectedLength = responseEnd - responseStart + 1;
                    if (advertisedLength != -1L && advertisedLength != expectedLength) {
                        throw new w.s_2(2000, 1, "Inconsistent media range response");
                    }
                    advertisedLength = expectedLength;
                    contentLength = expectedLength;
                }
                // The requested length caps what is handed out. Example: length 50 with 6000
                // advertised gives 50; with no advertised length, 50 is used as is and lengthKnown
                // stays false.
                bytesRemaining = length == -1L ? advertisedLength
                    : advertisedLength == -1L ? length : Math.min(length, advertisedLength);
                lengthKnown = advertisedLength != -1L;

                // The stream is fetched before taking the lock and published only if close has not
                // run meanwhile.
                InputStream openedStream = target.getInputStream();
                synchronized (lock) {
                    if (cancelled) {
                        ErrorMessages.closeQuietly(target, openedStream, false);
                        throw new InterruptedIOException("Media request cancelled");
                    }
                    inputStream = openedStream;
                }
                return skippedBytes;
            }
        } catch (Throwable failure) {
            // Every failure, checked or not, leaves unchanged through sneakyThrow, and callers
            // decide how to wrap it.
            throw sneakyThrow(failure);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased and never checked at run time, so the original exception is thrown as
        // is; the return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
