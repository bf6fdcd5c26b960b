/*
 * Passes network changes on to TunnelService. Each available or changed network becomes the
 * candidate, is published through networkRef and releases latch for any waiting thread, and then a
 * network switch is scheduled. onLost clears the candidate if that network was lost. It then stops
 * the service if the tunnel is not yet established, or schedules a switch if it is.
 */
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
        service.candidateNetwork = n;
        // Counting down after the latch has reached zero has no effect, so repeated callbacks only
        // refresh the network.
        latch.countDown();
        service.scheduleNetworkSwitch();
    }

    @Override
    public final void onLinkPropertiesChanged(Network n, LinkProperties lp) {
        networkRef.set(n);
        service.candidateNetwork = n;
        latch.countDown();
        service.scheduleNetworkSwitch();
    }

    @Override
    public final void onLost(Network network) {
        if (network.equals(service.candidateNetwork)) service.candidateNetwork = null;
        if (network.equals(service.underlyingNetwork)) service.networkLost = true;
        if (!service.established) {
            // Before the tunnel is established, losing the underlying network stops the service;
            // losing any other network leads to no further action.
            if (network.equals(service.underlyingNetwork)) service.stop(true);
        } else {
            service.scheduleNetworkSwitch();
        }
    }
}
