package com.garbetro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two-thumb seek bar selecting a range [min, max] of a number type between two absolute bounds.
 */
public class RangeSeekBar<T extends Number> extends View {

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }

    private static final int ACTIVE_COLOR = 0xFF005ADE;
    private static final int INACTIVE_COLOR = 0xFFCCCCCC;

    private final T absoluteMinValue; // gives the number type of the values
    private final double absMin, absMax;
    private final Drawable thumb, thumbPressed;
    private final int thumbWidth, thumbHeight;
    private final float lineHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF line = new RectF();

    private double normalizedMin = 0d, normalizedMax = 1d;
    private Boolean draggingMin; // null: no thumb pressed
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context, int thumbResId, int thumbPressedResId) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        absMin = absoluteMinValue.doubleValue();
        absMax = absoluteMaxValue.doubleValue();
        thumb = ContextCompat.getDrawable(context, thumbResId);
        thumbPressed = ContextCompat.getDrawable(context, thumbPressedResId);
        float density = context.getResources().getDisplayMetrics().density;
        int defaultSize = (int) (24 * density);
        thumbWidth = thumb.getIntrinsicWidth() > 0 ? thumb.getIntrinsicWidth() : defaultSize;
        thumbHeight = thumb.getIntrinsicHeight() > 0 ? thumb.getIntrinsicHeight() : defaultSize;
        lineHeight = 3 * density;
        setFocusable(true);
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public T getSelectedMinValue() {
        return toValue(normalizedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(normalizedMax);
    }

    public void setSelectedMinValue(T value) {
        normalizedMin = Math.min(normalize(value), normalizedMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        normalizedMax = Math.max(normalize(value), normalizedMin);
        invalidate();
    }

    private double normalize(T value) {
        if (absMax == absMin) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, (value.doubleValue() - absMin) / (absMax - absMin)));
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        double v = absMin + normalized * (absMax - absMin);
        if (absoluteMinValue instanceof Integer) return (T) Integer.valueOf((int) Math.round(v));
        if (absoluteMinValue instanceof Long) return (T) Long.valueOf(Math.round(v));
        if (absoluteMinValue instanceof Short) return (T) Short.valueOf((short) Math.round(v));
        if (absoluteMinValue instanceof Byte) return (T) Byte.valueOf((byte) Math.round(v));
        if (absoluteMinValue instanceof Float) return (T) Float.valueOf((float) v);
        return (T) Double.valueOf(v);
    }

    private float toScreenX(double normalized) {
        return (float) (getPaddingLeft() + thumbWidth / 2f + normalized * trackWidth());
    }

    private double toNormalized(float x) {
        double trackWidth = trackWidth();
        if (trackWidth <= 0) {
            return 0d;
        }
        return Math.max(0d, Math.min(1d, (x - getPaddingLeft() - thumbWidth / 2f) / trackWidth));
    }

    private float trackWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight() - thumbWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                ? MeasureSpec.getSize(widthMeasureSpec) : thumbWidth * 8;
        int height = Math.max(thumbHeight + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            height = MeasureSpec.getSize(heightMeasureSpec);
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerY = getHeight() / 2f;
        line.set(toScreenX(0d), centerY - lineHeight / 2, toScreenX(1d), centerY + lineHeight / 2);
        paint.setColor(INACTIVE_COLOR);
        canvas.drawRect(line, paint);
        line.left = toScreenX(normalizedMin);
        line.right = toScreenX(normalizedMax);
        paint.setColor(ACTIVE_COLOR);
        canvas.drawRect(line, paint);
        drawThumb(canvas, toScreenX(normalizedMin), centerY, Boolean.TRUE.equals(draggingMin));
        drawThumb(canvas, toScreenX(normalizedMax), centerY, Boolean.FALSE.equals(draggingMin));
    }

    private void drawThumb(Canvas canvas, float centerX, float centerY, boolean pressed) {
        Drawable d = pressed ? thumbPressed : thumb;
        int left = Math.round(centerX - thumbWidth / 2f);
        int top = Math.round(centerY - thumbHeight / 2f);
        d.setBounds(left, top, left + thumbWidth, top + thumbHeight);
        d.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggingMin = pickThumb(event.getX());
                if (draggingMin == null) {
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                trackTouch(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (draggingMin != null) {
                    trackTouch(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (draggingMin != null) {
                    trackTouch(event.getX());
                    draggingMin = null;
                    setPressed(false);
                    invalidate();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** The thumb under x (the nearer one when they overlap); null when neither is hit. */
    private Boolean pickThumb(float x) {
        float minDistance = Math.abs(x - toScreenX(normalizedMin));
        float maxDistance = Math.abs(x - toScreenX(normalizedMax));
        boolean minHit = minDistance <= thumbWidth / 2f;
        boolean maxHit = maxDistance <= thumbWidth / 2f;
        if (minHit && maxHit) {
            // stacked thumbs: take the one that has room to move
            return minDistance != maxDistance ? minDistance < maxDistance : normalizedMin > 0.5d;
        }
        return minHit ? Boolean.TRUE : maxHit ? Boolean.FALSE : null;
    }

    private void trackTouch(float x) {
        double value = toNormalized(x);
        if (draggingMin) {
            normalizedMin = Math.min(value, normalizedMax);
        } else {
            normalizedMax = Math.max(value, normalizedMin);
        }
        invalidate();
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }
}
