/*
 * Draws the animated sky: a vertical gradient for the local hour, cross-faded when the ink mode
 * flips, with four radial cloud masks drifting over it. All work happens in onDraw. It reuses the
 * gradient within a wall-clock minute and then schedules its own next redraw: every animation
 * frame during a fade, every 50ms while drifting, otherwise once at the next minute. Visibility
 * callbacks call wake, which forces a rebuild and restarts the 20-second drift window.
 */
package net.dorranex.android.ui.mesh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import java.util.Calendar;

/**
 * The sky background: a vertical three-stop gradient following the hour table,
 * with cloud masks drifting across. Cloud drift costs nothing while idle: no
 * frame callback runs 20 s or more after the view became visible.
 */
public final class SkyView extends View {

    /** Cloud frame interval (~20 fps). */
    private static final long DRIFT_FRAME_MS = 50L;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix cloudMatrix = new Matrix();
    private final RadialGradient cloud = new RadialGradient(
            0f, 0f, 1f,
            new int[]{0x88FFFFFF, 0x38FFFFFF, 0x00FFFFFF},
            new float[]{0f, 0.45f, 1f},
            Shader.TileMode.CLAMP);

    /**
     * Holds the current gradient; previousSky below is non-null only while a fade is running.
     */
    private LinearGradient sky;
    private LinearGradient previousSky;
    private long fadeStart;
    /**
     * Wall-clock minute the gradient was built for; -1 never matches, which forces a rebuild.
     */
    private long skyMinute = -1;
    private int cloudAlpha = SkyPalette.CLOUD_ALPHA_DARK_INK;
    private boolean lightInk;

    /**
     * Accumulated drift time in seconds. It advances only while drifting, so the clouds resume
     * where they stopped.
     */
    private float cloudSeconds;
    private long lastFrame;
    private long visibleSince;
    private boolean motionEnabled = true;

    public SkyView(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        lastFrame = SystemClock.uptimeMillis();
        visibleSince = lastFrame;
    }

    /** Rebuild the gradient when the local minute changes; a changed adaptive mode starts a fade. */
    private void updateSky(long now) {
        long minute = System.currentTimeMillis() / 60_000L;
        // Rebuilds on the first draw, after a resize cleared sky, after wake, or when the minute
        // changes.
        if (sky != null && skyMinute == minute) return;
        skyMinute = minute;
        motionEnabled = MeshTheme.motion(getContext());
        float hour = SkyPalette.localHour(Calendar.getInstance());
        boolean light = SkyPalette.usesLightInk(hour);
        LinearGradient old = sky;
        // Only an ink flip after an earlier gradient counts, so the first build and builds after a
        // resize never fade; with motion off the new gradient replaces the old at once.
        boolean changed = old != null && light != lightInk;
        lightInk = light;
        cloudAlpha = SkyPalette.cloudAlpha(hour);
        int[] stops = SkyPalette.colors(hour);
        // The height is at least 1 so the gradient's end points never coincide before layout.
        sky = new LinearGradient(0, 0, 0, Math.max(1, getHeight()), stops, SkyPalette.STOPS,
                Shader.TileMode.CLAMP);
        if (changed && motionEnabled) {
            previousSky = old;
            fadeStart = now;
        }
    }

    /** Re-derive the sky and resume drifting after any return from background. */
    private void wake() {
        lastFrame = SystemClock.uptimeMillis();
        visibleSince = lastFrame;
        skyMinute = -1;  // force a gradient rebuild
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Both gradients were sized for the old height, so both are dropped and rebuilt on the
        // next draw, without a fade.
        sky = null;
        previousSky = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        updateSky(now);
        float w = getWidth(), h = getHeight();

        paint.setShader(sky);
        paint.setAlpha(255);
        // The old sky is painted opaque, then the new one at rising alpha; 400ms into the 800ms
        // fade that alpha is 128.
        if (previousSky != null) {
            int fade = SkyPalette.fadeAlpha(motionEnabled, now - fadeStart);
            if (fade >= 255) {
                previousSky = null;
            } else {
                paint.setShader(previousSky);
                canvas.drawRect(0, 0, w, h, paint);
                paint.setShader(sky);
                paint.setAlpha(fade);
            }
        }
        canvas.drawRect(0, 0, w, h, paint);

        boolean drifting = SkyPalette.isDrifting(motionEnabled, now - visibleSince);
        if (drifting) {
            // Each frame gap counts as at most 100ms, so a long pause cannot make the clouds jump.
            cloudSeconds += Math.min(now - lastFrame, 100) / 1000f;
        }
        lastFrame = now;

        // Four offset cloud masks with a ±4.5% vertical sway.
        paint.setShader(cloud);
        paint.setAlpha(cloudAlpha);
        // The unit radial gradient is scaled to 65–80% of the width and 16% of the height,
        // centered near 0.26, 0.45, 0.64 and 0.83 of the height.
        for (int i = 0; i < 4; i++) {
            float vertical = 0.26f + i * 0.19f
                    + 0.045f * (float) Math.sin(cloudSeconds / (37f + i * 11f) + i);
            cloudMatrix.setScale((0.65f + i * 0.05f) * w, 0.16f * h);
            // The horizontal phase cycles from 0 to 1 and maps to -0.4w through 1.4w, so each
            // cloud enters and leaves off-screen.
            cloudMatrix.postTranslate(
                    ((cloudSeconds / (85f + i * 27.13f) + i * 0.297f) % 1f * 1.8f - 0.4f) * w,
                    vertical * h);
            cloud.setLocalMatrix(cloudMatrix);
            canvas.drawRect(0, 0, w, h, paint);
        }

        // Nothing is scheduled while the view is hidden; wake restarts the loop when it returns.
        if (isShown() && getWindowVisibility() == VISIBLE) {
            if (previousSky != null) {
                postInvalidateOnAnimation();
            } else if (drifting) {
                postInvalidateDelayed(DRIFT_FRAME_MS);
            } else {
                // One wake-up aligned to the next wall-clock minute.
                long into = System.currentTimeMillis() % 60_000L;
                // Fires 50ms past the next minute boundary; 15s into a minute, the delay is
                // 45050ms.
                postInvalidateDelayed(60_050L - into);
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) wake();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) wake();
    }
}
