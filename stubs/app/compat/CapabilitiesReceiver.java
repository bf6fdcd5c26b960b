// Stand-in for Media3's AudioCapabilitiesReceiver (library not served; readable name in the first commit): only the members callers use.
package app.compat;

import android.content.Context;
import android.media.AudioDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public final class CapabilitiesReceiver {
    public final Context context;
    public r.e_2 attributes;
    public AudioDeviceInfo routedDevice;
    public ErrorCodeException capabilities;

    public CapabilitiesReceiver(Context context) {
        this.context = context;
    }

    public List connectedDevices() {
        return new ArrayList();
    }

    public void onCapabilitiesChanged(ErrorCodeException capabilities) {
        // Stores only; the library notifies its listener when capabilities change.
        this.capabilities = capabilities;
    }
}
