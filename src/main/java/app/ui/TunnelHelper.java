/*
 * Static helpers for a local tunnel client that check supplied JSON, write the client's config
 * files, poll its loopback health endpoint and read the status it returns, and keep a small
 * notification inbox plus shared static state. writeClientConfig picks a preferred route, runs
 * prepareRouteConfig on every route (which may write CA and prelude files) and writes client.json,
 * while writeForfaitConfig writes forfait.yaml; each file goes through writeSecureFile. Fixed
 * loopback ports link them: routes get socks port 10871, which forfait.yaml also names, and health
 * port 18089, which fetchLocalJson queries. Status objects from fetchLocalJson feed isTunnelReady,
 * isProbeOk and formatStatus.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.compat.KeyFunction;

public abstract class TunnelHelper {
    /**
     * Set only by loadLanguage among the methods here and read by currentLocale, so loadLanguage
     * must run before currentLocale reflects the saved choice.
     */
    public static volatile boolean useEnglish = false;
    /**
     * Fields that writeClientConfig moves from the original top-level config onto whichever
     * alternative route it promotes, so the credentials stay with the route written at the top.
     */
    public static final String[] secretKeys = {"private_key", "peer_public_key", "preshared_key", "tunnel_ipv4", "token"};
    public static volatile int statusCode;
    public static volatile String statusMessage = "";
    public static volatile boolean connected;
    public static volatile int retryCount;
    public static volatile boolean running;
    /**
     * errorCode and errorReason are always written together by recordError; a reader may still see
     * one updated before the other, since they are separate volatile fields.
     */
    public static volatile int errorCode;
    public static volatile String errorReason = "";

    /**
     * Holds the class lock across load and save so concurrent calls cannot drop each other's
     * items; a null or empty key or title is ignored, and any failure is swallowed, leaving the
     * stored inbox unchanged.
     */
    public static synchronized void addInboxMessage(Context context, String key, String title, String bodyText, String url) {
        if (key == null || key.isEmpty() || title == null || title.isEmpty()) {
            return;
        }
        try {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("geny_inbox", 0);
            JSONArray inbox = loadInbox(prefs);
            JSONArray newItems = new JSONArray();
            String body = bodyText != null ? bodyText : "";
            String itemUrl = url != null ? url : "";
            for (int i = 0; i < inbox.length(); i++) {
                JSONObject obj = inbox.optJSONObject(i);
                if (obj != null) {
                    // An entry with the same key is either an exact duplicate, which ends the call
                    // with nothing written, or is left out so the new item replaces it at the
                    // front; entries that are not JSON objects are dropped on rewrite.
                    if (key.equals(obj.optString("key"))) {
                        if (title.equals(obj.optString("title")) && body.equals(obj.optString("body"))) {
                            return;
                        }
                    } else {
                        newItems.put(obj);
                    }
                }
            }
            // New items are stored unread with the current time in milliseconds, and the list is
            // kept newest first.
            JSONObject item = new JSONObject().put("key", key).put("title", title).put("body", body).put("url", itemUrl).put("at", System.currentTimeMillis()).put("read", false);
            JSONArray newArray = new JSONArray().put(item);
            // Caps the stored list at 50: the new item plus at most 49 of the older ones, so the
            // oldest fall off once the inbox is full.
            for (int i = 0; newArray.length() < 50 && i < newItems.length(); i++) {
                newArray.put(newItems.get(i));
            }
            prefs.edit().putString("items", newArray.toString()).apply();
        } catch (Exception e) {
        }
    }

    /**
     * Rejects a value that is not stored as an Integer (a quoted "1280" fails) or lies outside the
     * inclusive range; a missing name makes obj.get throw JSONException instead of IOException.
     */
    public static int readIntInRange(JSONObject obj, String name, int min, int max) throws IOException, JSONException {
        Object rawVal = obj.get(name);
        if (!(rawVal instanceof Integer)) {
            throw new IOException();
        }
        int val = ((Integer) rawVal).intValue();
        if (val < min || val > max) {
            throw new IOException();
        }
        return val;
    }

    /**
     * Removes the generated prelude files, both the top-level prelude.http and per-route ones such
     * as route-3-prelude.http, and, when includeCa is set, per-route CA files such as
     * route-3-ca.pem; an unreadable or missing dir makes listFiles return null and nothing
     * happens.
     */
    public static void deleteCachedFiles(File dir, boolean includeCa) {
        File[] listed = dir.listFiles();
        if (listed != null) {
            for (File f : listed) {
                String name = f.getName();
                if (name.matches("(?:route-[0-9]+-)?prelude\\.http") || (includeCa && name.matches("route-[0-9]+-ca\\.pem"))) {
                    f.delete();
                }
            }
        }
    }

    /**
     * Null items map to an empty key, and they are skipped along with items whose key is null or
     * empty; putIfAbsent keeps the first item for a repeated key, and the LinkedHashMap keeps the
     * list's order.
     */
    public static LinkedHashMap<String, HighlightSpec> indexByKey(ArrayList<HighlightSpec> arrayList, KeyFunction keyFn) {
        LinkedHashMap<String, HighlightSpec> catalog = new LinkedHashMap<>();
        if (arrayList != null) {
            Iterator<HighlightSpec> it = arrayList.iterator();
            while (it.hasNext()) {
                HighlightSpec item = it.next();
                String key = item == null ? "" : CatalogueView.keyOf(item);
                if (key != null && !key.isEmpty()) {
                    catalog.putIfAbsent(key, item);
                }
            }
        }
        return catalog;
    }

    /**
     * Checks the types in this order and stops at the first match; only PositionException carries
     * a code, and every other error resets errorCode to 0, while an unmatched type sets the reason
     * to "".
     */
    public static void recordError(Throwable error) {
        errorCode = error instanceof PositionException ? ((PositionException) error).position : 0;
        errorReason = error instanceof PositionException ? "device_limit" : error instanceof IoWrapperException ? "keys_refused" : error instanceof WrappedIoException ? "keys_busy" : error instanceof MessageException ? ((MessageException) error).detail : "";
    }

    public static JSONObject fetchLocalJson(String path, int timeoutMs) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 18089), 1000);
            socket.setSoTimeout(timeoutMs);
            // HTTP/1.0 with Connection: close makes the server end the stream, which is how
            // readLimited finds the end; the reply, headers included, must fit in 65536 bytes.
            socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\nHost: localhost\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String body = new String(readLimited(65536, socket.getInputStream()), StandardCharsets.UTF_8);
            int separator = body.indexOf("\r\n\r\n");
            // Both 200 and 503 replies carry a JSON status body and are parsed; any other status,
            // a reply without the blank line after the headers, or a body that is not a JSON
            // object becomes IOException.
            if (separator >= 0 && (body.startsWith("HTTP/1.0 200 ") || body.startsWith("HTTP/1.1 200 ") || body.startsWith("HTTP/1.0 503 ") || body.startsWith("HTTP/1.1 503 "))) {
                try {
                    return new JSONObject(body.substring(separator + 4));
                } catch (JSONException e) {
                    throw new IOException();
                }
            }
            throw new IOException();
        }
    }

    /**
     * Saved "en" gives English and "fr" gives French; "system" (the default) gives French only
     * when the device language is French, and any other stored value also gives French.
     */
    public static void loadLanguage(Context context) {
        String lang = context.getSharedPreferences("geny_language", 0).getString("language", "system");
        useEnglish = "en".equals(lang) || ("system".equals(lang) && !"fr".equals(Locale.getDefault().getLanguage()));
    }

    public static String readIpv4Address(JSONObject obj, String name) throws IOException, JSONException {
        String value = obj.getString(name);
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) {
            throw new IOException();
        }
        for (String part : parts) {
            if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255) {
                throw new IOException();
            }
        }
        return value;
    }

    /**
     * A missing key yields an empty array via the "[]" default, and stored text that is not a
     * valid JSON array also falls back to an empty one.
     */
    public static JSONArray loadInbox(SharedPreferences sharedPreferences) {
        try {
            return new JSONArray(sharedPreferences.getString("items", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static Locale currentLocale() {
        return useEnglish ? Locale.US : Locale.FRANCE;
    }

    /**
     * Chooses which route becomes the top-level entry, prepares it and each alternative, and
     * writes client.json; the path, size and nesting checks below throw IOException, leaving any
     * files already prepared in place.
     */
    public static File writeClientConfig(Network network, File dir, String carrier, String source, String protectSocketPath, JSONObject config) throws ErrnoException, IOException, URISyntaxException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JSONException {
        JSONObject clientObject;
        JSONArray alternatives = config.optJSONArray("alternatives");
        if (alternatives != null && alternatives.length() != 0) {
            // A copy taken through toString, so removing keys from primary does not change config
            // in this branch.
            JSONObject primary = new JSONObject(config.toString());
            primary.remove("alternatives");
            ArrayList<JSONObject> candidates = new ArrayList<>();
            candidates.add(primary);
            for (int i = 0; i < alternatives.length(); i++) {
                candidates.add(alternatives.getJSONObject(i));
            }
            // Prefer the route for the given carrier, else the first generic non-slowdns route
            int idx = -1;
            if (!carrier.isEmpty()) {
                for (int i = 0; i < candidates.size(); i++) {
                    if (carrier.equals(candidates.get(i).optString("carrier"))) {
                        idx = i;
                        break;
                    }
                }
            }
            if (idx < 0) {
                for (int i = 0; i < candidates.size(); i++) {
                    JSONObject cand = candidates.get(i);
                    if (cand.optString("carrier").isEmpty() && !"slowdns".equals(cand.optString("transport"))) {
                        idx = i;
                        break;
                    }
                }
            }
            // Index 0 (primary already preferred) or -1 (no match) keeps config itself. Example:
            // carrier "X", alternatives [A with carrier "Y", B with carrier "X"] gives candidates
            // [primary, A, B] and index 2, so B is promoted and its alternatives become [primary,
            // A].
            if (idx > 0) {
                JSONObject selected = candidates.remove(idx);
                // Secrets are taken off primary rather than copied, so after the move they sit
                // only in the promoted route.
                for (String key : secretKeys) {
                    if (primary.has(key)) {
                        selected.put(key, primary.remove(key));
                    }
                }
                JSONArray newAlternatives = new JSONArray();
                Iterator<JSONObject> it = candidates.iterator();
                while (it.hasNext()) {
                    newAlternatives.put(it.next());
                }
                selected.put("alternatives", newAlternatives);
                clientObject = selected;
            } else {
                clientObject = config;
            }
        } else {
            clientObject = config;
        }
        JSONArray remainingAlternatives = clientObject.optJSONArray("alternatives");
        if (remainingAlternatives != null) {
            // At most 31 alternatives, and none may carry its own list, so routes nest only one
            // level deep.
            if (remainingAlternatives.length() > 31) {
                throw new IOException();
            }
            for (int j = 0; j < remainingAlternatives.length(); j++) {
                JSONObject routeObj = remainingAlternatives.getJSONObject(j);
                if (routeObj.has("alternatives")) {
                    throw new IOException();
                }
                // Alternatives are prepared with prefixes route-0-, route-1-, and so on, so their
                // CA and prelude files do not collide with the top-level route's unprefixed files.
                prepareRouteConfig(network, dir, source, protectSocketPath, "route-" + j + "-", routeObj);
            }
        }
        prepareRouteConfig(network, dir, source, protectSocketPath, "", clientObject);
        clientObject.put("share_path", new File(dir, "share.json").getAbsolutePath());
        // Measured in UTF-8 bytes after every route has been filled in, and capped at 1 MiB
        // (1048576).
        byte[] bytes = clientObject.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 1048576) {
            throw new IOException();
        }
        return writeSecureFile(dir, "client.json", bytes);
    }

    /**
     * Checks one route and fills in its local fields in place; files it writes are named with
     * prefix, and any rule broken throws IOException.
     */
    public static void prepareRouteConfig(Network network, File dir, String source, String protectSocketPath, String prefix, JSONObject route) throws ErrnoException, IOException, URISyntaxException, KeyStoreException, NoSuchAlgorithmException, CertificateException, JSONException {
        boolean useWebSocket;
        URI uri;
        URI healthUri = new URI(route.getString("health_target"));
        if (!"https".equals(healthUri.getScheme()) || healthUri.getHost() == null || healthUri.getUserInfo() != null) {
            throw new IOException();
        }
        boolean isSlowDns = "slowdns".equals(route.optString("transport"));
        if (isSlowDns) {
            if (!route.optString("slowdns_pubkey").matches("[0-9a-fA-F]{64}")) {
                throw new IOException();
            }
            String slowdnsDomain = route.optString("slowdns_domain", "");
            // The domain must be 1 to 253 characters of letters, digits, dots and hyphens.
            if (slowdnsDomain.isEmpty() || slowdnsDomain.length() > 253 || !slowdnsDomain.matches("[A-Za-z0-9.-]+")) {
                throw new IOException();
            }
            // Slow DNS routes take no prelude in either form.
            if (!route.optString("prelude_base64").isEmpty() || !route.optString("prelude_file").isEmpty()) {
                throw new IOException();
            }
            useWebSocket = false;
            uri = null;
        } else {
            uri = new URI(route.getString("url"));
            useWebSocket = true;
        }
        if (useWebSocket) {
            // The URI's path must equal the fixed value exactly, and it may not carry user info,
            // query or fragment.
            if (!Arrays.asList("ws", "wss").contains(uri.getScheme()) || uri.getHost() == null || !"/geny-wireguard".equals(uri.getPath()) || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) {
                throw new IOException();
            }
            if (route.optString("dial_address").isEmpty()) {
                // Resolve the host on the given network and pin the first IPv4 address
                int port = uri.getPort() > 0 ? uri.getPort() : "wss".equals(uri.getScheme()) ? 443 : 80;
                // Resolving through the given Network uses that network's DNS; only IPv4 answers
                // are used, and only the first one, and a host with none fails.
                InetAddress[] allByName = network.getAllByName(uri.getHost());
                int length = allByName.length;
                int i = 0;
                String hostAddress = null;
                while (true) {
                    if (i >= length) {
                        break;
                    }
                    if (allByName[i] instanceof Inet4Address) {
                        hostAddress = allByName[i].getHostAddress();
                        break;
                    }
                    i++;
                }
                if (hostAddress == null) {
                    throw new IOException();
                }
                route.put("dial_address", hostAddress + ":" + port);
            }
        }
        // Overwrites any value the route brought for these local fields; ca_file is reset to empty
        // so only a file written here can be named.
        route.put("source", source);
        route.put("interface_index", 0);
        route.put("protect_socket_path", protectSocketPath);
        route.put("socks_listen", "127.0.0.1:10871");
        route.put("health_listen", "127.0.0.1:18089");
        route.put("ca_file", "");
        // Slow DNS routes have no URI, and the check on useWebSocket comes first so uri is never
        // read when it is null.
        if (useWebSocket && "wss".equals(uri.getScheme())) {
            // A supplied server_name is kept; otherwise the URI's host is used.
            if (route.optString("server_name").isEmpty()) {
                route.put("server_name", uri.getHost());
            }
            if (route.optString("ca_pem").isEmpty()) {
                // Export the system CA store as a PEM bundle
                File caFile = new File(dir, prefix + "ca.pem");
                KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
                keyStore.load(null);
                StringBuilder pem = new StringBuilder();
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    Certificate certificate = keyStore.getCertificate(aliases.nextElement());
                    if (certificate != null) {
                        pem.append("-----BEGIN CERTIFICATE-----\n");
                        // Flag 2 is Base64.NO_WRAP, so each certificate's base64 sits on a single
                        // line between the markers.
                        pem.append(Base64.encodeToString(certificate.getEncoded(), 2)).append("\n-----END CERTIFICATE-----\n");
                    }
                }
                route.put("ca_file", writeSecureFile(dir, caFile.getName(), pem.toString().getBytes(StandardCharsets.US_ASCII)).getAbsolutePath());
            }
        }
        // The carrier tag is removed after writeClientConfig has used it to choose a route.
        route.remove("carrier");
        String prelude = route.optString("prelude_base64", "");
        route.remove("prelude_base64");
        if (!prelude.isEmpty()) {
            byte[] preludeBytes = Base64.decode(prelude, 0);
            // A decoded prelude must be 1 to 32768 bytes.
            if (preludeBytes.length > 32768 || preludeBytes.length == 0) {
                throw new IOException();
            }
            route.put("prelude_file", writeSecureFile(dir, prefix + "prelude.http", preludeBytes).getAbsolutePath());
            return;
        }
        // With no inline prelude, a preset prelude_file is rejected, so prelude_file can only name
        // a file written just above.
        if (!route.optString("prelude_file").isEmpty()) {
            throw new IOException();
        }
    }

    /**
     * Reads to end of stream and fails once the total would pass limit: with limit 65536, exactly
     * 65536 bytes are returned but 65537 throw. The stream is not closed here.
     */
    public static byte[] readLimited(int limit, InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            int read = in.read(buffer);
            if (read < 0) {
                return out.toByteArray();
            }
            if (out.size() + read > limit) {
                throw new IOException();
            }
            out.write(buffer, 0, read);
        }
    }

    /**
     * The flags must be real JSON booleans (the string "true" fails), and paths_live must be an
     * Integer above 0.
     */
    public static boolean isTunnelReady(JSONObject status) {
        Boolean bool = Boolean.TRUE;
        return bool.equals(status.opt("ok")) && bool.equals(status.opt("ready")) && bool.equals(status.opt("handshake_observed")) && (status.opt("paths_live") instanceof Integer) && status.optInt("paths_live") > 0;
    }

    /**
     * Negative or missing counts show as 0. Example: seconds 12 with paths_live 2,
     * routes_available 3, handshake_observed true and transport_failures 0 gives "12 s · paths 2 ·
     * routes 3 · handshake 1 · failures 0"; a null status gives just "12 s".
     */
    public static String formatStatus(JSONObject status, long seconds) {
        String elapsed = Math.max(0L, seconds) + " s";
        if (status == null) {
            return elapsed;
        }
        return elapsed + " · paths " + Math.max(0, status.optInt("paths_live")) + " · routes " + Math.max(0, status.optInt("routes_available")) + " · handshake " + (Boolean.TRUE.equals(status.opt("handshake_observed")) ? 1 : 0) + " · failures " + Math.max(0L, status.optLong("transport_failures"));
    }

    /**
     * Needs everything isTunnelReady needs, plus probe_configured true and a probe_status stored
     * as an Integer from 200 to 299; optInt alone would accept the string "200", so the instanceof
     * check rejects it.
     */
    public static boolean isProbeOk(JSONObject status) {
        int probeStatus = status.optInt("probe_status");
        return isTunnelReady(status) && Boolean.TRUE.equals(status.opt("probe_configured")) && (status.opt("probe_status") instanceof Integer) && probeStatus >= 200 && probeStatus < 300;
    }

    /**
     * Opening the stream creates or truncates the file, and the permission change comes before any
     * data is written, so the data is only ever written to an owner-only file; an existing file's
     * contents are replaced.
     */
    public static File writeSecureFile(File dir, String name, byte[] data) throws ErrnoException, IOException {
        File file = new File(dir, name);
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            // 0600: readable and writable by the owner only
            Os.chmod(file.getAbsolutePath(), 384);
            fileOutputStream.write(data);
        }
        return file;
    }

    /**
     * Every field is checked before anything is written, so one bad value (mtu 1500 is above 1420)
     * throws and leaves no new file; the socks5 port matches the socks_listen each route gets.
     */
    public static File writeForfaitConfig(File dir, JSONObject config) throws ErrnoException, IOException, JSONException {
        String yaml = "tunnel:\n  mtu: " + readIntInRange(config, "mtu", 576, 1420) + "\n  ipv4: " + readIpv4Address(config, "tun_address") + "\n" + "socks5:\n  address: 127.0.0.1\n  port: 10871\n  udp: tcp\n" + "mapdns:\n  address: " + readIpv4Address(config, "dns_address") + "\n  port: 53\n  network: " + readIpv4Address(config, "dns_network") + "\n  netmask: " + readIpv4Address(config, "dns_netmask") + "\n  cache-size: " + readIntInRange(config, "dns_cache", 128, 100000) + "\n" + "misc:\n  connect-timeout: " + readIntInRange(config, "connect_timeout_ms", 1000, 60000) + "\n" + "  tcp-read-write-timeout: " + readIntInRange(config, "read_write_timeout_ms", 10000, 600000) + "\n  tcp-buffer-size: " + readIntInRange(config, "buffer_bytes", 16384, 1048576) + "\n" + "  max-session-count: " + readIntInRange(config, "max_sessions", 16, 2048) + "\n  log-file: stderr\n  log-level: error\n";
        String network = readIpv4Address(config, "dns_network");
        String netmask = readIpv4Address(config, "dns_netmask");
        byte[] networkBytes = UrlGuard.parseIpv4(network);
        byte[] netmaskBytes = UrlGuard.parseIpv4(netmask);
        if (networkBytes != null && netmaskBytes != null) {
            int mask = UrlGuard.bytesToInt(netmaskBytes);
            int bitCount = Integer.bitCount(mask);
            int masked = UrlGuard.bytesToInt(networkBytes) & mask;
            // Record network and mask only for a contiguous mask over one of the expected ranges
            if (bitCount >= 10 && bitCount <= 30 && mask == ((int) (0xFFFFFFFFL << (32 - bitCount))) && ((masked & -4194304) == 1681915904 || (bitCount >= 15 && (masked & -131072) == -971898880))) {
                // The masked network goes in the high 32 bits and the mask in the low 32; masking
                // with 0xffffffffL stops the mask's sign bit from spreading into the high half.
                UrlGuard.flagSeed = ((long) masked << 32) | (mask & 0xffffffffL);
            }
        }
        return writeSecureFile(dir, "forfait.yaml", yaml.getBytes(StandardCharsets.UTF_8));
    }
}
