/*
 * Keeps a pass and reschedules a HandlerTask that refreshes the remaining-time text about once a
 * second. setupCountDown starts it, and each update posts the next tick while time is left. When
 * no time is left, the final text is set and the pass is dropped, which ends the ticks.
 * resetCountDown and detaching cancel the pending tick.
 */
package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.pass.Pass;
import com.opera.max.util.DurationFormatter;
import com.opera.max.util.HandlerTask;

/**
 * Shows the time an active pass has left and counts it down once a second until it runs out.
 */
public class PassCountDownView extends TextView {
    /**
     * Non-null while counting down; isCountingDown reports exactly this.
     */
    private Pass pass;
    private final HandlerTask tick = new HandlerTask() {
        @Override
        protected void execute() {
            update();
        }
    };

    public PassCountDownView(Context context) {
        super(context);
    }

    public PassCountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PassCountDownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setupCountDown(Pass pass) {
        this.pass = pass;
        update();
    }

    public void resetCountDown() {
        pass = null;
        tick.cancel2();
        // Also blanks the text, unlike the natural end of a countdown, which leaves a final
        // message.
        setText("");
    }

    public boolean isCountingDown() {
        return pass != null;
    }

    private void update() {
        if (pass == null) {
            return;
        }
        long timeLeft = pass.getTimeLeft();
        if (timeLeft > 0) {
            setText(getResources().getString(R.string.v2_app_pass_time_left,
                    DurationFormatter.format(getContext(), timeLeft, true, true)));
            // Ticks are at most a second apart but never later than the expiry: with 400 ms left,
            // the next update runs in 400 ms and shows the end text.
            tick.postDelayed(Math.min(timeLeft, 1000L));
        } else {
            // A pass without a duration shows the active text instead of the expired one.
            setText(pass.hasDuration() ? getResources().getString(R.string.v2_app_pass_expired)
                    : getResources().getString(R.string.v2_app_pass_active));
            pass = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The pending tick is cancelled, but the pass is kept.
        tick.cancel2();
        super.onDetachedFromWindow();
    }
}
