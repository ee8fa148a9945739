/*
 * A round floating action button: this FrameLayout draws a shadow and holds an inner Button whose
 * oval background is tinted with the current color. Callers pass immutable ButtonState values to
 * setState, and the view applies the state in one of three ways. It can switch at once. It can
 * fade the color alone when text and icon match. Otherwise it fades the color and turns the button
 * in two quarter-turns, swapping content between them. currentState is the applied state and
 * pendingState is the target of a running animation. resetAnimations cancels every animation and
 * jumps to the pending state, so each setState, show, hide or highlight starts from a settled
 * view. Touches are taken by this frame, and pressed state depends on whether the down touch falls
 * inside the circle measured in onLayout.
 */
package com.opera.max.ui.v2;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.support.v4.widget.TextViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;

import com.opera.max.R;
import com.opera.max.util.ColorUtils;
import com.opera.max.util.StringUtils;

public class FloatingActionButton extends FrameLayout {

    /**
     * Circle geometry in this frame's coordinates, recomputed on every layout; all three are zero
     * before the first layout.
     */
    private int radius;
    private int centerX;
    private int centerY;
    /**
     * Read and written through getColor and setColor, which ObjectAnimator finds by the property
     * name "color", so renaming them stops the color animations.
     */
    private int color;
    /**
     * System short animation time; each rotation half uses half of it.
     */
    private int animDuration;
    private Button button;
    /**
     * Null until the first state is applied.
     */
    private ButtonState currentState;
    /**
     * Target of an animation that has not finished applying; cleared by setCurrentState, so a
     * non-null value means resetAnimations must still apply it.
     */
    private ButtonState pendingState;
    /**
     * Latest color animator; cancelling it runs its listener's cancel branch, which writes the
     * final color.
     */
    private ValueAnimator runningAnimator;
    /**
     * Produces intermediate ARGB values by blending the start and end colors at the animator's
     * fraction, from 0 at the start to 1 at the end.
     */
    private final TypeEvaluator<Integer> colorEvaluator = new TypeEvaluator<Integer>() {
        @Override
        public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
            return ColorUtils.blend(fraction, startValue, endValue);
        }
    };
    /**
     * One oval drawable used as the button background; setColor tints it with SRC_ATOP so the tint
     * keeps the oval's shape.
     */
    private final ShapeDrawable background = new ShapeDrawable(new OvalShape());

    public FloatingActionButton(Context context) {
        super(context);
        init(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @SuppressLint("NewApi")
    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    /**
     * Inflates the layout into this frame and sets the shared oval background, using setBackground
     * on API 16 and later and setBackgroundDrawable before that. The frame itself gets the shadow
     * and is made clickable, because click listeners are set on this frame, not on the inner
     * Button.
     */
    @SuppressLint("NewApi")
    public void init(Context context) {
        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        View root = LayoutInflater.from(context).inflate(R.layout.v2_floating_action_button, this, true);
        button = (Button) root.findViewById(R.id.v2_fab_button);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(background);
        } else {
            button.setBackgroundDrawable(background);
        }
        setBackgroundResource(R.drawable.v2_fab_shadow);
        setClickable(true);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        radius = button.getWidth() / 2;
        centerX = button.getLeft() + radius;
        centerY = button.getTop() + radius;
    }

    /**
     * Reports the applied state's text only, so during an animation it still returns the old text;
     * returns null when no state is set or the text is empty.
     */
    public String getCurrentText() {
        String text = null;
        if (currentState != null && currentState.hasText()) {
            text = currentState.getText();
        }
        return text;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * A null state or one equal to the current state is dropped; equality ignores the click
     * listener, so a change of listener alone is not applied. Any running transition is completed
     * before the next one starts. A color-only change is animated even when animate is false. Only
     * a change of text or icon honors the flag.
     */
    public void setState(ButtonState newState, boolean animate) {
        if (newState == null || hasTheSameState(newState)) return;
        resetAnimations();
        if (isColorOnlyChange(newState)) {
            animateColor(newState);
        } else if (animate) {
            animateWithRotation(newState);
        } else {
            setCurrentState(newState);
            setColor(currentState.color);
            setOnClickListener(currentState.clickListener);
            setButtonContent(currentState);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        setColor(pressed ? currentState.pressedColor : currentState.color);
    }

    /**
     * Cancelling the animators runs their cancel listeners, which usually apply the target state
     * themselves. The pendingState check catches any target still unapplied. Scale is restored
     * only when visible, so a hidden button stays collapsed at scale 0.
     */
    private void resetAnimations() {
        if (runningAnimator != null) {
            runningAnimator.cancel();
        }
        animate().cancel();
        button.animate().cancel();
        button.setRotation(0);
        if (pendingState != null) {
            setCurrentState(pendingState);
            setColor(currentState.color);
            setOnClickListener(currentState.clickListener);
            setButtonContent(currentState);
        }
        if (getVisibility() == View.VISIBLE) {
            setScaleX(1);
            setScaleY(1);
        }
    }

    /**
     * The view is disabled while the color fades linearly, and the new content and listener are
     * applied only at the end. A cancel applies the same final state, so an interrupted fade never
     * leaves a mixed state.
     */
    private void animateColor(final ButtonState state) {
        pendingState = state;
        runningAnimator = ObjectAnimator.ofObject(this, "color", colorEvaluator, color, state.color);
        runningAnimator.setDuration(animDuration);
        runningAnimator.setInterpolator(new LinearInterpolator());
        runningAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                setEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setColor(state.color);
                setButtonContent(state);
                setOnClickListener(state.clickListener);
                setEnabled(true);
                setCurrentState(state);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                setColor(state.color);
                setButtonContent(state);
                setOnClickListener(state.clickListener);
                setEnabled(true);
                setCurrentState(state);
            }
        });
        runningAnimator.start();
    }

    /**
     * Runs the color fade alongside a rotation of the inner button. The first half turns it from 0
     * to 90 degrees. The content is then swapped, and the second half turns it from -90 back to 0,
     * so the new content seems to keep turning. Example: with a 200 ms short time, the color takes
     * 200 ms and each half takes 100 ms.
     */
    private void animateWithRotation(final ButtonState state) {
        final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        pendingState = state;
        runningAnimator = ObjectAnimator.ofObject(this, "color", colorEvaluator, color, state.color);
        runningAnimator.setDuration(animDuration);
        runningAnimator.setInterpolator(new LinearInterpolator());
        runningAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setColor(state.color);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                setColor(state.color);
            }
        });
        runningAnimator.start();
        // Listener for the first quarter-turn; the second half is started from its end callback.
        final Animator.AnimatorListener second = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                setEnabled(false);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setButtonContent(state);
                setOnClickListener(state.clickListener);
                setEnabled(true);
                // Rotation is set to -90 before the animation is built, so rotationBy(90) ends at
                // exactly 0.
                button.setRotation(-90f);
                // button.animate() returns the same animator, so this setListener replaces the
                // first-half listener before the second half starts.
                button.animate().setInterpolator(interpolator).setDuration(animDuration / 2).rotationBy(90f)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                setEnabled(false);
                                button.setRotation(-90f);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                setEnabled(true);
                                button.setRotation(0);
                                setCurrentState(state);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                // Cancelling the second half also stops the color fade; the color
                                // animator's own cancel branch then writes the final color.
                                runningAnimator.cancel();
                                setEnabled(true);
                                button.setRotation(0);
                                setCurrentState(state);
                            }
                        }).start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Cancelled during the first half, so the content swap that onAnimationEnd would
                // make is done here, along with the final state.
                runningAnimator.cancel();
                setButtonContent(state);
                setOnClickListener(state.clickListener);
                setEnabled(true);
                button.setRotation(0);
                setCurrentState(state);
            }
        };
        button.animate().setInterpolator(interpolator).setDuration(animDuration / 2).rotationBy(90f).setListener(second).start();
    }

    /**
     * Clearing pendingState here keeps resetAnimations from applying a state twice.
     */
    private void setCurrentState(ButtonState newState) {
        currentState = newState;
        pendingState = null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Pressed only when the touch lands inside the round button
            float dx = ev.getX() - centerX;
            float dy = ev.getY() - centerY;
            float dist = dx * dx + dy * dy;
            setPressed(dist <= radius * radius);
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            setPressed(false);
        }
        return true;
    }

    /**
     * Scales up to 1 with an overshoot of tension 3. The view is made visible when the animation
     * starts and stays disabled until it ends or is cancelled.
     */
    public void show() {
        resetAnimations();
        animate().setInterpolator(new OvershootInterpolator(3)).setDuration(animDuration).scaleX(1f).scaleY(1f)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        setEnabled(false);
                        setVisibility(VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        setEnabled(true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        setEnabled(true);
                        setScaleX(1f);
                        setScaleY(1f);
                    }
                }).start();
    }

    /**
     * Does nothing when already invisible. Otherwise it scales to 0 and then sets INVISIBLE; a
     * cancel forces those end values as well.
     */
    public void hide() {
        if (getVisibility() != View.INVISIBLE) {
            resetAnimations();
            animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(animDuration).scaleX(0f).scaleY(0f)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            setEnabled(false);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            setEnabled(true);
                            setVisibility(INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            setEnabled(true);
                            setVisibility(INVISIBLE);
                            setScaleX(0f);
                            setScaleY(0f);
                        }
                    }).start();
        }
    }

    /**
     * Only runs while visible. It grows to 1.3 over 150 ms, then bounces back to 1 over 350 ms,
     * started from the first end callback. Any cancel snaps the scale back to 1.
     */
    public void highlight() {
        if (getVisibility() == View.VISIBLE) {
            resetAnimations();
            animate().setInterpolator(new DecelerateInterpolator()).setDuration(150).scaleX(1.3f).scaleY(1.3f)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            animate().setInterpolator(new BounceInterpolator()).setDuration(350).scaleX(1f).scaleY(1f)
                                    .setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animator) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                            setScaleX(1f);
                                            setScaleY(1f);
                                        }
                                    }).start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            setScaleX(1f);
                            setScaleY(1f);
                        }
                    }).start();
        }
    }

    /**
     * Text is cleared first so a stale label never shows beside an icon. A non-zero icon wins and
     * is placed at the start side. Without one, the drawables are cleared and the text is shown
     * only when it is non-empty.
     */
    private void setButtonContent(final ButtonState state) {
        button.setText("");
        if (state.iconRes != 0) {
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(button, getResources().getDrawable(state.iconRes), null, null, null);
        } else {
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(button, null, null, null, null);
            if (!StringUtils.isEmpty(state.getText())) {
                button.setText(state.getText());
            }
        }
    }

    /**
     * Equal text and icon with a different normal color; the pressed color is not compared.
     */
    private boolean isColorOnlyChange(ButtonState newState) {
        return currentState != null
                && newState != null
                && StringUtils.areEqual(currentState.getText(), newState.getText())
                && currentState.iconRes == newState.iconRes
                && currentState.color != newState.color;
    }

    /**
     * Both states must exist. An icon change with equal text returns false.
     */
    public boolean isTextChange(ButtonState newState) {
        return currentState != null && newState != null && !StringUtils.areEqual(currentState.getText(), newState.getText());
    }

    /**
     * True for the same reference, including two nulls, or for states equal by isSameAs.
     */
    public boolean hasTheSameState(ButtonState newState) {
        return currentState == newState || currentState != null && newState != null && currentState.isSameAs(newState);
    }

    /**
     * Immutable; a state holds either text or an icon, and an iconRes of 0 means no icon.
     */
    public static class ButtonState {

        private final String text;
        private final int iconRes;
        private final int color;
        private final int pressedColor;
        private final OnClickListener clickListener;

        public ButtonState(String text, int color, int pressedColor, OnClickListener clickListener) {
            this.text = text;
            this.iconRes = 0;
            this.color = color;
            this.pressedColor = pressedColor;
            this.clickListener = clickListener;
        }

        public ButtonState(int iconRes, int color, int pressedColor, OnClickListener clickListener) {
            this.text = null;
            this.iconRes = iconRes;
            this.color = color;
            this.pressedColor = pressedColor;
            this.clickListener = clickListener;
        }

        public boolean hasText() {
            return !StringUtils.isEmpty(text);
        }

        public String getText() {
            return text;
        }

        /**
         * Compares text, icon and both colors but not the click listener.
         */
        public boolean isSameAs(final ButtonState other) {
            return other != null
                    && StringUtils.areEqual(text, other.getText())
                    && iconRes == other.iconRes
                    && color == other.color
                    && pressedColor == other.pressedColor;
        }

    }

}
