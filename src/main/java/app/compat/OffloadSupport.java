/*
 * Immutable record of three offload flags, copied from an OffloadSupportBuilder, with value-based
 * equality and a hash that packs the flags into bits.
 */
package app.compat;

public final class OffloadSupport
{
    /**
     * Built from a fresh builder, so all three flags are false.
     */
    public static final OffloadSupport DEFAULT = new OffloadSupportBuilder().build();

    public final boolean formatSupported;
    public final boolean gaplessSupported;
    public final boolean spatializationSupported;

    public OffloadSupport(OffloadSupportBuilder builder) {
        this.formatSupported = builder.formatSupported;
        this.gaplessSupported = builder.gaplessSupported;
        this.spatializationSupported = builder.spatializationSupported;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null) {
            Class<?> other = obj.getClass();
            // Requires the exact same class, so only another OffloadSupport can be equal.
            if (OffloadSupport.class == other) {
                OffloadSupport offloadSupport = (OffloadSupport) obj;
                if (this.formatSupported == offloadSupport.formatSupported
                        && this.gaplessSupported == offloadSupport.gaplessSupported
                        && this.spatializationSupported == offloadSupport.spatializationSupported) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Packs the flags into bits, with format as 4, gapless as 2 and spatialization as 1;
        // format plus gapless gives 6, so each of the eight flag combinations gets a distinct
        // hash.
        return (this.formatSupported ? 1 : 0) * 4
                + (this.gaplessSupported ? 1 : 0) * 2
                + (this.spatializationSupported ? 1 : 0);
    }
}
