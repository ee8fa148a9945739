/*
 * Draws an optional drawable as a fixed-height strip across the bottom of the view, after the
 * image itself.
 */
package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image button that draws an underline drawable along its bottom edge.
 */
public class UnderlineImageView extends ImageView {

    private Drawable underline;
    private final int underlineHeight;

    public UnderlineImageView(Context context) {
        this(context, null);
    }

    public UnderlineImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so underlineHeight is always set. At density 2.75 it is
     * round(8.25) = 8 px, fixed from construction on.
     */
    public UnderlineImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 3 dp in pixels
        underlineHeight = Math.round(getResources().getDisplayMetrics().density * 3);
    }

    public void setUnderline(int resId) {
        // Resource id 0 removes the underline.
        underline = resId == 0 ? null : ContextCompat.getDrawable(getContext(), resId);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (underline != null) {
            // Bounds are recomputed on every draw, so the strip follows size changes. It spans the
            // full width and the bottom underlineHeight pixels, painted over the image.
            underline.setBounds(0, getHeight() - underlineHeight, getWidth(), getHeight());
            underline.draw(canvas);
        }
    }
}
