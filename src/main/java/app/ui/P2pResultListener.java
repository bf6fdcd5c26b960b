package app.ui;

import android.net.wifi.p2p.WifiP2pManager;

/**
 * Both outcomes reach postGuarded with the same requestId and 500L; only the last P2pRetryTask
 * argument differs, 1 on success and 0 on failure.
 */
public final class P2pResultListener implements WifiP2pManager.ActionListener {
    public final HotspotSession manager;
    public final int requestId;

    public P2pResultListener(HotspotSession manager, int requestId) {
        this.manager = manager;
        this.requestId = requestId;
    }

    @Override
    public final void onFailure(int reason) {
        this.manager.postGuarded(this.requestId, 500L, new P2pRetryTask(this, this.requestId, 0));
    }

    @Override
    public final void onSuccess() {
        this.manager.postGuarded(this.requestId, 500L, new P2pRetryTask(this, this.requestId, 1));
    }
}
