package app.ui;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import net.calnorix.geny.TunnelService;

public final class NetworkWaitCallback extends ConnectivityManager.NetworkCallback {

    public final TunnelService service;
    public final AtomicReference<Network> networkRef;
    public final CountDownLatch latch;

    public NetworkWaitCallback(TunnelService svc, AtomicReference<Network> ref, CountDownLatch latch) {
        this.service = svc;
        this.networkRef = ref;
        this.latch = latch;
    }

    @Override
    public final void onAvailable(Network n) {
        networkRef.set(n);
        service.fallbackNetwork = n;
        // Both this and onLinkPropertiesChanged count down the latch. Calls after it reaches zero
        // have no effect, so the first event releases the waiter.
        latch.countDown();
        service.scheduleReconnect();
    }

    @Override
    public final void onLinkPropertiesChanged(Network n, LinkProperties lp) {
        networkRef.set(n);
        service.fallbackNetwork = n;
        latch.countDown();
        service.scheduleReconnect();
    }

    @Override
    public final void onLost(Network network) {
        if (network.equals(service.fallbackNetwork)) service.fallbackNetwork = null;
        if (network.equals(service.boundNetwork)) service.startupAborted = true;
        // Losing the bound network before the tunnel is established stops the tunnel. Once it is
        // established, only a reconnect is scheduled.
        if (!service.tunnelEstablished) {
            if (network.equals(service.boundNetwork)) service.stopTunnel(true);
        } else {
            service.scheduleReconnect();
        }
    }
}
