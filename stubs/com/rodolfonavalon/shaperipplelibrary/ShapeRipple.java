// Stand-in for ShapeRippleLibrary's ShapeRipple: a view drawing ripples of a shape that grow from its centre
// and fade out, one at a time or several in a row.
package com.rodolfonavalon.shaperipplelibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.rodolfonavalon.shaperipplelibrary.model.BaseShape;
import com.rodolfonavalon.shaperipplelibrary.model.Circle;

public class ShapeRipple extends View {

    private static final long DURATION = 1500;
    private static final int RIPPLE_COUNT = 3;
    private static final int RIPPLE_COLOR = Color.parseColor("#FFF44336");

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final long mStart = SystemClock.uptimeMillis();
    private BaseShape mShape = new Circle();
    private boolean mSingleRipple;

    public ShapeRipple(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setRippleShape(BaseShape shape) {
        mShape = shape;
        invalidate();
    }

    public void setEnableSingleRipple(boolean singleRipple) {
        mSingleRipple = singleRipple;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        long elapsed = SystemClock.uptimeMillis() - mStart;
        int count = mSingleRipple ? 1 : RIPPLE_COUNT;
        for (int i = 0; i < count; i++) {
            float fraction = ((elapsed + i * DURATION / count) % DURATION) / (float) DURATION;
            mPaint.setColor(RIPPLE_COLOR);
            mPaint.setAlpha((int) (255 * (1f - fraction)));
            mShape.draw(canvas, getWidth() / 2, getHeight() / 2, maxRadius * fraction, mPaint);
        }
        postInvalidateOnAnimation();
    }
}
