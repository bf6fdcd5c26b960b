package f0;

import java.util.Map;
import java.util.Set;

import app.ui.HttpMediaSource;

/**
 * The player's data-source factory (kind 7): every load gets an HttpMediaSource with the stream's
 * request headers and the extra urls (subtitles) it may fetch.
 */
public final class s_2 implements w.g_2 {
    public final Map headers;
    public final Set extraUrls;
    public final int kind;

    public s_2(Map headers, Set extraUrls, int kind) {
        this.headers = headers;
        this.extraUrls = extraUrls;
        this.kind = kind;
    }

    @Override
    public w.h_2 t() {
        return new HttpMediaSource(headers, extraUrls);
    }
}
