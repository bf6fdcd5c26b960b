// Stand-in for Media3's PlayerView (media3-ui; library not served; readable name in the first commit):
// a FrameLayout that holds its player, resize mode and a subtitle layer. It renders no video and
// draws no cue: it only keeps what the app sets.
package app.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import app.video.SubtitleStyle;

public class VideoPlayerView extends FrameLayout {
    /** Stand-in for Media3's SubtitleView: keeps its style and the current cues. */
    public static class SubtitleLayer extends View {
        public boolean applyEmbeddedStyles = true;
        public boolean applyEmbeddedFontSizes = true;
        /**
         * Starts at 0, unlike Media3's SubtitleView, which starts at its default text size
         * fraction.
         */
        public float fractionalTextSize;
        /**
         * Starts at 0, unlike Media3's SubtitleView, which starts at its default bottom padding
         * fraction.
         */
        public float bottomPaddingFraction;
        /**
         * Starts as null, unlike Media3's SubtitleView, which starts with
         * CaptionStyleCompat.DEFAULT.
         */
        public SubtitleStyle style;
        public List cues = new ArrayList();

        public SubtitleLayer(Context context) {
            super(context);
        }

        public void setApplyEmbeddedStyles(boolean apply) {
            this.applyEmbeddedStyles = apply;
        }

        public void setApplyEmbeddedFontSizes(boolean apply) {
            this.applyEmbeddedFontSizes = apply;
        }

        public void setFractionalTextSize(float fraction) {
            this.fractionalTextSize = fraction;
        }

        public void setStyle(SubtitleStyle style) {
            this.style = style;
        }

        public void setBottomPaddingFraction(float fraction) {
            this.bottomPaddingFraction = fraction;
        }

        public void setCues(List cues) {
            this.cues = cues == null ? new ArrayList() : cues;
        }
    }

    public final SubtitleLayer subtitleView;
    public y.w_2 player;
    public Bitmap artwork;
    public boolean useController = true;
    public int showBuffering;
    public int shutterColor;
    public boolean keepContentOnPlayerReset;
    public int resizeMode;

    public VideoPlayerView(Context context) {
        super(context);
        subtitleView = new SubtitleLayer(context);
        addView(subtitleView, new FrameLayout.LayoutParams(-1, -1));
    }

    public static void onArtworkLoaded(VideoPlayerView view, Bitmap bitmap) {
        view.artwork = bitmap;
    }

    public void setPlayer(y.w_2 player) {
        // Only stores the player; Media3's PlayerView also registers its listener and video output
        // on it.
        this.player = player;
    }

    public SubtitleLayer getSubtitleView() {
        return subtitleView;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
    }

    public void setShowBuffering(int showBuffering) {
        this.showBuffering = showBuffering;
    }

    public void setShutterBackgroundColor(int color) {
        this.shutterColor = color;
    }

    public void setKeepContentOnPlayerReset(boolean keep) {
        this.keepContentOnPlayerReset = keep;
    }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
    }
}
