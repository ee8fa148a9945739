/*
 * Full-screen frame that the user swipes upward to unlock. Children get touches until an upward
 * move passes the touch slop; then the frame intercepts and moves with the finger, never below its
 * rest position. On release it springs back unless dragged at least 20% of its height. Past that
 * point it slides off the top and calls the UnlockListener when the animation ends.
 */
package com.opera.max.ui.lockscreen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class LockscreenView extends FrameLayout {

    public interface UnlockListener {
        void onUnlocked();
    }

    private UnlockListener unlockedListener;
    private float touchDownY;
    private int touchSlop;
    private boolean dragging;

    public LockscreenView(Context context) {
        super(context);
        initTouchSlop();
    }

    public LockscreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop();
    }

    public LockscreenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTouchSlop();
    }

    @TargetApi(21)
    public LockscreenView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initTouchSlop();
    }

    private void initTouchSlop() {
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        touchSlop = vc.getScaledTouchSlop();
    }

    public void setUnlockedListener(UnlockListener listener) {
        unlockedListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only an upward move past the slop is claimed, e.g. slop 24 px, down at y 800, move to
        // 770 gives 30 > 24; downward and short moves stay with the children.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchDownY - ev.getRawY() > touchSlop) {
                    dragging = true;
                    return true;
                }
                break;

        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down event arriving here means no child took it; returning true keeps the rest
                // of the gesture coming to this view.
                dragging = true;
                touchDownY = event.getRawY();
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                dragging = false;
                // Example with height 1000: a translation of −150 is under 200 and springs back,
                // while −250 slides away.
                if (-getTranslationY() < getHeight() * 0.2f)
                    slideTo(false);
                else
                    slideTo(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Offset from the original down point, so the distance already covered before
                    // interception is included; only upward offsets move the view.
                    float pos = event.getRawY() - touchDownY;
                    if (pos < 0)
                        setTranslationY(pos);
                }
                break;
        }

        return false;
    }

    private void slideTo(final boolean unlock) {
        // Slides fully off the top to unlock, or back to 0; the listener is called only after an
        // unlock slide ends.
        animate().translationY(unlock ? -getHeight() : 0).setDuration(400).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (unlock && unlockedListener != null) {
                    unlockedListener.onUnlocked();
                }
            }
        }).start();
    }
}
