/*
 * Resolves a playable video source for one episode into an EditableItem that holds a primary
 * stream, up to six fallback candidates, quality variants and an optional subtitle. The episode is
 * named either by an id and serial, or by a page URL. startFetch and prefetch first consult a
 * shared LRU map keyed by "id:serial" and by page path, then hand the work to two small thread
 * pools. resolveSource reads the episode page's streamed script pushes and/or the episode-source
 * JSON API, and re-requests the API once when the signed entries have passed their refresh time.
 * Stream URLs arrive as Base64 AES-GCM envelopes; decryptEnvelope opens them and UrlGuard vets
 * them. Every cache access holds the cache's monitor, and API back-off uses volatile deadlines on
 * the elapsed-realtime clock.
 */
package app.ui;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.compat.SortComparator;
import audio.spatial.SpatializerController;
import cache.LruCache2;
import net.HttpResponse;

public abstract class EpisodeSources {
    /**
     * Captures the array literal passed to each streamed script push. DOTALL lets a payload span
     * lines, and the lazy match ends at the first push that is followed by a closing script tag.
     */
    public static final Pattern nextFlightPattern = Pattern.compile("self\\.__next_f\\.push\\((\\[.*?\\])\\)</script>", Pattern.DOTALL);
    /**
     * Takes the episode number from the end of a page path: ".../folge-12/" yields 12. A leading
     * zero is rejected, and at most six digits are read.
     */
    public static final Pattern episodeNumberPattern = Pattern.compile("/folge-([1-9][0-9]{0,5})/?$");
    public static final Pattern identifierPattern = Pattern.compile("[a-zA-Z0-9_-]{1,100}");
    public static final Pattern chunkIdPattern = Pattern.compile("[0-9a-f]{1,8}");
    /**
     * Matches a text-chunk header at the start of a stream value. For example, "T1a," announces a
     * chunk of 0x1a = 26 UTF-8 bytes.
     */
    public static final Pattern chunkRefPattern = Pattern.compile("T([0-9a-f]{1,8}),");
    /**
     * Matches a value that is nothing but a reference to a text chunk, such as "$1a", which refers
     * to the chunk stored under id "1a".
     */
    public static final Pattern placeholderPattern = Pattern.compile("\\$([0-9a-f]{1,8})");
    /**
     * The optional backslashes before each quote let this pattern and the two below match both
     * plain JSON and JSON escaped inside a script string.
     */
    public static final Pattern bookIdPattern = Pattern.compile("\\\\?\"bookId\\\\?\"\\s*:\\s*\\\\?\"([a-zA-Z0-9_-]{1,100})\\\\?\"");
    /**
     * The negative lookahead stops a longer number from matching by its first six digits. For
     * example, "currentSerial":1234567 yields no match at all.
     */
    public static final Pattern currentSerialPattern = Pattern.compile("\\\\?\"currentSerial\\\\?\"\\s*:\\s*([0-9]{1,6})(?![0-9])");
    public static final Pattern firstSerialPattern = Pattern.compile("\\\\?\"firstSerial\\\\?\"\\s*:\\s*([0-9]{1,6})(?![0-9])");
    public static final ThreadPoolExecutor fetchExecutor;
    public static final ThreadPoolExecutor prefetchExecutor;
    public static final LruCache2 sourceCache = new LruCache2(32, 0.75F, true, 4);
    /**
     * Maps each cache key to the prefetch task currently producing it. prefetch uses it to avoid
     * starting duplicate work, and getPrefetched waits on the tasks it finds here.
     */
    public static final ConcurrentHashMap inFlightFetches = new ConcurrentHashMap();
    /**
     * The primary HLS stream is rewritten by UrlGuard only when its host equals one of these names
     * or is a subdomain of one.
     */
    public static final String[] mirrorHosts = new String[]{"volcengine-forward.shorttv.live", "tqshort.com", "toonshort.com"};
    /**
     * Elapsed-realtime deadline set 60 s after an HTTP failure from the episode API. Until it
     * passes, requests that are not refreshes skip the API.
     */
    public static volatile long episodeApiPausedUntil;
    /**
     * While this is nonzero and still in the future, rewriteCandidate declines variant-0 rewrites.
     * Other variants are still attempted.
     */
    public static volatile long prefetchPausedUntil;
    public static volatile Handler mainHandler;

