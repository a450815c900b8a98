package com.garbetro.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * SwipeRefreshLayout that leaves horizontal gestures (photo pagers in the rows) to its children.
 */
public class LPSwipeRefreshLayout extends SwipeRefreshLayout {

    private final int touchSlop;
    private float startX;
    private float startY;
    private boolean horizontalGesture;

    public LPSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public LPSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = ev.getX();
                startY = ev.getY();
                horizontalGesture = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - startX);
                if (!horizontalGesture && dx > touchSlop && dx > Math.abs(ev.getY() - startY)) {
                    horizontalGesture = true;
                }
                break;
        }
        if (horizontalGesture || LPViewPager.isDragged) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
