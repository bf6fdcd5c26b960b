// Stand-in for the catalogue site dramenia.com (an outside server): HTTPS on loopback with a
// self-signed certificate made by keytool at start, serving from a small built-in data set the
// pages that CatalogStore and EpisodeSources read: search and listing pages (title cards), series
// pages (episode links and a Next.js flight chunk), episode pages, the episode-source API and
// posters. The app reaches it when the JVM property geny.site is set to url(); the JVM trusts its
// certificate through javax.net.ssl.trustStore = trustStore (see main and the tests).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CatalogueSite {
    public static final String PASSWORD = "changeit";
    public static final int PAGE_SIZE = 6;

    /** One series of the data set. */
    public static final class Series {
        final String slug, title, genre, langs, synopsis, bookId;
        final int episodes, firstSerial;
        final double rating;

        Series(String slug, String title, String genre, String langs, int episodes, double rating, String bookId, int firstSerial, String synopsis) {
            this.slug = slug; this.title = title; this.genre = genre; this.langs = langs; this.episodes = episodes;
            this.rating = rating; this.bookId = bookId; this.firstSerial = firstSerial; this.synopsis = synopsis;
        }
    }

    /** Newest first. */
    public static final List<Series> SERIES = List.of(
            new Series("le-pdg-et-moi", "Le PDG et moi", "ceo", "vf vostfr", 64, 8.7, "b1001", 1, "Une stagiaire d\u00e9couvre que son patron est son ancien amour."),
            new Series("la-revanche-de-lina", "La revanche de Lina", "revenge", "vostfr", 80, 8.1, "b1002", 101, "Trahie par sa famille, Lina revient pour tout reprendre."),
            new Series("mariage-secret", "Mariage secret", "romance", "vf", 45, 7.9, "b1003", 1, "Un mariage arrang\u00e9 qui devient bien r\u00e9el."),
            new Series("la-princesse-perdue", "La princesse perdue", "fantasy", "vostfr", 30, 7.2, "b1004", 1, "Une h\u00e9riti\u00e8re oubli\u00e9e retrouve son royaume."),
            new Series("retour-a-la-maison", "Retour \u00e0 la maison", "family", "vf vostfr", 52, 8.4, "b1005", 1, "Trois s\u00e9urs r\u00e9unies apr\u00e8s vingt ans."),
            new Series("amour-interdit", "Amour interdit", "romance", "vostfr", 70, 6.8, "b1006", 1, "Deux familles rivales, un seul amour."),
            new Series("le-milliardaire-cache", "Le milliardaire cach\u00e9", "ceo", "vf", 90, 8.9, "b1007", 1, "Il cache sa fortune pour trouver l\u2019amour sinc\u00e8re."),
            new Series("vengeance-glacee", "Vengeance glac\u00e9e", "revenge", "vf vostfr", 60, 7.5, "b1008", 1, "Une revanche servie froide."));

    /** A 1x1 PNG served for every poster. */
    public static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    /** Null for the JVM's shared site (started with port 0), which is never stopped. */
    public final HttpsServer server;
    public final String trustStore;
    public final int port;

    public CatalogueSite(HttpsServer server, String trustStore, int port) {
        this.server = server;
        this.trustStore = trustStore;
        this.port = port;
    }

    /** The origin to put in geny.site, e.g. https://127.0.0.1:40123. */
    public String url() {
        return "https://127.0.0.1:" + port;
    }

    /** Points this JVM at the site: the app's one setting and the trust store for its certificate. */
    public CatalogueSite trust() {
        System.setProperty("geny.site", url());
        System.setProperty("javax.net.ssl.trustStore", trustStore);
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /**
     * Starts the site on 127.0.0.1:port (0: the shared site, on a free port). The certificate is made once per JVM
     * (its folder kept in a system property, since each Robolectric sandbox loads this class anew):
     * the JVM's default SSLContext keeps the first trustStore it read, so all sites share one.
     */
    public static CatalogueSite start(int port) throws Exception {
        // Port 0 gives the JVM's shared site, started once and kept running: loads that a finished
        // test left in the app's pools (and new loads that join them) must still reach it.
        String shared = System.getProperty("server.CatalogueSite.port");
        if (port == 0 && shared != null) {
            return new CatalogueSite(null, new File(System.getProperty("server.CatalogueSite.dir"), "trust.p12").getPath(),
                    Integer.parseInt(shared));
        }
        String kept = System.getProperty("server.CatalogueSite.dir");
        File dir = kept != null ? new File(kept) : Files.createTempDirectory("catalogue-site").toFile();
        File keys = new File(dir, "site.p12");
        File trust = new File(dir, "trust.p12");
        File cert = new File(dir, "site.cer");
        if (!trust.exists()) {
            keytool("-genkeypair", "-alias", "site", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                    "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-alias", "site", "-keystore", keys.getPath(), "-storepass", PASSWORD, "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "site", "-file", cert.getPath(),
                    "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            System.setProperty("server.CatalogueSite.dir", dir.getPath());
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first among the providers only while a test runs; a JDK engine
        // made from a context created outside a test (@BeforeClass) must load its TLS tables now,
        // since loading them later through Conscrypt's EC parameters fails for the whole JVM.
        context.createSSLEngine();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", CatalogueSite::handle);
        // One thread an exchange, so a client that stalls (a cancelled load) holds up no other.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "catalogue-site");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        int bound = server.getAddress().getPort();
        if (port == 0) System.setProperty("server.CatalogueSite.port", String.valueOf(bound));
        return new CatalogueSite(port == 0 ? null : server, trust.getPath(), bound);
    }

    static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        int status = 200;
        String type = "text/html; charset=utf-8";
        byte[] body;
        try {
            String[] parts = path.split("/");
            if (path.startsWith("/img/")) {
                type = "image/png";
                body = PNG;
            } else if (path.equals("/fr") || path.equals("/fr/")) {
                body = listing(SERIES.subList(0, 5), 1, "").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/fr/search")) {
                String q = param(query, "q").toLowerCase(Locale.ROOT);
                List<Series> found = new ArrayList<>();
                for (Series s : SERIES) {
                    if (s.title.toLowerCase(Locale.ROOT).contains(q)) found.add(s);
                }
                body = listing(found, page(query), "/fr/search?q=" + param(query, "q")).getBytes(StandardCharsets.UTF_8);
            } else if (parts.length == 4 && parts[2].equals("genre")) {
                body = listing(genre(parts[3]), page(query), "/fr/genre/" + parts[3] + "?").getBytes(StandardCharsets.UTF_8);
            } else if ((parts.length == 4 || parts.length == 5) && parts[2].equals("serie") && find(parts[3]) != null) {
                Series s = find(parts[3]);
                int episode = parts.length == 5 && parts[4].startsWith("folge-") ? Integer.parseInt(parts[4].substring(6)) : 0;
                if (parts.length == 5 && (episode < 1 || episode > s.episodes)) throw new IllegalArgumentException();
                body = (episode == 0 ? seriesPage(s) : episodePage(s, episode)).getBytes(StandardCharsets.UTF_8);
            } else if (parts.length == 5 && path.startsWith("/api/episode-source/")) {
                type = "application/json";
                body = episodeSource(parts[3], Integer.parseInt(parts[4])).getBytes(StandardCharsets.UTF_8);
            } else {
                throw new IllegalArgumentException();
            }
        } catch (RuntimeException notFound) {
            status = 404;
            body = "<html><body>Introuvable</body></html>".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Date", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)));
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static List<Series> genre(String key) {
        List<Series> list = new ArrayList<>();
        for (Series s : SERIES) {
            boolean dubbed = (" " + s.langs + " ").contains(" vf ");
            if (key.equals("populer") || key.equals("newly-added") || key.equals(s.genre)
                    || ((key.equals("vf") || key.equals("doublage-francais")) && dubbed)) {
                list.add(s);
            }
        }
        if (key.equals("populer")) list.sort(Comparator.comparingDouble((Series s) -> -s.rating));
        if (!list.isEmpty() || key.equals("vf") || key.equals("doublage-francais")) return list;
        throw new IllegalArgumentException("no such listing");
    }

    static Series find(String slug) {
        for (Series s : SERIES) if (s.slug.equals(slug)) return s;
        return null;
    }

    static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    static int page(String query) {
        String p = param(query, "page");
        return p.isEmpty() ? 1 : Math.max(1, Integer.parseInt(p));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Title cards of one page, with a rel="next" link when more follow. */
    static String listing(List<Series> all, int page, String base) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><main class=\"grid\">\n");
        int from = (page - 1) * PAGE_SIZE;
        for (int i = from; i < Math.min(all.size(), from + PAGE_SIZE); i++) {
            Series s = all.get(i);
            html.append("<a class=\"card\" href=\"/fr/serie/").append(s.slug).append("\" aria-label=\"").append(esc(s.title))
                    .append("\" data-genre=\"").append(s.genre).append("\" data-episodes=\"").append(s.episodes)
                    .append("\" data-rating=\"").append(s.rating).append("\" data-lang=\"").append(s.langs)
                    .append("\" data-poster=\"/img/").append(s.slug).append(".png\"><span>").append(esc(s.synopsis))
                    .append("</span></a>\n");
        }
        if (from + PAGE_SIZE < all.size()) {
            html.append("<a rel=\"next\" href=\"").append(base).append(base.endsWith("?") ? "" : "&").append("page=").append(page + 1).append("\">Suivant</a>\n");
        }
        return html.append("</main></body></html>").toString();
    }

    /** A flight chunk as Next.js writes it: self.__next_f.push([1,"<id>:<json>\n"]). */
    static String flight(String json) {
        // Only backslashes and quotes are escaped here, unlike Next.js, which writes the push
        // argument with JSON.stringify and so also escapes control characters.
        String escaped = json.replace("\\", "\\\\").replace("\"", "\\\"");
        return "<script>self.__next_f.push([1,\"1:" + escaped + "\\n\"])</script>\n";
    }

    static String seriesJson(Series s) {
        return "{\"slug\":\"" + s.slug + "\",\"title\":\"" + s.title + "\",\"synopsis\":\"" + s.synopsis
                + "\",\"poster\":\"/img/" + s.slug + ".png\",\"genre\":\"" + s.genre + "\",\"rating\":" + s.rating
                + ",\"languages\":\"" + s.langs + "\",\"episodeCount\":" + s.episodes + ",\"bookId\":\"" + s.bookId
                + "\",\"firstSerial\":" + s.firstSerial + "}";
    }

    static String seriesPage(Series s) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body><h1>").append(esc(s.title)).append("</h1><p>")
                .append(esc(s.synopsis)).append("</p><nav class=\"episodes\">\n");
        for (int n = 1; n <= s.episodes; n++) {
            html.append("<a href=\"/fr/serie/").append(s.slug).append("/folge-").append(n).append("\" aria-label=\"\u00c9pisode ")
                    .append(n).append("\">").append(n).append("</a>\n");
        }
        html.append("</nav>\n").append(flight("{\"series\":" + seriesJson(s) + "}"));
        return html.append("</body></html>").toString();
    }

    static String episodePage(Series s, int episode) {
        int serial = s.firstSerial + episode - 1;
        String data = "{\"episode\":{\"bookId\":\"" + s.bookId + "\",\"currentSerial\":" + serial + ",\"firstSerial\":" + s.firstSerial
                + ",\"sourceFirst\":" + chain(s.bookId, serial) + "}}";
        return "<!DOCTYPE html><html><body><h1>" + esc(s.title) + " \u2013 \u00e9pisode " + episode + "</h1>\n" + flight(data) + "</body></html>";
    }

    /**
     * A source chain as the site sends it. "enc" is an AES-GCM envelope in the real site; the app's
     * key is a placeholder, so any base64 text serves: resolving ends in the app's own error.
     */
    static String chain(String bookId, int serial) {
        String enc = Base64.getEncoder().encodeToString(("stand-in envelope " + bookId + "/" + serial + " ........................").getBytes(StandardCharsets.UTF_8));
        return "{\"chain\":[{\"type\":\"hls\",\"enc\":\"" + enc + "\",\"refresh\":false}]}";
    }

    static String episodeSource(String bookId, int serial) {
        for (Series s : SERIES) {
            if (s.bookId.equals(bookId) && serial >= s.firstSerial && serial < s.firstSerial + s.episodes) {
                return "{\"descriptor\":" + chain(bookId, serial) + "}";
            }
        }
        throw new IllegalArgumentException("no such episode");
    }

    /** Runs the site until killed; prints the settings for the app's JVM. */
    public static void main(String[] args) throws Exception {
        CatalogueSite site = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("-Dgeny.site=" + site.url() + " -Djavax.net.ssl.trustStore=" + site.trustStore
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }
}
