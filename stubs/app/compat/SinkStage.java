// Stand-in for Media3's DefaultAudioSink.Builder's processor-chain provider (library not served; readable name in the first commit): only the members callers use.
package app.compat;

public final class SinkStage {
}
