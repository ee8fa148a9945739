package com.opera.max.ui.v2;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A row of tab views, one per page of a ViewPager, taken from the adapter (a TabSource). The tab
 * of the current page is selected and enabled, the others are disabled; tapping another tab moves
 * the pager there. The listener hears which tab is shown, entered and left.
 */
public class PagerViewTab extends LinearLayout {
    /**
     * A pager adapter that supplies a view per page for the tab row.
     */
    public interface TabSource {
        View getTabView(ViewGroup container, int position);
    }

    public interface PagerTabListener {
        void onTabShown(int index);

        void onEnter(int index, View view);

        void onLeave(int index, View view);
    }

    private ViewPager viewPager;
    private PagerAdapter adapter;
    private PagerTabListener listener;
    private int currentIndex = -1;
    private int touchedIndex = -1;
    private static final Object EMPTY_TAB = new Object();

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }
    };

    public PagerViewTab(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public PagerViewTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setListener(PagerTabListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds the row from the adapter and follows the pager from now on.
     */
    public void setViewPager(ViewPager pager, PagerAdapter adapter) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        viewPager = pager;
        this.adapter = adapter;
        viewPager.addOnPageChangeListener(pageChangeListener);
        currentIndex = -1;
        rebuildTabs();
        selectTab(viewPager.getCurrentItem());
    }

    /**
     * Takes up tab views the adapter supplies by now and brings the selected and enabled states
     * of the tab views in line with the current page.
     */
    public void updateView() {
        if (adapter != null && !tabsMatchAdapter()) {
            rebuildTabs();
        }
        int current = viewPager != null ? viewPager.getCurrentItem() : -1;
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            tab.setSelected(i == current);
            tab.setEnabled(i == current);
        }
        invalidate();
    }

    private boolean tabsMatchAdapter() {
        TabSource source = (TabSource) adapter;
        int index = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = source.getTabView(this, i);
            if (tab == null) {
                if (index >= getChildCount() || getChildAt(index).getTag() != EMPTY_TAB) {
                    return false;
                }
                index++;
                continue;
            }
            if (index >= getChildCount() || getChildAt(index) != tab) {
                return false;
            }
            index++;
        }
        return index == getChildCount();
    }

    private void rebuildTabs() {
        removeAllViews();
        TabSource source = (TabSource) adapter;
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = source.getTabView(this, i);
            if (tab == null) {
                tab = new View(getContext());
                tab.setTag(EMPTY_TAB);
                addView(tab, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0f));
                continue;
            }
            if (tab.getParent() instanceof ViewGroup) {
                ((ViewGroup) tab.getParent()).removeView(tab);
            }
            addView(tab, new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
    }

    protected int getCurrentIndex() {
        return currentIndex;
    }

    private void selectTab(int index) {
        if (index == currentIndex) {
            return;
        }
        int previous = currentIndex;
        currentIndex = index;
        updateView();
        if (listener != null) {
            if (previous >= 0 && previous < getChildCount()) {
                listener.onLeave(previous, getChildAt(previous));
            }
            if (index >= 0 && index < getChildCount()) {
                listener.onEnter(index, getChildAt(index));
            }
            listener.onTabShown(index);
        }
    }

    private int findTab(float x) {
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            if (x >= tab.getLeft() && x < tab.getRight()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Taps on the current tab go to its view; taps on another tab are taken here and switch the
     * page.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            touchedIndex = findTab(event.getX());
            return touchedIndex >= 0 && viewPager != null && touchedIndex != viewPager.getCurrentItem();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchedIndex = findTab(event.getX());
                return touchedIndex >= 0;
            case MotionEvent.ACTION_UP:
                if (touchedIndex >= 0 && touchedIndex == findTab(event.getX()) && viewPager != null) {
                    viewPager.setCurrentItem(touchedIndex);
                }
                touchedIndex = -1;
                return true;
            case MotionEvent.ACTION_CANCEL:
                touchedIndex = -1;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
