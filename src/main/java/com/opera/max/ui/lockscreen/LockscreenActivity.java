/*
 * A full-screen activity that shows over the keyguard and redraws itself from battery broadcasts.
 * onCreate wires the views, registers one receiver for both battery changes and power loss, and
 * paints the sticky battery intent straight away so the screen is filled before the next change.
 * Each battery update redraws the gauge, the percent, the time to full and the savings text.
 * Unplugging or the cover's unlock finishes the activity. The ad card is driven through the
 * activity's own create, resume, pause and destroy calls, and the receiver registered in onCreate
 * is unregistered in onDestroy.
 */
package com.opera.max.ui.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.boost.Meters;
import com.opera.max.boost.TimeFormatter;
import com.opera.max.ui.v2.cards.CardHost;

/**
 * The charging lockscreen LockscreenManager opens: charge level on a SmallGauge, time to full,
 * savings time left and an ad card. Dragging the cover up dismisses it; unplugging closes it.
 */
public class LockscreenActivity extends AppCompatActivity implements CardHost {

    private SmallGauge gauge;
    private TextView levelText;
    private TextView timeToFullText;
    private TextView savingsText;
    private LockscreenAd adCard;

    /**
     * One receiver serves both registered actions and tells them apart by action: power loss
     * closes the screen, and any other intent is read as a battery status.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
                finish();
            } else {
                showBattery(new BatteryStatus(intent));
            }
        }
    };

    public static void start(Context context) {
        Intent intent = new Intent(context, LockscreenActivity.class);
        // NEW_TASK lets callers without an activity context start it, SINGLE_TOP avoids stacking a
        // second copy while one is on top, and EXCLUDE_FROM_RECENTS keeps it out of the recent
        // apps list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SHOW_WHEN_LOCKED lets the window appear above the keyguard without unlocking the device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.v2_activity_lockscreen);

        LockscreenView cover = (LockscreenView) findViewById(R.id.v2_lockscreen_view);
        cover.setUnlockedListener(new LockscreenView.UnlockListener() {
            @Override
            public void onUnlocked() {
                finish();
            }
        });
        gauge = (SmallGauge) findViewById(R.id.v2_lockscreen_gauge);
        levelText = (TextView) findViewById(R.id.v2_lockscreen_charge_level);
        timeToFullText = (TextView) findViewById(R.id.v2_lockscreen_time_to_full);
        savingsText = (TextView) findViewById(R.id.v2_lockscreen_savings);
        adCard = (LockscreenAd) findViewById(R.id.v2_lockscreen_ad);
        adCard.onCreate(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // For a sticky action such as ACTION_BATTERY_CHANGED, registerReceiver returns the last
        // broadcast, or null when there has been none yet.
        Intent sticky = registerReceiver(batteryReceiver, filter);
        if (sticky != null)
            showBattery(new BatteryStatus(sticky));
    }

    private void showBattery(BatteryStatus status) {
        // Broadcasts with a negative level or a scale that is not positive are skipped, and the
        // previous values stay on screen.
        if (status.level < 0 || status.scale <= 0)
            return;
        float fraction = status.getLevelFraction();
        gauge.setProgress(fraction);
        // The fraction is rounded to a whole percent, for example 0.456 becomes 46.
        levelText.setText(getString(R.string.v2_lockscreen_charge_level, Math.round(fraction * 100)));

        long millis = LockscreenManager.getInstance().getEstimatedMillis();
        // A full battery always shows the charged text. Otherwise an estimate above zero shows the
        // time to full, and zero or less falls back to the plain charging text.
        if (status.isFull())
            timeToFullText.setText(R.string.v2_lockscreen_charged);
        else if (millis > 0)
            timeToFullText.setText(getString(R.string.v2_lockscreen_time_to_full, TimeFormatter.formatDuration(millis, false)));
        else
            timeToFullText.setText(R.string.v2_lockscreen_charging);

        savingsText.setText(getString(R.string.v2_lockscreen_savings_left,
                Meters.getInstance().getSavingsTimerMeter().getTimeLeftFormatted(false).text));
    }

    @Override
    public void requestCardRemoval(android.view.View card) {
        // Only the ad card can be removed. It is hidden with GONE rather than taken out of the
        // layout, and requests for any other view are ignored.
        if (card == adCard)
            adCard.setVisibility(android.view.View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        adCard.onResume();
    }

    @Override
    protected void onPause() {
        // The ad card is paused before the activity itself, the reverse of the order used in
        // onResume.
        adCard.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver added in onCreate before the ad card and the activity are torn
        // down.
        unregisterReceiver(batteryReceiver);
        adCard.onDestroy();
        super.onDestroy();
    }
}
