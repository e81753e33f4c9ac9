/*
 * Draws a radar face sized to the smaller side of the view: four evenly spaced rings, a cross
 * through the centre and, while scanning, a fading wedge whose leading edge sits at angle.
 * startScan starts a loop on the view's message queue that turns angle a few degrees every 30 ms
 * and redraws, and stopScan ends it and redraws without the beam. The loop is dropped when the
 * view leaves the window and resumes on reattach if scanning is still set.
 */
package com.alrinex.fileexplorer.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * A radar screen for the nearby-device search: rings around the centre and a beam that turns
 * while a scan runs. Found devices are placed over it by the dialog that holds it.
 */
public class RadarView extends View {

    /** setDirection value for a beam turning clockwise; any negative value turns it the other way. */
    public static final int CLOCKWISE = 1;

    private static final long FRAME_DELAY = 30;
    private static final int DEGREES_PER_FRAME = 3;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint beamPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int direction = CLOCKWISE;
    private int angle;
    private boolean scanning;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!scanning) {
                return;
            }
            // Adding 360 before the modulo keeps angle in 0..359 when turning backwards: at 1 with
            // a negative direction, (1 - 3 + 360) % 360 = 358.
            angle = (angle + (direction < 0 ? -DEGREES_PER_FRAME : DEGREES_PER_FRAME) + 360) % 360;
            invalidate();
            postDelayed(this, FRAME_DELAY);
        }
    };

    public RadarView(Context context) {
        this(context, null);
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2f);
        ringPaint.setColor(Color.argb(128, 255, 255, 255));
        beamPaint.setStyle(Paint.Style.FILL);
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void startScan() {
        // Without this guard a second call would post a second loop and double the turning speed.
        if (scanning) {
            return;
        }
        scanning = true;
        post(frame);
    }

    public void stopScan() {
        scanning = false;
        removeCallbacks(frame);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scanning) {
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
        // Subtracting the stroke width keeps the outer ring inside the view: a 200 by 300 view
        // gives radius 98 and rings at 24.5, 49, 73.5 and 98.
        float radius = Math.min(cx, cy) - ringPaint.getStrokeWidth();
        if (radius <= 0) {
            return;
        }
        for (int i = 1; i <= 4; i++) {
            canvas.drawCircle(cx, cy, radius * i / 4f, ringPaint);
        }
        canvas.drawLine(cx - radius, cy, cx + radius, cy, ringPaint);
        canvas.drawLine(cx, cy - radius, cx, cy + radius, ringPaint);

        if (scanning) {
            // a fading wedge behind the beam
            beamPaint.setShader(new SweepGradient(cx, cy,
                    new int[]{Color.TRANSPARENT, Color.argb(160, 255, 255, 255)},
                    new float[]{0.75f, 1f}));
            canvas.save();
            canvas.rotate(angle, cx, cy);
            if (direction < 0) {
                // The gradient brightens toward its 360-degree end, so the wedge trails a
                // clockwise beam; mirroring it vertically puts the fade on the other side for a
                // beam turning backwards.
                canvas.scale(1f, -1f, cx, cy);
            }
            canvas.drawCircle(cx, cy, radius, beamPaint);
            canvas.restore();
        }
    }
}
