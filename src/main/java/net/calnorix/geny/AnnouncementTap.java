package net.calnorix.geny;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.ui.UpdateHelper;

/** Handles a tap on an announcement: records it, then opens its https URL or else the app. */
public final class AnnouncementTap extends Activity {
    @Override
    public void onCreate(Bundle s) {
        super.onCreate(s);
        Intent d = getIntent();
        // The tap is recorded before the URL is checked, so it counts even when only the app
        // opens. A missing id is recorded as 0.
        UpdateHelper.recordAnnouncementTap(this, d.getLongExtra("id", 0L));
        String url = d.getStringExtra("url");
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        Intent main = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Only an https URL is opened; otherwise, or when no activity can open it, the app is launched.
        if (url != null && url.startsWith("https://")) {
            Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(open);
            } catch (ActivityNotFoundException e) {
                startActivity(main);
            }
        } else {
            startActivity(main);
        }
        // Finished in every branch so this activity does not stay in the back stack.
        finish();
    }
}
