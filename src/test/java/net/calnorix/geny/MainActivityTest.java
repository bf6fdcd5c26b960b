/*
 * Drives MainActivity under Robolectric against a catalogue server started once for the whole
 * class. The tests cover launch, page switching, the power button's service intents, the settings
 * dialogs, deep-link intents and the terms prompt. Dialog text is read by flattening a
 * StyledDialog body into lines. Service starts are read one at a time from the shadow's queue.
 * Static tunnel state and the stored terms flag outlive an activity, so every test resets them
 * first.
 */
package net.calnorix.geny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import app.ui.ClickHandler2;
import app.ui.ErrorMessages;
import app.ui.StyledDialog;
import app.ui.TunnelHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.CatalogueSite;

/** The main screen, its menu actions, its settings dialogs and its intents. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shared by every test, because each launched activity reads its catalogue from this server.
     */
    private static CatalogueSite site;

    @BeforeClass
    public static void startSite() throws Exception {
        // Geny Play reads the catalogue stand-in, never the real site.
        site = CatalogueSite.start(0).trust();
    }

    @AfterClass
    public static void stopSite() {
        // Clears geny.site as well, so later classes in the same JVM do not keep rewriting site
        // addresses toward the stopped server.
        site.stop();
        System.clearProperty("geny.site");
    }

    @Before
    public void setUp() {
        // These are static fields, so without the reset one test's connected state or enabled flag
        // would change what the next launch shows.
        TunnelService.connectionState = "disconnected";
        MainActivity.tunnelIntent.enabled = false;
        // Terms are pre-accepted so the terms dialog never becomes the latest dialog and hides the
        // one a test opens; the terms test clears this again.
        RuntimeEnvironment.getApplication().getSharedPreferences("geny", 0).edit()
                .putBoolean("terms_accepted", true).commit();
    }

    private static MainActivity launch(Intent intent) {
        // setup() runs create, start and resume. Idling the main looper then runs work posted
        // during launch, so assertions see a settled screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String textOf(View view) {
        // Depth first, each TextView adds its text plus a newline; other non-group views add
        // nothing, so searches match whole lines inside the concatenation.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(textOf(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private static String latestDialogText() {
        // Fails with a ClassCastException if the latest dialog is not a StyledDialog.
        return textOf(((StyledDialog) ShadowDialog.getLatestDialog()).body);
    }

    private static Intent nextService(Activity activity) {
        // Each call consumes one queued startService intent and returns null once none is left.
        return shadowOf(activity).getNextStartedService();
    }

    @Test
    public void opensHomeEveryPageAndSetsItsJobsGoing() {
        MainActivity activity = launch(null);
        assertEquals(0, activity.currentScreen);
        // The label for all four flags false is the title shown while disconnected.
        assertEquals(ErrorMessages.getConnectionLabel(false, false, false, false), activity.statusTitle.getText().toString());
        // Launch must already have scheduled the background update job.
        assertNotNull(activity.getSystemService(JobScheduler.class).getPendingJob(UpdateJob.JOB_ID));
        // Pages are visited out of order and end back on 0, so each switch must leave content in
        // the frame.
        for (int page : new int[]{1, 3, 4, 2, 0}) {
            activity.showPage(page);
            assertEquals(page, activity.currentScreen);
            assertTrue(activity.pageFrame.getChildCount() > 0);
        }
        assertNotNull(activity.catalogue);
    }

    @Test
    public void powerButtonAsksForActivationBeforeStarting() {
        MainActivity activity = launch(null);
        activity.toggleButton.performClick();
        // Not activated: the activation form opens and nothing is sent to the service.
        assertTrue(latestDialogText().contains(TunnelHelper.useEnglish ? "Activate your Plan" : "Activer votre Forfait"));
        assertNull(nextService(activity));
    }

    @Test
    public void powerButtonStopsAnActiveTunnelAndConsentStartsIt() {
        MainActivity activity = launch(null);
        TunnelService.connectionState = "connected";
        // With the state set to connected, the button sends STOP instead of opening a form.
        activity.toggleButton.performClick();
        assertEquals("net.calnorix.geny.STOP", nextService(activity).getAction());
        // Request 11 granted: START goes out with the network in use.
        TunnelService.connectionState = "disconnected";
        // The result is acted on only while awaitingVpnPermission is set. Request 11 with
        // RESULT_OK starts the tunnel and clears the flag.
        activity.awaitingVpnPermission = true;
        activity.onActivityResult(11, Activity.RESULT_OK, null);
        Intent start = nextService(activity);
        assertEquals("net.calnorix.geny.START", start.getAction());
        // The network extra names whichever of wifi or mobile the shadow environment reports.
        assertTrue(start.getStringExtra("network").matches("wifi|mobile"));
        assertFalse(activity.awaitingVpnPermission);
    }

    @Test
    public void supportSummaryNamesAConnectedTunnelConnected() {
        MainActivity activity = launch(null);
        TunnelService.connectionState = "connected";
        new ClickHandler2(activity, 2).onClick(activity.pageFrame);
        String text = latestDialogText();
        // The name and version sit on their own line, so the surrounding newlines from textOf are
        // part of the match.
        assertTrue(text.contains("\nGeny • 1.2.0\n"));
        // The connected label must appear and the label for the first flag alone must not, so the
        // summary reflects the live state.
        assertTrue(text.contains(ErrorMessages.getConnectionLabel(false, true, true, false)));
        assertFalse(text.contains(ErrorMessages.getConnectionLabel(true, false, false, false)));
    }

    @Test
    public void languageChoiceIsStoredAndTheScreenReloadsInIt() {
        MainActivity activity = launch(null);
        // Code 9 opens the language dialog. Picking English stores "en", sets useEnglish and
        // rebuilds the bottom bar in English.
        new ClickHandler2(activity, 9).onClick(activity.pageFrame);
        clickRow("English");
        assertEquals("en", activity.getSharedPreferences("geny_language", 0).getString("language", ""));
        assertTrue(TunnelHelper.useEnglish);
        assertTrue(textOf(activity.bottomBar).contains("Home"));
    }

    @Test
    public void appearanceChoiceIsStored() {
        MainActivity activity = launch(null);
        new ClickHandler2(activity, 10).onClick(activity.pageFrame);
        // The row label is written in the language currently in use.
        clickRow(TunnelHelper.useEnglish ? "Light" : "Claire");
        assertEquals("light", activity.prefs.getString("appearance", ""));
        // Choosing light stores "light" and turns the theme off dark at once.
        assertFalse(activity.theme.dark);
    }

    /** Clicks the choice row of the latest dialog that shows the given label. */
    private static void clickRow(String label) {
        ViewGroup body = ((StyledDialog) ShadowDialog.getLatestDialog()).body;
        for (int i = 0; i < body.getChildCount(); i++) {
            View row = body.getChildAt(i);
            // Only rows with click listeners count, so a heading that contains the label is
            // skipped; the first matching row wins.
            if (row.hasOnClickListeners() && textOf(row).contains(label)) {
                row.performClick();
                return;
            }
        }
        // Fails loudly instead of letting the test pass without clicking anything.
        throw new AssertionError("no row " + label);
    }

    @Test
    public void openSeriesOpensTheDetailAndOtherLinksOpenHome() {
        // PlayShareTap opens the app without the series action for a link it does not know.
        Activity tap = Robolectric.buildActivity(PlayShareTap.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/x"))).setup().get();
        Intent forwarded = shadowOf(tap).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
        // The forwarded intent is launched to show that it lands on the home screen.
        assertEquals(0, launch(forwarded).currentScreen);
        // An empty page_url is ignored.
        assertEquals(0, launch(new Intent("net.calnorix.geny.OPEN_SERIES").putExtra("page_url", "")).currentScreen);
        // Built on the local server's address, so the series page resolves there. The activity
        // opens screen 2 and keeps the exact URL as selectedItem.
        String url = site.url() + "/fr/serie/le-pdg-et-moi";
        MainActivity activity = launch(new Intent("net.calnorix.geny.OPEN_SERIES").putExtra("page_url", url));
        assertEquals(2, activity.currentScreen);
        assertEquals(url, activity.catalogue.selectedItem.url);
    }

    @Test
    public void quotaAndUpdateIntentsOpenTheirDialogs() throws Exception {
        // The QUOTA action alone opens the plan dialog during launch.
        MainActivity activity = launch(new Intent("net.calnorix.geny.QUOTA"));
        assertTrue(latestDialogText().contains(TunnelHelper.useEnglish ? "My plan" : "Mon forfait"));
        File updates = new File(activity.getNoBackupFilesDir(), "updates");
        // The file only has to exist, named with a version above the installed one, so
        // INSTALL_UPDATE finds something to offer.
        updates.mkdirs();
        assertTrue(new File(updates, "Geny-999999.apk").createNewFile());
        activity = launch(new Intent("net.calnorix.geny.INSTALL_UPDATE"));
        StyledDialog dialog = (StyledDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms the install, which must send STOP before anything else.
        dialog.positiveButton.performClick();
        // Install stops the tunnel first.
        assertEquals("net.calnorix.geny.STOP", nextService(activity).getAction());
    }

    @Test
    public void startShareSendsShareOnWithTheMode() {
        MainActivity activity = launch(null);
        // shareConfig's result goes straight to startShare, which sends SHARE_ON carrying the
        // config's mode.
        activity.startShare(activity.shareConfig());
        Intent share = nextService(activity);
        assertEquals("net.calnorix.geny.SHARE_ON", share.getAction());
        assertEquals("geny", share.getStringExtra("mode"));
    }

    @Test
    public void termsAreAskedOnceAndAcceptanceIsStored() {
        // Undoes setUp's stored acceptance so this launch shows the terms dialog; accepting must
        // write the flag back.
        RuntimeEnvironment.getApplication().getSharedPreferences("geny", 0).edit().clear().commit();
        MainActivity activity = launch(null);
        StyledDialog terms = (StyledDialog) ShadowDialog.getLatestDialog();
        terms.positiveButton.performClick();
        assertTrue(activity.prefs.getBoolean("terms_accepted", false));
    }
}
