/*
 * Catalogue repository that turns site pages into ListState and HighlightSpec results. fetch is
 * the single entry point: under lock it answers a fresh cached key at once, attaches a listener to
 * a running task for the same key, or creates a CatalogFetchTask and starts it on one of two small
 * pools. The parsing helpers are static: pages are read as text, cards come from anchor tags
 * matched by regex, and flight JSON can be pulled from scripts. Results handed out are copies, so
 * listeners never share objects with the cache.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The Geny Play catalogue repository: reads the site's listing, search and series pages, shares
 * one fetch between the requests for the same key (inFlight) and keeps results for a while
 * (cache). Callbacks run on the main thread through CallbackDispatcher.
 */
public final class CatalogStore {
    public static final String SITE = "https://dramenia.com";
    /**
     * Each category pairs the key that findCategory matches with a French and an English label.
     */
    public static final List<Category> CATEGORIES = Arrays.asList(
            new Category("populer", "Populaires", "Popular"),
            new Category("newly-added", "Nouveaut\u00e9s", "Newly added"),
            new Category("romance", "Romance", "Romance"),
            new Category("revenge", "Vengeance", "Revenge"),
            new Category("ceo", "PDG", "CEO"),
            new Category("fantasy", "Fantastique", "Fantasy"),
            new Category("family", "Famille", "Family"));
    /** Listings that hold French-dubbed titles, read one after the other by the dubbed rail. */
    public static final String[] DUBBED_SOURCES = {"vf", "doublage-francais"};
    /** A link: group 1 its attributes, group 2 its content. */
    public static final Pattern LINK_PATTERN = Pattern.compile("<a\\s([^>]*)>(.*?)</a>", Pattern.DOTALL);
    public static final Pattern NUMBER_PATTERN = Pattern.compile("[1-9][0-9]{0,4}");
    public static final Pattern FLIGHT_PATTERN = Pattern.compile("self\\.__next_f\\.push\\((\\[.*?\\])\\)</script>", Pattern.DOTALL);
    public static final Pattern DETAIL_PATTERN = Pattern.compile("https://(?:www\\.)?dramenia\\.com/fr/serie/([a-z0-9][a-z0-9._~-]{0,240})");
    public static final Pattern TAG_PATTERN = Pattern.compile("<[^>]*>");
    /**
     * 600,000 ms. MAX_PAGE_BYTES below is 4 << 20, which is 4,194,304 bytes.
     */
    public static final long CACHE_MS = 10 * 60_000L;
    public static final int MAX_PAGE_BYTES = 4 << 20;

