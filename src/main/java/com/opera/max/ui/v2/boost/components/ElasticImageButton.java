/*
 * Builds its icon and title children in code and drives its own scale with one animator at a time,
 * held in current. play replaces any running animator and tells the listener only when the
 * animator that ends is still current, so cancelled ones stay silent. playClickAnimation and
 * playAnimation notify when they end; the idle pulse repeats forever and never notifies.
 */
package com.opera.max.ui.v2.boost.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Round boost button with an icon over a title. A click squeezes and springs it back, then tells
 * the animator listener; the idle animation pulses it until the next click.
 */
public class ElasticImageButton extends LinearLayout {

    public interface ButtonAnimatorListener {
        void onAnimationFinished();
    }

    private ImageView iconView;
    private TextView titleView;
    private ButtonAnimatorListener animatorListener;
    /**
     * The animator now running, or null; play and clearAnimation null it before cancelling so the
     * end callback can tell a cancel from a finish.
     */
    private Animator current;

    public ElasticImageButton(Context context) {
        super(context);
        init();
    }

    public ElasticImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ElasticImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClickable(true);
        iconView = new ImageView(getContext());
        // The icon is added first, so it sits above the title in the vertical layout.
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        titleView = new TextView(getContext());
        titleView.setTextColor(0xffffffff);
        titleView.setGravity(Gravity.CENTER);
        addView(titleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    public void setButtonAnimatorListener(ButtonAnimatorListener listener) {
        animatorListener = listener;
    }

    /**
     * Squeeze to 85% and spring back; the listener hears the end unless another animation
     * replaced this one.
     */
    public void playClickAnimation() {
        play(elastic(0.85f, 300), true);
    }

    /**
     * A gentle bounce that draws attention to the button, ending like a click animation.
     */
    public void playAnimation() {
        play(elastic(1.1f, 500), true);
    }

    /**
     * Pulses until another animation starts; tells no listener.
     */
    public void playIdleAnimation() {
        AnimatorSet set = elastic(1.05f, 1200);
        // Each child repeats forever, so the set never ends by itself, only when play or
        // clearAnimation cancels it.
        for (Animator a : set.getChildAnimations()) {
            ((ObjectAnimator) a).setRepeatCount(ValueAnimator.INFINITE);
        }
        play(set, false);
    }

    private AnimatorSet elastic(float scale, long duration) {
        AnimatorSet set = new AnimatorSet();
        // Both axes go 1, then scale, then 1 over the same duration; e.g. 0.85 squeezes to 85%
        // halfway through 300 ms. The casts to View let ObjectAnimator accept the View-typed
        // SCALE_X and SCALE_Y properties.
        set.playTogether(ObjectAnimator.ofFloat((android.view.View) this, SCALE_X, 1f, scale, 1f),
                ObjectAnimator.ofFloat((android.view.View) this, SCALE_Y, 1f, scale, 1f));
        set.setDuration(duration);
        return set;
    }

    private void play(final Animator animator, final boolean notify) {
        if (current != null) {
            Animator old = current;
            // current is nulled before cancel, because cancel runs the old animator's end
            // callback, which then sees a mismatch and skips the listener.
            current = null;
            old.cancel();
        }
        current = animator;
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The identity check ties this callback to the animator it was added to.
                if (current == animator) {
                    current = null;
                    if (notify && animatorListener != null)
                        animatorListener.onAnimationFinished();
                }
            }
        });
        animator.start();
    }

    @Override
    public void clearAnimation() {
        super.clearAnimation();
        // super.clearAnimation handles only view Animations; this also cancels the running
        // property animator without telling the listener.
        if (current != null) {
            Animator old = current;
            current = null;
            old.cancel();
        }
    }
}
