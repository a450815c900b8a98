package com.garbetro.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Spinner that shows a hint (the android:prompt text) until a value is chosen. The hint is an extra
 * row after the caller's items, so positions stay the caller's; the listener reports the hint as -1.
 */
public class MaterialSpinner extends Spinner {

    public MaterialSpinner(Context context) {
        super(context);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter == null ? null : new HintAdapter(adapter));
        if (adapter != null) {
            setSelection(adapter.getCount());
        }
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(listener == null ? null : new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(parent, view, isHint(position) ? -1 : position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }

    private boolean isHint(int position) {
        return getAdapter() instanceof HintAdapter && ((HintAdapter) getAdapter()).isHint(position);
    }

    private class HintAdapter extends BaseAdapter {
        private final SpinnerAdapter wrapped;
        private final Object hintTag = new Object();

        HintAdapter(SpinnerAdapter wrapped) {
            this.wrapped = wrapped;
        }

        boolean isHint(int position) {
            return position == wrapped.getCount();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            wrapped.registerDataSetObserver(observer); // the caller's changes reach the spinner
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            wrapped.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return wrapped.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return isHint(position) ? null : wrapped.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return isHint(position) ? -1 : wrapped.getItemId(position);
        }

        @Override
        public boolean isEnabled(int position) {
            return !isHint(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (isHint(position)) {
                return hintView(parent);
            }
            return wrapped.getView(position, reusable(convertView), parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (isHint(position)) {
                // the hint is not offered in the drop-down: an empty, zero-height row
                View empty = new View(getContext());
                empty.setTag(hintTag);
                return empty;
            }
            return wrapped.getDropDownView(position, reusable(convertView), parent);
        }

        private View reusable(View convertView) {
            return convertView != null && convertView.getTag() == hintTag ? null : convertView;
        }

        private View hintView(ViewGroup parent) {
            CharSequence hint = getPrompt() != null ? getPrompt() : "";
            View view = wrapped.getCount() > 0 ? wrapped.getView(0, null, parent) : null;
            TextView text;
            if (view instanceof TextView) {
                text = (TextView) view;
                text.setTextColor(text.getHintTextColors());
            } else {
                text = new TextView(getContext());
            }
            text.setText(hint);
            text.setTag(hintTag);
            return text;
        }
    }
}
