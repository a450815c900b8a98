/*
 * Callbacks reporting when loading an image into a view starts, fails, or completes; only
 * completion carries the loaded Glide drawable.
 */
package com.garbetro.backend.image;

import android.view.View;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;

public interface ImageLoadingListener {

	void onLoadingStarted(String imageUri, View targetView);

	void onLoadingFailed(String imageUri, View targetView);

	void onLoadingComplete(String imageUri, View targetView, GlideDrawable loadedImage);
}
