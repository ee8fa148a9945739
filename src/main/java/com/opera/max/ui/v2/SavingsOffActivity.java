/*
 * Shows the savings-off screen with a turn-on and a not-now button. startIfNeeded limits opening
 * to once a day, using a time stored in BoostSettings. Turning on either starts VPN preparation
 * through the base activity, when it reports it can prepare, or sets mobile savings on at once and
 * closes the screen.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;

import com.opera.max.R;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.web.VpnStateManagerUtils;

/**
 * Tells the user that mobile savings are off and offers to turn them on, asking for VPN consent
 * first when it is still needed.
 */
public class SavingsOffActivity extends VpnStateManagerUtils.VpnPreparationActivity {
    private static final String PREF_LAST_SHOWN = "PREF_SAVINGS_OFF_LAST_SHOWN";

    public SavingsOffActivity() {
        super(true);
    }

    /**
     * Opens the screen at most once a day. Returns whether it was opened.
     */
    public static boolean startIfNeeded(Activity activity) {
        // The default of 0 means never shown, so the very first call always opens the screen.
        BoostSettings.LongPref lastShown = BoostSettings.getInstance(activity).longPref(PREF_LAST_SHOWN, 0L);
        long now = System.currentTimeMillis();
        // Example: a screen last shown 10 hours ago gives a difference under DAY_IN_MILLIS, so it
        // is not opened again.
        if (now - lastShown.get() < DateUtils.DAY_IN_MILLIS) {
            return false;
        }
        // The time is stored before the activity starts, so an immediate second call returns
        // false.
        lastShown.set(now);
        activity.startActivity(new Intent(activity, SavingsOffActivity.class));
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_savings_off);
        AnalyticsTracker.trackUiEvent(this, AnalyticsTracker.AnalyticsEvent.SAVINGS_OFF_PAGE_DISPLAYED);

        findViewById(R.id.v2_savings_off_turn_on).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnSavingsOn();
            }
        });
        findViewById(R.id.v2_savings_off_not_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void turnSavingsOn() {
        // When preparation is possible, the base activity's prepare takes over with mobile mode
        // and this screen stays open. A failed prepare is only printed, and the screen stays open.
        if (canPrepareVpn()) {
            try {
                prepare(TimelineDataMode.Mobile);
            } catch (VpnStateManagerUtils.VpnPrepareException e) {
                e.printStackTrace();
            }
        } else {
            // This branch sets savings on directly and closes the screen.
            VpnSettings.setMobileSavingsOn(true);
            finish();
        }
    }
}
