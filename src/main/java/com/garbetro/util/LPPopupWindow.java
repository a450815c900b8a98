package com.garbetro.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Popup showing a layout over the activity, full-screen (mode 0) or sized to its content (mode 1).
 * A tap on the view with the root id (the popup background) closes it.
 */
public class LPPopupWindow extends PopupWindow {

    public static final int MODE_FULL_SCREEN = 0;
    public static final int MODE_NORMAL = 1;

    public LPPopupWindow(Activity activity, int layoutResId, int rootViewId, int mode, OnDismissListener listener) {
        super(activity.getLayoutInflater().inflate(layoutResId, null),
                mode == MODE_FULL_SCREEN ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                mode == MODE_FULL_SCREEN ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        setOnDismissListener(listener);
        setOutsideTouchable(mode != MODE_FULL_SCREEN);

        View root = getContentView().findViewById(rootViewId);
        if (root != null) {
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
