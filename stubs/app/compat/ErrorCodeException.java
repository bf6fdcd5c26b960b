// Stand-in for Media3's AudioCapabilities (library not served; readable name in the first commit): only the members callers use.
package app.compat;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class ErrorCodeException {
    public static final ErrorCodeException DEFAULT = new ErrorCodeException();
    public static final ImmutableList defaultDevices = ImmutableList.of();

    /** getCapabilities(context, intent, attributes, routedDevice): the stand-in always has the default. */
    public static ErrorCodeException fromBroadcast(Context context, Intent intent, r.e_2 attributes,
            AudioDeviceInfo routedDevice, List devices) {
        // All arguments are ignored; the library derives capabilities from the intent and devices.
        return DEFAULT;
    }
}
