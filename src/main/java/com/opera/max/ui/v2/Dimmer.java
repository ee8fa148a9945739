/*
 * Draws a translucent shade over its whole area, with the on-screen bounds of each highlighted
 * view cut out. It starts hidden; show and hide only toggle visibility. highlight, unhighlight and
 * clearHighlights edit the list of highlighted views, ignoring null and duplicates. Each draw
 * recomputes the holes from window coordinates, and while any highlight exists it schedules
 * another draw so the holes track moving views.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A shade laid over the screen that leaves the highlighted views uncovered. Taps on a highlighted
 * view pass through to it; a tap anywhere else dismisses the dimmer through its listener.
 */
public class Dimmer extends View {
    public interface Listener {
        void onDimmerDismissed();
    }

    private static final int SHADE_COLOR = 0xA0000000;

    private final List<View> highlights = new ArrayList<>();
    private final int[] ownLocation = new int[2];
    private final int[] viewLocation = new int[2];
    private final Rect rect = new Rect();
    private Listener listener;

    public Dimmer(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public Dimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void show() {
        setVisibility(VISIBLE);
        invalidate();
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void highlight(View view) {
        if (view != null && !highlights.contains(view)) {
            highlights.add(view);
            invalidate();
        }
    }

    public void unhighlight(View view) {
        if (highlights.remove(view)) {
            invalidate();
        }
    }

    public boolean isHighlighted(View view) {
        return highlights.contains(view);
    }

    public void clearHighlights() {
        highlights.clear();
        invalidate();
    }

    /**
     * The highlighted view's area in this view's coordinates; empty when it is not on screen.
     */
    private boolean getHighlightRect(View view, Rect out) {
        // A view that is not shown gets no hole and cannot take taps through the dimmer.
        if (!view.isShown()) {
            return false;
        }
        // Both locations are in window coordinates, so subtracting them gives the view's offset
        // inside this dimmer; for example, a view at (100, 300) over a dimmer at (0, 80) gives a
        // top-left of (100, 220).
        getLocationInWindow(ownLocation);
        view.getLocationInWindow(viewLocation);
        int left = viewLocation[0] - ownLocation[0];
        int top = viewLocation[1] - ownLocation[1];
        out.set(left, top, left + view.getWidth(), top + view.getHeight());
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        for (View view : highlights) {
            if (getHighlightRect(view, rect)) {
                // A DIFFERENCE clip removes each rect from the drawable area, so drawColor leaves
                // it untouched; restore then drops the clip for later drawing.
                canvas.clipRect(rect, Region.Op.DIFFERENCE);
            }
        }
        canvas.drawColor(SHADE_COLOR);
        canvas.restore();
        // Highlighted views move while lists scroll, so keep following them.
        if (!highlights.isEmpty()) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (View view : highlights) {
            // Returning false leaves the gesture unconsumed, so it can reach the views underneath.
            if (getHighlightRect(view, rect) && rect.contains((int) event.getX(), (int) event.getY())) {
                return false;
            }
        }
        // Touches outside every highlight are consumed, but dismissal fires only when the finger
        // lifts.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
            listener.onDimmerDismissed();
        }
        return true;
    }
}
