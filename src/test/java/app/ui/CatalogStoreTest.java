/*
 * Runs CatalogStore against a local catalogue site, started once for the class with its
 * certificate trusted by the JVM. Each test passes a Result as the listener. It reads the same
 * object back from the returned request's callback field and waits on the main looper until
 * onResult or onError fires. The tests cover feed paging, title search, the dubbed-only source and
 * an unknown category.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.CatalogueSite;

/** The catalogue repository against the stand-in site (server.CatalogueSite). */
@RunWith(RobolectricTestRunner.class)
public class CatalogStoreTest {
    /**
     * Static because one site serves every test in the class.
     */
    static CatalogueSite site;

    @BeforeClass
    public static void startSite() throws Exception {
        // The JVM's settings trust the stand-in's certificate; the app only gets its address.
        site = CatalogueSite.start(0).trust();
    }

    @AfterClass
    public static void stopSite() {
        // The site's address reaches the app through the geny.site system property, so it is
        // cleared once the site stops.
        site.stop();
        System.clearProperty("geny.site");
    }

    /** Collects one callback, running the main looper until it arrives. */
    static final class Result implements ResultListener {
        Object value;
        String error;
        /**
         * Set by either callback, so await ends on success and on error alike.
         */
        boolean done;

        @Override
        public void onResult(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void onError(String message) {
            error = message;
            done = true;
        }

        /**
         * Results are posted to the main looper, which Robolectric only runs when idled; 200
         * rounds of 25 ms give about 5 s before the no-callback assertion fails.
         */
        Result await() throws InterruptedException {
            for (int i = 0; i < 200 && !done; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertTrue("no callback", done);
            return this;
        }
    }

    @Test
    public void feedPagesThroughTheWholeCatalogue() throws Exception {
        CatalogStore store = new CatalogStore();
        // An empty query on page 1 returns the first six titles, and dirty is true on this page.
        ListState first = (ListState) ((Result) store.loadFeed(1, "", new Result()).callback).await().value;
        assertNotNull(first);
        assertEquals(6, first.items.size());
        assertTrue(first.dirty);
        HighlightSpec title = (HighlightSpec) first.items.get(0);
        assertEquals("https://dramenia.com/fr/serie/le-pdg-et-moi", title.url);
        assertEquals("Le PDG et moi", title.title);
        assertEquals("ceo", title.category);
        assertEquals(64, title.episodeCount);
        assertTrue(title.dubbed && title.subtitled);
        // Page 2 holds the last two, eight titles in all, and dirty is false there.
        ListState second = (ListState) ((Result) store.loadFeed(2, "", new Result()).callback).await().value;
        assertEquals(2, second.items.size());
        assertFalse(second.dirty);
    }

    @Test
    public void searchFindsByTitle() throws Exception {
        CatalogStore store = new CatalogStore();
        ListState found = (ListState) ((Result) store.loadFeed(1, "revanche", new Result()).callback).await().value;
        assertEquals(1, found.items.size());
        assertEquals("La revanche de Lina", ((HighlightSpec) found.items.get(0)).title);
    }

    @Test
    public void dubbedSourceKeepsFrenchDubOnly() throws Exception {
        CatalogStore store = new CatalogStore();
        Result result = new Result();
        // fetch is called directly with the first dubbed source, so only that source's listing is
        // checked.
        store.fetch("v:0:1", false, store.listExecutor, new QueryJob(store, 1, CatalogStore.DUBBED_SOURCES[0], 0), result);
        ListState dubbed = (ListState) result.await().value;
        assertEquals(5, dubbed.items.size());
        for (Object item : dubbed.items) {
            // Every item kept must be marked dubbed.
            assertTrue(((HighlightSpec) item).dubbed);
        }
    }

    @Test
    public void missingListingReportsGoneContent() throws Exception {
        CatalogStore store = new CatalogStore();
        Result result = (Result) store.loadCategory(1, "no-such-genre", new Result()).callback;
        result.await();
        assertEquals(null, result.value);
        // The message is accepted in French or English, so the check does not depend on the UI
        // language.
        assertTrue(result.error, result.error.contains("n'est plus disponible") || result.error.contains("no longer available"));
    }
}
