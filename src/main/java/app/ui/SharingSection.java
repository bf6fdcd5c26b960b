/*
 * Holds the sharing block's state: content is a vertical column made in the constructor, actionKey
 * starts empty, meaning no action row, and updatingSwitch starts false.
 */
package app.ui;

import android.widget.LinearLayout;

import net.calnorix.geny.MainActivity;

/**
 * The sharing block of the main screen: its column of views, the key of its action row
 * ("hotspot", "wifi", "location", "phone", or "" for none) and the flag that tells the share
 * switch's listener a change came from code rather than from the user.
 */
public final class SharingSection {
    public final MainActivity activity;
    public final LinearLayout content;
    public String actionKey = "";
    public boolean updatingSwitch;

    public SharingSection(MainActivity activity) {
        this.activity = activity;
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
    }
}
