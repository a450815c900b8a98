// Stand-in for ShapeRippleLibrary's model.BaseShape: the outline one ripple is drawn with.
package com.rodolfonavalon.shaperipplelibrary.model;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class BaseShape {
    /** Draws one ripple of the given radius centred on (x, y). */
    public abstract void draw(Canvas canvas, int x, int y, float radius, Paint paint);
}
