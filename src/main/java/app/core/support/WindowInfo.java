/*
 * Holds a window's fixed start, end and duration times plus its mutable position, end-of-stream
 * flag, index, pending time and l1.e_2 buffer; -9223372036854775807L marks a time as unset, as in
 * UNSET.
 */
package app.core.support;

public final class WindowInfo {

	/** Instance with every time unset. */
	public static final WindowInfo UNSET =
			new WindowInfo(
					/* startUs= */ -9223372036854775807L,
					/* endUs= */ -9223372036854775807L,
					/* durationUs= */ -9223372036854775807L,
					/* positionUs= */ -9223372036854775807L,
					0);

	public final long startUs;

	public final long endUs;

	public final long durationUs;

	public long positionUs;

	public boolean isEndOfStream;

	public int index;

	public long pendingUs;

	public final l1.e_2 buffer;

	public WindowInfo(long startUs, long endUs, long durationUs, long positionUs, int index) {
		this.startUs = startUs;
		this.endUs = endUs;
		this.durationUs = durationUs;
		this.positionUs = positionUs;
		this.index = index;
		buffer = new l1.e_2();
		// pendingUs always starts unset, whatever the arguments.
		pendingUs = -9223372036854775807L;
	}
}
