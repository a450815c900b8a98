// Stand-in for ImageViewZoom's ImageViewTouchBase (it.sephiroth.android.library.imagezoom): an ImageView drawn
// through a base matrix (the display type: natural size or fit to the view, centred) and a user matrix
// (zoom and pan, kept within the min/max scale and the view's edges).
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewTouchBase extends ImageView {

    public enum DisplayType {
        /** the image at its own size */
        NONE,
        /** the image scaled to fit the view */
        FIT_TO_SCREEN
    }

    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDisplayMatrix = new Matrix();
    private final float[] mValues = new float[9];
    private DisplayType mDisplayType = DisplayType.FIT_TO_SCREEN;
    private float mMinScale = 1f;
    private float mMaxScale = 4f;

    public ImageViewTouchBase(Context context) {
        this(context, null);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    public void setMinScale(float minScale) {
        mMinScale = minScale;
    }

    public void setMaxScale(float maxScale) {
        mMaxScale = maxScale;
    }

    protected float getMinScale() {
        return mMinScale;
    }

    protected float getMaxScale() {
        return mMaxScale;
    }

    public void setDisplayType(DisplayType type) {
        mDisplayType = type;
        resetZoom();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mSuppMatrix != null) {
            resetZoom();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    /** The user zoom, 1 being the display type's own scale. */
    protected float getScale() {
        mSuppMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    private void resetZoom() {
        mSuppMatrix.reset();
        mBaseMatrix.reset();
        Drawable d = getDrawable();
        int vw = getWidth(), vh = getHeight();
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
            float scale = mDisplayType == DisplayType.FIT_TO_SCREEN ? Math.min(vw / dw, vh / dh) : 1f;
            mBaseMatrix.postScale(scale, scale);
            mBaseMatrix.postTranslate((vw - dw * scale) / 2f, (vh - dh * scale) / 2f);
        }
        if (mMinScale > 1f) {
            mSuppMatrix.postScale(mMinScale, mMinScale, vw / 2f, vh / 2f);
        }
        applyMatrix();
    }

    /** Zooms to scale (clamped to min/max) around the point (x, y) of the view. */
    protected void zoomTo(float scale, float x, float y) {
        float target = Math.max(mMinScale, Math.min(mMaxScale, scale));
        float factor = target / getScale();
        mSuppMatrix.postScale(factor, factor, x, y);
        applyMatrix();
    }

    protected void panBy(float dx, float dy) {
        mSuppMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    /** The image's bounds on the view, or null without an image. */
    protected RectF getBitmapRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mDisplayMatrix.mapRect(rect);
        return rect;
    }

    // keeps a smaller image centred and a larger one covering the view
    private void applyMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        RectF rect = getBitmapRect();
        if (rect != null) {
            float dx = edgeShift(rect.left, rect.right, getWidth());
            float dy = edgeShift(rect.top, rect.bottom, getHeight());
            mSuppMatrix.postTranslate(dx, dy);
            mDisplayMatrix.postTranslate(dx, dy);
        }
        setImageMatrix(mDisplayMatrix);
    }

    private static float edgeShift(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }
}
