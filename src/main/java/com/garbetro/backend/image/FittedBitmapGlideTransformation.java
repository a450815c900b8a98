/*
 * Glide transformation that fits each bitmap to a target size through
 * ImageLoaderHelper.makeFittedBitmap, using the override dimensions when they are set.
 */
package com.garbetro.backend.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class FittedBitmapGlideTransformation extends BitmapTransformation {

	private int overrideWidth = -1;
	private int overrideHeight = -1;

	public FittedBitmapGlideTransformation(Context context) {
		super(context);
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		// Zero counts as an override here: overrideWidth 0 passes 0, and only negative values such
		// as the default -1 fall back to outWidth.
		return ImageLoaderHelper.getInstance().makeFittedBitmap(toTransform,
				overrideWidth >=0 ? overrideWidth : outWidth,
				overrideHeight >=0 ? overrideHeight : outHeight);
	}

	public void setOverrideWidth(int overrideWidth) {
		this.overrideWidth = overrideWidth;
	}

	public void setOverrideHeight(int overrideHeight) {
		this.overrideHeight = overrideHeight;
	}

	@Override
	public String getId() {
		// The cache key changes with the override size.
		return "ru.zendavex.backend.image.FittedBitmapGlideTransformation" + overrideWidth + "x" + overrideHeight;
	}
}
