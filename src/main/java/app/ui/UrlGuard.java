/*
 * Every address test starts from parseAllowedUri, so a change there moves all of them; the page,
 * path, redirect and proxy helpers only add host or path conditions on top. Resolved addresses are
 * judged separately by isPrivateAddress, working on raw bytes. The geny.site property and flagSeed
 * are the only shared state, and each one only widens what passes.
 */
package app.ui;

import android.content.Context;
import android.util.Base64;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The app-wide address policy: which URLs may be fetched (HTTPS, a host name, the default port,
 * no user info), which of them are catalogue pages, which redirects may be followed, and which
 * resolved addresses are private and so refused.
 */
public final class UrlGuard {
    public static volatile Context appContext;
    /**
     * Network (high 32 bits) and mask (low 32 bits) of the tunnel's DNS answers, set by
     * TunnelHelper; addresses inside it are not treated as private. 0 when unset.
     */
    public static volatile long flagSeed;
    public static final String SITE_HOST = "dramenia.com";
    /** Host of the stream proxy that rewriteUrl produces and decodeProxyUrl reads. */
    public static final String PROXY_HOST = "cdn.dramadizilerim.xyz";
    public static final String[] MIRROR_HOSTS = {"volcengine-forward.shorttv.live", "tqshort.com", "toonshort.com"};
    public static final Pattern SITE_PATH = Pattern.compile("/(?:(?:fr|it)/)?serie/[a-z0-9][a-z0-9._~-]{0,240}(?:/folge-[1-9][0-9]{0,5})?");

    /**
     * The one setting for a stand-in catalogue site: the JVM property geny.site (e.g.
     * https://127.0.0.1:8443). Unset, the app talks to the real site.
     */
    public static String siteOverride() {
        // The property is read on every call, so setting it takes effect at once; empty means no
        // override.
        return System.getProperty("geny.site", "");
    }

    /** Maps a https://dramenia.com address to the stand-in site when one is set. */
    public static String siteAddress(String url) {
        String override = siteOverride();
        if (override.isEmpty() || url == null) {
            return url;
        }
        // Both forms, with and without www, are matched ignoring case. The next character must be
        // /, ? or # or the end, so a longer host that merely starts with the site name is left
        // alone. With the property set to an origin O, the site's /fr/serie/x becomes
        // O/fr/serie/x.
        for (String origin : new String[]{"https://" + SITE_HOST, "https://www." + SITE_HOST}) {
            if (url.regionMatches(true, 0, origin, 0, origin.length())
                    && (url.length() == origin.length() || "/?#".indexOf(url.charAt(origin.length())) >= 0)) {
                return override + url.substring(origin.length());
            }
        }
        return url;
    }

