package app.ui;

import android.net.wifi.p2p.WifiP2pManager;

// Ecouteur de createGroup pour le partage : un echec est retente apres 1 s
// (deux tentatives au plus), sauf si le Wi-Fi Direct n'est pas pris en charge.
public final class HotspotActionListener implements WifiP2pManager.ActionListener
{
    public final HotspotSession owner;
    public final WifiP2pManager.Channel channel;
    public final int groupId;
    public final int attempt;

    public HotspotActionListener(int gid, int att, WifiP2pManager.Channel ch, HotspotSession mgr)
    {
        owner = mgr;
        channel = ch;
        groupId = gid;
        attempt = att;
    }

    /**
     * Any exception while retrying marks the hotspot as failed unless the session has stopped. An
     * exception thrown by fail() itself is swallowed.
     */
    @Override public final void onFailure(int reason)
    {
        // Un rappel d'une session dépassée ou arrêtée est ignoré.
        if (groupId == owner.sessionId && !owner.stopped) try
        {
            // P2P_UNSUPPORTED (1) ne se corrige pas en réessayant ; au-delà de
            // deux tentatives, on passe aussi la main.
            if (reason == WifiP2pManager.P2P_UNSUPPORTED || attempt >= 2) owner.retryLater();
            else owner.postGuarded(groupId, 1000L, new RetryTask(this, groupId, attempt, 2));
        }
        catch (Throwable e) { if (!owner.stopped) try { owner.fail("hotspot_failed"); } catch (Throwable x) {} }
    }

    @Override public final void onSuccess()
    {
        // Groupe créé pour une session arrêtée ou sur un autre canal : on le supprime.
        if (owner.stopped || channel != owner.p2pChannel)
        {
            // Removal is best effort, and any error from it is ignored.
            try { owner.p2pManager.removeGroup(channel, null); } catch (Throwable e) {}
            return;
        }
        // A success from an older session on the current channel is dropped without removing its
        // group.
        if (groupId != owner.sessionId || owner.stopped) return;
        // The group is flagged active before asking for its info, so a throw from requestP2pInfo
        // still leaves it flagged.
        try { owner.p2pGroupActive = true; owner.requestP2pInfo(groupId, 0); }
        catch (Throwable e) { if (!owner.stopped) try { owner.fail("hotspot_failed"); } catch (Throwable x) {} }
    }
}