    /**
     * Checked under lock by fetch. Once it is true, fetch returns a dispatcher without dispatching
     * anything.
     */
    public volatile boolean closed;
    public final Object lock = new Object();
    /** Results by key (TimedValue), the 64 most recently used. */
    public final LinkedHashMap<String, TimedValue> cache = new LinkedHashMap<String, TimedValue>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, TimedValue> eldest) {
            return size() > 64;
        }
    };
    /**
     * Guarded by lock. fetch replaces a cancelled task here instead of joining it.
     */
    public final HashMap<String, CatalogFetchTask> inFlight = new HashMap<>();
    /**
     * List pages and series details run on separate pools, so queued list work does not delay
     * detail loads.
     */
    public final ThreadPoolExecutor listExecutor = newExecutor();
    public final ThreadPoolExecutor detailExecutor = newExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static ThreadPoolExecutor newExecutor() {
        // At most two threads with an unbounded queue, so execute refuses work only after
        // shutdown. Idle threads, core ones included, end after 30 seconds.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> new Thread(r, "GenyPlay-catalog"));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Delivers the result of parser for key to listener. A cacheable key is answered from the cache
     * while fresh; a key already being fetched gets this listener added to the running fetch.
     */
    public CallbackDispatcher fetch(String key, boolean cacheable, ThreadPoolExecutor executor,
                                    Parser parser, ResultListener listener) {
        // The dispatcher is created first so that every path, even a closed store, returns one.
        CallbackDispatcher dispatcher = new CallbackDispatcher(this, listener);
        CatalogFetchTask task;
        synchronized (lock) {
            if (closed) {
                return dispatcher;
            }
            TimedValue cached = cacheable ? cache.get(key) : null;
            // elapsedRealtime is monotonic, so wall-clock changes do not affect freshness. A value
            // stored at 1,000,000 ms is served until 1,599,999 ms and refetched from 1,600,000 ms
            // on.
            if (cached != null && SystemClock.elapsedRealtime() - cached.timestamp < CACHE_MS) {
                // The cached value is delivered as a copy, so the listener cannot alter what stays
                // in the cache.
                dispatcher.dispatch(extract(cached.value), null);
                return dispatcher;
            }
            task = inFlight.get(key);
            boolean join = task != null && !task.cancelled;
            if (!join) {
                task = new CatalogFetchTask(this, key, cacheable, executor, parser);
                inFlight.put(key, task);
            }
            task.waiters.add(dispatcher);
            dispatcher.pending = task;
            // A joining caller returns here. Only the creator of a task starts it, and it does so
            // after leaving the lock.
            if (join) {
                return dispatcher;
            }
        }
        start(task);
        return dispatcher;
    }

    public void start(CatalogFetchTask task) {
        try {
            // execute can throw RejectedExecutionException, for example once the pool is shut
            // down.
            task.executor.execute(task);
        } catch (RuntimeException rejected) {
            // A pool that refuses work fails the request like a parse crash would.
            synchronized (lock) {
                // The task is removed first, so a retry for the same key builds a new task instead
                // of joining this failed one.
                inFlight.remove(task.key);
            }
            for (CallbackDispatcher waiter : task.waiters) {
                waiter.dispatch(null, new ApiException(3, 0));
            }
        }
    }

    /** Page of the whole catalogue (empty query) or of a search. */
    public CallbackDispatcher loadFeed(int page, String query, ResultListener listener) {
        // The cache key is s:<page>:<query>. For example, page 2 of a search for love is s:2:love,
        // and page 1 of the full catalogue is s:1:.
        return fetch("s:" + page + ":" + query, true, listExecutor, new QueryJob(this, page, query, 1), listener);
    }

    /** Page of one category listing (see CATEGORIES). */
    public CallbackDispatcher loadCategory(int page, String key, ResultListener listener) {
        // Keys look like c:romance:3. The s: and c: prefixes keep feed entries and category
        // entries apart in both cache and inFlight.
        return fetch("c:" + key + ":" + page, true, listExecutor, new QueryJob(this, page, key, 2), listener);
    }

    public ListState search(int page, String query, CatalogFetchTask task) throws IOException, ApiException {
        // URLEncoder uses form encoding, so a query of "a b" is sent as a+b.
        return parseCards(fetchHtml(SITE + "/fr/search?q=" + URLEncoder.encode(query, "UTF-8") + "&page=" + page, task));
    }

    public ListState searchList(int page, String key, CatalogFetchTask task) throws IOException, ApiException {
        return parseCards(fetchHtml(SITE + "/fr/genre/" + URLEncoder.encode(key, "UTF-8") + "?page=" + page, task));
    }

    /**
     * Reads a site page (HTTPS, at most 4 MiB); a status other than 200 fails with code 2. I/O
     * failures are left to CatalogFetchTask, which tells timeouts, refusals and cancels apart.
     */
    public String fetchHtml(String url, CatalogFetchTask task) throws IOException, ApiException {
        // Cancellation is checked before connecting, after the status line and after every chunk,
        // so a cancel stops the work at the next of these steps.
        task.checkCancelled();
        HttpsURLConnection connection = ErrorMessages.openSecureConnection(url);
        InputStream input = null;
        try {
            connection.setRequestProperty("Accept", "text/html");
            // The open connection is published on the task while the request runs and is cleared
            // in finally, whatever the outcome.
            task.connection = connection;
            int status = connection.getResponseCode();
            task.checkCancelled();
            if (status != 200) {
                throw new ApiException(2, status);
            }
            input = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                // The limit is tested before writing, so a page of exactly 4,194,304 bytes passes.
                // With 4,190,000 bytes already buffered, an 8,192-byte chunk would make 4,198,192
                // and fails with code 3.
                if (out.size() + n > MAX_PAGE_BYTES) {
                    throw new ApiException(3, 0);
                }
                out.write(buffer, 0, n);
                task.checkCancelled();
            }
            // The bytes are always decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            task.connection = null;
            ErrorMessages.closeQuietly(connection, input, false);
        }
    }

    /** Title cards: links to series pages; a rel="next" link means more pages follow. */
    public static ListState parseCards(String html) {
        ListState state = new ListState();
        Matcher matcher = LINK_PATTERN.matcher(html);
        while (matcher.find()) {
            String attrs = matcher.group(1);
            // The pagination link only sets the flag and never becomes a card.
            if ("next".equals(attr(attrs, "rel"))) {
                state.dirty = true;
                continue;
            }
            String url = absoluteUrl(attr(attrs, "href"));
            // Only links that fully match a series address become cards. absoluteUrl runs first,
            // so site-relative links and trailing slashes still match.
            if (!isDetailUrl(url)) {
                continue;
            }
            HighlightSpec item = new HighlightSpec();
            item.url = url;
            item.title = attr(attrs, "aria-label");
            item.overview = textOf(matcher.group(2));
            item.posterUrl = absoluteUrl(attr(attrs, "data-poster"));
            item.category = attr(attrs, "data-genre");
            // parseInt gives 0 for an absent or non-numeric count.
            item.episodeCount = parseInt(attr(attrs, "data-episodes"));
            // An absent or malformed data-rating throws here, so the rating keeps whatever value
            // HighlightSpec already holds.
            try {
                item.rating = Double.parseDouble(attr(attrs, "data-rating"));
            } catch (NumberFormatException ignored) {
            }
            // Padding with spaces makes both tests match whole tokens. For example, vostfr becomes
            // " vostfr ", which does not contain " vf ".
            String lang = " " + attr(attrs, "data-lang") + " ";
            item.dubbed = lang.contains(" vf ");
            item.subtitled = lang.contains(" vostfr ");
            state.items.add(item);
        }
        return state;
    }

    /** The value of one attribute in a tag's attribute text, entities decoded; "" when absent. */
    public static String attr(String attrs, String name) {
        // A new pattern is compiled on every call. The name must follow the start or whitespace,
        // so rel does not match inside data-rel. Only double-quoted values are found, and the
        // first occurrence wins.
        Matcher m = Pattern.compile("(?:^|\\s)" + Pattern.quote(name) + "=\"([^\"]*)\"").matcher(attrs);
        return m.find() ? decodeEntities(m.group(1)).trim() : "";
    }

    public static String decodeEntities(String s) {
        // &amp; is replaced last, so escaped text decodes only one level: &amp;lt; becomes &lt;,
        // not <.
        return s.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&");
    }

    /** Text of an HTML fragment: tags dropped, entities decoded, spaces collapsed. */
    public static String textOf(String html) {
        // Tags become spaces rather than nothing, so <b>A</b>B reads "A B" instead of "AB". A null
        // fragment yields an empty string.
        return decodeEntities(TAG_PATTERN.matcher(html == null ? "" : html).replaceAll(" "))
                .replaceAll("\\s+", " ").trim();
    }

    /** Site-relative links become https://dramenia.com links; others are kept. */
    public static String absoluteUrl(String href) {
        if (href == null || href.isEmpty()) {
            return "";
        }
        // A protocol-relative //host link is kept as it is. One trailing slash is dropped, so
        // /fr/serie/x/ becomes SITE plus /fr/serie/x.
        if (href.startsWith("/") && !href.startsWith("//")) {
            href = SITE + href;
        }
        return href.endsWith("/") ? href.substring(0, href.length() - 1) : href;
    }

    public static int parseInt(String s) {
        try {
            // Empty text, non-numeric text and numbers outside the int range all give 0.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean isDetailUrl(String url) {
        // matches() requires the whole string to fit the pattern, so a trailing query string makes
        // the result false.
        return url != null && DETAIL_PATTERN.matcher(url).matches();
    }

    /** The slug of a series page, "" for other addresses. */
    public static String seriesKey(String url) {
        Matcher m = DETAIL_PATTERN.matcher(url == null ? "" : url);
        // For example, an address ending in /fr/serie/my-show gives my-show.
        return m.matches() ? m.group(1) : "";
    }

    /** The Next.js flight chunks of a page, each parsed as JSON where it is JSON (when json). */
    public static ArrayList flightBlocks(String html, boolean json) {
        ArrayList blocks = new ArrayList();
        Matcher matcher = FLIGHT_PATTERN.matcher(html);
        while (matcher.find()) {
            try {
                JSONArray push = new JSONArray(matcher.group(1));
                // Each push is a JSON array whose element 1 holds the chunk text. A missing
                // element gives an empty chunk.
                String chunk = push.optString(1, "");
                if (!json) {
                    blocks.add(chunk);
                    continue;
                }
                // A chunk reads "<id>:<json>"; the id is dropped.
                int colon = chunk.indexOf(':');
                // The text before the colon is treated as an id only when the colon sits at index
                // 1 to 8. For example, 1a:{...} yields {...}, while a colon at 0 or beyond 8 keeps
                // the whole chunk.
                String body = colon > 0 && colon <= 8 ? chunk.substring(colon + 1) : chunk;
                if (body.startsWith("{") || body.startsWith("[")) {
                    // nextValue reads only the first JSON value, so any text after it is ignored.
                    // In JSON mode, a body that does not start with { or [ is left out.
                    blocks.add(new JSONTokener(body).nextValue());
                }
            } catch (Exception ignored) {
                // A chunk that is not JSON is skipped.
            }
        }
        return blocks;
    }

    /** Calls visitor with every JSON object in node, depth first, down to 32 levels. */
    public static void walkJson(Object node, Consumer<JSONObject> visitor, int depth) {
        // With depth 0 at the root, nodes at depths 0 to 32 are visited and anything deeper is
        // skipped, which bounds the recursion.
        if (depth > 32) {
            return;
        }
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            // Each object is passed to the visitor before its children.
            visitor.accept(object);
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                walkJson(object.opt(keys.next()), visitor, depth + 1);
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.length(); i++) {
                walkJson(array.opt(i), visitor, depth + 1);
            }
        }
    }

    /** Last touches of a parsed series page: cleaned texts and a usable rating. */
    public static void finishDetail(HighlightSpec item) {
        item.title = textOf(item.title);
        item.synopsis = textOf(item.synopsis);
        if (item.overview.isEmpty()) {
            item.overview = item.synopsis;
        }
        // The test is written as a negation so NaN also fails. Zero, negative values, values above
        // 10 and NaN all become NaN, while 10.0 is kept.
        if (!(item.rating > 0.0 && item.rating <= 10.0)) {
            item.rating = Double.NaN;
        }
    }

    public static Category findCategory(String key) {
        for (Category category : CATEGORIES) {
            if (category.key.equals(key)) {
                return category;
            }
        }
        return null;
    }

    public static HighlightSpec copyOf(HighlightSpec item) {
        HighlightSpec copy = new HighlightSpec();
        copy.url = item.url;
        copy.title = item.title;
        copy.overview = item.overview;
        copy.synopsis = item.synopsis;
        copy.posterUrl = item.posterUrl;
        copy.category = item.category;
        copy.episodeUrl = item.episodeUrl;
        // The episode list is a new ArrayList, but its elements are shared with the original.
        copy.episodes = item.episodes == null ? null : new ArrayList(item.episodes);
        copy.episodeCount = item.episodeCount;
        copy.rating = item.rating;
        copy.dubbed = item.dubbed;
        copy.subtitled = item.subtitled;
        copy.sourceId = item.sourceId;
        copy.episodeOffset = item.episodeOffset;
        return copy;
    }

    /** Titles the interface language can offer: in French those with a dub or subtitles. */
    public static ArrayList filterTitles(List list, boolean french) {
        ArrayList result = new ArrayList();
        for (Object entry : list) {
            HighlightSpec item = (HighlightSpec) entry;
            // With french false every title passes. With french true, a title with neither a dub
            // nor subtitles is dropped.
            if (!french || item.dubbed || item.subtitled) {
                result.add(item);
            }
        }
        return result;
    }

    /** Each waiter gets its own copy of a shared (and cached) result. */
    public static Object extract(Object result) {
        // Cards are copied one by one. Items that are not HighlightSpec, and results of any other
        // type, are returned as they are.
        if (result instanceof ListState) {
            ListState copy = new ListState();
            copy.dirty = ((ListState) result).dirty;
            for (Object item : ((ListState) result).items) {
                copy.items.add(item instanceof HighlightSpec ? copyOf((HighlightSpec) item) : item);
            }
            return copy;
        }
        return result instanceof HighlightSpec ? copyOf((HighlightSpec) result) : result;
    }

    public static String errorName(int code) {
        switch (code) {
            case 0: return "network";
            case 1: return "timeout";
            case 2: return "http";
            case 3: return "unsupported";
            case 4: return "refused";
            case 5: return "cancelled";
            // An unknown code gives "error" followed by the number; for example, 7 gives error7.
            default: return "error" + code;
        }
    }
}
