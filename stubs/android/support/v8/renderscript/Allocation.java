// Stand-in for android.support.v8.renderscript.Allocation: a pixel buffer copied from a bitmap and back.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    final int width;
    final int height;
    int[] pixels;

    private Allocation(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new Allocation(bitmap.getWidth(), bitmap.getHeight(), pixels);
    }

    /** Writes the buffer into a mutable bitmap of the same size. */
    public void copyTo(Bitmap bitmap) {
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            throw new IllegalArgumentException("Bitmap size does not match the allocation");
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
