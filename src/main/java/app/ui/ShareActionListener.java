/*
 * Handles taps in the guest-device sharing dialogs for one PeerConfig. In mode 0, the tapped
 * option picks the action: 0 renders activity.shareUrlFor(peer) as a QR code dialog, and 1 shows a
 * download link served while sharing is on. Option 2 shows the same configuration text, and 3
 * hands off to activity.confirmRemove. Any other option builds a confirmation dialog whose Delete
 * button is a new mode 1 listener for the same peer. Mode 1 then updates the guest through
 * WireGuardPeers.updateGuest and refreshes the sharing list.
 */
package app.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import qr.code.QrMatrix;
import net.calnorix.geny.MainActivity;
import net.calnorix.geny.TunnelService;

/**
 * Actions proposees pour la configuration WireGuard d'un appareil invite
 * (mode 0) : QR code, lien de telechargement, affichage de la configuration,
 * option 3, puis suppression apres confirmation. Le mode 1 applique la
 * suppression confirmee.
 */
public final class ShareActionListener implements DialogInterface.OnClickListener
{
    /**
     * 0 answers the option menu; any other value takes the default branch that applies the
     * confirmed change.
     */
    public final int mode;
    public final MainActivity activity;
    public final PeerConfig config;

    public ShareActionListener( final MainActivity activity, final PeerConfig config, final int mode )
    {
        this.mode =mode;
        this.activity = activity;
        this.config = config;
    }

