// Stand-in for Media3's TimedValueQueue used by FrameRotationQueue (library not served).
package orientation;

public final class OrientationState {
}
