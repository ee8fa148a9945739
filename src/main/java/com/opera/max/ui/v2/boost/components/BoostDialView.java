/*
 * Draws a gauge: onDraw paints a faint full track and a bright arc whose sweep is proportional to
 * progress, plus an optional needle pointing at the arc's end. setProgress is the single place
 * progress changes, whether it is called directly or from each frame of animTo, so the redraw and
 * the listener follow both paths. The needle's visibility and alpha are separate state, set at
 * once by setShowNeedle or animated by fadeInNeedleWithDuraton.
 */
package com.opera.max.ui.v2.boost.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The boost gauge: a 280° track with a progress arc (0..100) and a needle that can be faded in.
 * animTo runs the progress to a target and reports each step to the progress listener.
 */
public class BoostDialView extends View {

    public interface ProgressChangeListener {
        void onProgressChanged(int progress);
    }

    public interface AnimationEndListener {
        void onAnimationEnd();
    }

    /**
     * Canvas angles run clockwise from 3 o'clock, so the track starts at 130°, lower left, and
     * ends at 410° (50°, lower right), leaving an 80° gap at the bottom.
     */
    private static final float START_ANGLE = 130;
    private static final float GAUGE_ANGLE = 280;

    private int progress;
    private boolean showNeedle;
    private float needleAlpha = 1f;
    private ProgressChangeListener progressChangeListener;
    private ValueAnimator progressAnimator;
    private ValueAnimator needleAnimator;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * 10 dp in pixels, set in init; onDraw also subtracts it so the stroke stays inside the view.
     */
    private float strokeWidth;

    public BoostDialView(Context context) {
        super(context);
        init();
    }

    public BoostDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BoostDialView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        strokeWidth = getResources().getDisplayMetrics().density * 10;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(strokeWidth);
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Clamped to 0..100; the listener hears every change.
     */
    public void setProgress(int value) {
        // e.g. -5 becomes 0 and 130 becomes 100. The listener is called even when the value did
        // not change.
        int clamped = Math.max(0, Math.min(100, value));
        if (clamped != progress) {
            progress = clamped;
            invalidate();
        }
        if (progressChangeListener != null)
            progressChangeListener.onProgressChanged(progress);
    }

    public void setProgressChangeListener(ProgressChangeListener listener) {
        progressChangeListener = listener;
    }

    /**
     * Moves the progress to target over duration ms after delay ms; a running move is cancelled
     * without calling its listener.
     */
    public void animTo(int target, long delay, long duration, final AnimationEndListener endListener) {
        if (progressAnimator != null) {
            // Cancelling fires onAnimationEnd; removing the listeners first keeps the old end
            // callback from clearing progressAnimator, which is about to hold the new animator,
            // and from calling the old end listener.
            progressAnimator.removeAllListeners();
            progressAnimator.cancel();
        }
        // Starts from the current progress, so a replacement continues from wherever the previous
        // move stopped; a target outside 0..100 is clamped frame by frame in setProgress.
        progressAnimator = ValueAnimator.ofInt(progress, target);
        progressAnimator.setStartDelay(delay);
        progressAnimator.setDuration(Math.max(0, duration));
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setProgress((Integer) animation.getAnimatedValue());
            }
        });
        progressAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Reached on a natural end, or on cancel only while this is still the current
                // animator.
                progressAnimator = null;
                if (endListener != null)
                    endListener.onAnimationEnd();
            }
        });
        progressAnimator.start();
    }

    public void setShowNeedle(boolean show) {
        // A running fade stops and alpha goes back to 1, so showing the needle here makes it fully
        // opaque at once.
        if (needleAnimator != null)
            needleAnimator.cancel();
        showNeedle = show;
        needleAlpha = 1f;
        invalidate();
    }

    public void fadeInNeedleWithDuraton(long duration) {
        showNeedle = true;
        if (needleAnimator != null)
            needleAnimator.cancel();
        // The fade restarts from 0 even if an earlier fade was midway.
        needleAnimator = ValueAnimator.ofFloat(0f, 1f);
        needleAnimator.setDuration(duration);
        needleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                needleAlpha = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        needleAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Subtracting the stroke keeps half of it inside each side; e.g. 200×150 px of content
        // with a 30 px stroke gives a 120 px square, 40 px in from the left padding and 15 px down
        // from the top padding.
        float size = Math.min(w, h) - strokeWidth;
        float left = getPaddingLeft() + (w - size) / 2;
        float top = getPaddingTop() + (h - size) / 2;
        bounds.set(left, top, left + size, top + size);

        // The color is set again on each draw, so the alpha the needle leaves on the paint never
        // carries over to the arcs of the next frame.
        paint.setColor(0x55ffffff);
        canvas.drawArc(bounds, START_ANGLE, GAUGE_ANGLE, false, paint);
        paint.setColor(0xffffffff);
        canvas.drawArc(bounds, START_ANGLE, GAUGE_ANGLE * progress / 100f, false, paint);

        if (showNeedle) {
            // e.g. progress 50 gives 130 + 140 = 270°, pointing straight up.
            float angle = (float) Math.toRadians(START_ANGLE + GAUGE_ANGLE * progress / 100f);
            // The needle stops one stroke width short of the arc's centre line.
            float length = size / 2 - strokeWidth;
            paint.setAlpha((int) (255 * needleAlpha));
            canvas.drawLine(bounds.centerX(), bounds.centerY(),
                    bounds.centerX() + (float) Math.cos(angle) * length,
                    bounds.centerY() + (float) Math.sin(angle) * length, paint);
        }
    }
}
