/*
 * Exercises the rules BoostSettings keeps between its switches and values: quality levels driving
 * the savings switch, savings and a forced VPN driving direct mode, the number stored for the
 * notification state, and prefs that report real changes and outlive the instance.
 */
package com.opera.max.ui.v2;

import android.app.Application;

import com.opera.max.util.Singletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The settings rules the savings switches, the quality choices and the notification rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BoostSettingsRulesTest {
    private BoostSettings settings;

    @Before
    public void freshSettings() throws Exception {
        // Resetting first makes each test start from a newly built BoostSettings rather than one
        // changed by an earlier test.
        Singletons.reset(BoostSettings.class);
        Application app = RuntimeEnvironment.getApplication();
        settings = BoostSettings.getInstance(app);
    }

    @Test
    public void allQualitiesOffTurnsSavingsOffAndAnyQualityTurnsThemOn() {
        settings.setBooleanSetting(BoostSettings.BooleanSetting.MOBILE_SAVINGS, true);
        // All three mobile qualities at 0 turn MOBILE_SAVINGS off even though it was just set on.
        settings.setIntSetting(BoostSettings.IntSetting.IMAGE_QUALITY_ON_MOBILE, 0);
        settings.setIntSetting(BoostSettings.IntSetting.VIDEO_QUALITY_ON_MOBILE, 0);
        settings.setIntSetting(BoostSettings.IntSetting.AUDIO_QUALITY_ON_MOBILE, 0);
        assertFalse(settings.getBooleanSetting(BoostSettings.BooleanSetting.MOBILE_SAVINGS));
        // Savings off means direct (uncompressed) traffic on that network.
        assertTrue(settings.getBooleanSetting(BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE));
        // Wi-Fi is a separate switch.
        settings.setBooleanSetting(BoostSettings.BooleanSetting.WIFI_SAVINGS, true);
        // Wi-Fi savings on leaves Wi-Fi direct mode off, independent of the mobile state above.
        assertFalse(settings.getBooleanSetting(BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI));

        // Raising a single quality (video to 2) is enough to turn mobile savings back on and
        // mobile direct mode off.
        settings.setIntSetting(BoostSettings.IntSetting.VIDEO_QUALITY_ON_MOBILE, 2);
        assertTrue(settings.getBooleanSetting(BoostSettings.BooleanSetting.MOBILE_SAVINGS));
        assertFalse(settings.getBooleanSetting(BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE));
    }

    @Test
    public void forcedVpnMeansDirectModeWhateverTheSavings() {
        settings.setBooleanSetting(BoostSettings.BooleanSetting.MOBILE_SAVINGS, true);
        settings.setVpnForced(true);
        // Forcing the VPN turns direct mode on while mobile savings stay on; lifting it restores
        // the off state.
        assertTrue(settings.getBooleanSetting(BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE));
        settings.setVpnForced(false);
        assertFalse(settings.getBooleanSetting(BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE));
    }

    @Test
    public void notificationStateIsStoredAsNumberAndReadBack() {
        assertEquals(BoostSettings.NotificationState.PinnedToTop, BoostSettings.NotificationState.fromValue(0));
        // Both 0 and 1 read as PinnedToTop, and an out-of-range 7 falls back to Disabled.
        assertEquals(BoostSettings.NotificationState.PinnedToTop, BoostSettings.NotificationState.fromValue(1));
        assertEquals(BoostSettings.NotificationState.Disabled, BoostSettings.NotificationState.fromValue(7));
        VpnSettings.setNotificationState(BoostSettings.NotificationState.Disabled);
        // Disabled is stored as 2 in MASTER_NOTIFICATION_STATE, written through VpnSettings and
        // read back through BoostSettings.
        assertEquals(2, settings.getIntSetting(BoostSettings.IntSetting.MASTER_NOTIFICATION_STATE));
        assertEquals(BoostSettings.NotificationState.Disabled, VpnSettings.getNotificationState());
    }

    @Test
    public void prefsWriteOnlyRealChangesAndSurviveARestart() throws Exception {
        assertTrue(settings.lockscreenEnabled.set(true));
        // set returns true only when the stored value changes; repeating the same value returns
        // false.
        assertFalse(settings.lockscreenEnabled.set(true));
        assertTrue(settings.startPlace.set("pass_store"));
        // Dropping the instance and building it again shows both values were persisted, not just
        // held in memory.
        Singletons.reset(BoostSettings.class);
        BoostSettings reloaded = BoostSettings.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(reloaded.lockscreenEnabled.get());
        assertEquals("pass_store", reloaded.startPlace.get());
    }
}
