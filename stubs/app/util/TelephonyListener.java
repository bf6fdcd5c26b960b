// Stand-in for Media3's NetworkTypeObserver's API 31 display-info callback (library not served; readable name in the first commit): only the members callers use.
package app.util;

import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;

public final class TelephonyListener extends TelephonyCallback implements TelephonyCallback.DisplayInfoListener {
    public final NetworkTypeObserver observer;

    public TelephonyListener(NetworkTypeObserver observer) {
        this.observer = observer;
    }

    @Override
    public void onDisplayInfoChanged(TelephonyDisplayInfo info) {
        int override = info.getOverrideNetworkType();
        // 5G NSA overrides report 10, the rest keep the LTE type 5.
        observer.updateType(override == 3 || override == 4 || override == 5 ? 10 : 5);
    }
}
