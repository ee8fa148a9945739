/*
 * Robolectric tests that open PreferencesActivity, find its main fragment by tag and fetch a
 * preference by key. Each test then calls that preference's change listener directly and checks
 * two things: the value stored through VpnSettings or the settings store, and what follows from
 * it, such as a started service, posted notifications or a feature flag. BoostSettings and
 * PromptTracker are rebuilt before every test, so stored values and prompt counts begin fresh each
 * time.
 */
package com.opera.max.ui.v2;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.SwitchPreference;

import com.opera.max.BoostUIService;
import com.opera.max.util.Singletons;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.BackgroundUsageMonitor;
import com.opera.max.web.CarrierTypes;
import com.opera.max.web.WebUsageTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J10: the settings screen reads and writes BoostSettings, and a toggled setting takes effect.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void freshSingletons() throws Exception {
        // The show count asserted later then counts only this test's opening of the screen, and no
        // setting written by an earlier test in the same run carries in.
        Singletons.reset(BoostSettings.class, PromptTracker.class);
    }

    @Test
    public void notificationSwitchWritesTheSettingAndTheNotificationServiceFollows() {
        Application app = RuntimeEnvironment.getApplication();
        // Both values are stored before the activity is built, so the switch has to pick up its
        // state from the store when the screen is created.
        VpnSettings.setAutoStart(app, true);
        VpnSettings.setNotificationState(BoostSettings.NotificationState.Disabled);

        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferencesActivity.MainPreferencesFragment fragment = (PreferencesActivity.MainPreferencesFragment)
                activity.getFragmentManager().findFragmentByTag(PreferencesActivity.MainPreferencesFragment.MAIN_PREFERENCES_FRAGMENT_TAG);
        SwitchPreference notification = (SwitchPreference) fragment.findPreference("v2_pref_persistent_notification");
        // The switch shows the stored state.
        assertFalse(notification.isChecked());
        // Opening the screen once is expected to register exactly one show of the SETTINGS_SCREEN
        // prompt.
        assertEquals(1, PromptTracker.getInstance().getShowCount(PromptTracker.PromptType.SETTINGS_SCREEN));

        // A tap, as SwitchPreference handles it: the change listener first, then the new state.
        shadowOf(app).clearStartedServices();
        // The listener's return value decides whether the switch flips. A listener that returned
        // false would leave the switch unchecked, and the next assertion would fail.
        if (notification.getOnPreferenceChangeListener().onPreferenceChange(notification, true)) {
            notification.setChecked(true);
        }
        assertTrue(notification.isChecked());
        // Turning the switch on is stored as PinnedToTop, not merely as "enabled".
        assertEquals(BoostSettings.NotificationState.PinnedToTop, VpnSettings.getNotificationState());
        // The service that keeps the savings notification up is (re)started.
        Intent started = shadowOf(app).getNextStartedService();
        // The started-services list was cleared before the tap, so the first entry here can only
        // come from this change.
        assertEquals(BoostUIService.class.getName(), started.getComponent().getClassName());

        // Turned off again: stored as disabled.
        if (notification.getOnPreferenceChangeListener().onPreferenceChange(notification, false)) {
            notification.setChecked(false);
        }
        // Turning it off maps back to Disabled, the state the test started from.
        assertEquals(BoostSettings.NotificationState.Disabled, VpnSettings.getNotificationState());
    }

    @Test
    public void backgroundDataAlertsFollowTheSwitch() {
        Application app = RuntimeEnvironment.getApplication();
        // Two installed apps, whose uids match the usage records below.
        WebUsageTestSupport.installApp("com.example.alpha", 10131);
        WebUsageTestSupport.installApp("com.example.beta", 10132);
        // 1024 * 1024 = 1,048,576 bytes. The records carry 2 MiB for uid 10131 and 1 MiB for uid
        // 10132, both on cellular and dated one minute ago, so they fall inside any recent window
        // the monitor checks.
        long mb = 1024 * 1024;
        WebUsageTestSupport.add(TimeSpan.now() - 60000,
                WebUsageTestSupport.record(10131, CarrierTypes.CarrierType.CARRIER_CELLULAR, false, 0, 2 * mb, 2 * mb),
                WebUsageTestSupport.record(10132, CarrierTypes.CarrierType.CARRIER_CELLULAR, false, 0, mb, mb));

        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferencesActivity.MainPreferencesFragment fragment = (PreferencesActivity.MainPreferencesFragment)
                activity.getFragmentManager().findFragmentByTag(PreferencesActivity.MainPreferencesFragment.MAIN_PREFERENCES_FRAGMENT_TAG);
        SwitchPreference alerts = (SwitchPreference) fragment.findPreference("v2_pref_background_usage_alerts");
        // With fresh settings the alerts switch starts on.
        assertTrue(alerts.isChecked());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Switched off: the check posts nothing.
        assertTrue(alerts.getOnPreferenceChangeListener().onPreferenceChange(alerts, false));
        // The monitor check runs directly rather than on a schedule, so whether anything is posted
        // depends only on the setting just written.
        BackgroundUsageMonitor.getInstance(app).check();
        // The shadow's size counts the notifications currently posted through this
        // NotificationManager.
        assertEquals(0, shadowOf(nm).size());

        // On again: the alert about the two apps is posted.
        assertTrue(alerts.getOnPreferenceChangeListener().onPreferenceChange(alerts, true));
        BackgroundUsageMonitor.getInstance(app).check();
        // Both apps are covered by a single notification, not one each.
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void usageReportsListStoresTheChoice() {
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferencesActivity.MainPreferencesFragment fragment = (PreferencesActivity.MainPreferencesFragment)
                activity.getFragmentManager().findFragmentByTag(PreferencesActivity.MainPreferencesFragment.MAIN_PREFERENCES_FRAGMENT_TAG);
        android.preference.ListPreference reports = (android.preference.ListPreference) fragment.findPreference("v2_pref_privacy_usage_reports");
        // Without a stored choice, the list shows "enabled".
        assertEquals("enabled", reports.getValue());
        assertTrue(reports.getOnPreferenceChangeListener().onPreferenceChange(reports, "disabled"));
        // Choosing "disabled" is written straight to the store as sendUsageReports = false.
        assertFalse(VpnSettings.getSettingsStore().sendUsageReports.get());
        // The in-app messaging SDK runs only with usage reports allowed.
        assertFalse(UiFeatures.isAppboyEnabled());
    }
}
