/*
 * Serves as a u.m_2, an OnSelectListener and a ThrowingRunnable, and the constructor used decides
 * which one works. d forwards id and two r.t0_2 values to the r.s0_2 it receives. onSelect applies
 * a chosen track candidate to a PlayerController's player. run handles Wi-Fi Direct group info for
 * kind 1 and a local-only hotspot reservation for any other kind. target and data are cast to the
 * types each entry point expects, so calling an entry point on an instance built for another
 * throws ClassCastException.
 */
package app.ui;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.os.Build;

import java.net.SocketException;
import java.util.ArrayList;

public final class WifiTask implements OnSelectListener, ThrowingRunnable, u.m_2 {
    public final int kind;
    public final int id;
    public final Object target;
    public final Object data;

    /**
     * Sets kind 3 for use through d.
     */
    public WifiTask(int id, r.t0_2 callee, r.t0_2 arg1) {
        this.kind = 3;
        this.id = id;
        this.target = callee;
        this.data = arg1;
    }

    /**
     * Sets kind 0 for use through onSelect, with the track type stored in id.
     */
    public WifiTask(PlayerController owner, int trackType, ArrayList candidates) {
        this.kind = 0;
        this.target = owner;
        this.id = trackType;
        this.data = candidates;
    }

    @Override
    public void d(Object t) {
        r.t0_2 callee = (r.t0_2) this.target;
        r.t0_2 arg1 = (r.t0_2) this.data;
        r.s0_2 sink = (r.s0_2) t;
        // Throws NullPointerException at once if t is null.
        sink.getClass();
        sink.H(this.id, callee, arg1);
    }

    @Override
    public void onSelect(int which) {
        PlayerController owner = (PlayerController) this.target;
        ArrayList candidates = (ArrayList) this.data;
        y.w_2 player = owner.player;
        if (player != null) {
            l0.k_2 currentParameters = (l0.k_2) player.H();
            currentParameters.getClass();
            l0.j builder = new l0.j(currentParameters);
            int trackType = this.id;
            // The player's current parameters are copied into a builder that receives the track
            // type through b and o before being applied with X.
            builder.b(trackType);
            builder.o(trackType, false);
            // A null candidate entry skips i, so only the b and o changes are applied.
            if (candidates.get(which) != null) {
                builder.i((r.b1_2) candidates.get(which));
            }
            owner.player.X(builder.a());
            // Choosing any entry for track type 3 also calls setCaptionsEnabled(true).
            if (trackType == 3) {
                owner.setCaptionsEnabled(true);
            }
        }
    }

    /**
     * General form: kind 1 expects a HotspotSession and a WifiP2pGroup, and any other kind expects
     * a LocalHotspotCallback and a LocalOnlyHotspotReservation.
     */
    public WifiTask(Object target, Object data, int id, int kind) {
        this.kind = kind;
        this.target = target;
        this.data = data;
        this.id = id;
    }

    @Override
    public void run() throws SocketException {
        switch (kind) {
            case 1:
                HotspotSession owner = (HotspotSession) this.target;
                WifiP2pGroup group = (WifiP2pGroup) this.data;
                int id = this.id;
                // Without a group, a new one is started for id. On API 29 and later, a group this
                // device owns whose name matches the first stored credential is removed, and
                // P2pResultListener receives the result. Any other existing group leads to
                // retryLater.
                if (group == null) {
                    owner.startP2pGroup(id, 0);
                } else if (Build.VERSION.SDK_INT >= 29 && group.isGroupOwner()
                        && HotspotSession.getOrCreateCredentials(owner.context)[0].equals(group.getNetworkName())) {
                    P2pResultListener listener = new P2pResultListener(owner, id);
                    owner.p2pManager.removeGroup(owner.p2pChannel, listener);
                } else {
                    owner.retryLater();
                }
                return;
            default:
                LocalHotspotCallback callerCallback = (LocalHotspotCallback) this.target;
                WifiManager.LocalOnlyHotspotReservation reservation = (WifiManager.LocalOnlyHotspotReservation) this.data;
                HotspotSession hotspotOwner = callerCallback.owner;
                // The reservation is kept on the session before its configuration is read.
                hotspotOwner.localHotspotReservation = reservation;
                String ssid;
                String password;
                // API 33 and later read the WifiSsid, which is null-checked. API 30 to 32 use
                // getSsid, which API 33 deprecated. Earlier versions fall back to
                // WifiConfiguration, which may be null, leaving both values null.
                if (Build.VERSION.SDK_INT >= 33) {
                    SoftApConfiguration config = reservation.getSoftApConfiguration();
                    ssid = null;
                    if (config.getWifiSsid() != null) {
                        ssid = config.getWifiSsid().toString();
                    }
                    password = config.getPassphrase();
                } else if (Build.VERSION.SDK_INT >= 30) {
                    SoftApConfiguration config = reservation.getSoftApConfiguration();
                    ssid = config.getSsid();
                    password = config.getPassphrase();
                } else {
                    WifiConfiguration config = reservation.getWifiConfiguration();
                    if (config != null) {
                        ssid = config.SSID;
                        password = config.preSharedKey;
                    } else {
                        ssid = null;
                        password = null;
                    }
                }
                // Both values pass through HotspotSession.unquote before resolveHotspot runs with
                // id and 0.
                hotspotOwner.p2pSsid = HotspotSession.unquote(ssid);
                hotspotOwner.p2pPassword = HotspotSession.unquote(password);
                hotspotOwner.resolveHotspot(this.id, 0);
        }
    }
}
