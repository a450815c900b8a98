// Stand-in for android-viewbadger's BadgeView: a small TextView badge (white bold text on a red rounded
// background) placed in a layout, shown and hidden with setVisibility and fed with setText.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class BadgeView extends TextView {

    private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#CCFF0000");

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            GradientDrawable badge = new GradientDrawable();
            badge.setCornerRadius(dip(8));
            badge.setColor(DEFAULT_BADGE_COLOR);
            setBackground(badge);
            setTextColor(Color.WHITE);
            setPadding(dip(5), 0, dip(5), 0);
        }
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
    }

    private int dip(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
