// Stand-in for Media3's androidx.media3.common.MimeTypes (minified r.l0_2; library not served): only the members callers use.
package r;

public final class l0_2 {
    /** normalizeMimeType: the two legacy audio aliases only */
    public static String n(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        // Media3 also maps audio/x-flac to audio/flac, which this switch leaves unchanged.
        switch (mimeType) {
            case "audio/mp3": return "audio/mpeg";
            case "audio/x-wav": return "audio/wav";
            default: return mimeType;
        }
    }
}
