/*
 * Robolectric test that checks the quick-settings tile broadcast after each change to the savings
 * state, reading its label, icon and click intent. setUp clears the static instance field of five
 * singletons by reflection so each test builds fresh managers, then marks the first-run experience
 * as shown. lastTileIntent drains the main looper before it reads the sent broadcasts, so
 * broadcasts the managers posted are counted. The one test drives the state through an enable, two
 * clicks delivered straight to the click receiver, and a settings change that takes mobile traffic
 * out of savings.
 */
package com.opera.max.global.sdk.quicksettings;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import com.opera.max.R;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.VpnSettings;
import com.opera.max.web.DataSaverState;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.VpnStateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J15: the tile's state broadcast follows the savings state, and a click on the tile toggles
 * savings.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickSettingsTest {
    /**
     * Action of the tile broadcast; lastTileIntent picks intents out by it and ignores every other
     * broadcast the app sends.
     */
    private static final String ACTION = "com.opera.max.action.mobile.savings";

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // VPN consent given.
        ShadowVpnService.setPrepareResult(null);
        // Each listed class keeps its singleton in a static field named instance, and nulling it
        // makes the next getInstance build a new one, so state from an earlier test in the same
        // JVM does not carry over. getDeclaredField throws if a class has no such field, which
        // fails setUp.
        for (Class<?> c : new Class<?>[] {QuickSettingsManager.class, VpnStateManager.class, DataSaverState.class,
                PreinstallHandler.class, BoostSettings.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Set after the reset so the flag lands in the fresh BoostSettings instance and not in one
        // that was just dropped.
        BoostSettings.getInstance(app).setBooleanSetting(BoostSettings.BooleanSetting.FIRST_RUN_EXPERIENCE_SHOWN, true);
        // Runs any work the settings change posted to the main looper before the test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches from the end because every state change adds one more broadcast, so the first match
     * is the newest; if none was sent it throws AssertionError and the test fails.
     */
    private Intent lastTileIntent() {
        // Idling first lets broadcasts that were posted but not yet sent show up in the list.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (ACTION.equals(sent.get(i).getAction()))
                return sent.get(i);
        }
        throw new AssertionError("no tile broadcast");
    }

    @Test
    public void tileFollowsSavingsAndClickToggles() throws Exception {
        // Called before any enable, so the first broadcast shows the default state.
        QuickSettingsManager.refreshEnabled(app);
        Intent tile = lastTileIntent();
        // Not yet enabled by the user: shown as off.
        assertEquals(app.getString(R.string.v2_savings_are_off), tile.getStringExtra("label"));

        QuickSettingsManager.getInstance(app).enable();
        tile = lastTileIntent();
        assertEquals(app.getString(R.string.v2_savings_are_on), tile.getStringExtra("label"));
        // The icon is sent as a resource id plus the package that owns it; getIntExtra falls back
        // to 0, so a missing extra fails this check.
        assertEquals(R.drawable.ic_leaf_white_24x24, tile.getIntExtra("iconId", 0));
        assertEquals(app.getPackageName(), tile.getStringExtra("iconPackage"));

        // The tile's click intent reaches the click receiver: savings go off.
        PendingIntent click = tile.getParcelableExtra("onClick");
        // The PendingIntent is never fired: its saved intent is checked to target the click
        // receiver and is then handed to onReceive directly.
        Intent clickIntent = shadowOf(click).getSavedIntent();
        assertEquals(QuickSettingsManager.QuickSettingsClickReceiver.class.getName(), clickIntent.getComponent().getClassName());
        new QuickSettingsManager.QuickSettingsClickReceiver().onReceive(app, clickIntent);
        // A click while savings are on records a user disconnect, and the next tile broadcast
        // shows off.
        assertTrue(VpnSettings.isDisconnectedByUser(app));
        assertEquals(app.getString(R.string.v2_savings_are_off), lastTileIntent().getStringExtra("label"));

        // A second click turns them on again.
        new QuickSettingsManager.QuickSettingsClickReceiver().onReceive(app, clickIntent);
        // The second click clears the user disconnect and turns MOBILE_SAVINGS back on.
        assertFalse(VpnSettings.isDisconnectedByUser(app));
        assertTrue(BoostSettings.getInstance(app).getBooleanSetting(BoostSettings.BooleanSetting.MOBILE_SAVINGS));
        assertEquals(app.getString(R.string.v2_savings_are_on), lastTileIntent().getStringExtra("label"));

        // With direct mode on mobile (no savings there) the tile shows off.
        BoostSettings.getInstance(app).setBooleanSetting(BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE, true);
        // Nothing but the setting changes here, so the setting change alone must send a new tile
        // broadcast.
        assertEquals(app.getString(R.string.v2_savings_are_off), lastTileIntent().getStringExtra("label"));
    }
}
