/*
 * Static one-line wrappers that construct or configure platform objects: window insets, audio
 * attributes and tracks, surface transactions and codec performance points. Each call forwards
 * straight to the platform API, so it has the same API-level requirement and throws the same
 * exceptions as the method it wraps.
 */
package app.compat;

import android.graphics.Insets;
import android.media.AudioAttributes;
import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.view.SurfaceControl;
import android.view.WindowInsets;

/** Wrappers around newer platform builder and factory APIs. */
public abstract class BuilderHelpers {

    /**
     * Each call returns a fresh builder, so insets set on one builder do not carry over to
     * another.
     */
    public static WindowInsets.Builder newWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static void setSystemWindowInsets(WindowInsets.Builder builder, Insets systemWindowsInsets) {
        builder.setSystemWindowInsets(systemWindowsInsets);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets stableInsets) {
        builder.setStableInsets(stableInsets);
    }

    /**
     * Always passes true, so this helper can only mute haptic channels and never unmute them.
     */
    public static void setHapticChannelsMuted(AudioAttributes.Builder builder) { builder.setHapticChannelsMuted(true); }

    public static SurfaceControl.Transaction newSurfaceTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint createDefaultPerformancePoint() {
        // Fixed at 1280 by 720 at 60 frames per second; createPerformancePoint covers any other
        // size or rate.
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(1280, 720, 60);
    }

    public static MediaCodecInfo.VideoCapabilities.PerformancePoint createPerformancePoint(
        int width, int height, int frameRate) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(width, height, frameRate);
    }

    public static void setOffloadedPlayback(
        AudioTrack.Builder audioTrackBuilder,
        boolean offloadedPlayback) {
        audioTrackBuilder.setOffloadedPlayback(offloadedPlayback);
    }

    public static void doNothing() {
    }
}
