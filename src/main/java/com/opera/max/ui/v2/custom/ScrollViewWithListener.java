/*
 * Passes every scroll position change of a ScrollView on to one optional listener, as the
 * difference from the previous position.
 */
package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports each scroll step (dx, dy) to a listener.
 */
public class ScrollViewWithListener extends ScrollView {

    public interface ScrollListener {
        void onScrollChanged(int dx, int dy);
    }

    /**
     * Holds one listener at a time; setting another replaces it, and setting null stops the
     * reports.
     */
    private ScrollListener scrollListener;

    public ScrollViewWithListener(Context context) {
        super(context);
    }

    public ScrollViewWithListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewWithListener(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Reports deltas, not positions: scrolling from top 100 to 140 reports dy 40, and
        // scrolling back reports -40.
        if (scrollListener != null)
            scrollListener.onScrollChanged(l - oldl, t - oldt);
    }
}
