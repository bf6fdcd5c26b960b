/*
 * Static wrappers that forward to newer platform APIs for surface transactions, blur effects,
 * media-metrics track-change events and package-installer sessions. Some of these fix an argument
 * to a constant.
 */
package app.compat;

import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.media.metrics.TrackChangeEvent;
import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;
import android.content.pm.PackageInstaller;

/** Thin wrappers around newer platform APIs. */
public abstract class PlatformApiHelpers {

    public static void applyTransactionOnDraw(
        AttachedSurfaceControl attachedSurfaceControl, SurfaceControl.Transaction t) {
        attachedSurfaceControl.applyTransactionOnDraw(t);
    }

    public static RenderEffect createBlur(float radiusX, float radiusY) {
        // CLAMP repeats the edge pixels beyond the bounds, so the blur does not fade toward
        // transparency at the edges.
        return RenderEffect.createBlurEffect(radiusX, radiusY, Shader.TileMode.CLAMP);
    }

    public static void setFrameRate(TrackChangeEvent.Builder trackChangeEventBuilder, float frameRate) {
        trackChangeEventBuilder.setVideoFrameRate(frameRate);
    }

    public static void requireUserAction(PackageInstaller.SessionParams sessionParams) {
        // Always sets USER_ACTION_NOT_REQUIRED on the session params.
        sessionParams.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }

    public static TrackChangeEvent.Builder newTrackChangeBuilder(
        int trackType) {
        TrackChangeEvent.Builder builder = new TrackChangeEvent.Builder(trackType);
        return builder;
    }

    /**
     * Always marks the track state as TRACK_STATE_OFF.
     */
    public static void setTrackStateDefault(TrackChangeEvent.Builder builder) { builder.setTrackState(TrackChangeEvent.TRACK_STATE_OFF); }
}
