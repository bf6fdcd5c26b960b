/*
 * Mutable builder whose public flags all start false; build() checks that they agree with each
 * other and copies them into an OffloadSupport.
 */
package app.compat;

public final class OffloadSupportBuilder
{
    public boolean formatSupported;
    public boolean gaplessSupported;
    public boolean spatializationSupported;

    public OffloadSupportBuilder() {
        formatSupported = false;
        gaplessSupported = false;
        spatializationSupported = false;
    }

    public OffloadSupport build() {
        // Gapless or spatialization support needs format support; setting only gaplessSupported
        // makes build() throw IllegalStateException.
        if (!formatSupported && (gaplessSupported || spatializationSupported)) {
            throw new IllegalStateException(
                    "Secondary offload attribute fields are true but primary isFormatSupported is false");
        }
        return new OffloadSupport(this);
    }
}
