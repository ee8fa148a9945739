/*
 * Draws two white lines over the tab row after the tabs themselves are drawn: a faint line across
 * the full width, which can be switched off, and an opaque bar under the tab at getCurrentIndex().
 * Both use one Paint whose alpha is set before each shape. The heights are fixed in pixels once,
 * in the constructor, from the screen density.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The tab row with an indicator line under the current tab and, optionally, a thin line across
 * the whole bottom edge.
 */
public class PagerViewTabStrip extends PagerViewTab {
    private final Paint paint = new Paint();
    private final int indicatorHeight;
    private final int underlineHeight;
    private boolean drawFullUnderline = true;

    public PagerViewTabStrip(Context context) {
        this(context, null);
    }

    public PagerViewTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Rounds 3dp to the nearest pixel, e.g. density 2.0 gives 6.5, which truncates to 6 px,
        // and density 1.5 gives 5.
        indicatorHeight = (int) (3 * density + 0.5f);
        // Rounds 1dp the same way but never below 1 px, so the underline stays visible on
        // low-density screens.
        underlineHeight = Math.max(1, (int) (density + 0.5f));
        paint.setColor(Color.WHITE);
        setWillNotDraw(false);
    }

    public void setDrawFullUnderline(boolean drawFull) {
        drawFullUnderline = drawFull;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Runs after the children are drawn, so both lines lie on top of the tabs.
        super.dispatchDraw(canvas);
        final int bottom = getHeight();
        if (drawFullUnderline) {
            // Alpha 0x40 is about a quarter of full opacity. The indicator sets 0xff again below
            // because the two shapes share one Paint.
            paint.setAlpha(0x40);
            canvas.drawRect(0, bottom - underlineHeight, getWidth(), bottom, paint);
        }
        int index = getCurrentIndex();
        // getChildAt would give null outside this range, e.g. on an empty strip or with a negative
        // current index, so no indicator is drawn then.
        if (index >= 0 && index < getChildCount()) {
            View tab = getChildAt(index);
            paint.setAlpha(0xff);
            canvas.drawRect(tab.getLeft(), bottom - indicatorHeight, tab.getRight(), bottom, paint);
        }
    }
}
