/*
 * Edit text with the same asset-font setup as LPButton. It also sends the back key to the home
 * activity instead of letting the soft keyboard take it.
 */
package com.garbetro.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.garbetro.app.R;
import com.garbetro.ui.UserHomeActivity;

public class LPEditText extends AppCompatEditText {
	private static final String TAG = "LPEditText";

	public LPEditText(Context context) {
		super(context);
	}

	public LPEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LPEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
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

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				// Acting only on release keeps one back press from firing twice, once for down and
				// once for up.
				UserHomeActivity.getInstance().onBackPressed();
			}
			// Consuming both down and up stops the input method from handling back itself, such as
			// closing the keyboard.
			return true;
		} else {
			return super.onKeyPreIme(keyCode, event);
		}
	}
}
