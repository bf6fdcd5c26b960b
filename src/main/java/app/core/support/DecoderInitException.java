/*
 * Exception for a decoder that failed to start, carrying the cause, the format's mime string, a
 * recoverable flag, optional codec info and a diagnostic key. The format-based constructor builds
 * the message and key from the error code and passes them to the general constructor, which stores
 * every field.
 */
package app.core.support;

/** Thrown when a decoder fails to initialize. */
public final class DecoderInitException extends Exception {

	public final String diagnosticInfo;

	public final String diagnosticKey;

	public final r_2 codecInfo;

	public final boolean recoverable;

	public DecoderInitException(
			r.s_2 format, y_2 cause, boolean recoverable, int errorCode) {
		// Error code -5 gives a key ending in "neg_5" and 3 gives one ending in "3"; codec info is
		// always null on this path.
		this(
				"Decoder init failed: [" + errorCode + "], " + format,
				cause,
				format.p,
				recoverable,
				/* codecInfo= */ null,
				"androidx.media3.exoplayer.mediacodec.MediaCodecRenderer_"
				+ (errorCode < 0 ? "neg_" : "")
				+ Math.abs(errorCode));
	}

        public DecoderInitException(
                        String message,
                        Throwable cause,
                        String mimeType,
                        boolean recoverable,
                        r_2 codecInfo,
                        String diagnosticKey) {
                super(message, cause);
                // diagnosticInfo receives the mimeType argument, which the format-based
                // constructor takes from format.p.
                this.diagnosticInfo = mimeType;
                this.recoverable = recoverable;
                this.codecInfo = codecInfo;
                this.diagnosticKey = diagnosticKey;
        }
}
