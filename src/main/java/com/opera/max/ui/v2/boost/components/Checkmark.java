/*
 * Keeps a single progress value in 0..1 and rebuilds the tick path in each onDraw from the view
 * size, drawing only the leading fraction of its length. playIntroAnimation feeds setProgress from
 * 0 to 1, and setStyle switches whether a circle is swept first. Progress starts at 1, so a view
 * that is never animated shows the complete mark.
 */
package com.opera.max.ui.v2.boost.components;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

/**
 * Check mark drawn up to a progress of 0..1. Flat draws only the tick; Clock first sweeps a
 * circle round like a clock hand, then draws the tick inside it.
 */
public class Checkmark extends View {

    public enum Style {Flat, Clock}

    private Style style = Style.Flat;
    private float progress = 1f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tick = new Path();
    private final Path partial = new Path();

    public Checkmark(Context context) {
        super(context);
        init();
    }

    public Checkmark(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Checkmark(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 6);
        paint.setColor(0xffffffff);
    }

    public void setStyle(Style style) {
        this.style = style;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        // e.g. 1.3 becomes 1 and -0.2 becomes 0.
        this.progress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    /**
     * Draws the mark from empty to full over 800 ms; listener may be null.
     */
    public void playIntroAnimation(Animator.AnimatorListener listener) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(800);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setProgress((Float) animation.getAnimatedValue());
            }
        });
        if (listener != null)
            animator.addListener(listener);
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Subtracting the stroke width keeps the round stroke within the smaller side of the view.
        float size = Math.min(getWidth(), getHeight()) - paint.getStrokeWidth();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float tickProgress = progress;
        if (style == Style.Clock) {
            // The circle takes the first half of the progress, the tick the second.
            float circle = Math.min(1f, progress * 2);
            // -90 starts the sweep at 12 o'clock; e.g. progress 0.25 gives a half circle and no
            // tick, and 0.75 gives the full circle with the tick half drawn.
            canvas.drawArc(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2, -90, 360 * circle, false, paint);
            tickProgress = Math.max(0f, progress * 2 - 1);
            // Shrinks the tick to 60% so it fits inside the circle.
            size *= 0.6f;
        }
        tick.reset();
        // Three points placed as fractions of size around the centre: the start of the short arm,
        // the bottom vertex and the end of the long arm.
        tick.moveTo(cx - size * 0.35f, cy);
        tick.lineTo(cx - size * 0.1f, cy + size * 0.25f);
        tick.lineTo(cx + size * 0.4f, cy - size * 0.25f);
        PathMeasure measure = new PathMeasure(tick, false);
        partial.reset();
        // Copies the first tickProgress share of the path's length into partial, starting it with
        // a moveTo; at 0 the copied segment is empty.
        measure.getSegment(0, measure.getLength() * tickProgress, partial, true);
        canvas.drawPath(partial, paint);
    }
}
