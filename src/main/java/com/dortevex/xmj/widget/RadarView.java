/*
 * Draws a ring that fits the smaller side of the view and, while running, a radius line whose
 * angle advances 0.1 radian per frame. start, stop and the drop setters only change a flag and
 * invalidate. onDraw itself keeps the animation going by scheduling another redraw 50 ms later
 * while running.
 */
package com.dortevex.xmj.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The find screen's radar: a circle whose sweep turns while it is started, with a drop in the
 * middle while the device is heard.
 */
public class RadarView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mRunning;
    private boolean mRaindrop;
    private float mAngle;

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        mRunning = true;
        invalidate();
    }

    public void stop() {
        mRunning = false;
        invalidate();
    }

    public void hasRaindrop(boolean raindrop) {
        mRaindrop = raindrop;
        invalidate();
    }

    public void removeRaindrop() {
        mRaindrop = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is half the smaller side: a 300 by 200 view gives 100, and the ring is drawn
        // at 99 so the stroke stays inside the view.
        float radius = Math.min(cx, cy);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.rgb(0x3e, 0x95, 0xea));
        canvas.drawCircle(cx, cy, radius - 1, mPaint);
        if (mRunning) {
            canvas.drawLine(cx, cy, cx + radius * (float) Math.cos(mAngle), cy + radius * (float) Math.sin(mAngle), mPaint);
            mAngle += 0.1f;
            // This gives about 20 frames per second. Once stop clears mRunning, the next draw
            // schedules nothing and the line stays still.
            postInvalidateDelayed(50);
        }
        if (mRaindrop) {
            // Switches the shared paint to fill for the drop; the next draw sets stroke again
            // before the ring.
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, radius / 5, mPaint);
        }
    }
}
