/*
 * Intro-screen variant of the data boost area whose meter stays paused from initMode until the
 * view is removed. A boost here boosts the meter and calls the optional listener's onComplete
 * instead of opening the result screen. Its message block is hidden.
 */
package com.opera.max.ui.v2.boost;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.R;
import com.opera.max.ui.v2.VisibilityAware;

public final class IntroductionBoostButtonArea extends ExtendDataBoostButtonArea {
    public IntroductionBoostButtonArea(Context context) {
        super(context);
    }

    public IntroductionBoostButtonArea(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntroductionBoostButtonArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public IntroductionBoostButtonArea(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public interface Listener {
        void onComplete();
    }

    /**
     * Optional; when null, doBoost only boosts the meter.
     */
    private IntroductionBoostButtonArea.Listener listener;

    public void setListener(IntroductionBoostButtonArea.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void init() {
        super.init();

        // Hide messages
        findViewById(R.id.v2_boost_messages).setVisibility(View.GONE);
    }

    @Override
    public void initMode(boolean mobile) {
        // super.initMode assigns meter, so it must run before the pause. The intro pause started here
        // (level 0 until resumed) is ended on REMOVE.
        super.initMode(mobile);
        meter.pause();
    }

    @Override
    protected void doBoost() {
        meter.boost();

        if (listener != null) {
            listener.onComplete();
        }
    }

    @Override
    public void onVisibilityEvent(VisibilityAware.VisibilityState visibility) {
        super.onVisibilityEvent(visibility);

        // The parent reacts only to SHOW and HIDE; REMOVE here resumes the meter paused in
        // initMode.
        if (visibility == VisibilityAware.VisibilityState.REMOVE) {
            meter.resume();
        }
    }
}
