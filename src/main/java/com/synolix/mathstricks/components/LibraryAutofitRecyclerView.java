/*
 * RecyclerView that picks its layout manager in init from the saved view mode and, while the grid
 * manager is active, recomputes the column count on every measure from the measured width.
 */
package com.synolix.mathstricks.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.synolix.mathstricks.utils.AppHelper;

/**
 * Book list that starts in the saved view mode (AppHelper.getViewMode): a grid with as many 110dp
 * columns as its width holds (at least one), or a plain vertical list; useListLayout() and
 * useGridLayout() switch it.
 */
public class LibraryAutofitRecyclerView extends RecyclerView {
    private int columnWidth;
    private GridLayoutManager gridManager;

    public LibraryAutofitRecyclerView(Context context) {
        super(context);
        init();
    }

    public LibraryAutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // 110 dp in pixels, e.g. 330 px at density 3.
        columnWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());
        if (AppHelper.getViewMode().equals("ListView")) {
            useListLayout();
        } else {
            useGridLayout();
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        // Grid only: after a switch to list layout gridManager is kept but is no longer the active
        // manager.
        if (getLayoutManager() == gridManager) {
            gridManager.setSpanCount(spanCount(getMeasuredWidth()));
        }
    }

    public void useListLayout() {
        setLayoutManager(new LinearLayoutManager(getContext()));
    }

    public void useGridLayout() {
        // Before the first layout getWidth() is 0, so the grid starts with one column until
        // onMeasure sets the real count.
        gridManager = new GridLayoutManager(getContext(), spanCount(getWidth()));
        setLayoutManager(gridManager);
    }

    private int spanCount(int width) {
        // Integer division: 1080 px wide with 30 px padding on each side at 330 px per column
        // gives 1020 / 330 = 3 columns; a width narrower than one column gives 1.
        return Math.max(1, (width - getPaddingLeft() - getPaddingRight()) / columnWidth);
    }
}
