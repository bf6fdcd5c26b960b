/*
 * Returns true when the tunnel service reports itself active. Otherwise it returns true only when
 * the device's active network reports transport type 4.
 */
package app.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.function.BooleanSupplier;

import net.calnorix.geny.TunnelService;

public final class NetworkCheck implements BooleanSupplier {
    @Override
    public final boolean getAsBoolean() {
        if (TunnelService.status().active) {
            return true;
        }
        final Context appContext = UrlGuard.appContext;
        // A missing application context, ConnectivityManager, active network or capabilities
        // object each falls through to false instead of throwing.
        if (appContext != null) {
            final ConnectivityManager connectivityManager = appContext.getSystemService(ConnectivityManager.class);
            final Network network = connectivityManager == null ? null : connectivityManager.getActiveNetwork();
            final NetworkCapabilities capabilities = network == null ? null : connectivityManager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(4)) {
                return true;
            }
        }
        return false;
    }
}
