/*
 * Autocomplete field that remembers the adapter item chosen through a committed completion.
 */
package com.garbetro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.CompletionInfo;
import android.widget.AutoCompleteTextView;

public class LPAutocompleteTextView extends AutoCompleteTextView {

	public Object selectedObject = null;

	public LPAutocompleteTextView(Context context) {
		super(context);
	}

	public LPAutocompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LPAutocompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onCommitCompletion(CompletionInfo completion) {
		// Looks up the item at the completion's position in the current adapter before the default
		// commit; selectedObject stays null until then and keeps the latest choice afterwards.
		this.selectedObject = getAdapter().getItem(completion.getPosition());
		super.onCommitCompletion(completion);
	}

}
