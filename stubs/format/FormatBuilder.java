// Stand-in for Media3's Format.Builder (library not served); builds the r.s_2 Format stand-in.
package format;

public final class FormatBuilder {
    public String id;
    public String sampleMimeType;

    /**
     * Only id and sampleMimeType reach the built format; Media3's builder carries every field it
     * was given.
     */
    public r.s_2 build() {
        r.s_2 format = new r.s_2();
        format.id = id;
        format.p = sampleMimeType;
        return format;
    }
}
