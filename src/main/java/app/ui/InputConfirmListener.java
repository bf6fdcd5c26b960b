/*
 * Handles the dialog's confirm click. It wraps the entered text with the peer's n and action code
 * 1 in an ActionTask, passes that to WireGuardPeers.updateGuest for the peer, and then refreshes
 * the activity's sharing state.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import net.calnorix.geny.MainActivity;

public final class InputConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final PeerConfig target;
    public final EditText input;

    public InputConfirmListener(MainActivity activity, PeerConfig target, EditText input) {
        this.activity = activity;
        this.target = target;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        int peerId = this.target.n;
        String text = this.input.getText().toString();
        ActionTask task = new ActionTask(peerId, 1, text);
        MainActivity host = this.activity;
        WireGuardPeers.updateGuest(host, peerId, task);
        host.refreshSharing();
    }
}
