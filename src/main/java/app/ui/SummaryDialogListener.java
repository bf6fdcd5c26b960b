/*
 * Handles a dialog button for one text: kind 0 shows the text in another dialog, and any other
 * kind copies it to the clipboard and confirms with a message. Labels are in English or French
 * depending on TunnelHelper.useEnglish.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;

import net.calnorix.geny.MainActivity;

public final class SummaryDialogListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final MainActivity activity;
    public final String text;

    public SummaryDialogListener(MainActivity host, String value, int type) {
        kind = type;
        activity = host;
        text = value;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                MainActivity host = activity;
                String summary = text;
                host.showTextDialog(TunnelHelper.useEnglish ? "Download link" : "Lien de téléchargement", summary, true);
                return;
            default:
                host = activity;
                summary = text;
                // "clipboard" is the system clipboard service name, so the cast to
                // ClipboardManager holds.
                ClipboardManager clipboard = (ClipboardManager)host.getSystemService("clipboard");
                clipboard.setPrimaryClip(ClipData.newPlainText(TunnelHelper.useEnglish ? "Geny summary" : "Résumé Geny", summary));
                host.showMessage(TunnelHelper.useEnglish ? "Summary copied" : "Résumé copié");
                return;
        }
    }
}
