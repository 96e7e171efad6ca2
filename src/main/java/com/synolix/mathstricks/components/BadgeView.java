/*
 * Builds a badge TextView: the constructor styles it as a white bold label on a rounded
 * badge_color background, then moves the target into a new FrameLayout placed at the target's
 * former index with the target's own layout params, so the surrounding layout is unchanged.
 */
package com.synolix.mathstricks.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.synolix.mathstricks.R;

/**
 * A small rounded label at the top-right corner of a target view. The target is replaced in its
 * parent by a FrameLayout holding the target and the badge. The badge stays hidden until show().
 */
public class BadgeView extends TextView {
    public BadgeView(Context context, View target) {
        super(context);
        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(context, R.color.badge_color));
        background.setCornerRadius(dp(8));
        setBackground(background);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setPadding(dp(5), dp(1), dp(5), dp(1));
        setVisibility(View.GONE);

        // The target must already have a parent; the badge can only be built after the target has
        // been added to a layout.
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout container = new FrameLayout(context);
        container.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Added after the target, so it is drawn on top of it at the frame's top-right corner.
        container.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
        parent.addView(container, index, params);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    private int dp(int value) {
        // Converts dp to pixels and truncates, e.g. 8 dp at density 1.5 gives 12 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
