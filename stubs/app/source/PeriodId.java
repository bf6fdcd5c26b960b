// Stand-in for Media3's MediaSource.MediaPeriodId (library not served; readable name in the first commit): only the members callers use.
package app.source;

public final class PeriodId {
}
