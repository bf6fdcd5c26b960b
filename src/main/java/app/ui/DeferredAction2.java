/*
 * Carries out one of three deferred actions picked by mode, casting target and payload to the
 * types that mode expects. Mode 0 forwards a network change to the player controller, mode 1
 * reports the result of adding a device on the activity, and any other mode serves one proxy
 * connection. A constructor call with mismatched types fails with ClassCastException only when
 * run.
 */
package app.ui;

import android.net.Network;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;

import net.calnorix.geny.MainActivity;

public final class DeferredAction2 implements Runnable {
    public final int mode;
    public final Object target;
    public final Object payload;
    public final boolean flag;
    public DeferredAction2(Object target, Object payload, boolean flag, int mode) {
        this.mode = mode;
        this.target = target;
        this.payload = payload;
        this.flag = flag;
    }
    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                NetworkStateCallback callback = (NetworkStateCallback) target;
                Network network = (Network) payload;
                boolean flag = this.flag;
                // The two false arguments are fixed; only flag varies, which NetworkStateCallback
                // fills with its validated result.
                PlayerController.onNetworkChanged((PlayerController) callback.target, network, false, false, flag);
            } break;
            case 1: {
                MainActivity activity = (MainActivity) target;
                PeerConfig device = (PeerConfig) payload;
                boolean flag = this.flag;
                boolean resuming = MainActivity.accountRefreshRunning;
                // Nothing is shown once the activity is finishing or destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // A null device means the add did not succeed; flag chooses the 64-device
                    // limit text over the generic retry text.
                    if (device == null) {
                        activity.showMessage(flag
                            ? (TunnelHelper.useEnglish ? "64 devices at most." : "64 appareils au maximum.")
                            : (TunnelHelper.useEnglish ? "The device could not be added. Try again." : "L’appareil n’a pas pu être ajouté. Réessayez."));
                    } else {
                        activity.refreshSharing();
                        activity.openDevice(device.n);
                    }
                }
            } break;
            default: {
                ProxyServer server = (ProxyServer) target;
                SocketConnection connection = (SocketConnection) payload;
                boolean flag = this.flag;
                try {
                    Socket input = connection.socket;
                    // The server's connect timeout also bounds each blocking read on this socket.
                    input.setSoTimeout(server.connectTimeoutMillis);
                    input.setTcpNoDelay(true);
                    // Reads go through a counting stream inside a 16 KiB buffer; flag selects HTTP
                    // handling, otherwise SOCKS.
                    connection.input = new BufferedInputStream(new CountingInputStream(server, input.getInputStream(), connection), 16384);
                    if (flag) server.handleHttp(connection);
                    else server.handleSocks(connection);
                } catch (IOException | RuntimeException ignored) {
                } finally {
                    // The session is released in finally, so it is freed whether handling returns
                    // or throws; IO and runtime failures are otherwise dropped.
                    server.releaseSession(connection);
                }
            }
        }
    }
}
