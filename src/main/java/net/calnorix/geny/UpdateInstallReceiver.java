/*
 * Reacts to PackageInstaller status broadcasts for in-app updates, after loading the language
 * choice that picks English or French messages. A pending user action launches the installer's
 * prompt. Incompatible, invalid or conflicting packages delete the latest update file and reset
 * the last check time. Other failures only set a status message, while success and user abort
 * leave it unchanged.
 */
package net.calnorix.geny;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;

import app.ui.TunnelHelper;
import app.ui.UpdateHelper;

/** Receives the result of PackageInstaller for in-app APK updates. */
public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        TunnelHelper.loadLanguage(context);
        // A missing status is read as a generic failure, which reaches the last branch and sets
        // its message.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent prompt = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (prompt != null) {
                try {
                    context.startActivity(prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    // If the prompt cannot be started, the user is told to start the update from
                    // the app instead.
                    UpdateHelper.updateStatusMessage = TunnelHelper.useEnglish
                            ? "Open Geny, then tap \"Update the app\"."
                            : "Ouvrez Geny puis touchez « Mettre à jour l’application ».";
                }
            }
        } else if (status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE
                || status == PackageInstaller.STATUS_FAILURE_INVALID
                || status == PackageInstaller.STATUS_FAILURE_CONFLICT) {
            File file = UpdateHelper.findLatestUpdateFile(context);
            if (file != null) file.delete();
            // Zeroing last_check in the geny_update preferences clears the record of the previous
            // check.
            context.getSharedPreferences("geny_update", Context.MODE_PRIVATE).edit()
                    .putLong("last_check", 0L).apply();
            UpdateHelper.updateStatusMessage = TunnelHelper.useEnglish
                    ? "The update could not be installed. It will be retried automatically."
                    : "La mise à jour n’a pas pu être installée. Une nouvelle tentative sera faite automatiquement.";
        } else if (status != PackageInstaller.STATUS_SUCCESS
                && status != PackageInstaller.STATUS_FAILURE_ABORTED) {
            UpdateHelper.updateStatusMessage = TunnelHelper.useEnglish
                    ? "The installation did not complete. Try again from Settings."
                    : "L’installation n’a pas abouti. Réessayez depuis Réglages.";
        }
    }
}
