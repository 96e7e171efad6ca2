/*
 * HorizontalScrollView holding one horizontal LinearLayout of TextView tabs built by setTabNames.
 * setViewPager registers an internal listener on the pager that calls select on each page change
 * and forwards all three callbacks to the optional outside listener; tab clicks only move the
 * pager, so a click reaches select through that listener. select restyles the tabs, posts a scroll
 * that centres the chosen tab and invalidates, and onDraw paints the indicator under the container
 * child at selectedPosition.
 */
package com.synolix.mathstricks.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.synolix.mathstricks.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Scrollable row of tab titles above a ViewPager. A tab click selects its page; the selected tab
 * is shown in bold white with a line under it and is scrolled into view. Page changes are also
 * passed on to the listener given to setOnPageChangeListener.
 */
public class LibrarySlidingTabStrip extends HorizontalScrollView {
    private LinearLayout tabsContainer;
    /**
     * The TextViews themselves; a container child may instead be a badge frame wrapping one, so
     * styling uses this list while positions use the container.
     */
    private List<TextView> tabs = new ArrayList<>();
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Starts at 0 and survives setTabNames, so rebuilt tabs keep the same selected index.
     */
    private int selectedPosition;
    private Paint indicatorPaint = new Paint();
    private int indicatorHeight;

    /**
     * Internal so the strip can react to pages itself while still letting one outside listener see
     * every event.
     */
    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            select(position);
            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };

    public LibrarySlidingTabStrip(Context context) {
        super(context);
        init(context);
    }

    public LibrarySlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Stretches the tab row to at least the strip's width when the tabs are narrower.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A ViewGroup skips onDraw by default; the indicator needs it.
        setWillNotDraw(false);
        // Keeps a background set in XML; only a strip without one gets the primary colour.
        if (getBackground() == null) {
            setBackgroundColor(ContextCompat.getColor(context, R.color.primary));
        }
        indicatorPaint.setColor(Color.WHITE);
        indicatorHeight = dp(3);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public LinearLayout getTabsContainer() {
        return tabsContainer;
    }

    public void setTabNames(List<String> names) {
        // Old tabs are dropped from both the container and the list so the two stay in step by
        // index.
        tabsContainer.removeAllViews();
        tabs.clear();
        for (int i = 0; i < names.size(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(names.get(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            tab.setPadding(dp(16), dp(12), dp(16), dp(12));
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPager != null) {
                        // Selection is not changed here; the pager's onPageSelected calls back
                        // into select.
                        viewPager.setCurrentItem(position);
                    }
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
            tabs.add(tab);
        }
        // Reapplies the current selection to the new tabs; if the index is past the end, no tab is
        // styled selected and no scroll or line follows.
        select(selectedPosition);
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            // Detaches from the previous pager so it cannot keep driving this strip.
            viewPager.removeOnPageChangeListener(pageListener);
        }
        viewPager = pager;
        pager.addOnPageChangeListener(pageListener);
        select(pager.getCurrentItem());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    private void select(int position) {
        selectedPosition = position;
        for (int i = 0; i < tabs.size(); i++) {
            TextView tab = tabs.get(i);
            boolean selected = i == position;
            // Unselected tabs use white at alpha 0xB3, about 70% opacity.
            tab.setTextColor(selected ? Color.WHITE : 0xB3FFFFFF);
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
        // Guards indexes beyond the built tabs, e.g. a pager set before setTabNames.
        if (position < tabsContainer.getChildCount()) {
            final View tab = tabsContainer.getChildAt(position);
            // Posted so the tab's left and width are read after layout; e.g. a 200 px tab at left
            // 400 in a 1000 px strip scrolls to 400 - 400 = 0, centring it.
            post(new Runnable() {
                @Override
                public void run() {
                    smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
                }
            });
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The container's child is the tab itself, or the frame holding the tab and its badge.
        if (selectedPosition < tabsContainer.getChildCount()) {
            View tab = tabsContainer.getChildAt(selectedPosition);
            int bottom = getHeight();
            // The line spans the child's full width and fills the bottom indicatorHeight pixels of
            // the strip.
            canvas.drawRect(tab.getLeft(), bottom - indicatorHeight, tab.getRight(), bottom, indicatorPaint);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
