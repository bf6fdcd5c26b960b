/*
 * Checks UrlGuard's static address policy. It covers which URLs, site paths and redirects are
 * allowed, which resolved addresses count as private, how the geny.site property rewrites site
 * addresses, and the proxy rewrite round trip. The tests share static state in that property and
 * in flagSeed, so both are reset around every test.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app-wide address policy. */
@RunWith(RobolectricTestRunner.class)
public class UrlGuardTest {
    /**
     * Runs both before and after each test, so a property or seed left by one test, or by another
     * class in the same JVM, never reaches the next.
     */
    @Before
    @After
    public void clearSetting() {
        System.clearProperty("geny.site");
        UrlGuard.flagSeed = 0L;
    }

    @Test
    public void onlyHttpsNamesOnTheDefaultPortAreFetched() {
        // A URL passes only with https, a host name rather than a literal IP, no user info and no
        // explicit port; each refused URL here breaks exactly one of these.
        assertTrue(UrlGuard.isAllowedUrl("https://cdn.example.com/a.m3u8"));
        assertFalse(UrlGuard.isAllowedUrl("http://cdn.example.com/a.m3u8"));
        assertFalse(UrlGuard.isAllowedUrl("https://10.0.0.1/a"));
        assertFalse(UrlGuard.isAllowedUrl("https://user@cdn.example.com/a"));
        assertFalse(UrlGuard.isAllowedUrl("https://cdn.example.com:8443/a"));
        // Site paths are judged beyond the scheme: the series path passes, while the search path
        // with a query is refused.
        assertTrue(UrlGuard.isAllowedSitePath("https://dramenia.com/fr/serie/le-pdg-et-moi/folge-3"));
        assertFalse(UrlGuard.isAllowedSitePath("https://dramenia.com/fr/search?q=x"));
        // A redirect that leaves the site's host is refused.
        assertFalse(UrlGuard.isAllowedRedirect("https://dramenia.com/fr", "https://other.com/fr", true));
    }

    @Test
    public void privateAddressesAreRefusedExceptTheTunnelDnsRange() throws Exception {
        // A null address counts as private, so a host that did not resolve is refused rather than
        // fetched.
        assertTrue(UrlGuard.isPrivateAddress(null));
        assertTrue(UrlGuard.isPrivateAddress(InetAddress.getByName("127.0.0.1")));
        assertTrue(UrlGuard.isPrivateAddress(InetAddress.getByName("192.168.1.2")));
        // Until flagSeed is set, the tunnel's DNS range is refused like the other reserved ranges.
        assertTrue(UrlGuard.isPrivateAddress(InetAddress.getByName("198.18.0.5")));
        assertFalse(UrlGuard.isPrivateAddress(InetAddress.getByName("93.184.216.34")));
        // TunnelHelper records 198.18.0.0/15 as the tunnel's DNS network.
        UrlGuard.flagSeed = ((long) UrlGuard.bytesToInt(UrlGuard.parseIpv4("198.18.0.0")) << 32)
                | (UrlGuard.bytesToInt(UrlGuard.parseIpv4("255.254.0.0")) & 0xffffffffL);
        // flagSeed holds the network in its high 32 bits and the mask in its low 32. An address
        // inside that network is then no longer private. The & 0xffffffffL keeps an int with its
        // top bit set from sign-extending over the network half.
        assertFalse(UrlGuard.isPrivateAddress(InetAddress.getByName("198.18.0.5")));
    }

    @Test
    public void theSiteSettingPointsSiteAddressesAtTheStandIn() throws Exception {
        String page = "https://dramenia.com/fr/serie/x";
        // With no property set, siteAddress returns the page unchanged.
        assertEquals(page, UrlGuard.siteAddress(page));
        System.setProperty("geny.site", "https://127.0.0.1:40443");
        // Once the property holds a base, only the site's own host is replaced and the path is
        // appended to the base; a host that merely starts with the same name is left alone.
        assertEquals("https://127.0.0.1:40443/fr/serie/x", UrlGuard.siteAddress(page));
        assertEquals("https://dramenia.community/x", UrlGuard.siteAddress("https://dramenia.community/x"));
        // The overriding base is allowed despite its literal IP and port. Its exact loopback
        // address is no longer private, while a neighbouring loopback address still is.
        assertTrue(UrlGuard.isAllowedUrl("https://127.0.0.1:40443/fr/serie/x"));
        assertFalse(UrlGuard.isPrivateAddress(InetAddress.getByName("127.0.0.1")));
        assertTrue(UrlGuard.isPrivateAddress(InetAddress.getByName("127.0.0.2")));
    }

    @Test
    public void mirrorStreamsGoThroughTheProxyAndBack() {
        String stream = "https://v.tqshort.com/hls/ep1.m3u8";
        // Mode 0 wraps a known mirror host into a path on the proxy host, and decodeProxyUrl
        // reverses it exactly; for other hosts both return null.
        String proxied = UrlGuard.rewriteUrl(stream, 0);
        assertTrue(proxied.startsWith("https://cdn.dramadizilerim.xyz/p/"));
        assertEquals(stream, UrlGuard.decodeProxyUrl(proxied));
        assertNull(UrlGuard.rewriteUrl("https://cdn.example.com/a.m3u8", 0));
        assertNull(UrlGuard.decodeProxyUrl(stream));
    }
}
