/*
 * Intro-screen variant of the savings button area that hides the message block. When the user
 * refills, it resets the savings timer meter to its maximum, turns savings on for both mobile and
 * Wi-Fi, and then notifies an optional listener.
 */
package com.opera.max.ui.v2.boost;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.R;
import com.opera.max.boost.Meters;
import com.opera.max.ui.v2.VpnSettings;

public class IntroSavingsButtonArea extends SavingsBoostButtonArea {
    public IntroSavingsButtonArea(Context context) {
        super(context);
    }

    public IntroSavingsButtonArea(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntroSavingsButtonArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public IntroSavingsButtonArea(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public interface Listener {
        void onRefill();
    }

    /**
     * Optional; when null, doRefill still updates the meter and settings but reports nothing.
     */
    private IntroSavingsButtonArea.Listener listener;

    public void setListener(IntroSavingsButtonArea.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void init() {
        super.init();
        addTimeAvailable = true;

        // Hide messages
        findViewById(R.id.v2_boost_messages).setVisibility(View.GONE);
    }

    @Override
    protected void doRefill() {
        // The meter and both settings change before the listener runs, so onRefill sees savings
        // already enabled.
        startVpnPreparation();

        if (listener != null) {
            listener.onRefill();
        }
    }

    private void startVpnPreparation() {
        Meters.getInstance().getSavingsTimerMeter().resetToMax();

        VpnSettings.setMobileSavingsOn(true);
        VpnSettings.setWifiSavingsOn(true);
    }
}
