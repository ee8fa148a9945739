/*
 * A GridView with no vertical scroll bar. When its height is wrap_content, it sizes itself to one
 * or two rows of items instead of its base measurement. onMeasure stores the row count, and
 * isFittingAll uses that count to tell whether every item is shown.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.opera.max.R;

public class LauncherGrid extends GridView {
    private final int maxRows = 2;
    private int visibleRows;

    public LauncherGrid(Context context) {
        super(context);
        setVerticalScrollBarEnabled(false);
    }

    public LauncherGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
    }

    public LauncherGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVerticalScrollBarEnabled(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int itemsCount = getCount();
        int numColumns = getNumColumns();

        if (numColumns > 0) {
            // Round the number of visible rows.
            visibleRows = Math.min(maxRows, Math.max(1, (itemsCount + numColumns / 2) / numColumns));

            // Only a wrap_content height under AT_MOST or UNSPECIFIED is resized. An EXACTLY spec,
            // or a grid with one item or none, keeps the base measurement.
            if (itemsCount > 1 && (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED)
                    && getLayoutParams().height == LayoutParams.WRAP_CONTENT) {

                // The height from super, minus padding, counts as one row. The new height is
                // visibleRows rows plus padding plus the spacing between rows. resolveSizeAndState
                // clamps that to the spec and keeps super's state bits.
                int childHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
                int childHeightMeasureSpecState = getMeasuredHeightAndState() & MEASURED_STATE_MASK;
                int childHeightMeasureSpec = resolveSizeAndState(childHeight * visibleRows + getPaddingTop() + getPaddingBottom() +
                        (visibleRows - 1) * getVSpacing(), heightMeasureSpec, childHeightMeasureSpecState);
                setMeasuredDimension(getMeasuredWidthAndState(), childHeightMeasureSpec);
            }
        }
    }

    public boolean isFittingAll() {
        // Before the first measure visibleRows is 0, so this is true only for an empty grid.
        // Example: 5 items in 4 columns give 1 visible row, and 5 <= 4 is false.
        return getCount() <= visibleRows * getNumColumns();
    }

    private int getVSpacing() {
        // getVerticalSpacing exists only from API 16; older versions read the grid spacing
        // dimension resource instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return getVerticalSpacing();
        } else {
            return getContext().getResources().getDimensionPixelOffset(R.dimen.v2_launcher_card_grid_spacing);
        }
    }
}
