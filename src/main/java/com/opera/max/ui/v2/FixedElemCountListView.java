/*
 * Sizes itself to the first rows of its adapter instead of scrolling. It measures the first
 * min(count, maxElemCount) rows at the list's inner width and sums their heights, the dividers
 * between them, and the padding. Both setters request layout so the height is recomputed. When the
 * last-row divider is enabled, the same height is reserved during measuring and filled in
 * dispatchDraw.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A non-scrolling list that shows at most a fixed number of rows: it measures to the height of
 * its first maxElemCount rows. Optionally a divider is drawn below the last shown row.
 */
public class FixedElemCountListView extends ListView {
    private int maxElemCount = Integer.MAX_VALUE;
    private boolean dividerAfterLastItem;
    private final Rect dividerBounds = new Rect();

    public FixedElemCountListView(Context context) {
        super(context);
    }

    public FixedElemCountListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedElemCountListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMaxElemCount(int count) {
        maxElemCount = count;
        requestLayout();
    }

    public void drawDividerAfterLastItem(boolean draw) {
        dividerAfterLastItem = draw;
        requestLayout();
        invalidate();
    }

    private int getShownCount() {
        ListAdapter adapter = getAdapter();
        return adapter == null ? 0 : Math.min(adapter.getCount(), maxElemCount);
    }

    private int getExtraDividerHeight() {
        // Counts the extra divider only when it is enabled, a divider drawable exists and at least
        // one row is shown. Measuring and drawing both use this test, so the reserved space and
        // the drawn divider always agree.
        return dividerAfterLastItem && getDivider() != null && getShownCount() > 0 ? getDividerHeight() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call with an unspecified height serves only to obtain the measured width; the
        // height is replaced below.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        ListAdapter adapter = getAdapter();
        int count = getShownCount();
        int height = getPaddingTop() + getPaddingBottom();
        int childWidthSpec = View.MeasureSpec.makeMeasureSpec(
                Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight()), View.MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            // Passes no convertView, so each row is built fresh just for measuring.
            View child = adapter.getView(i, null, this);
            if (child.getLayoutParams() == null) {
                child.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            // Rows are measured at the exact inner width with unspecified height, so each reports
            // its natural height.
            child.measure(childWidthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += child.getMeasuredHeight();
            // Dividers go only between rows; for example, 3 rows of 40 px with a 2 px divider give
            // 120 + 4 px, plus 2 more with the last-row divider, plus padding.
            if (i > 0) {
                height += getDividerHeight();
            }
        }
        height += getExtraDividerHeight();
        setMeasuredDimension(getMeasuredWidth(), height);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (getExtraDividerHeight() > 0 && getChildCount() > 0) {
            // The last shown row is at index min(childCount, shownCount) - 1; the divider is drawn
            // under its bottom edge, across the inner width.
            View last = getChildAt(Math.min(getChildCount(), getShownCount()) - 1);
            dividerBounds.set(getPaddingLeft(), last.getBottom(), getWidth() - getPaddingRight(),
                    last.getBottom() + getDividerHeight());
            getDivider().setBounds(dividerBounds);
            getDivider().draw(canvas);
        }
    }
}
