/*
 * Reparents the window's content under this layout and watches touches for a rightward drag that
 * starts at the left edge.
 */
package com.dortevex.life.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Wraps an activity's window content; a swipe from the left edge across a third of the width
 * finishes the activity.
 */
public class SwipeBackLayout extends FrameLayout {

    private Activity mActivity;
    private float mDownX;
    private boolean mFromEdge;

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Moves the decor's first child into this layout and adds this layout to the decor, so later
     * touches on the content pass through here first. mActivity, which onTouchEvent finishes, is
     * set only by this call.
     */
    public void attachToActivity(Activity activity) {
        mActivity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content);
        decor.addView(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            // The edge is the left tenth of the width. On a view 1080 pixels wide, a press below x
            // 108 counts, and the activity finishes after a drag of more than 360.
            mFromEdge = mDownX < getWidth() / 10f;
        }
        // Only move events of an edge drag are taken from the children; taps and drags that start
        // elsewhere still reach them.
        return mFromEdge && ev.getAction() == MotionEvent.ACTION_MOVE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP && mFromEdge && ev.getX() - mDownX > getWidth() / 3f) {
            mActivity.finish();
        }
        // Returning true for an edge drag keeps the later events, the up included, coming to this
        // method.
        return mFromEdge;
    }
}