    /**
     * The dialog argument is not used; only mode and option decide what happens.
     */
    @Override public final void onClick( DialogInterface d, int option )
    {
        switch( mode )
        {
            case 0:
            {
                final MainActivity activity = this.activity;
                final PeerConfig peer = this.config;
                if ( option == 0 )
                {
                    // Configuration complete du pair, encodee en QR code.
                    final String content = activity.shareUrlFor( peer );
                    // A null result from shareUrlFor skips the dialog without any message.
                    if( content!=null )
                    {
                        final QrMatrix matrix;
                        try
                        {
                            matrix = WireGuardPeers.encodeQr( content );
                        }
                        catch ( RuntimeException failure )
                        {
                            // Une configuration trop longue ne doit pas empecher l'envoi lien/copie.
                            activity.showMessage( TunnelHelper.useEnglish ? "The QR code could not be created. Use the link or the copy." : "Le code QR n\u2019a pas pu \u00eatre cr\u00e9\u00e9. Utilisez le lien ou la copie." );
                            // On failure the message replaces the whole QR dialog; nothing else is
                            // built.
                            return;
                        }
                        // Four light modules border the code on each side, so the image spans
                        // matrix.size + 8 modules.
                        final int quiet = 4;
                        // Each module becomes a block of scale pixels: the smaller of dp(260) and
                        // the screen width minus dp(96), divided by the module count, and never
                        // below 2. For example, 780 px available and a 29-module matrix give 780 /
                        // 37 = 21.
                        final int scale = Math.max( 2, Math.min(activity.dp(260), activity.getResources().getDisplayMetrics().widthPixels - activity.dp(96)) / (matrix.size + quiet * 2) );
                        // In that example, side is 37 * 21 = 777, so the 3 leftover pixels are
                        // dropped rather than stretching any module.
                        final int side = ( matrix.size + quiet * 2 ) * scale;
                        final ImageView qrView = new ImageView(activity);
                        final int dark = -16777216, light = -1;
                        // One ARGB int per pixel, filled row by row at index y * side + x.
                        final int[] pixels = new int[side * side];
                        for ( int y = 0; y < side; y++ )
                            for ( int x = 0; x < side; x++ )
                            {
                                // Integer division maps a pixel to its module; border pixels land
                                // below 0 or at matrix.size and above, so they stay light, while a
                                // true module inside the matrix is dark. With scale 21, x = 84
                                // gives 84 / 21 - 4 = 0, the first real column.
                                final int mx = x / scale - quiet, my = y / scale - quiet;
                                pixels[y * side + x] = mx < 0 || mx >= matrix.size || my < 0 || my >= matrix.size || !matrix.modules[my][mx] ? light : dark;
                            }
                        qrView.setImageBitmap( Bitmap.createBitmap( pixels, side, side, Bitmap.Config.ARGB_8888 ) );
                        qrView.setContentDescription((TunnelHelper.useEnglish ? "WireGuard configuration QR code for " : "QR code de la configuration WireGuard de ") + peer.name );

                        final LinearLayout block = activity.verticalLayout();
                        block.setGravity(Gravity.CENTER_HORIZONTAL);
                        final FrameLayout frame = new FrameLayout(activity);
                        frame.setBackground(activity.theme.createRoundedDrawable(18,-1,0));
                        frame.setPadding(activity.dp(6),activity.dp(6),activity.dp(6),activity.dp(6));
                        frame.addView(qrView,new FrameLayout.LayoutParams(side,side));
                        block.addView(frame,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                        final String fileName = WireGuardPeers.buildConfigFileName( peer.name, 0 );
                        // The last five characters of the generated file name are dropped to get
                        // the tunnel name the guest is told to enter.
                        final String importedTunnelName = fileName.substring( 0, fileName.length() - 5 );
                        // A non-empty endpoint (the guest was already seen) adds the warning that a tunnel with this name may
                        // already exist.
                        final boolean exactTunnelNotGuaranteed = !peer.endpoint.isEmpty();
                        final String qrMessage = TunnelHelper.useEnglish
                                ? "In the WireGuard app on the guest device: + \u203a Scan from QR code (iPhone: Create from QR code), then name the tunnel \"" + importedTunnelName + "\"."
                                  + (exactTunnelNotGuaranteed ? " If that tunnel already exists on this device, delete it first or pick another name." : "")
                                  + " This code gives access to your plan: show it to this device only."
                                : "Dans l\u2019application WireGuard de l\u2019appareil invit\u00e9 : + \u203a Scanner un code QR (iPhone : Cr\u00e9er \u00e0 partir d\u2019un code QR), puis nommez le tunnel \u00ab " + importedTunnelName + " \u00bb."
                                  + (exactTunnelNotGuaranteed ? " Si ce tunnel existe d\u00e9j\u00e0 sur cet appareil, supprimez-le d\u2019abord ou choisissez un autre nom." : "")
                                  + " Ce code donne acc\u00e8s \u00e0 votre forfait : ne le montrez qu\u2019\u00e0 cet appareil.";
                        final TextView instructions = activity.createText( 13, activity.colorText, qrMessage, false);
                        instructions.setPadding( 0, activity.dp(14), 0, 0 );
                        block.addView( instructions );

                        // Only a positive Close button is set, with a null listener.
                        final DialogBuilder dialog = activity.newDialog();
                        dialog.iconName = "share";
                        dialog.iconColor = activity.colorAccent;
                        dialog.title = peer.name;
                        dialog.content = block;
                        dialog.positiveText = !TunnelHelper.useEnglish ? "Fermer" : "Close";
                        dialog.positiveListener = null;
                        dialog.show();
                    }
                }
                else if ( option == 1 )
                {
                    // The link needs an active share: a non-empty hotspotSsid and a non-zero
                    // tunnelType; otherwise only the message in the else branch is shown.
                    final TunnelStatus status = TunnelService.status();
                    final String ssid = status.hotspotSsid;
                    if ( ssid != null && !ssid.isEmpty() && status.tunnelType != 0 )
                    {
                        // Lien de telechargement servi sur le reseau partage.
                        final String url = "http://" + status.token + ":" + status.tunnelType + "/w/" + peer.token;
                        final LinearLayout body = activity.verticalLayout();
                        body.addView( activity.createLinkButton( url, 14 ) );
                        final String fileName = WireGuardPeers.buildConfigFileName( peer.name, 0 );
                        final String importedTunnelName = fileName.substring( 0, fileName.length() - 5 );
                        // Name variant 1 appears only as an example download name in the text; the
                        // tunnel name still comes from variant 0.
                        final String suggestedDownloadName = WireGuardPeers.buildConfigFileName( peer.name, 1 );
                        final boolean exactTunnelNotGuaranteed = !peer.endpoint.isEmpty();
                        final String text = TunnelHelper.useEnglish
                                ? "On the device connected to the shared Wi-Fi, open this link in the browser, then import the file into WireGuard. Each download gets a new number (for example "
                                  + suggestedDownloadName
                                  + "): it imports even if a Geny tunnel already exists. If it ends in .txt, rename it to .conf or use the QR code."
                                  + (exactTunnelNotGuaranteed ? " Then delete the old \"" + importedTunnelName + "\u2026\" tunnel in WireGuard." : "")
                                : "Sur l\u2019appareil connect\u00e9 au Wi-Fi partag\u00e9, ouvrez ce lien dans le navigateur puis importez le fichier dans WireGuard. Chaque t\u00e9l\u00e9chargement porte un nouveau num\u00e9ro (par exemple "
                                  + suggestedDownloadName
                                  + ") : il s\u2019importe m\u00eame si un tunnel Geny existe d\u00e9j\u00e0. S\u2019il se termine par .txt, renommez-le en .conf ou utilisez le QR code."
                                  + (exactTunnelNotGuaranteed ? " Supprimez ensuite l\u2019ancien tunnel \u00ab " + importedTunnelName + "\u2026 \u00bb dans WireGuard." : "");
                        final TextView instructions = activity.createText( 13, activity.colorText, text, false);
                        instructions.setPadding( 0, activity.dp(12), 0, 0 );
                        body.addView( instructions );
                        final DialogBuilder dialog = activity.newDialog();
                        dialog.iconName = "share";
                        dialog.iconColor = activity.colorAccent;
                        dialog.title = TunnelHelper.useEnglish ? "Download link" : "Lien de t\u00e9l\u00e9chargement";
                        dialog.content = body;
                        dialog.negativeText = !TunnelHelper.useEnglish ? "Fermer" : "Close";
                        dialog.negativeListener = null;
                        final String copyLabel = TunnelHelper.useEnglish ? "Copy" : "Copier";
                        // The Copy button gets a SummaryDialogListener built with the same url and
                        // mode 0.
                        final SummaryDialogListener copy = new SummaryDialogListener(activity, url, 0);
                        dialog.positiveText = copyLabel;
                        dialog.positiveListener = copy;
                        dialog.show();
                    }
                    else activity.showMessage(TunnelHelper.useEnglish ? "Available while sharing is on." : "Disponible quand le partage est actif.");
                }
                else if ( option == 2 ) {
                    // Montre la configuration complète pour contrôle manuel.
                    final String cfg = activity.shareUrlFor( peer );
                    // Option 2 shows the same text that option 0 encodes, passing true as the
                    // dialog's last argument.
                    if( cfg!=null ) activity.showTextDialog( TunnelHelper.useEnglish ? "WireGuard configuration" : "Configuration WireGuard", cfg, true );
                }
                else if ( option == 3 )
                {
                    // Option 3 hands removal to the activity rather than to the dialog built in
                    // the last branch.
                    activity.confirmRemove(peer);
                } else
                {
                    // Confirmation de suppression : l'appareil visé perd l'accès au partage.
                    final DialogBuilder dialog = activity.newDialog();
                    // Reached for any option outside 0 to 3; the positive button carries a mode 1
                    // listener, so nothing changes for the peer until Delete is pressed.
                    dialog.iconName = "alert";
                    dialog.iconColor = activity.colorDanger;
                    dialog.accentStart = -770210;
                    dialog.accentEnd = -298619;
                    dialog.title = (TunnelHelper.useEnglish ? "Delete \"" : "Supprimer \u00ab ") + peer.name + (TunnelHelper.useEnglish ? "\"?" : " \u00bb ?");
                    dialog.message = TunnelHelper.useEnglish
                            ? "This device will no longer be able to use your sharing: its WireGuard configuration will stop working."
                            : "Cet appareil ne pourra plus utiliser votre partage : sa configuration WireGuard cessera de fonctionner.";
                    dialog.negativeText = TunnelHelper.useEnglish ? "Cancel" : "Annuler";
                    dialog.negativeListener = null;
                    final String deleteLabel = TunnelHelper.useEnglish ? "Delete" : "Supprimer";
                    final ShareActionListener delete = new ShareActionListener(activity, peer, 1);
                    dialog.positiveText = deleteLabel;
                    dialog.positiveListener = delete;
                    dialog.show();
                }
                return;
            }
            default:
            {
                // Applique la suppression confirmée puis rafraîchit la liste.
                final MainActivity activity = this.activity;
                final PeerConfig peer = this.config;
                // updateGuest receives peer.n and a function mapping a config c to
                // c.withEnabled(false).
                WireGuardPeers.updateGuest(activity, peer.n, c -> c.withEnabled( false ) );
                // refreshSharing runs only after updateGuest has returned.
                activity.refreshSharing();
                return;
            }
        }

    }
}
