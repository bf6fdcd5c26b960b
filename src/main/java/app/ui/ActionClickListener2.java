/*
 * Handles clicks in the sharing section, using an index fixed at construction to pick the action.
 * Index 1 runs the section's current action, index 0 opens a single-choice dialog for the sharing
 * type, and any other index refreshes the sharing display. The section's activity and action key
 * are read when the click happens, so later changes to them take effect. TunnelHelper.useEnglish
 * picks English or French for every string shown.
 */
package app.ui;

import android.os.Build;
import android.view.View;

import net.calnorix.geny.MainActivity;
import net.calnorix.geny.TunnelService;

public final class ActionClickListener2 implements View.OnClickListener {
    public final int index;
    public final SharingSection outer;

    public ActionClickListener2(SharingSection outer, int i) {
        this.index = i;
        this.outer = outer;
    }

    @Override
    public void onClick(View view) {
        switch (index) {
            case 1:
                // The action's key decides what is opened.
                SharingSection section = outer;
                MainActivity m = section.activity;
                String key = section.actionKey;
                if ("hotspot".equals(key)) {
                    m.openHotspot();
                    return;
                }
                if ("wifi".equals(key)) {
                    // API 29 and later open the Wi-Fi settings panel action; older releases fall
                    // back to the full Wi-Fi settings screen.
                    m.openSettings(Build.VERSION.SDK_INT >= 29 ? "android.settings.panel.action.WIFI" : "android.settings.WIFI_SETTINGS");
                    return;
                }
                if ("location".equals(key)) {
                    m.openSettings("android.settings.LOCATION_SOURCE_SETTINGS");
                    return;
                }
                if ("phone".equals(key)) {
                    // The mode is written to preferences before it is applied, so the choice is
                    // stored as well as shown.
                    m.prefs.edit().putString("share_mode", "phone").apply();
                    m.applyShareMode("phone");
                    return;
                }
                if (key.isEmpty()) return;
                // Any other non-empty key reapplies the mode that matches the tunnel's current
                // protocol: phone when the status protocol is "phone", geny otherwise.
                m.applyShareMode("phone".equals(TunnelService.status().protocol) ? "phone" : "geny");
                return;
            case 0:
                // codes lines up with items below: row 0 is phone and row 1 is geny. The listener
                // gets this array so it can map a tapped row back to a mode code.
                final String[] codes = new String[]{"phone", "geny"};
                final MainActivity main = outer.activity;
                DialogBuilder dialog = main.newDialog();
                int accent = main.colorAccent;
                MainActivity m3 = main;
                final CharSequence[] items = new CharSequence[]{
                    m3.choiceText(MainActivity.modeLabel("phone"),
                        TunnelHelper.useEnglish ? "You turn on Android's hotspot yourself." : "Vous activez vous-même le point d’accès d’Android."),
                    m3.choiceText(MainActivity.modeLabel("geny"),
                        TunnelHelper.useEnglish ? "Geny creates its own Wi-Fi, with a fixed name and password." : "Geny crée son propre Wi-Fi, avec un nom et un mot de passe fixes.")
                };
                String currentShareMode = main.shareConfig();
                // Any stored value other than "geny" preselects row 0 (phone).
                int current = "geny".equals(currentShareMode) ? 1 : 0;
                SettingChoiceListener s3 = new SettingChoiceListener(main, codes, 2);
                int iconColor = accent;
                dialog.iconName = "share";
                dialog.iconColor = iconColor;
                dialog.title = TunnelHelper.useEnglish ? "Sharing type" : "Type de partage";
                dialog.items = items;
                dialog.checkedItem = current;
                dialog.itemListener = s3;
                dialog.singleChoice = true;
                dialog.negativeText = TunnelHelper.useEnglish ? "Close" : "Fermer";
                dialog.negativeListener = null;
                dialog.show();
                return;
            default:
                // Any index other than 0 or 1 only asks the activity to refresh the sharing
                // display.
                MainActivity mainActivity = outer.activity;
                mainActivity.refreshSharing();
                return;
        }
    }
}
