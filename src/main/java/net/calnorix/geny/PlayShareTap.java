/*
 * Turns an incoming link into a launch of MainActivity. When DramaUrls converts the intent's data
 * to a page URL, the launch carries the OPEN_SERIES action and that URL as page_url; otherwise
 * MainActivity opens plainly, and this activity finishes either way.
 */
package net.calnorix.geny;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.ui.DramaUrls;

public final class PlayShareTap extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String title = in != null && in.getData() != null
                ? DramaUrls.toDrameniaUrl(in.getData().toString()) : null;
        Intent main = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (title != null) main.setAction("net.calnorix.geny.OPEN_SERIES").putExtra("page_url", title);
        startActivity(main);
        finish();
    }
}
