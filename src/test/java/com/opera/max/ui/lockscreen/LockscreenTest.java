package com.opera.max.ui.lockscreen;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.util.Singletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J14: with the lockscreen setting on, connecting power shows the lockscreen with the charge level
 * and the time to full; dragging it up dismisses it.
 */
@RunWith(RobolectricTestRunner.class)
public class LockscreenTest {

    @Before
    public void startManager() throws Exception {
        // A manager left by an earlier test's application is dropped; this application's start
        // enables a fresh one, as BoostApplication does.
        Singletons.reset(LockscreenManager.class);
        LockscreenManager.getInstance().enable();
    }

    private static Intent battery(int level) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void powerConnectedShowsChargeLevelAndDragUpDismisses() {
        Application app = RuntimeEnvironment.getApplication();
        // The settings screen switches the lockscreen on.
        BoostSettings.getInstance(app).lockscreenEnabled.setAndNotify(true);
        idle();

        // Charging readings: 60 s a level once the first step is left out.
        app.sendStickyBroadcast(battery(40));
        idle();
        for (int level = 41; level <= 43; level++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
            app.sendStickyBroadcast(battery(level));
            idle();
        }

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(LockscreenActivity.class.getName(), started.getComponent().getClassName());

        LockscreenActivity activity = Robolectric.buildActivity(LockscreenActivity.class, started).setup().get();
        assertEquals("43%", ((TextView) activity.findViewById(R.id.v2_lockscreen_charge_level)).getText().toString());
        // 57 levels left at 60 s each.
        assertEquals(57 * 60 * 1000L, LockscreenManager.getInstance().getEstimatedMillis());
        String timeToFull = ((TextView) activity.findViewById(R.id.v2_lockscreen_time_to_full)).getText().toString();
        assertTrue(timeToFull, timeToFull.startsWith("Full in"));

        // Drag the cover up by half its height and let go.
        LockscreenView cover = (LockscreenView) activity.findViewById(R.id.v2_lockscreen_view);
        int height = cover.getHeight();
        assertTrue(height > 0);
        long t = SystemClock.uptimeMillis();
        cover.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, height - 10, 0));
        cover.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, height / 2f, 0));
        assertTrue(cover.getTranslationY() < 0);
        cover.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, height / 2f, 0));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }
}
