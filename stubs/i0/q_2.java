// Stand-in for Media3's DefaultMediaSourceFactory (minified i0.q_2; library not served): builds media
// sources that only carry their media item.
package i0;

public final class q_2 {
    public final w.g_2 dataSourceFactory;
    public final r0.r_2 extractorsFactory;
    /** subtitle parser factory */
    public track.CodePointAppender c;
    public Object loadErrorPolicy;
    public Object drmProvider;

    public q_2(w.g_2 dataSourceFactory, r0.r_2 extractorsFactory) {
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
    }

    /** setLoadErrorHandlingPolicy */
    public q_2 i(Object policy) {
        this.loadErrorPolicy = policy;
        return this;
    }

    /** setDrmSessionManagerProvider */
    public q_2 h(Object provider) {
        this.drmProvider = provider;
        return this;
    }

    /** createMediaSource */
    public a_2 e(r.f0_2 mediaItem) {
        // Ignores the data source, extractors, error policy and DRM set above; Media3's factory
        // uses them to build a playable source.
        return new a_2(mediaItem);
    }
}