    /** The address as a URI when the policy allows fetching it, else null. */
    public static URI parseAllowedUri(String url) {
        // An address over 8192 characters, or one that is not a parseable URI, gives null rather
        // than an exception.
        if (url == null || url.length() > 8192) {
            return null;
        }
        URI uri;
        try {
            uri = new URI(url);
        } catch (Exception e) {
            return null;
        }
        String host = uri.getHost();
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || uri.getRawUserInfo() != null) {
            return null;
        }
        String override = siteOverride();
        // The override host and port are checked before the default-port rule, so the override may
        // use any port; a property with no port gives -1, which matches only addresses that also
        // have none.
        if (!override.isEmpty()) {
            URI site = URI.create(override);
            if (host.equalsIgnoreCase(site.getHost()) && uri.getPort() == site.getPort()) {
                return uri;
            }
        }
        // Only names on the default port: no address literals, no local names.
        if ((uri.getPort() != -1 && uri.getPort() != 443) || host.startsWith("[") || parseIpv4(host) != null
                || host.indexOf('.') < 0 || host.toLowerCase(Locale.ROOT).endsWith(".local")) {
            return null;
        }
        return uri;
    }

    public static boolean isAllowedUrl(String url) {
        return parseAllowedUri(url) != null;
    }

    /** An allowed address on the catalogue site. */
    public static boolean isAllowedPageUrl(String url) {
        URI uri = parseAllowedUri(url);
        if (uri == null) {
            return false;
        }
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        return host.equals(SITE_HOST) || host.equals("www." + SITE_HOST);
    }

    /** A series page or one of its episode pages on the catalogue site. */
    public static boolean isAllowedSitePath(String url) {
        // The && order matters: URI.create runs only after parseAllowedUri has parsed the same
        // string, so it cannot throw here. Any query fails, and the whole path must match:
        // /fr/serie/my-show/folge-3 passes, but /fr/serie/my-show/folge-0 and /serie/My-Show do
        // not.
        return isAllowedPageUrl(url) && URI.create(url).getRawQuery() == null
                && SITE_PATH.matcher(URI.create(url).getRawPath()).matches();
    }

    /** A redirect from one allowed address to another; with sameHost, to the same host only. */
    public static boolean isAllowedRedirect(String from, String to, boolean sameHost) {
        URI source = parseAllowedUri(from);
        URI target = parseAllowedUri(to);
        // Both ends must pass the policy on their own; the host comparison ignores case.
        return source != null && target != null
                && (!sameHost || source.getHost().equalsIgnoreCase(target.getHost()));
    }

    /**
     * An HLS address on a mirror host, sent through the stream proxy: variant 0 by its "p" path,
     * variant 1 by its "m" path. Null for other addresses.
     */
    public static String rewriteUrl(String url, int variant) {
        URI uri = parseAllowedUri(url);
        if (uri == null || (variant != 0 && variant != 1)) {
            return null;
        }
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        for (String mirror : MIRROR_HOSTS) {
            // A mirror host or any subdomain of it matches; the dot in the suffix keeps out a host
            // that only ends with the same letters.
            if (host.equals(mirror) || host.endsWith("." + mirror)) {
                // The whole original address is encoded URL-safe, on one line and without padding,
                // so it fits in a single path segment.
                String encoded = Base64.encodeToString(url.getBytes(StandardCharsets.UTF_8),
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                return "https://" + PROXY_HOST + (variant == 0 ? "/p/" : "/m/") + encoded;
            }
        }
        return null;
    }

    /** The address behind a stream-proxy address made by rewriteUrl, else null. */
    public static String decodeProxyUrl(String url) {
        URI uri = parseAllowedUri(url);
        if (uri == null || !PROXY_HOST.equalsIgnoreCase(uri.getHost()) || uri.getRawPath() == null) {
            return null;
        }
        String path = uri.getRawPath();
        // Both prefixes are three characters long, and substring(3) strips them before decoding.
        if (!path.startsWith("/p/") && !path.startsWith("/m/")) {
            return null;
        }
        try {
            String target = new String(Base64.decode(path.substring(3), Base64.URL_SAFE), StandardCharsets.UTF_8);
            // The decoded address must pass the policy again; bad Base64 ends in the catch and
            // gives null.
            return isAllowedUrl(target) ? target : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Addresses a fetch must not reach: local, private, shared (100.64/10), benchmark (198.18/15)
     * and reserved ranges, except inside the tunnel's DNS network (flagSeed) and the stand-in
     * site set by geny.site. Null counts as private.
     */
    public static boolean isPrivateAddress(InetAddress address) {
        if (address == null) {
            return true;
        }
        String override = siteOverride();
        // The override host is compared with the address text literally, so it exempts an address
        // only when the property names it as an IP, not as a host name.
        if (!override.isEmpty() && address.getHostAddress().equals(URI.create(override).getHost())) {
            return false;
        }
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
                || address.isSiteLocalAddress() || address.isMulticastAddress()) {
            return true;
        }
        if (address instanceof Inet4Address) {
            int ip = bytesToInt(address.getAddress());
            long seed = flagSeed;
            if (seed != 0L && (ip & (int) seed) == (int) (seed >>> 32)) {
                return false;
            }
            return (ip >>> 24) == 0 || (ip & 0xFFC00000) == 0x64400000 || (ip & 0xFFFFFF00) == 0xC0000000
                    || (ip & 0xFFFE0000) == 0xC6120000 || (ip >>> 28) == 0xF;
        }
        // IPv6 unique local addresses, fc00::/7.
        return address instanceof Inet6Address && (address.getAddress()[0] & 0xFE) == 0xFC;
    }

    /** A dotted IPv4 address as 4 bytes, null for anything else. */
    public static byte[] parseIpv4(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (!parts[i].matches("0|[1-9][0-9]{0,2}") || Integer.parseInt(parts[i]) > 255) {
                return null;
            }
            bytes[i] = (byte) Integer.parseInt(parts[i]);
        }
        return bytes;
    }

    public static int bytesToInt(byte[] bytes) {
        // Big-endian, with & 0xFF undoing Java's signed bytes: {192,168,0,1} gives 0xC0A80001,
        // which is negative as an int, hence the >>> shifts in callers. Needs at least four bytes.
        return (bytes[0] & 0xFF) << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }
}