    static {
        // User fetches run on three threads with an unbounded queue, so extra requests wait
        // instead of being rejected for capacity. Core threads time out after 30 s idle, so the
        // pool can shrink to zero threads.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(3, 3, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue(), new NamedThreadFactory("geny-video-source", 5));
        executor.allowCoreThreadTimeOut(true);
        fetchExecutor = executor;
        // Prefetches run on two threads and queue at most three more tasks. Any further task goes
        // to the rejection handler, which keeps speculative work from piling up.
        ArrayBlockingQueue queue = new ArrayBlockingQueue(3);
        QueueRejectionHandler rejectionHandler = new QueueRejectionHandler();
        executor = new ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS, queue, new NamedThreadFactory("geny-video-prefetch", 3));
        executor.setRejectedExecutionHandler(rejectionHandler);
        executor.allowCoreThreadTimeOut(true);
        prefetchExecutor = executor;
    }

    /**
     * Stores a copy only when more than 60 s of lifetime remain. For example, updatedAt = now + 90
     * s is cached, while now + 45 s is not. Since getCachedSource needs 30 s left to hand an entry
     * out, every cached entry is served for at least 30 s.
     */
    public static void cacheSource(EditableItem value, String[] keys) {
        if (value.updatedAt > SystemClock.elapsedRealtime() + 60000L) {
            value = value.copy();
            LruCache2 cache = sourceCache;
            // The map is shared by the pool threads and the caller's thread, so every access in
            // this class happens inside a block synchronized on it.
            synchronized (cache) {
                int i = 0;
                for(int length = keys.length; i < length; ++i) {
                    cache.put(keys[i], value);
                }

                // Adds a third key, "id:serial", taken from the source itself, so later lookups by
                // id and serial hit even when the request was made by path.
                if (!value.note.isEmpty() && value.position >= 0) {
                    cache.put(value.note + ":" + value.position, value);
                }
            }
        }

    }

    // Tells whether the JSON text nests arrays/objects deeper than maxDepth, ignoring string contents.
    public static boolean exceedsDepth(String input, int maxDepth) {
        int length = input.length();
        boolean inString = false;
        int depth = 0;

        // Inside a string, a backslash skips the next character so that an escaped quote does not
        // end the string. Example: "[[1]]" with maxDepth 1 returns true at the second '['. Closers
        // never push the depth below zero, so a stray ']' cannot cancel a later opener. Balance is
        // not checked otherwise.
        for(int index = 0; index < length; ++index) {
            char ch = input.charAt(index);
            if (inString) {
                if (ch == 92) {
                    ++index;
                } else if (ch == 34) {
                    inString = false;
                }
            } else if (ch == 34) {
                inString = true;
            } else if (ch != 91 && ch != 123) {
                if ((ch == 93 || ch == 125) && depth > 0) {
                    --depth;
                }
            } else if (++depth > maxDepth) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds a fallback to the source's candidate list, capped at six. Null candidates, URLs
     * UrlGuard rejects, the primary URL (item.id) and URLs already listed are ignored. The first
     * entry wins, so the order of calls sets the fallback priority.
     */
    public static void addCandidate(EditableItem item, StringPair candidate) {
        if (candidate != null) {
            String url = candidate.first;
            ArrayList candidates = item.tags;
            if (candidates.size() < 6 && UrlGuard.isAllowedUrl(url) && !url.equals(item.id)) {
                boolean isNew = true;
                int i = 0;

                for(int length = candidates.size(); i < length; ++i) {
                    if (((StringPair)candidates.get(i)).first.equals(url)) {
                        isNew = false;
                        break;
                    }
                }

                if (isNew) {
                    candidates.add(candidate);
                }
            }
        }

    }

    /**
     * Builds up to two cache keys. For example, ("abc", 5, an allowed page URL) gives ["abc:5",
     * url]. An invalid id, a serial outside 0..999999 or a rejected path drops that key, so the
     * array can be empty.
     */
    public static String[] buildKeys(int targetPosition, String bookId, String path) {
        ArrayList keys = new ArrayList(2);
        if (bookId != null && identifierPattern.matcher(bookId).matches() && targetPosition >= 0 && targetPosition <= 999999) {
            keys.add(bookId + ":" + targetPosition);
        }

        if (UrlGuard.isAllowedPageUrl(path)) {
            keys.add(path);
        }

        return (String[])keys.toArray(new String[0]);
    }

    /**
     * Checks the keys in order and returns a copy of the first entry that has more than 30 s left,
     * so the caller cannot alter the cached object. A stale entry is removed under that key only,
     * and the search moves on to the next key.
     */
    public static EditableItem getCachedSource(String[] keys) {
        long now = SystemClock.elapsedRealtime();
        LruCache2 lruCache2 = sourceCache;
        synchronized (lruCache2) {
            int i = 0;

            for(int n = keys.length; i < n; ++i) {
                String key = keys[i];
                EditableItem cached = (EditableItem)lruCache2.get(key);
                if (cached != null) {
                    if (cached.updatedAt > now + 30000L) {
                        return cached.copy();
                    }

                    lruCache2.remove(key);
                }
            }

            return null;
        }
    }

    /**
     * With bypassCache, entries under the request's keys and every entry for the same id and
     * serial are dropped before fetching. Otherwise a cache hit is posted at once with code 0, and
     * no task is submitted. If submission throws, for example after shutdown, a null result is
     * posted with code 1. The future is stored in pending.
     */
    public static ResolveTask startFetch(String bookId, int targetPosition, String path, boolean bypassCache, QueryState listener) {
        ResolveTask callback = new ResolveTask(listener);
        String[] keys = buildKeys(targetPosition, bookId, path);
        if (bypassCache) {
            LruCache2 cache = sourceCache;
            synchronized (cache) {
                int i = 0;

                for(int n = keys.length; i < n; ++i) {
                    String key = keys[i];
                    cache.remove(key);
                }
            }

            evictCache(bookId, targetPosition);
        } else {
            EditableItem payload = getCachedSource(keys);
            if (payload != null) {
                ResolveTask.postResult(callback, payload, 0);
                return callback;
            }
        }

        try {
            callback.pending = fetchExecutor.submit(new SourceFetchTask(callback, bookId, targetPosition, path, bypassCache, keys));
        } catch (RuntimeException e) {
            ResolveTask.postResult(callback, null, 1);
        }

        return callback;
    }

    public static void prefetch(int position, String bookId, String path) {
        String[] keys = buildKeys(position, bookId, path);
        // Nothing is prefetched when no usable key exists or when the cache already holds a fresh
        // entry.
        if (keys.length != 0) {
            if (getCachedSource(keys) == null) {
                PrefetchTask task = new PrefetchTask(bookId, position, path, keys);
                int length = keys.length;

                for(int i = 0; i < length; ++i) {
                    // If another task already claimed any of the keys, this task is closed out
                    // with a null result and never submitted, so at most one prefetch runs per
                    // key.
                    if (inFlightFetches.putIfAbsent(keys[i], task) != null) {
                        task.finish((EditableItem)null);
                        return;
                    }
                }

                try {
                    prefetchExecutor.execute(task);
                } catch (RuntimeException e) {
                    task.finish((EditableItem)null);
                }

            }
        }
    }

    /**
     * Borrows the result of an in-flight prefetch instead of fetching again. Each wait is capped
     * at the callback's remaining time minus 5 s, so a direct fetch still has time afterwards. For
     * example, 12000 ms remaining allows a 7000 ms wait. A timeout or failure moves on to the next
     * key. An interrupt restores the flag and returns null.
     */
    public static EditableItem getPrefetched(String[] keys, ResolveTask callback) {
        int i = 0;

        for(int n = keys.length; i < n; ++i) {
            PrefetchTask prefetch = (PrefetchTask)inFlightFetches.get(keys[i]);
            long deadline = callback.remainingMillis() - 5000L;
            if (prefetch != null && deadline > 0L) {
                try {
                    EditableItem value = (EditableItem)prefetch.future.get(deadline, TimeUnit.MILLISECONDS);
                    if (value != null) {
                        return value.copy();
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                } catch (Exception ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Removes entries by value rather than by key, so copies stored under path keys and under
     * "id:serial" keys for the same episode all go.
     */
    public static void evictCache(String bookId, int position) {
        if (bookId != null) {
            LinkedHashMap cache = sourceCache;
            synchronized (cache) {
                cache.values().removeIf((source) -> bookId.equals(((EditableItem)source).note) && ((EditableItem)source).position == position);
            }
        }

    }

    /**
     * Maps a status to a retryable code 1 (401, 403, 408, 429, 5xx or below 200) or a permanent
     * code 3. For example, 404 gives 3 and 503 gives 1. The status travels as the sub-code, which
     * fetchEpisodeDescriptor uses to pause the API.
     */
    public static CodedIOException httpError(int status) {
        int code = 1;
        if (status != 401 && status != 403 && status != 408 && status != 429 && status < 500 && status >= 200) {
            code = 3;
        }

        String host = "?";

        try {
            host = String.valueOf(URI.create("https://dramenia.com").getHost());
        } catch (RuntimeException ignored) {
        }

        return new CodedIOException(code, status, "HTTP " + status + " " + host);
    }

    /**
     * Performs a GET with at most three redirects and returns the body, capped at maxBytes and
     * decoded as UTF-8, together with the server time in seconds. Every hop must pass UrlGuard.
     * Cancellation is checked before each connect and after each read chunk. While a request is
     * open, the connection is stored on the callback and cleared again on every exit path.
     */
    public static HttpResponse httpGet(String url, int maxBytes, String accept, ResolveTask callback) throws CodedIOException {
        for(int redirects = 0; redirects <= 3; ++redirects) {
            ResolveTask.checkNotCancelled(callback);
            if (!UrlGuard.isAllowedPageUrl(url)) {
                throw new CodedIOException(3, 0, "Source URL rejected");
            }

            HttpsURLConnection connection = null;
            InputStream stream = null;
            boolean bodyRead = false;
            HttpResponse response = null;
            String redirectTarget = null;

            try {
                try {
                    connection = ErrorMessages.openSecureConnection(url);
                    callback.connection = connection;
                    ResolveTask.checkNotCancelled(callback);
                    // Both timeouts are capped by the time the callback has left, with a minimum
                    // of 1 ms. For example, 3000 ms remaining gives 3000/3000, while 20000 ms
                    // gives 5000 for connect and 8000 for read.
                    int timeout = (int)Math.max(1L, Math.min(2147483647L, callback.remainingMillis()));
                    connection.setConnectTimeout(Math.min(5000, timeout));
                    connection.setReadTimeout(Math.min(8000, timeout));
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) Geny/1.2");
                    connection.setRequestProperty("Accept", accept);
                    connection.setRequestProperty("Referer", "https://dramenia.com/fr");
                    int responseCode = connection.getResponseCode();
                    if (responseCode >= 300 && responseCode < 400) {
                        String location = connection.getHeaderField("Location");
                        if (location != null) {
                            try {
                                redirectTarget = URI.create(url).resolve(location).toString();
                            } catch (IllegalArgumentException ignored) {
                                redirectTarget = null;
                            }
                        }

                        if (redirectTarget == null || !UrlGuard.isAllowedRedirect(url, redirectTarget, false)) {
                            throw new CodedIOException(3, 0, "Redirect rejected");
                        }
                    } else {
                        if (responseCode != 200) {
                            throw httpError(responseCode);
                        }

                        // An unknown length (-1) passes this check. The read loop then enforces
                        // the same limit on the bytes actually received.
                        if (connection.getContentLengthLong() > maxBytes) {
                            throw new CodedIOException(5, 0, "Response too large");
                        }

                        stream = connection.getInputStream();
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        byte[] chunk = new byte[16384];

                        int read;
                        while((read = stream.read(chunk)) != -1) {
                            ResolveTask.checkNotCancelled(callback);
                            // The size is checked before writing, so the buffer never holds more
                            // than maxBytes.
                            if (buffer.size() + read > maxBytes) {
                                throw new CodedIOException(5, 0, "Response limit");
                            }

                            buffer.write(chunk, 0, read);
                        }

                        bodyRead = true;
                        // The Date header is in epoch milliseconds and is 0 when absent, in which
                        // case the device clock is used. It is stored in seconds because
                        // refreshAfter values are compared in seconds.
                        long date = connection.getDate();
                        String body = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
                        if (date <= 0L) {
                            date = System.currentTimeMillis();
                        }

                        response = new HttpResponse(date / 1000L, body);
                    }
                } catch (CodedIOException e) {
                    throw e;
                } catch (IOException | RuntimeException e) {
                    throw new CodedIOException(1, 0, e.getClass().getSimpleName());
                }
            } catch (Throwable failure) {
                if (connection != null) {
                    ErrorMessages.closeQuietly(connection, stream, bodyRead);
                }

                callback.connection = null;
                throw failure;
            }

            if (response != null) {
                ErrorMessages.closeQuietly(connection, stream, true);
                callback.connection = null;
                return response;
            }

            // Only a redirect reaches this point: the connection is closed without reading a body
            // and the loop retries with the resolved target.
            ErrorMessages.closeQuietly(connection, null, false);
            callback.connection = null;
            url = redirectTarget;
        }

        // Reached after the original request plus three redirects, meaning a fourth redirect was
        // returned.
        throw new CodedIOException(3, 0, "Redirect limit");
    }

    public static ResponseData fetchPage(String url, ResolveTask callback) throws CodedIOException {
        HttpResponse response = httpGet(url, 4194304, "text/html", callback);
        String body = (String)response.body;
        int episodeNumber = -1;
        if (url != null) {
            try {
                // The raw path is matched, so "/folge-7" gives 7. A URL that cannot be parsed
                // leaves the episode number at -1.
                Matcher episodeMatcher = episodeNumberPattern.matcher(String.valueOf(URI.create(url).getRawPath()));
                if (episodeMatcher.find()) {
                    episodeNumber = Integer.parseInt(episodeMatcher.group(1));
                }
            } catch (IllegalArgumentException e) {
                episodeNumber = -1;
            }
        }

        // Result fields as filled here: url is the bookId, type is currentSerial, count is
        // firstSerial and payload is the sourceFirst object. An empty url or -1 means the value is
        // unknown.
        ResponseData result = new ResponseData();
        result.url = "";
        result.type = -1;
        result.count = -1;
        if (body.length() <= 4194304) {
            ArrayList flights = new ArrayList();
            HashMap pushes = new HashMap();
            StringBuilder builder = new StringBuilder();
            Matcher flightMatcher = nextFlightPattern.matcher(body);

            // Each push is depth-checked before parsing. Only pushes shaped like [1, "text"] are
            // appended, in page order, so their strings join into one stream that may split lines
            // across pushes.
            while(flightMatcher.find()) {
                String payload = flightMatcher.group(1);
                if (!exceedsDepth(payload, 16)) {
                    try {
                        JSONArray candidate = new JSONArray(payload);
                        if (candidate.optInt(0) == 1 && candidate.opt(1) instanceof String) {
                            builder.append(candidate.getString(1));
                        }
                    } catch (Exception | StackOverflowError ignored) {
                    }
                }
            }

            String stream = builder.toString();
            int offset = 0;
            int length = stream.length();

            // Each line is "<hex id>:<value>"; "T<hex len>," values are text chunks whose length is given in UTF-8 bytes.
            while(offset < length) {
                if (stream.charAt(offset) == '\n') {
                    ++offset;
                } else {
                    int lineEnd = stream.indexOf(10, offset);
                    if (lineEnd < 0) {
                        lineEnd = length;
                    }

                    int separator = stream.indexOf(58, offset);
                    // A line is used only when it starts with a hex id of at most eight characters
                    // followed by ':' before the line ends. Other lines are skipped whole.
                    if (separator >= 0 && separator <= lineEnd && separator - offset <= 8 && chunkIdPattern.matcher(stream.substring(offset, separator)).matches()) {
                        Matcher refMatcher = chunkRefPattern.matcher(stream);
                        int valueStart = separator + 1;
                        // The header search is limited to 11 characters after the ':', which is
                        // enough for "T", eight hex digits and ",".
                        Matcher headerMatcher = refMatcher.region(valueStart, Math.min(length, separator + 12));
                        if (headerMatcher.lookingAt()) {
                            int textStart = headerMatcher.end();
                            long remaining = Long.parseLong(headerMatcher.group(1), 16);
                            int textEnd = textStart;

                            // Counts UTF-8 bytes per code point to find where the chunk ends. For
                            // example, "T3,aé..." takes "aé", because 'a' is 1 byte and 'é' is 2.
                            while(textEnd < stream.length() && remaining > 0L) {
                                int codePoint = stream.codePointAt(textEnd);
                                remaining -= codePoint < 128 ? 1L : (codePoint < 2048 ? 2L : (codePoint < 65536 ? 3L : 4L));
                                textEnd += Character.charCount(codePoint);
                            }

                            // Chunks longer than 12000 characters, or arriving after 512 are
                            // stored, are dropped. The offset still moves past them either way.
                            if (textEnd - textStart <= 12000 && pushes.size() < 512) {
                                pushes.put(stream.substring(offset, separator), stream.substring(textStart, textEnd));
                            }

                            // Chunk text may itself contain newlines, so parsing resumes right
                            // after the chunk instead of at the next line break.
                            offset = textEnd;
                            continue;
                        }

                        // Ordinary values are kept as descriptor candidates only when they mention
                        // both keys, and at most 16 are kept.
                        String payloadChunk = stream.substring(valueStart, lineEnd);
                        if (payloadChunk.contains("\"sourceFirst\"") && payloadChunk.contains("\"bookId\"") && flights.size() < 16) {
                            flights.add(payloadChunk);
                        }
                    }

                    offset = lineEnd + 1;
                }
            }

            JSONObject descriptor = null;
            Iterator flightIterator = flights.iterator();

            // The first candidate that passes the depth check, parses and contains a descriptor
            // wins. Its "$id" references are replaced by chunk text before it is kept. Any parse
            // failure, including stack overflow, moves on to the next candidate.
            while(flightIterator.hasNext()) {
                String flight = (String)flightIterator.next();
                if (exceedsDepth(flight, 512)) {
                    continue;
                }

                try {
                    JSONObject episodeData = findDescriptor(0, new JSONTokener(flight).nextValue());
                    if (episodeData == null) {
                        continue;
                    }

                    JSONObject chain = episodeData.optJSONObject("sourceFirst");
                    if (chain != null) {
                        decryptChain(chain, pushes);
                    }

                    descriptor = episodeData;
                } catch (Exception | StackOverflowError e) {
                    continue;
                }

                break;
            }

            if (descriptor != null) {
                String currentSerial = descriptor.optString("bookId", "");
                if (identifierPattern.matcher(currentSerial).matches()) {
                    result.url = currentSerial;
                }

                result.type = readSerial(descriptor, "currentSerial");
                result.count = readSerial(descriptor, "firstSerial");
                result.payload = descriptor.optJSONObject("sourceFirst");
            }

            // Regex fallbacks search the joined stream first and the raw HTML second, filling only
            // the fields still unknown.
            if (result.url.isEmpty()) {
                result.url = firstGroup(bookIdPattern, stream, body);
            }

            if (result.type < 0) {
                String capturedSerial = firstGroup(currentSerialPattern, stream, body);
                result.type = capturedSerial.isEmpty() ? -1 : Integer.parseInt(capturedSerial);
            }

            if (result.count < 0) {
                String capturedPosition = firstGroup(firstSerialPattern, stream, body);
                result.count = capturedPosition.isEmpty() ? -1 : Integer.parseInt(capturedPosition);
            }

            // Derives the serial from the page number when the page gave none. firstSerial 0 with
            // "/folge-3" gives 2. With no firstSerial it gives 3, and with no page number it gives
            // -1.
            if (result.type < 0) {
                int resolvedFirst = result.count;
                int resolvedSerial;
                if (episodeNumber < 1) {
                    resolvedSerial = -1;
                } else if (resolvedFirst >= 0) {
                    resolvedSerial = resolvedFirst + episodeNumber - 1;
                } else {
                    resolvedSerial = episodeNumber;
                }

                result.type = resolvedSerial;
            }
        }

        result.timestamp = response.timestamp;
        // A page is usable when it yields either an id or a player payload. Otherwise the error is
        // code 3, which is not retried.
        if (result.url.isEmpty() && result.payload == null) {
            throw new CodedIOException(3, 0, "Page without player data");
        } else {
            return result;
        }
    }

    /**
     * Returns the first capture group from the first text, else from the second, else "".
     */
    public static String firstGroup(Pattern pattern, String first, String second) {
        Matcher firstMatcher = pattern.matcher(first);
        if (firstMatcher.find()) {
            return firstMatcher.group(1);
        } else {
            Matcher secondMatcher = pattern.matcher(second);
            return secondMatcher.find() ? secondMatcher.group(1) : "";
        }
    }

    /**
     * Searches depth-first for the first object that has bookId, currentSerial and sourceFirst
     * together, in key order. Recursion stops below depth 40, and each array is scanned only for
     * its first 10000 elements.
     */
    public static JSONObject findDescriptor(int depth, Object value) {
        if (depth > 40) {
            return null;
        } else {
            Iterator keys;
            JSONObject descriptor;
            if (value instanceof JSONObject) {
                JSONObject object = (JSONObject)value;
                if (object.has("bookId") && object.has("currentSerial") && object.has("sourceFirst")) {
                    return object;
                }

                keys = object.keys();

                while(keys.hasNext()) {
                    descriptor = findDescriptor(depth + 1, object.opt((String)keys.next()));
                    if (descriptor != null) {
                        return descriptor;
                    }
                }
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray)value;
                int i = 0;

                for(int n = Math.min(array.length(), 10000); i < n; ++i) {
                    descriptor = findDescriptor(depth + 1, array.opt(i));
                    if (descriptor != null) {
                        return descriptor;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Accepts only numbers from 0 to 999999 and truncates fractions, so 12.9 gives 12. A string
     * such as "12", a negative number or 1000000 gives -1.
     */
    public static int readSerial(JSONObject payload, String name) {
        Object valueObj = payload.opt(name);
        if (valueObj instanceof Number) {
            long longValue = ((Number)valueObj).longValue();
            if (longValue >= 0L && longValue <= 999999L) {
                return (int)longValue;
            }
        }

        return -1;
    }

    /**
     * Replaces "$id" references with the text chunks collected from the page, working in place on
     * the top-level enc, on the enc, per-quality URLs and subtitle of up to six chain entries, and
     * on the top-level subtitle. A JSONException stops the remaining replacements, but those
     * already made stay.
     */
    public static void decryptChain(JSONObject payload, HashMap keys) {
        if (!keys.isEmpty()) {
            try {
                decryptField(payload, keys);
                JSONArray chain = payload.optJSONArray("chain");

                for(int index = 0; chain != null && index < Math.min(chain.length(), 6); ++index) {
                    JSONObject entry = chain.optJSONObject(index);
                    if (entry != null) {
                        decryptField(entry, keys);
                        JSONObject qualityUrls = entry.optJSONObject("encByQuality");
                        if (qualityUrls != null) {
                            // The names are copied first, because the values are replaced while
                            // the object's keys are being walked.
                            ArrayList qualityNames = new ArrayList();
                            Iterator keyIterator = qualityUrls.keys();

                            while(keyIterator.hasNext()) {
                                qualityNames.add(keyIterator.next());
                            }

                            Iterator nameIterator = qualityNames.iterator();

                            while(nameIterator.hasNext()) {
                                String qualityName = (String)nameIterator.next();
                                String encrypted = qualityUrls.optString(qualityName, "");
                                qualityUrls.put(qualityName, resolvePlaceholder(encrypted, keys));
                            }
                        }

                        JSONObject subtitle = entry.optJSONObject("subtitle");
                        if (subtitle != null) {
                            decryptField(subtitle, keys);
                        }
                    }
                }

                JSONObject subtitle = payload.optJSONObject("subtitle");
                if (subtitle != null) {
                    decryptField(subtitle, keys);
                }
            } catch (JSONException ignored) {
            }

        }
    }

    public static void decryptField(JSONObject entry, HashMap pushes) throws JSONException {
        if (entry.opt("enc") instanceof String) {
            String value = entry.getString("enc");
            entry.put("enc", resolvePlaceholder(value, pushes));
        }

    }

    /**
     * Only a value that is a whole reference with a known id is replaced: "$1a" becomes chunk
     * "1a". Other text, or an unknown id, is returned unchanged.
     */
    public static String resolvePlaceholder(String chunk, HashMap pushes) {
        Matcher placeholderMatcher = placeholderPattern.matcher(chunk);
        return placeholderMatcher.matches() && pushes.containsKey(placeholderMatcher.group(1)) ? (String)pushes.get(placeholderMatcher.group(1)) : chunk;
    }

    public static EditableItem resolveSource(String bookId, int targetPosition, String path, boolean bypassCache, ResolveTask callback) throws CodedIOException {
        // An id that fails the pattern becomes "", and a serial outside 0..999999 becomes -1. Both
        // are then treated as unknown.
        String result = bookId != null && identifierPattern.matcher(bookId).matches() ? bookId : "";
        int serial = targetPosition;
        if (targetPosition < 0 || targetPosition > 999999) {
            serial = -1;
        }

        boolean hasPath = UrlGuard.isAllowedPageUrl(path);
        ResponseData page = null;
        JSONObject payload;
        // With both ids valid, the page is skipped and the API is asked directly.
        if (!result.isEmpty() && serial >= 0) {
            payload = null;
        } else {
            if (!hasPath) {
                throw new CodedIOException(3, 0, "Episode identifiers missing");
            }

            page = fetchPage(path, callback);
            result = page.url;
            serial = page.type;
            // The page's own payload is used only when the cache is not being bypassed, when it
            // yields at least one playable stream, and when its first entry has not passed
            // refreshAfter by the page's server time.
            if (!bypassCache && page.payload != null && !((ArrayList)parseChain(page.payload).primary).isEmpty() && !needsRefresh(page.payload, page.timestamp)) {
                payload = page.payload;
            } else {
                payload = null;
            }
        }

        // ApiResult's third argument marks a result from the API. It is read back below through
        // activationError.
        ApiResult response = payload != null ? new ApiResult(payload, page.timestamp, false) : null;
        if (response == null && !result.isEmpty() && serial >= 0) {
            response = fetchEpisodeDescriptor(result, serial, bypassCache, callback);
        }

        // If the caller's ids found nothing and no page was read yet, the page is fetched. The API
        // is asked again only when the page names a different id or serial, so the same failing
        // request is not repeated.
        if (response == null && page == null && hasPath) {
            page = fetchPage(path, callback);
            if (!page.url.isEmpty() && page.type >= 0 && (!page.url.equals(result) || page.type != serial)) {
                result = page.url;
                serial = page.type;
                response = fetchEpisodeDescriptor(result, serial, bypassCache, callback);
            }
        }

        // Last resort: the page payload, even when stale or without playable streams. The checks
        // below decide its fate.
        if (response == null && page != null && page.payload != null) {
            response = new ApiResult(page.payload, page.timestamp, false);
        }

        if (response == null) {
            throw new CodedIOException(3, 0, "No episode descriptor");
        } else {
            boolean fromApi = response.activationError;
            // A bypassing request wants API data. If only page data exists and the API is paused,
            // the result is retryable code 1 and stale page data is not returned.
            if (bypassCache && !fromApi && isEpisodeApiPaused()) {
                throw new CodedIOException(1, 0, "Episode API busy");
            } else {
                boolean refreshed = bypassCache && fromApi;
                // etag holds the response's server time in seconds. When the first entry is past
                // refreshAfter, the API is asked once with refresh=1. A null reply during a pause
                // becomes a retryable error, and otherwise the old response is kept.
                if (!refreshed && !result.isEmpty() && serial >= 0 && needsRefresh(response.response, response.etag)) {
                    ApiResult refreshedResponse = fetchEpisodeDescriptor(result, serial, true, callback);
                    if (refreshedResponse != null) {
                        response = refreshedResponse;
                        refreshed = true;
                    } else if (isEpisodeApiPaused()) {
                        throw new CodedIOException(1, 0, "Episode API busy");
                    }
                }

                long expiresAt = response.etag;
                JSONObject json = response.response;
                // After a refresh, the request fails with code 2 only when every entry is still
                // expired. An empty entry list does not count as expired.
                if (refreshed) {
                    boolean stillExpired = false;
                    if (json != null) {
                        ArrayList entries = (ArrayList)parseChain(json).secondary;
                        stillExpired = !entries.isEmpty();
                        int i = 0;

                        for(int n = entries.size(); i < n; ++i) {
                            if (!isExpiredEntry((JSONObject)entries.get(i), expiresAt)) {
                                stillExpired = false;
                                break;
                            }
                        }
                    }

                    if (stillExpired) {
                        throw new CodedIOException(2, 0, "Signed URLs still expired after refresh");
                    }
                }

                long now = SystemClock.elapsedRealtime();
                if (json == null) {
                    throw new CodedIOException(3, 0, "No episode descriptor");
                } else {
                    SpatializerController chain = parseChain(json);
                    ArrayList candidates = new ArrayList();
                    ArrayList payloads = new ArrayList();
                    ArrayList sources = new ArrayList();
                    boolean encrypted = chain.enabled;
                    ArrayList chainEntries = (ArrayList)chain.secondary;
                    int pass = 0;

                    int index;
                    // Entries that are still valid come first, expired ones after.
                    for(int n = 2; pass < n; ++pass) {
                        // The three lists collected below stay index-aligned with each other, just
                        // as parseChain's lists are.
                        boolean expectExpired = pass == 1;
                        index = 0;

                        for(int total = chainEntries.size(); index < total; ++index) {
                            if (isExpiredEntry((JSONObject)chainEntries.get(index), expiresAt) == expectExpired) {
                                candidates.add((StringPair)((ArrayList)chain.primary).get(index));
                                payloads.add((JSONObject)chainEntries.get(index));
                                sources.add((String)((ArrayList)chain.tertiary).get(index));
                            }
                        }
                    }

                    // Code 4 is used when parseChain saw a protected entry, either "hls-enc" or an
                    // encrypt.mp4 URL. Otherwise code 5 means nothing usable was found.
                    if (candidates.isEmpty()) {
                        int code = encrypted ? 4 : 5;
                        String message = encrypted ? "Protected source" : "No compatible public stream";
                        throw new CodedIOException(code, 0, message);
                    } else {
                        EditableItem source = new EditableItem();
                        StringPair primary = (StringPair)candidates.get(0);
                        boolean hlsCacheCandidate = primary != null && "application/x-mpegURL".equals(primary.second);
                        boolean matchedMirror = false;
                        if (hlsCacheCandidate) {
                            String host = "?";

                            try {
                                host = String.valueOf(URI.create(primary.first).getHost());
                            } catch (RuntimeException ignored) {
                            }

                            String lowerHost = host.toLowerCase(Locale.ROOT);
                            String[] hosts = mirrorHosts;
                            int hostCount = hosts.length;
                            index = 0;
                            while(true) {
                                if (index >= hostCount) {
                                    break;
                                }

                                String mirror = hosts[index];
                                // The host matches either exactly or as a subdomain: "cdn.x.com"
                                // matches "x.com", but "badx.com" does not.
                                if (lowerHost.equals(mirror) || lowerHost.endsWith("." + mirror)) {
                                    matchedMirror = true;
                                    break;
                                }

                                ++index;
                            }
                        }

                        StringPair rewrittenPrimary = null;
                        int variant = 0;
                        // Variant 0 is tried first and variant 1 if it fails. The variant that
                        // worked is remembered, so the quality URLs are rewritten the same way.
                        if (matchedMirror) {
                            rewrittenPrimary = rewriteCandidate(primary, 0);
                        }

                        if (matchedMirror && rewrittenPrimary == null) {
                            rewrittenPrimary = rewriteCandidate(primary, 1);
                            variant = 1;
                        }

                        if (rewrittenPrimary != null) {
                            source.id = rewrittenPrimary.first;
                            source.label = rewrittenPrimary.second;
                        } else {
                            source.id = primary.first;
                            source.label = primary.second;
                        }

                        String currentSelectedPath = null;
                        JSONObject firstPayload = (JSONObject)payloads.get(0);
                        String firstType = (String)sources.get(0);
                        String hlsTypeLabel;
                        // The type of the first ordered entry gives the MIME type for quality URLs
                        // whose path has no .m3u8 or .mp4 extension.
                        switch(firstType) {
                            case "dramawave":
                            case "hls":
                            case "goodshort":
                            case "storyreel":
                                hlsTypeLabel = "application/x-mpegURL";
                                break;
                            case "mp4":
                                hlsTypeLabel = "video/mp4";
                                break;
                            default:
                                hlsTypeLabel = null;
                        }

                        JSONObject qualityUrls = firstPayload.optJSONObject("encByQuality");
                        ArrayList variants = source.items;
                        if (qualityUrls != null) {
                            ArrayList qualityNames = new ArrayList();
                            Iterator keyIterator = qualityUrls.keys();

                            // At most 12 quality names are read.
                            while(keyIterator.hasNext() && qualityNames.size() < 12) {
                                qualityNames.add(keyIterator.next());
                            }

                            Iterator qualities = qualityNames.iterator();

                            qualityLoop:
                            while(true) {
                                String qualityLabel;
                                do {
                                    if (!qualities.hasNext()) {
                                        variants.sort(new SortComparator(19));
                                        break qualityLoop;
                                    }

                                    qualityLabel = (String)qualities.next();
                                } while((currentSelectedPath = resolveStreamUrl((String)sources.get(0), qualityUrls.optString(qualityLabel, ""))) != null && rewrittenPrimary != null && (currentSelectedPath = UrlGuard.rewriteUrl(currentSelectedPath, variant)) == null);

                                // Several quality names may resolve to the same URL, and only the
                                // first is kept.
                                Iterator variantIterator = variants.iterator();

                                while(variantIterator.hasNext()) {
                                    LinkEntry existing = (LinkEntry)variantIterator.next();
                                    if (existing.url.equals(currentSelectedPath)) {
                                        currentSelectedPath = null;
                                        break;
                                    }
                                }

                                if (currentSelectedPath != null) {
                                    int defaultResolution = ResolutionParser.DEFAULT;
                                    // Normalises labels: "720" and "720P" become "720p", "hd"
                                    // becomes "HD", "auto" becomes "Auto" and "4k" becomes "4K".
                                    // Anything else becomes "Quality".
                                    if (qualityLabel != null && qualityLabel.matches("[1-9][0-9]{1,4}[pP]?")) {
                                        qualityLabel = qualityLabel.replaceAll("[pP]$", "") + "p";
                                    } else if (qualityLabel != null && qualityLabel.matches("(?i)(auto|sd|hd|fhd|uhd|[248]k)")) {
                                        qualityLabel = qualityLabel.equalsIgnoreCase("auto") ? "Auto" : qualityLabel.toUpperCase(Locale.ROOT);
                                    } else {
                                        qualityLabel = "Quality";
                                    }

                                    variants.add(new LinkEntry(qualityLabel, currentSelectedPath, inferMimeType(currentSelectedPath, hlsTypeLabel)));
                                }
                            }
                        }

                        // Fallback order when the primary was rewritten: the other rewrite variant
                        // (only when variant 0 was used), then the original URL, then the
                        // remaining ordered candidates.
                        if (rewrittenPrimary != null) {
                            if (variant == 0) {
                                addCandidate(source, rewriteCandidate(primary, 1));
                            }

                            addCandidate(source, primary);
                        }

                        int i = 1;

                        for(int n = candidates.size(); i < n; ++i) {
                            addCandidate(source, (StringPair)candidates.get(i));
                        }

                        // When no rewrite was used, both rewrite variants of the primary are still
                        // offered as fallbacks. rewriteCandidate returns null for non-HLS streams,
                        // and addCandidate ignores null.
                        if (rewrittenPrimary == null) {
                            addCandidate(source, rewriteCandidate(primary, 0));
                            addCandidate(source, rewriteCandidate(primary, 1));
                        }

                        // Quality URLs come last, so the cap of six candidates may leave some of
                        // them out.
                        Iterator entryIterator = variants.iterator();

                        while(entryIterator.hasNext()) {
                            LinkEntry entry = (LinkEntry)entryIterator.next();
                            addCandidate(source, new StringPair(entry.url, entry.description));
                        }

                        // A subtitle at the descriptor's top level takes precedence over one on
                        // the first stream entry.
                        JSONObject externalSubtitle = json.optJSONObject("subtitle");
                        JSONObject streamSubtitle = firstPayload.optJSONObject("subtitle");
                        if (externalSubtitle == null) {
                            externalSubtitle = streamSubtitle;
                        }

                        if (externalSubtitle != null) {
                            String encryptedSubtitle = externalSubtitle.optString("enc", "");
                            String subtitleUrl = null;

                            try {
                                subtitleUrl = decryptEnvelope(encryptedSubtitle);
                            } catch (Exception ignored) {
                            }

                            if (subtitleUrl != null && UrlGuard.isAllowedUrl(subtitleUrl)) {
                                String declaredFormat = externalSubtitle.optString("format", "");
                                String subtitleFormat;
                                if (declaredFormat == null) {
                                    subtitleFormat = "";
                                } else {
                                    subtitleFormat = declaredFormat.trim().toLowerCase(Locale.ROOT);
                                }

                                // When no format is declared, it is taken from the path extension:
                                // ".srt" gives srt and ".vtt" gives vtt. Any other extension
                                // leaves it empty.
                                if (subtitleFormat.isEmpty()) {
                                    String subtitlePath = "";

                                    try {
                                        subtitlePath = String.valueOf(URI.create(subtitleUrl).getRawPath()).toLowerCase(Locale.ROOT);
                                    } catch (IllegalArgumentException ignored) {
                                    }

                                    if (subtitlePath.endsWith(".srt")) {
                                        subtitleFormat = "srt";
                                    } else if (subtitlePath.endsWith(".vtt")) {
                                        subtitleFormat = "vtt";
                                    } else {
                                        subtitleFormat = "";
                                    }
                                }

                                if (subtitleFormat.equals("webvtt")) {
                                    subtitleFormat = "vtt";
                                }

                                String stableSubtitleFormat = subtitleFormat;
                                // Only srt and vtt are kept. Any other format, or an unknown one,
                                // leaves the source without a subtitle.
                                if (!subtitleFormat.equals("srt")) {
                                    stableSubtitleFormat = subtitleFormat.equals("vtt") ? subtitleFormat : "";
                                }

                                if (!stableSubtitleFormat.isEmpty()) {
                                    source.source = subtitleUrl;
                                    source.group = stableSubtitleFormat;
                                }
                            }
                        }

                        // Playback requests are sent with the same User-Agent as the page and API
                        // requests.
                        source.extras.put("User-Agent", "Mozilla/5.0 (Linux; Android) Geny/1.2");
                        // Lifetime defaults to 10 minutes. A refreshable first entry shortens it
                        // to end 120 s before refreshAfter, measured from the server time. For
                        // example, refreshAfter = serverTime + 420 gives 300000 ms. The result is
                        // clamped to 0..600000.
                        long refreshAfterTimestamp = firstPayload.optLong("refreshAfter", 0L);
                        long lifetime = 600000L;
                        if (firstPayload.optBoolean("refresh", false) && refreshAfterTimestamp > 0L) {
                            lifetime = Math.max(0L, Math.min(600000L, (refreshAfterTimestamp - 120L - expiresAt) * 1000L));
                        }

                        // updatedAt is on the elapsed-realtime clock. cacheSource keeps only
                        // sources with more than 60 s left.
                        source.updatedAt = now + lifetime;
                        source.note = result;
                        source.position = serial;
                        return source;
                    }
                }
            }
        }
    }

    /**
     * Opens an envelope and returns the URL only when it does not contain "encrypt.mp4" and
     * UrlGuard allows it. A failed decryption or an unparsable URI gives null.
     */
    public static String resolveStreamUrl(String streamType, String encryptedUrl) {
        String role = null;

        try {
            role = decryptEnvelope(encryptedUrl);
        } catch (Exception ignored) {
        }

        if (role != null && !role.toLowerCase(Locale.ROOT).contains("encrypt.mp4") && UrlGuard.isAllowedUrl(role)) {
            try {
                // For that single stream type and host, a playlist-format query is appended unless
                // "m3u8" already appears. For example, "...?a=1" becomes "...?a=1&format=.m3u8".
                if (streamType.equals("goodshort") && "goodshort.goodbos.online".equalsIgnoreCase(URI.create(role).getHost()) && !role.contains("m3u8")) {
                    role = role + (role.contains("?") ? "&" : "?") + "format=.m3u8";
                }
            } catch (IllegalArgumentException ignored) {
                return null;
            }

            // The URL is checked again, because the appended query changed it.
            return UrlGuard.isAllowedUrl(role) ? role : null;
        } else {
            return null;
        }
    }

    /**
     * Envelope layout, once Base64 is decoded: a 12-byte GCM nonce, then the ciphertext with a
     * 128-bit tag, decrypted in mode 2 (DECRYPT_MODE). The 40-character minimum equals 30 bytes,
     * which covers the 12-byte nonce and the 16-byte tag. Malformed Base64 throws
     * IllegalArgumentException, and a tag mismatch throws AEADBadTagException, so callers catch
     * Exception.
     */
    public static String decryptEnvelope(String envelope) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (envelope != null && envelope.length() >= 40 && envelope.length() <= 12000) {
            byte[] encoded = Base64.getDecoder().decode(envelope);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(2, new SecretKeySpec(Base64.getDecoder().decode("REPLACE_WITH_BASE64_AES_KEY"), "AES"), new GCMParameterSpec(128, Arrays.copyOfRange(encoded, 0, 12)));
            return new String(cipher.doFinal(encoded, 12, encoded.length - 12), StandardCharsets.UTF_8);
        } else {
            throw new IOException("Invalid URL envelope");
        }
    }

    /**
     * The MIME type is chosen from the lowercased raw path, which ignores the query: ".m3u8" means
     * HLS and ".mp4" means MP4. Otherwise, or when the URL cannot be parsed, the fallback is
     * returned.
     */
    public static String inferMimeType(String streamUrl, String fallbackType) {
        String rawPath = "";

        try {
            rawPath = String.valueOf(URI.create(streamUrl).getRawPath()).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException ignored) {
        }

        if (rawPath.endsWith(".m3u8")) {
            return "application/x-mpegURL";
        } else {
            return rawPath.endsWith(".mp4") ? "video/mp4" : fallbackType;
        }
    }

    /**
     * Requests the descriptor for an id and serial. The body is capped at 256 KiB, and refresh=1
     * is added when asked. A paused API is skipped unless refreshing. The third ApiResult argument
     * is true, marking the result as coming from the API.
     */
    public static ApiResult fetchEpisodeDescriptor(String bookId, int serial, boolean refresh, ResolveTask callback) throws CodedIOException {
        if (isEpisodeApiPaused() && !refresh) {
            return null;
        } else {
            try {
                HttpResponse response = httpGet("https://dramenia.com/api/episode-source/" + bookId + "/" + serial + "?lang=fr" + (refresh ? "&refresh=1" : ""), 262144, "application/json", callback);
                String body = (String)response.body;
                JSONObject descriptor = null;
                // The depth guard at 64 runs before parsing, so deeply nested input cannot exhaust
                // the stack. A body that is not JSON, or has no "descriptor" object, gives null.
                if (!exceedsDepth(body, 64)) {
                    try {
                        descriptor = (new JSONObject(body)).optJSONObject("descriptor");
                    } catch (JSONException | StackOverflowError ignored) {
                    }
                }

                return descriptor != null ? new ApiResult(descriptor, response.timestamp, true) : null;
            } catch (CodedIOException e) {
                // Code 3, such as a 404 or a rejected URL, gives null without a pause. An HTTP
                // failure with a status, such as 503, pauses the API for 60 s and gives null.
                // Network, size and cancellation errors carry no status and are rethrown.
                if (e.code == 3) {
                    return null;
                } else if (e.subCode > 0) {
                    episodeApiPausedUntil = SystemClock.elapsedRealtime() + 60000L;
                    Log.i("GenyPlay", "episode API paused after HTTP " + e.subCode);
                    return null;
                } else {
                    throw e;
                }
            }
        }
    }

    public static boolean isEpisodeApiPaused() {
        return SystemClock.elapsedRealtime() < episodeApiPausedUntil;
    }

    /**
     * Only the first playable entry decides; later entries are ignored here.
     */
    public static boolean needsRefresh(JSONObject descriptor, long serverTime) {
        if (descriptor != null) {
            ArrayList entries = (ArrayList)parseChain(descriptor).secondary;
            if (!entries.isEmpty() && isExpiredEntry((JSONObject)entries.get(0), serverTime)) {
                return true;
            }
        }

        return false;
    }

    /**
     * An entry is expired only when refresh is true, refreshAfter is positive, and the server time
     * in seconds has reached it. For example, refreshAfter 1000 at server time 1000 is expired.
     */
    public static boolean isExpiredEntry(JSONObject entry, long serverTime) {
        long expiry = entry.optLong("refreshAfter", 0L);
        return entry.optBoolean("refresh", false) && expiry > 0L && serverTime >= expiry;
    }

    /**
     * Builds three index-aligned lists: primary holds URL/MIME pairs, secondary the raw entry
     * objects and tertiary the type names. enabled is set when a protected entry is seen. At most
     * six entries are read.
     */
    public static SpatializerController parseChain(JSONObject descriptor) {
        SpatializerController result = new SpatializerController(4);
        ArrayList chain = (ArrayList)result.primary;
        JSONArray chainArray = descriptor.optJSONArray("chain");
        // A descriptor without a chain array is treated as a chain of one entry, namely itself.
        if (chainArray == null) {
            chainArray = (new JSONArray()).put(descriptor);
        }

        for(int i = 0; i < Math.min(chainArray.length(), 6); ++i) {
            JSONObject qualityUrls = chainArray.optJSONObject(i);
            if (qualityUrls != null) {
                String endpoint = qualityUrls.optString("type", "").toLowerCase(Locale.ROOT);
                // Protected entries set the flag and add no candidate.
                if (endpoint.equals("hls-enc")) {
                    result.enabled = true;
                } else {
                    String mime;
                    switch(endpoint) {
                        case "dramawave":
                        case "hls":
                        case "goodshort":
                        case "storyreel":
                            mime = "application/x-mpegURL";
                            break;
                        case "mp4":
                            mime = "video/mp4";
                            break;
                        default:
                            mime = null;
                    }

                    if (mime != null) {
                        String payload = qualityUrls.optString("enc", "");
                        String streamUrl = null;

                        try {
                            // This first decryption only looks for an encrypt.mp4 URL.
                            // resolveStreamUrl opens the envelope again and applies its own
                            // checks.
                            streamUrl = decryptEnvelope(payload);
                        } catch (Exception ignored) {
                        }

                        if (streamUrl != null && streamUrl.toLowerCase(Locale.ROOT).contains("encrypt.mp4")) {
                            result.enabled = true;
                        } else {
                            streamUrl = resolveStreamUrl(endpoint, qualityUrls.optString("enc", ""));
                            if (streamUrl != null) {
                                boolean seen = false;

                                int index = 0;
                                // An entry is dropped when its URL duplicates an earlier one, so
                                // each stream appears once.
                                for(int seenCount = chain.size(); index < seenCount; ++index) {
                                    if (((StringPair)chain.get(index)).first.equals(streamUrl)) {
                                        seen = true;
                                        break;
                                    }
                                }

                                if (!seen) {
                                    String finalMime;
                                    switch(endpoint) {
                                        case "dramawave":
                                        case "goodshort":
                                        case "hls":
                                        case "storyreel":
                                            finalMime = "application/x-mpegURL";
                                            break;
                                        case "mp4":
                                            finalMime = "video/mp4";
                                            break;
                                        default:
                                            finalMime = null;
                                    }

                                    // The three lists are appended together, so index i in each
                                    // refers to the same entry, as resolveSource expects.
                                    chain.add(new StringPair(streamUrl, inferMimeType(streamUrl, finalMime)));
                                    ((ArrayList)result.secondary).add(qualityUrls);
                                    ((ArrayList)result.tertiary).add(endpoint);
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Only HLS candidates are rewritten. Variant 0 is skipped while prefetchPausedUntil lies in
     * the future. If UrlGuard cannot rewrite the URL, the result is null.
     */
    public static StringPair rewriteCandidate(StringPair candidate, int variant) {
        if (candidate != null && "application/x-mpegURL".equals(candidate.second) && (variant != 0 || prefetchPausedUntil == 0L || SystemClock.elapsedRealtime() >= prefetchPausedUntil)) {
            String rewritten = UrlGuard.rewriteUrl(candidate.first, variant);
            if (rewritten != null) {
                return new StringPair(rewritten, candidate.second);
            }
        }

        return null;
    }
}
