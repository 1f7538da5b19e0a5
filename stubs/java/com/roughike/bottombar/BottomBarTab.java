package com.roughike.bottombar;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for BottomBar's tab view, written for this project: an icon over a title; its view id
 * is the tab id from the tabs xml.
 */
public class BottomBarTab extends LinearLayout {
    private static final float INACTIVE_ALPHA = 0.6f;

    final int indexInBar;

    BottomBarTab(Context context, int id, int iconRes, CharSequence title, int indexInBar) {
        super(context);
        this.indexInBar = indexInBar;
        setId(id);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        ImageView icon = new ImageView(context);
        if (iconRes != 0) {
            icon.setImageResource(iconRes);
        }
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(12);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setContentDescription(title);
        setSelectedState(false);
    }

    void setSelectedState(boolean selected) {
        setSelected(selected);
        // The alpha changes at once here, while BottomBar animates a tab's switch between its
        // active and inactive looks.
        setAlpha(selected ? 1f : INACTIVE_ALPHA);
    }
}
