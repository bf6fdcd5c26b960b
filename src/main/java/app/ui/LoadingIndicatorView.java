/*
 * Draws the indicator each frame in onDraw from a handful of fields: state chooses the ring layer,
 * ringColorFrom/To and ringAltColorFrom/To are blended by the time elapsed since animStartTime,
 * and scale shrinks every dimension for small views. Gradient shaders are cached with the geometry
 * and colors they were built for, and they are rebuilt only when one of those changes. onDraw
 * schedules its own next redraw at a rate set by state, so the animation runs only while the view
 * is shown and system animators are enabled.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.view.View;

import net.calnorix.geny.MainActivity;

/**
 * Animated indicator: a soft glow, a faint ring and a gradient disc with a white
 * glyph. States: 0 = idle (slow pulse), 1 = loading (spinning arc),
 * 2 = error (solid ring with expanding rings around it).
 */
public final class LoadingIndicatorView extends View {
    public final Theme theme;
    /**
     * One Paint is reused for every layer and changed in place as drawing proceeds.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF arcBounds = new RectF();
    public final Matrix sweepMatrix = new Matrix();
    /**
     * These are cached shaders; onDraw rebuilds each one only when the center, radius or colors
     * recorded in the matching last* fields differ.
     */
    public RadialGradient glowShader;
    public LinearGradient ringShader;
    public LinearGradient highlightShader;
    public float lastGlowX, lastGlowY, lastGlowRadius;
    public int lastGlowColor;
    public float lastRingX, lastRingY, lastRingRadius;
    public int lastRingColorStart, lastLinearColorEnd;
    /**
     * Start and end colors of the current transition; onDraw blends each From toward its To over
     * 360 ms after animStartTime.
     */
    public int ringColorFrom, ringColorTo;
    public int ringAltColorFrom, ringAltColorTo;
    public float lastHighlightX, lastHighlightY, lastHighlightRadius;
    /**
     * Side of the square the view asks for when its width is unconstrained: 192 dp.
     */
    public int preferredSize;

    public int state = 0; // 0 idle, 1 loading, 2 error
    public int accentColor = -680437;
    /**
     * Start of the color transition, in SystemClock.uptimeMillis time, which onDraw compares
     * against.
     */
    public long animStartTime;
    /**
     * Holds 1 until the first draw; onDraw recomputes it at its start, and scaled reads it.
     */
    public float scale = 1f;

    public LoadingIndicatorView(MainActivity activity, Theme theme) {
        super(activity);
        this.theme = theme;
        preferredSize = theme.dp(192f);
        ringColorFrom = -7643914;
        ringColorTo = -7643914;
        ringAltColorFrom = -4160260;
        ringAltColorTo = -4160260;
    }

    @Override
    public final void onMeasure(int ws, int hs) {
        // Measures a square from the width spec alone: a preferredSize of 384 px under an AT_MOST
        // or EXACTLY width of 300 px gives 300x300, and the height spec is ignored.
        int w = preferredSize;
        if (MeasureSpec.getMode(ws) != MeasureSpec.UNSPECIFIED) {
            w = Math.min(w, MeasureSpec.getSize(ws));
        }
        setMeasuredDimension(w, w);
    }

    public final float scaled(float v) {
        // Turns a design size in dp into pixels and applies scale, so all layer sizes shrink
        // together.
        return v * scale * getResources().getDisplayMetrics().density;
    }

    @Override
    public final void onDraw(Canvas c) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float minDim = Math.min(getWidth(), getHeight());
        // The ratio of the smaller side to 192 dp, clamped to 0.3..1: a view 96 dp across gives
        // 0.5, so the 82 dp ring is drawn at 41 dp; below about 58 dp the drawing stops shrinking.
        scale = Math.max(0.3f, Math.min(1f, minDim / theme.dp(192f)));

        // When animators are disabled system-wide or the view is not shown, all motion freezes and
        // no further redraw is scheduled.
        boolean animEnabled = ValueAnimator.areAnimatorsEnabled() && isShown();
        long now = SystemClock.uptimeMillis();
        // Transition fraction over 360 ms, capped at 1: 180 ms after animStartTime gives 0.5,
        // which is fed to interpolateColor for both ring colors.
        float progress = Math.min(1.0f, (SystemClock.uptimeMillis() - animStartTime) / 360.0f);
        int currRingColor = UpdateHelper.interpolateColor(progress, ringColorFrom, ringColorTo);
        int currRingAltColor = UpdateHelper.interpolateColor(progress, ringAltColorFrom, ringAltColorTo);

        // This is 1 unless the idle animation runs; then sin(now/900) is mapped to 0..1, one cycle
        // lasting about 5.65 s.
        float idlePulse = state == 0 && animEnabled
                ? (float) (Math.sin(now / 900.0) * 0.5 + 0.5) : 1f;

        // ---- Layer 1: soft ground glow ----
        paint.setStyle(Paint.Style.FILL);
        float glowR = scaled(96);
        if (glowShader == null || cx != lastGlowX || cy != lastGlowY || glowR != lastGlowRadius || currRingColor != lastGlowColor) {
            glowShader = new RadialGradient(cx, cy, glowR,
                    new int[]{Theme.withAlpha(currRingColor, 255), Theme.withAlpha(currRingColor, 0)},
                    new float[]{0.55f, 1f}, Shader.TileMode.CLAMP);
            lastGlowX = cx;
            lastGlowY = cy;
            lastGlowRadius = glowR;
            lastGlowColor = currRingColor;
        }
        paint.setShader(glowShader);
        // Glow alpha is 90 in the error state and whenever the pulse is fixed at 1; otherwise it
        // swings between 60 and 90 with the pulse.
        paint.setAlpha(
                (int) (state == 2 ? 90 : 60 + idlePulse * 30));
        c.drawCircle(cx, cy, glowR, paint);
        paint.setShader(null);
        paint.setAlpha(255);

