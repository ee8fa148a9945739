/*
 * Inflates its row layout into itself, and in bind fills the row from one pass. The icon variant
 * and the message depend on the pass state, and a pass that is active with a duration gets a
 * progress bar and a live countdown. Other passes hide the bar and clear the countdown, and an
 * active pass without a duration shows an unlimited label instead. The three message resource ids
 * default to the pass strings; the custom setters replace them from the next bind on.
 */
package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassConstants;
import com.opera.max.util.DurationFormatter;

/**
 * A row of "my passes": the pass icon and name, a message for its state (active, running low,
 * expired), a bar of the time left and the time left itself.
 */
public class SavingsPassWidget extends LinearLayout {
    private ImageView iconView;
    private TextView nameView;
    private TextView messageView;
    private ProgressBar timeBar;
    private PassCountDownView countDownView;

    /**
     * Read only in bind, so a custom id set after bind changes nothing until bind runs again.
     */
    private int fullyChargedMessage = R.string.v2_app_pass_active;
    private int lowOnSavingsMessage = R.string.v2_app_pass_expiring;
    private int expiredMessage = R.string.v2_app_pass_expired;

    public SavingsPassWidget(Context context) {
        super(context);
        init(context);
    }

    public SavingsPassWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SavingsPassWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // All five views are taken from the layout just inflated into this view.
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.v2_savings_pass_widget, this, true);
        iconView = (ImageView) findViewById(R.id.v2_savings_pass_icon);
        nameView = (TextView) findViewById(R.id.v2_savings_pass_name);
        messageView = (TextView) findViewById(R.id.v2_savings_pass_message);
        timeBar = (ProgressBar) findViewById(R.id.v2_savings_pass_time_bar);
        countDownView = (PassCountDownView) findViewById(R.id.v2_savings_pass_count_down);
    }

    public void setCustomFullyChargedMessage(int resId) {
        fullyChargedMessage = resId;
    }

    public void setCustomLowOnSavingsMessage(int resId) {
        lowOnSavingsMessage = resId;
    }

    public void setCustomExpiredMessage(int resId) {
        expiredMessage = resId;
    }

    public void bind(Pass pass) {
        Context context = getContext();
        nameView.setText(pass.name);
        // The expired icon variant is used only when isExpired reports true; any other state gets
        // the valid one.
        iconView.setImageDrawable(pass.getDrawableOrDefault(context, PassConstants.PassSize.SMALL,
                pass.getState().isExpired() ? PassConstants.PassValidity.EXPIRED : PassConstants.PassValidity.VALID, true));
        // PASS_EXPIRED and PASS_EXPIRING_SOON have their own messages; every other state, active
        // or not, gets the fully charged one.
        switch (pass.getState()) {
            case PASS_EXPIRED:
                messageView.setText(expiredMessage);
                break;
            case PASS_EXPIRING_SOON:
                messageView.setText(lowOnSavingsMessage);
                break;
            default:
                messageView.setText(fullyChargedMessage);
                break;
        }
        if (pass.getState().isActive() && pass.hasDuration()) {
            // setTimes runs before setupCountDown: on a fresh widget it writes the time text, and
            // the countdown's first update then replaces it.
            setTimes(pass.duration, pass.getTimeLeft());
            countDownView.setupCountDown(pass);
        } else {
            timeBar.setVisibility(GONE);
            // The bar is hidden and the countdown text cleared for every pass without a running
            // duration.
            countDownView.resetCountDown();
            if (pass.getState().isActive()) {
                // An active pass without a duration shows the unlimited label in place of a time.
                countDownView.setText(R.string.v2_app_pass_unlimited);
            }
        }
    }

    /**
     * The bar shows the part of totalTime still left, in thousandths.
     */
    public void setTimes(long totalTime, long timeLeft) {
        timeBar.setVisibility(VISIBLE);
        timeBar.setMax(1000);
        // Example: a total of 3,600,000 ms with 900,000 left gives 900,000 × 1000 / 3,600,000 =
        // 250. Time left above the total is capped at 1000, and a zero or negative total gives 0.
        timeBar.setProgress(totalTime > 0 ? (int) (Math.min(timeLeft, totalTime) * 1000 / totalTime) : 0);
        // While a countdown runs it owns the text, so a static value is written here only when it
        // does not.
        if (!countDownView.isCountingDown()) {
            countDownView.setText(getResources().getString(R.string.v2_app_pass_time_left,
                    DurationFormatter.format(getContext(), timeLeft, true, true)));
        }
    }
}
