/*
 * Glide transformation that hands each loaded bitmap to ImageLoaderHelper.makeCircleBitmap with
 * the configured border, optional overlay and target size. Scratch bitmaps come from Glide's
 * shared pool. Setters take effect for later transform calls, and getId reflects their current
 * values.
 */
package com.garbetro.backend.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.garbetro.app.GarbeTroApplication;

public class CircledBitmapGlideTransformation extends BitmapTransformation {

	private int borderWidth;
	private Bitmap overlayBitmap;

	private Integer borderColor;
	private int overrideWidth = -1;
	private int overrideHeight = -1;

	public CircledBitmapGlideTransformation(Context context) {
		super(context);
	}


	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		// A positive override wins over Glide's size. For example, overrideWidth -1 with outWidth
		// 200 passes 200, and an override of 0 also falls back to outWidth.
		return ImageLoaderHelper.getInstance().makeCircleBitmap(toTransform, borderWidth, borderColor,
				overrideWidth > 0 ? overrideWidth : outWidth,
				overrideHeight > 0 ? overrideHeight : outHeight,
				overlayBitmap, Glide.get(GarbeTroApplication.getInstance()).getBitmapPool());
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
	}

	public void setOverlayBitmap(Bitmap overlayBitmap) {
		this.overlayBitmap = overlayBitmap;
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

	@Override
	public String getId() {
		// Includes every setting, so differently configured instances get separate cache entries.
		// The overlay contributes only its string form, and a null color appears as null.
		return "ru.zendavex.backend.image.CircledBitmapGlideTransformation" + overrideWidth + "x" + overrideHeight + ","
				+ borderWidth + "," + borderColor + "," + overlayBitmap;
	}
}
