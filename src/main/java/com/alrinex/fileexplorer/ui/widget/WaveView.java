/*
 * Draws expanding circles: while running, a loop on the view's message queue wakes every 30 ms,
 * appends the current time to waves once speed milliseconds have passed since the last one, and
 * redraws. onDraw turns each stored start time into a radius and an alpha from its age, and drops
 * waves older than duration. Both run on the UI thread; stop clears the list, and the loop is
 * dropped while the view is detached.
 */
package com.alrinex.fileexplorer.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Circles that grow from the centre and fade out, one after another, while this device waits to
 * receive files.
 */
public class WaveView extends View {

    private static final long FRAME_DELAY = 30;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Long> waves = new ArrayList<>();
    private long duration = 2000;
    /** A new wave starts every so many milliseconds. */
    private long speed = 800;
    private long lastWaveTime;
    private Interpolator interpolator = new LinearInterpolator();
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            long now = System.currentTimeMillis();
            if (now - lastWaveTime >= speed) {
                waves.add(now);
                lastWaveTime = now;
            }
            invalidate();
            postDelayed(this, FRAME_DELAY);
        }
    };

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }

    /** How long one wave takes to reach the edge, in milliseconds. */
    public void setDuration(long duration) {
        this.duration = duration;
        // Spaces new waves a quarter of the duration apart, so about four show at once: 2000 gives
        // 500, and max keeps the gap at least 1 ms for durations under 4.
        this.speed = Math.max(1, duration / 4);
    }

    public void setStyle(Paint.Style style) {
        paint.setStyle(style);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        // A zero start time makes the first frame add a wave at once.
        lastWaveTime = 0;
        post(frame);
    }

    public void stop() {
        running = false;
        removeCallbacks(frame);
        waves.clear();
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (running) {
            removeCallbacks(frame);
            post(frame);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float maxRadius = Math.min(cx, cy);
        if (maxRadius <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        int baseAlpha = Color.alpha(paint.getColor());
        for (Iterator<Long> it = waves.iterator(); it.hasNext(); ) {
            long elapsed = now - it.next();
            if (elapsed > duration) {
                it.remove();
                continue;
            }
            // Example with duration 2000, a linear interpolator and an opaque colour: at 500 ms
            // fraction is 0.25, so the circle has a quarter of the full radius and alpha 191.
            float fraction = interpolator.getInterpolation((float) elapsed / duration);
            int alpha = (int) (baseAlpha * (1f - fraction));
            int color = paint.getColor();
            paint.setAlpha(alpha);
            canvas.drawCircle(cx, cy, maxRadius * fraction, paint);
            // Restoring the colour undoes setAlpha, so each wave fades from the original alpha
            // instead of from the previous wave's.
            paint.setColor(color);
        }
    }
}
