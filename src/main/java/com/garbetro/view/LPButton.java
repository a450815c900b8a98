/*
 * Button that, when inflated from XML, applies a font loaded from app assets. The asset path comes
 * from the first attribute of the TypedFaceView styleable, falling back to the default_typeface
 * string resource; only this two-argument constructor sets a font.
 */
package com.garbetro.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.garbetro.app.R;

public class LPButton extends AppCompatButton {

	public LPButton(Context context) {
		super(context);
	}

	public LPButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LPButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Skips asset loading in the layout editor preview.
		if (isInEditMode()) {
			return;
		}

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TypedFaceView);
		String typefaceAssetPath = ta.getString(0);
		ta.recycle();

		Typeface typeface = Typeface.createFromAsset(context.getAssets(), this.getResources().getString(R.string.default_typeface));
		if (typefaceAssetPath != null) {
			typeface = Typeface.createFromAsset(context.getAssets(), typefaceAssetPath);
		}

		if (typeface != null) {
			setTypeface(typeface);
		}
	}
}