        // ---- Layer 2: expanding rings in the error state ----
        if (state == 2 && animEnabled) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(scaled(2));
            for (int i = 0; i < 2; i++) {
                // The two rings are offset by half the 2600 ms cycle: at now % 2600 = 650, ring 0
                // has phase 0.25 (radius 74.5 dp, alpha 112) and ring 1 has phase 0.75 (radius
                // 87.5 dp, alpha 37), and each ring grows while it fades out.
                float ph = ((now + i * 1300L) % 2600L) / 2600f;
                paint.setColor(Theme.withAlpha(currRingAltColor, (int) (150 * (1f - ph))));
                c.drawCircle(cx, cy, scaled(68 + ph * 26f), paint);
            }
        }

        // ---- Layer 3: faint base ring ----
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(scaled(4.0f));
        paint.setColor(Theme.withAlpha(currRingColor, theme.dark ? 70 : 50));
        c.drawCircle(cx, cy, scaled(82), paint);

        // ---- Layer 4: per-state ring accent ----
        if (state == 1) {
            // Loading: a gradient arc spinning around the circle.
            float base = animEnabled ? (now % 1100L) / 1100f * 360f : 0f;
            // The angle above makes one full turn every 1100 ms; this ramp runs from transparent
            // at 0 through the two colors at 0.55 and 0.75 of the sweep.
            int[] colors = new int[]{Theme.withAlpha(-4160260, 0), -7643914, -4160260};
            float[] stops = new float[]{0f, 0.55f, 0.75f};
            SweepGradient sg = new SweepGradient(cx, cy, colors, stops);
            Matrix matrix = sweepMatrix;
            // SweepGradient starts at the 3 o'clock position, so rotating by base - 90 makes the
            // color ramp turn together with the arc drawn below.
            matrix.setRotate(base - 90f, cx, cy);
            sg.setLocalMatrix(matrix);
            paint.setShader(sg);
            paint.setStrokeCap(Paint.Cap.ROUND);
            arcBounds.set(cx - scaled(82), cy - scaled(82),
                    cx + scaled(82), cy + scaled(82));

            // The arc covers 30° to 270° of the rotated gradient, so it fades in from its trailing
            // end and reaches the last color exactly at its leading end.
            c.drawArc(arcBounds, base - 90f + 30f, 240f, false, paint);
            paint.setShader(null);
        } else if (state == 2) {
            // Error: solid ring.
            paint.setColor(currRingAltColor);
            c.drawCircle(cx, cy, scaled(82), paint);
        }

        // ---- Layer 5: short pop while the colors transition ----
        float pop = 1f;
        if (progress < 1f) {
            // A sine bump over the transition: the disc grows by up to 5 %, so 64 dp becomes 67.2
            // dp at progress 0.5, and it returns to normal size at 1.
            pop = 1f + 0.05f * (float) Math.sin(progress * Math.PI);
        }
        float discR = scaled(64) * pop;
        paint.setStyle(Paint.Style.FILL);

        // ---- Center disc (gradient) ----

        if (ringShader == null || cx != lastRingX || cy != lastRingY || discR != lastRingRadius || currRingColor != lastRingColorStart || currRingAltColor != lastLinearColorEnd) {
            // While pop is active, discR changes every frame, so this shader is rebuilt on each
            // frame of the transition and stays cached afterwards.
            ringShader = new LinearGradient(cx - discR, cy - discR, cx + discR, cy + discR,
                    currRingAltColor, currRingColor, Shader.TileMode.CLAMP);
            lastRingX = cx;
            lastRingY = cy;
            lastRingRadius = discR;
            lastRingColorStart = currRingColor;
            lastLinearColorEnd = currRingAltColor;
        }
        paint.setShader(ringShader);
        c.drawCircle(cx, cy, discR, paint);
        paint.setShader(null);

        // glossy top highlight
        if (highlightShader == null || cx != lastHighlightX || cy != lastHighlightY || discR != lastHighlightRadius) {
            // White fading from alpha 0x33 at the disc's top edge to clear at its center; it
            // depends only on geometry, so color changes do not rebuild it.
            highlightShader = new LinearGradient(cx, cy - discR, cx, cy,
                    0x33FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
            lastHighlightX = cx;
            lastHighlightY = cy;
            lastHighlightRadius = discR;
        }
        paint.setShader(highlightShader);
        c.drawCircle(cx, cy, discR, paint);
        paint.setShader(null);

        // ---- White glyph: open arc with a vertical line ----
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(scaled(4.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(-1);
        // Reuses arcBounds from the loading arc; this box is 42 dp square and centered 2 dp below
        // the disc center.
        arcBounds.set(cx - scaled(21), cy - scaled(19),
                cx + scaled(21), cy + scaled(23));
        // Starting at -50° and sweeping 280° leaves an 80° gap centered on the top (270°), and the
        // vertical line below is drawn through that gap.
        c.drawArc(arcBounds, -50f, 280f, false, paint);
        // central line
        c.drawLine(cx, cy - scaled(27), cx, cy - scaled(2), paint);

        // Redraws on every animation frame while the colors transition or the loading arc spins,
        // about every 33 ms in the error state and every 50 ms when idle; nothing is scheduled
        // once animation is disabled or the view is not shown.
        if (animEnabled) {
            if (progress < 1f || state == 1) {
                postInvalidateOnAnimation();
            } else if (state == 2) {
                postInvalidateDelayed(33);
            } else if (state == 0) {
                postInvalidateDelayed(50);
            }
        }
    }
}
