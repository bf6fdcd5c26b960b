/*
 * Handles clicks for several dialogs, choosing the effect from the number given at construction
 * rather than from the clicked item; only case 12 reads the item index. Most cases write a
 * preference or call back into the activity. Settings screens are opened through intents, and when
 * no screen can be launched a message in English or French is shown instead. The default case
 * clears the stored inbox items and updates the badge.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import net.calnorix.geny.MainActivity;

/**
 * Dialog click dispatcher; the action number picks what a click does.
 */
public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int which;
    public final MainActivity activity;
    public DialogClickListener2(MainActivity activity, int which) { this.which = which; this.activity = activity; }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        MainActivity activity = this.activity;
        switch (which) {

        case 0: {
            // Persisted before being applied, so the choice is stored even if applying it fails.
            activity.prefs.edit().putString("share_mode", "phone").apply();
            activity.applyShareMode("phone");
        } break;
        case 1: {
            try {
                // Opens this app's details screen via a package: URI; any exception from the
                // launch is caught and turned into a message.
                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception unavailable) {
                activity.showMessage(TunnelHelper.useEnglish
                        ? "This setting is available in Android settings."
                        : "Ce réglage est accessible dans les paramètres Android.");
            }
        } break;
        case 2: {
            // The acceptance flag is saved first, so onTermsAccepted() runs with it already set.
            activity.prefs.edit().putBoolean("terms_accepted", true).apply();
            activity.showMessage(TunnelHelper.useEnglish ? "Welcome to Geny" : "Bienvenue sur Geny");
            activity.onTermsAccepted();
        } break;
        case 3: activity.finishAffinity(); break;
        case 4: activity.onPrimaryChoice(); break;
        case 5: activity.onSecondaryChoice(); break;
        case 6: {
            // Set before the launch and reset if it throws, so the flag stays true only when the
            // settings screen was started.
            activity.openedInstallSettings = true;
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception unavailable) {
                activity.openedInstallSettings = false;
                activity.showMessage(TunnelHelper.useEnglish
                        ? "This setting is available in Android settings."
                        : "Ce réglage est accessible dans les paramètres Android.");
            }
        } break;
        case 7: activity.onAlternateChoice(); break;
        case 8: { activity.lastCheckMillis = 0L; activity.refreshUi(); } break;
        case 9: {
            activity.setLocationSource("phone");
            activity.requestLocationPermission();
        } break;
        case 10: activity.setLocationSource("geny"); break;
        case 11: {
            activity.setLocationSource("geny");
            activity.openSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        } break;
        case 12: {
            // Single-choice list: item 1 stores true and any other index stores false, so tapping
            // item 0 writes false to "bits".
            activity.prefs.edit().putBoolean("bits", item == 1).apply();
            dialog.dismiss();
            activity.refreshUi();
        } break;
        case 13: {
            // The static running flag is set before the thread starts, so a second tap meanwhile
            // does nothing; the done flag is cleared for this run.
            if (!MainActivity.accountRefreshRunning) {
                MainActivity.accountRefreshRunning = true;
                MainActivity.accountRefreshDone = false;
                activity.refreshUi();
                activity.showMessage(TunnelHelper.useEnglish
                        ? "Refreshing your plan…" : "Actualisation de votre forfait…");
                // Only the application context is handed to the background thread, so the task
                // holds no reference to the activity.
                final android.content.Context app = activity.getApplicationContext();
                new Thread(new BackgroundTask2(app, 1), "Geny-account").start();
            }
        } break;
        case 14: {
            RollingStats.INSTANCE.reset();
            activity.showMessage(TunnelHelper.useEnglish ? "Live tracking cleared" : "Suivi en direct effacé");
        } break;
        default: {
            // Editing under the TunnelHelper class lock keeps this removal from interleaving with
            // other code that locks the same class.
            synchronized (TunnelHelper.class) {
                activity.getApplicationContext()
                        .getSharedPreferences("geny_inbox", Context.MODE_PRIVATE)
                        .edit().remove("items").apply();
            }
            activity.updateInboxBadge();
        } break;
        }
    }
}
