// Stand-in for Media3's DefaultTrackSelector.Parameters.Builder (minified l0.j; library not served): only the members callers use.
package l0;

public final class j {
    private final k_2 built = new k_2();

    /**
     * Copies only the overrides, disabled types, text language and video limits from initial;
     * Media3's builder carries over every parameter.
     */
    public j(r.e1_2 initial) {
        built.v.putAll(initial.v);
        built.w.addAll(initial.w);
        built.preferredTextLanguage = initial.preferredTextLanguage;
        built.maxVideoWidth = initial.maxVideoWidth;
        built.maxVideoHeight = initial.maxVideoHeight;
        built.maxVideoBitrate = initial.maxVideoBitrate;
    }

    /** clearOverrides */
    public j j() {
        built.v.clear();
        return this;
    }

    /** setPreferredTextLanguage */
    public j l(String language) {
        // Stores the language as given; Media3 normalizes the code into a one-item preferred list,
        // empty for null.
        built.preferredTextLanguage = language;
        return this;
    }

    /** setTrackTypeDisabled */
    public j o(int trackType, boolean disabled) {
        if (disabled) {
            built.w.add(trackType);
        } else {
            built.w.remove(trackType);
        }
        return this;
    }

    /** clearVideoSizeConstraints */
    public j c() {
        built.maxVideoWidth = Integer.MAX_VALUE;
        built.maxVideoHeight = Integer.MAX_VALUE;
        return this;
    }

    /** setMaxVideoBitrate */
    public j g(int bitrate) {
        built.maxVideoBitrate = bitrate;
        return this;
    }

    /** setMaxVideoSize */
    public j h(int width, int height) {
        built.maxVideoWidth = width;
        built.maxVideoHeight = height;
        return this;
    }

    /** clearOverridesOfType */
    public j b(int trackType) {
        built.v.keySet().removeIf(group -> group.c == trackType);
        return this;
    }

    /** setOverrideForType */
    public j i(r.b1_2 override) {
        b(override.a.c);
        built.v.put(override.a, override);
        return this;
    }

    /** build */
    public k_2 a() {
        k_2 copy = new k_2();
        j builder = new j(built);
        copy.v.putAll(builder.built.v);
        copy.w.addAll(builder.built.w);
        copy.preferredTextLanguage = built.preferredTextLanguage;
        copy.maxVideoWidth = built.maxVideoWidth;
        copy.maxVideoHeight = built.maxVideoHeight;
        copy.maxVideoBitrate = built.maxVideoBitrate;
        return copy;
    }
}
