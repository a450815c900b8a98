/*
 * Glide transformation that passes each bitmap, the target size, an optional custom mask and the
 * blur flag to ImageLoaderHelper.makeCustomMaskedBitmap, using the pool Glide supplies.
 */
package com.garbetro.backend.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class MaskedBitmapGlideTransformation extends BitmapTransformation {

	private int borderWidth;
	private Bitmap customMaskBitmap;

	private Integer borderColor;
	private int overrideWidth = -1;
	private int overrideHeight = -1;
	private boolean appendBlur = false;

	public MaskedBitmapGlideTransformation(Context context) {
		super(context);
	}


	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		// Overrides apply only when positive; with the defaults of -1, Glide's outWidth and
		// outHeight are used.
		return ImageLoaderHelper.getInstance().makeCustomMaskedBitmap(toTransform,
				overrideWidth > 0 ? overrideWidth : outWidth,
				overrideHeight > 0 ? overrideHeight : outHeight,
				customMaskBitmap, appendBlur, pool);
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
	}

	public void setCustomMaskBitmap(Bitmap customMaskBitmap) {
		this.customMaskBitmap = customMaskBitmap;
	}

	public void setBorderColor(Integer borderColor) {
		this.borderColor = borderColor;
	}

	public void setOverrideWidth(int overrideWidth) {
		this.overrideWidth = overrideWidth;
	}

	public void setOverrideHeight(int overrideHeight) {
		this.overrideHeight = overrideHeight;
	}

	public void setAppendBlur(boolean appendBlur) {
		this.appendBlur = appendBlur;
	}

	@Override
	public String getId() {
		// The key covers the size, the blur flag and the mask, which enters through its string
		// form, so instances that differ in these are cached separately.
		return "ru.zendavex.backend.image.MaskedBitmapGlideTransformation" + overrideWidth + "x" + overrideHeight + ","
				+ appendBlur + "," + customMaskBitmap;
	}
}
