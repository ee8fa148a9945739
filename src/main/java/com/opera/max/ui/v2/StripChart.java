/*
 * Draws the strips in array order, each as wide as its share of the sum of all values. Gaps are
 * placed only between strips that have a value. The colours and values are parallel arrays of one
 * length, set by initStrips. setStripValue must use an index below that length. Each setter
 * invalidates, so the next onDraw recomputes the whole layout.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar split into coloured strips whose widths are proportional to their values,
 * with an optional gap of its own colour between neighbouring non-empty strips.
 */
public class StripChart extends View {
    private final Paint paint = new Paint();
    private int[] colors = new int[0];
    private float[] values = new float[0];
    private int gapColor;
    private int gapWidth;

    public StripChart(Context context) {
        super(context);
    }

    public StripChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One strip per colour, all starting at 0.
     */
    public void initStrips(int[] stripColors) {
        // Copies the colours so later changes to the caller's array do not change the chart.
        colors = stripColors.clone();
        values = new float[stripColors.length];
        invalidate();
    }

    public boolean isEmpty() {
        return colors.length == 0;
    }

    public void setStripValue(int index, float value) {
        // Negative values are clamped to 0, so they count as empty strips with no width and no
        // gap.
        values[index] = Math.max(0f, value);
        invalidate();
    }

    public void setGapColor(int color) {
        gapColor = color;
        invalidate();
    }

    public void setGapWidth(int width) {
        gapWidth = width;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float total = 0f;
        int nonEmpty = 0;
        for (float value : values) {
            total += value;
            if (value > 0f) nonEmpty++;
        }
        // With no strips, or all values at 0, nothing is drawn and no division by zero happens.
        if (total <= 0f) {
            return;
        }

        final float left = getPaddingLeft();
        final float top = getPaddingTop();
        final float bottom = getHeight() - getPaddingBottom();
        // n non-empty strips need n - 1 gaps. Example: width 100 with no padding, gapWidth 2 and
        // values 1, 0, 3 give one gap and 98 px to share, i.e. 24.5 px, a 2 px gap, then 73.5 px.
        final float gaps = gapWidth * Math.max(0, nonEmpty - 1);
        final float available = Math.max(0f, getWidth() - getPaddingRight() - left - gaps);

        float x = left;
        int drawn = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] <= 0f) continue;
            // A gap comes before every drawn strip except the first, so none appears at either
            // end.
            if (drawn > 0 && gapWidth > 0) {
                paint.setColor(gapColor);
                canvas.drawRect(x, top, x + gapWidth, bottom, paint);
                x += gapWidth;
            }
            float width = available * values[i] / total;
            paint.setColor(colors[i]);
            canvas.drawRect(x, top, x + width, bottom, paint);
            x += width;
            drawn++;
        }
    }
}
