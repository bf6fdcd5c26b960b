/*
 * Saves two progress records through one store, closes it so the pending write runs, and reads
 * them back with a second store on the same context. Robolectric has no AndroidKeyStore, so a
 * provider of that name is registered with a KeyStoreSpi that returns one fixed AES key for every
 * alias. With that key the second store can decrypt what the first wrote. The snapshot must list
 * the newer update first, and get must find a record by series URL.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Watch progress is written encrypted and read back newest first (continue watching). */
@RunWith(RobolectricTestRunner.class)
public class EntertainmentProgressStoreTest {

    /** Robolectric has no AndroidKeyStore: this one holds a single fixed AES key under every alias. */
    public static final class FakeAndroidKeyStore extends KeyStoreSpi {
        /**
         * One key shared by every instance, so data encrypted by one store decrypts in the next.
         */
        static final Key KEY = new SecretKeySpec(new byte[16], "AES");
        public Key engineGetKey(String alias, char[] password) { return KEY; }
        /**
         * Every alias reports as present, and set and delete calls are ignored, so any lookup
         * resolves to KEY.
         */
        public boolean engineContainsAlias(String alias) { return true; }
        public void engineLoad(InputStream stream, char[] password) { }
        public Certificate[] engineGetCertificateChain(String alias) { return null; }
        public Certificate engineGetCertificate(String alias) { return null; }
        public Date engineGetCreationDate(String alias) { return null; }
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        public void engineSetCertificateEntry(String alias, Certificate cert) { }
        public void engineDeleteEntry(String alias) { }
        public Enumeration<String> engineAliases() { return Collections.emptyEnumeration(); }
        public int engineSize() { return 1; }
        public boolean engineIsKeyEntry(String alias) { return true; }
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        public void engineStore(OutputStream stream, char[] password) { }
    }

    @BeforeClass
    public static void installKeyStore() {
        // Added only when no provider of that name exists, so a second run in the same JVM does
        // not register it twice.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Provider provider = new Provider("AndroidKeyStore", "1", "test key store") { };
            // Registering the class under KeyStore.AndroidKeyStore makes
            // KeyStore.getInstance("AndroidKeyStore") create a FakeAndroidKeyStore.
            provider.put("KeyStore.AndroidKeyStore", FakeAndroidKeyStore.class.getName());
            Security.addProvider(provider);
        }
    }

    private static PosterImage record(String slug, int episode, int positionMs, long updatedAtMs) {
        HighlightSpec series = new HighlightSpec();
        series.url = "https://dramenia.com/fr/serie/" + slug;
        series.title = "Serie " + slug;
        ListItem item = new ListItem();
        // The episode URL is the series URL plus /folge- and the number, the same form the reader
        // checks as episodePageUrl.
        item.subtitle = series.url + "/folge-" + episode;
        item.title = "Episode " + episode;
        item.sortOrder = episode;
        return EntertainmentProgressStore.buildRecord(series, item, positionMs, 60000, false, updatedAtMs, null);
    }

    /** What PlayerController.saveProgress does: put the entry, mark the store dirty. */
    private static void save(EntertainmentProgressStore store, PosterImage entry) {
        // Holds the store's monitor while the entry and the dirty flag change, so both are seen
        // together.
        synchronized (store) {
            assertTrue(EntertainmentProgressStore.isValid(entry));
            // Keyed by series page URL, so a later save for the same series replaces the earlier
            // record.
            store.recordsByKey.put(entry.seriesPageUrl, entry);
            store.dirty = true;
        }
    }

    @Test
    public void savedProgressIsReadBackNewestFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EntertainmentProgressStore first = new EntertainmentProgressStore(context);
        save(first, record("older", 3, 12000, 1000L));
        // The updatedAtMs values 1000 and 2000 set the order: newer must come first in the
        // snapshot.
        save(first, record("newer", 7, 30000, 2000L));
        // close runs the pending write (SaveTask 20 -> persist) before the executor stops.
        first.close();
        // Waits up to 5 s for the write to finish, and dirty is false only once it has run.
        assertTrue(first.executor.awaitTermination(5, TimeUnit.SECONDS));
        assertFalse(first.dirty);
        assertTrue(first.prefs.getString("encrypted", "").startsWith("1:"));

        // A fresh store has an empty map and loads only what the first one persisted.
        EntertainmentProgressStore second = new EntertainmentProgressStore(context);
        ArrayList rail = second.snapshot();
        assertEquals(2, rail.size());
        assertEquals("https://dramenia.com/fr/serie/newer", ((PosterImage) rail.get(0)).seriesPageUrl);
        assertEquals("https://dramenia.com/fr/serie/older", ((PosterImage) rail.get(1)).seriesPageUrl);
        PosterImage resumed = second.get("https://dramenia.com/fr/serie/older");
        assertEquals(12000, resumed.positionMs);
        assertEquals("https://dramenia.com/fr/serie/older/folge-3", resumed.episodePageUrl);
        // A series never saved returns null rather than an empty record.
        assertNull(second.get("https://dramenia.com/fr/serie/unknown"));
        second.close();
    }
}
