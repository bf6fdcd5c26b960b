/*
 * Handles a dialog button or item press according to kind, with payload cast to the type that kind
 * expects: a File, a list of strings or an EditText. Any kind other than 0 or 1 falls through to
 * the guest-configuration branch.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;

import net.calnorix.geny.MainActivity;
import net.calnorix.geny.TunnelService;

/** Clics de dialogue. 0 = arrêt du service puis action sur le fichier
 *  1,5 s plus tard ; 1 = choix d'une entrée de liste ; 2 = création d'une
 *  configuration invité à partir du code saisi. */
public final class DialogClickListener4 implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object payload;

    public DialogClickListener4(MainActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                MainActivity main = activity;
                File stop = (File) payload;
                main.startService(new Intent(main, TunnelService.class)
                        .setAction("net.calnorix.geny.STOP"));
                // The file action does not run inside the click; it is posted on the activity
                // handler 1500 ms after the stop intent is sent.
                main.handler.postDelayed(new FileActionRunnable(main, stop, 0), 1500);
                break;
            }
            case 1: {
                ArrayList<?> choices = (ArrayList<?>) payload;
                // which is the tapped row, so the list must hold Strings and be at least which+1
                // long.
                activity.applyShareMode((String) choices.get(which));
                break;
            }
            default: {
                MainActivity main = activity;
                // The code is read untrimmed and handed to BackgroundTask kind 5 on a new thread,
                // off the UI thread.
                String code = ((EditText) payload).getText().toString();
                main.showMessage(TunnelHelper.useEnglish ? "Creating the configuration\u2026" : "Cr\u00e9ation de la configuration\u2026");
                new Thread(new BackgroundTask(main, code, 5), "Geny-guest").start();
                break;
            }
        }
    }
}
