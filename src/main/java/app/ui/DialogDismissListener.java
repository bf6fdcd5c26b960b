package app.ui;

import android.content.DialogInterface;

// Libère le lecteur à la fermeture de son dialogue, s'il en est toujours
// le dialogue courant.
public final class DialogDismissListener implements android.content.DialogInterface.OnDismissListener
{
    public final PlayerController _m;
    public final FullscreenDialog _d;

    public DialogDismissListener( PlayerController m, FullscreenDialog d )
    {
        _m = m;
        _d = d;
    }

    @Override public final void onDismiss( android.content.DialogInterface dialog )
    {
        // A dialog dismissed after being replaced must not release the player that now belongs to
        // the newer dialog.
        if ( _m.dialog == _d ) _m.release();
    }
}
