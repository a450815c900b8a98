package com.garbetro.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the activity window for the soft keyboard appearing and disappearing
 */
public class SoftKeyboardUtil {

    public interface OnSoftKeyBoardHideListener {
        /**
         * @param visible        whether the keyboard is shown
         * @param keyboardHeight window height not covered by the visible frame (keyboard, status and navigation bars)
         */
        void onSoftKeyBoardVisibilityChanged(boolean visible, int keyboardHeight);
    }

    public static void observeSoftKeyBoard(Activity activity, final OnSoftKeyBoardHideListener listener) {
        final View decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int previousKeyboardHeight = -1;

            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                decorView.getWindowVisibleDisplayFrame(rect);
                int displayHeight = rect.bottom - rect.top;
                int height = decorView.getHeight();
                if (height == 0) return;
                int keyboardHeight = height - displayHeight;
                if (previousKeyboardHeight != keyboardHeight) {
                    previousKeyboardHeight = keyboardHeight;
                    // the keyboard takes more than a fifth of the window
                    boolean visible = (double) displayHeight / height < 0.8;
                    listener.onSoftKeyBoardVisibilityChanged(visible, keyboardHeight);
                }
            }
        });
    }
}
