/*
 * Handles a pick in one of three settings dialogs, chosen by mode. Mode 0 saves the language in
 * its own preferences file and reloads it, mode 1 saves the appearance, and any other mode saves
 * the sharing mode. Every path dismisses the dialog before rebuilding the UI or changing sharing.
 */
package app.ui;

import android.content.DialogInterface;

import net.calnorix.geny.MainActivity;
import net.calnorix.geny.TunnelService;

public final class SettingChoiceListener implements DialogInterface.OnClickListener {
    public final String[] choices;
    public final MainActivity activity;
    public final int mode;

    public SettingChoiceListener(MainActivity activity, String[] choices, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.choices = choices;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int mode = this.mode;
        String[] choices = this.choices;
        MainActivity mainActivity = this.activity;
        switch (mode) {
            case 0:
                // which indexes choices, so the dialog's items must line up with this array.
                String language = choices[which];
                mainActivity.getSharedPreferences("geny_language", 0).edit().putString("language", language).apply();
                // Loaded before reloadUi so the rebuilt UI uses the new language.
                TunnelHelper.loadLanguage(mainActivity);
                dialog.dismiss();
                mainActivity.reloadUi();
                return;
            case 1:
                mainActivity.prefs.edit().putString("appearance", choices[which]).apply();
                dialog.dismiss();
                mainActivity.reloadUi();
                return;
            default:
                mainActivity.prefs.edit().putString("share_mode", choices[which]).apply();
                dialog.dismiss();
                // The running protocol maps to a mode: phone stays phone and anything else counts
                // as geny. With a session on phone, choosing geny calls applyShareMode, while
                // choosing phone only refreshes.
                TunnelStatus status = TunnelService.status();
                // Restart only when a session is running in a different mode than the one chosen.
                if (status.hasSession && !choices[which].equals(!"phone".equals(status.protocol) ? "geny" : "phone")) {
                    mainActivity.applyShareMode(choices[which]);
                } else {
                    mainActivity.refreshSharing();
                }
                return;
        }
    }
}
