// Stand-in for Media3's DecoderReuseEvaluation (library not served; readable name in the first commit): only the members callers use.
package app.player;

public final class ListenerToken {
}
