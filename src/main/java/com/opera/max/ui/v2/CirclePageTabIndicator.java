/*
 * Draws one filled circle per page in a horizontally centred row, with radius and spacing scaled
 * by screen density. The owner pushes the page count, scroll position and colour provider through
 * setters; each setter invalidates, and setTabCount also requests layout because the measured
 * width depends on the count. onDraw splits the extra opacity between the current dot and the next
 * one by the scroll offset, and it can scale every dot's alpha down as the pager nears its last
 * page.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of page dots. The dot of the current page is drawn fully opaque, the others faded; while
 * the pager scrolls, the highlight moves between the two dots it lies between.
 */
public class CirclePageTabIndicator extends View {
    /**
     * Supplies the colour of each page's dot.
     */
    public interface TabColorProvider {
        int getPageColor(int position);
    }

    /**
     * Alpha of a dot with weight 0; a dot's alpha rises linearly from this value to 0xff as its
     * weight goes from 0 to 1.
     */
    private static final int INACTIVE_ALPHA = 0x60;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;

    private int tabCount;
    private int position;
    private float positionOffset;
    private TabColorProvider colorProvider;
    private boolean fadingOnLastPosition;

    public CirclePageTabIndicator(Context context) {
        this(context, null);
    }

    public CirclePageTabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        final float density = getResources().getDisplayMetrics().density;
        radius = 4 * density;
        spacing = 12 * density;
        paint.setStyle(Paint.Style.FILL);
    }

    public void setTabCount(int count) {
        tabCount = count;
        requestLayout();
        invalidate();
    }

    public void setPosition(int position, float positionOffset) {
        this.position = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    public void setColorProvider(TabColorProvider provider) {
        colorProvider = provider;
        invalidate();
    }

    /**
     * When set, the whole indicator fades out while the pager moves onto its last page.
     */
    public void setFadingOnLastPosition(boolean fading) {
        fadingOnLastPosition = fading;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot is 2 * radius wide, with one spacing between neighbours; for example, 3 tabs at
        // density 2 give 3 * 16 + 2 * 24 = 96 px plus padding, and resolveSize then applies the
        // parent's constraint.
        int width = (int) (getPaddingLeft() + getPaddingRight() + tabCount * 2 * radius + Math.max(0, tabCount - 1) * spacing);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (tabCount <= 0) {
            return;
        }

        float fade = 1f;
        if (fadingOnLastPosition) {
            // With 4 tabs, position 2 and offset 0.25 take the second branch, so fade is 0.75; at
            // position 3 or beyond, every dot is fully transparent.
            if (position >= tabCount - 1) {
                fade = 0f;
            } else if (position == tabCount - 2) {
                fade = 1f - positionOffset;
            }
        }

        final float total = tabCount * 2 * radius + (tabCount - 1) * spacing;
        // Offsets the first centre by half the leftover width, so the row stays centred when the
        // view is wider than it measured.
        float cx = (getWidth() - total) / 2 + radius;
        final float cy = getHeight() / 2f;
        for (int i = 0; i < tabCount; i++) {
            float weight = 0f;
            // Only the dot at position and the one after it get weight, and their weights always
            // sum to 1 while the pager scrolls between them.
            if (i == position) {
                weight = 1f - positionOffset;
            } else if (i == position + 1) {
                weight = positionOffset;
            }
            int color = colorProvider != null ? colorProvider.getPageColor(i) : Color.WHITE;
            // For example, weight 0.5 and fade 1 give 96 + 159 * 0.5 = 175.5, which truncates to
            // 175.
            int alpha = (int) ((INACTIVE_ALPHA + (0xff - INACTIVE_ALPHA) * weight) * fade);
            paint.setColor(color);
            // setColor also sets the paint's alpha from the colour, so the computed alpha must be
            // applied after it.
            paint.setAlpha(alpha);
            canvas.drawCircle(cx, cy, radius, paint);
            cx += 2 * radius + spacing;
        }
    }
}
