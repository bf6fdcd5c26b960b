package app.ui;

import android.content.DialogInterface;

// Libère le lecteur à la fermeture de son dialogue, s'il en est toujours
// le dialogue courant.
public final class DialogDismissListener implements android.content.DialogInterface.OnDismissListener
{
    public final PlayerController player;
    public final FullscreenDialog playerDialog;

    public DialogDismissListener( PlayerController player, FullscreenDialog playerDialog )
    {
        this.player = player;
        this.playerDialog = playerDialog;
    }

    @Override public final void onDismiss( android.content.DialogInterface dialog )
    {
        // A dialog dismissed after being replaced must not release the player that now belongs to
        // the newer dialog.
        if ( player.dialog == playerDialog ) player.release();
    }
}
