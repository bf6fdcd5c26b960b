/*
 * Opens the catalogue search with an empty query and checks the rows RecyclerView has laid out.
 * Preferences mark the terms accepted before the activity is built. Then page 2 is shown and
 * search is opened with a null query, with the main looper idled after each step. The class starts
 * a local catalogue site and trusts it, and the home screen loads from there.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.calnorix.geny.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.CatalogueSite;

/** The search screen's rows are created and bound by the app's own adapter (CatalogAdapter2) and laid out. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueRowsTest {
    private static CatalogueSite site;

    @BeforeClass
    public static void startSite() throws Exception {
        // The home screen behind the search loads from the catalogue stand-in, never the real site.
        site = CatalogueSite.start(0).trust();
    }

    @AfterClass
    public static void stopSite() {
        site.stop();
    }

    @Test
    public void emptySearchShowsGenreChipsRow() {
        // Committed before the activity is built, so setup already reads the terms as accepted.
        RuntimeEnvironment.getApplication().getSharedPreferences("geny", 0).edit()
                .putBoolean("terms_accepted", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showPage(2);
        ShadowLooper.idleMainLooper();
        // A null query opens the search in its empty state, which shows the genre rows.
        activity.catalogue.openSearch(null);
        ShadowLooper.idleMainLooper();

        CatalogView search = activity.catalogue.search;
        RecyclerView list = search.list;
        // At least one row must be laid out, or the loop below checks nothing.
        assertTrue(list.getChildCount() > 0);
        CategoryChipHolder chips = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Each laid-out row is bound to its own position, in order.
            assertEquals(i, list.F(RecyclerView.I(child)));
            if (RecyclerView.I(child) instanceof CategoryChipHolder) chips = (CategoryChipHolder) RecyclerView.I(child);
        }
        // Empty query: genres header, the chips row, then the state row.
        assertEquals(3, search.rows.size());
        assertNotNull(chips);
        // One chip per entry in CatalogStore.CATEGORIES.
        assertEquals(CatalogStore.CATEGORIES.size(), chips.chipRow.getChildCount());
    }
}
