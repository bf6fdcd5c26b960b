/*
 * A network callback shared by two owners, chosen by kind. Kind 0 serves a PlayerController and
 * posts every event to its handler rather than handling it inline. Other kinds serve a
 * TunnelService, which marks loss of its underlying network and calls scheduleNetworkSwitch.
 * Capability changes matter only for kind 0, and link changes only for kind 1.
 */
package app.ui;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import net.calnorix.geny.TunnelService;

public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final Object target;
    public NetworkStateCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
    @Override
    public final void onAvailable(Network network) {
        switch (kind) {
            case 0: {
                PlayerController episodePlayer = (PlayerController) target;
                // Availability and loss post the same NetworkCallbackTask type, told apart by its
                // last argument, 0 or 1.
                episodePlayer.handler.post(new NetworkCallbackTask(this, network, 0));
                break;
            }
            default: {
                TunnelService service = (TunnelService) target;
                service.scheduleNetworkSwitch();
                break;
            }
        }
    }
    @Override
    public final void onLost(Network network) {
        switch (kind) {
            case 0: {
                PlayerController episodePlayer = (PlayerController) target;
                episodePlayer.handler.post(new NetworkCallbackTask(this, network, 1));
                break;
            }
            default: {
                TunnelService service = (TunnelService) target;
                // networkLost is raised only when the lost network equals the service's underlying
                // network; a switch is scheduled either way.
                if (network.equals(service.underlyingNetwork)) {
                    service.networkLost = true;
                }
                service.scheduleNetworkSwitch();
                break;
            }
        }
    }
    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        switch (kind) {
            case 0: {
                PlayerController episodePlayer = (PlayerController) target;
                // The capability test runs on the callback thread; only its boolean result is
                // posted to the handler.
                boolean validated = capabilities.hasCapability(16);
                episodePlayer.handler.post(new DeferredAction2(this, network, validated, 0));
                break;
            }
            default:
                super.onCapabilitiesChanged(network, capabilities);
                break;
        }
    }
    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
        switch (kind) {
            // Here the tunnel branch is case 1 rather than default, so link changes reach the
            // service only for kind 1, and every other kind falls to the base callback.
            case 1: {
                TunnelService service = (TunnelService) target;
                service.scheduleNetworkSwitch();
                break;
            }
            default:
                super.onLinkPropertiesChanged(network, properties);
                break;
        }
    }
}
