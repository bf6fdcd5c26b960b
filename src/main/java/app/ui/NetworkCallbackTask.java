package app.ui;

import android.net.Network;

/** Forwards a network change reported by the network callback to the episode player. */
public final class NetworkCallbackTask implements Runnable {

    public final int mode;

    public final NetworkStateCallback owner;

    public final Network network;

    public NetworkCallbackTask(NetworkStateCallback owner, Network network, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.network = network;
    }

    @Override
    public final void run() {
        // Mode 0 sets the first flag and any other mode sets the second. The third flag is always
        // false, and the target is always cast to PlayerController.
        switch (mode) {
            case 0: {
                PlayerController.onNetworkChanged((PlayerController) owner.target, network, true, false, false);
                return;
            }
            default: {
                PlayerController.onNetworkChanged((PlayerController) owner.target, network, false, true, false);
                return;
            }
        }
    }
}
