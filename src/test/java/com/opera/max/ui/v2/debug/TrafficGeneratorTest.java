/*
 * Robolectric tests for two debug screens. setUp installs a test package whose uid is UID. The
 * first test adds traffic for that package through the generator's dialog, generates it and then
 * reads today's cellular usage for that uid back through StatsManager. The second test only checks
 * that the meter debug screen fills its mobile and Wi-Fi meter texts.
 */
package com.opera.max.ui.v2.debug;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.boost.MeterDebugActivity;
import com.opera.max.util.Singletons;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.CarrierTypes;
import com.opera.max.web.StatsManager;
import com.opera.max.web.WebUsageMonitors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J23: the traffic generator debug screen opens, takes an app's traffic from its dialog and
 * writes it into the live usage store; the meter debug screen opens showing the live meters.
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficGeneratorTest {
    /**
     * The uid of the installed package, and also the item id the test looks for in the dialog's
     * app spinner.
     */
    private static final int UID = 10231;

    @Before
    public void setUp() throws Exception {
        // The StatsManager and ApplicationManager singletons are reset before the package is
        // installed, so any instances the test gets later are created after the package exists.
        Singletons.reset(StatsManager.class, ApplicationManager.class);
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.video";
        pi.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.uid = UID;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    private static void idle() {
        // Runs the tasks that are due now on the main looper, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addedAppTrafficIsWrittenToTheUsageStore() {
        TrafficGeneratorActivity activity = Robolectric.buildActivity(TrafficGeneratorActivity.class).setup().get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.v2_menu_debug_traffic_generator_add));
        idle();

        AppDetailsDialog dialog = null;
        // The dialog is found by its type because the test does not look it up by tag; the last
        // matching fragment wins.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof AppDetailsDialog)
                dialog = (AppDetailsDialog) f;
        assertNotNull(dialog);
        Spinner apps = (Spinner) dialog.getView().findViewById(R.id.spinner);
        // The int UID is widened to long for the comparison with item ids. If several positions
        // match, the last one stays selected, and the assertion checks that at least one did.
        for (int i = 0; i < apps.getCount(); i++)
            if (apps.getItemIdAtPosition(i) == UID)
                apps.setSelection(i);
        assertEquals(UID, apps.getSelectedItemId());
        SeekBar used = (SeekBar) dialog.getView().findViewById(R.id.used_seek);
        // Half of whatever maximum the seek bar has, so the amount does not depend on its range.
        used.setProgress(used.getMax() / 2);
        dialog.getView().findViewById(R.id.ok).performClick();
        idle();

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // One entry shows that the OK button added the app's traffic to the generator's list.
        assertEquals(1, list.getAdapter().getCount());

        // Generating forward also finishes the screen; the stored usage is checked after that.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.v2_menu_debug_traffic_generator_generate_forward));
        assertTrue(activity.isFinishing());

        // The monitor covers today and only the cellular carrier type, so the generated traffic
        // must have been written as mobile usage for the check below to pass.
        WebUsageMonitors.AppTrafficMonitor mobile = StatsManager.getInstance(activity).createAppTrafficMonitor(
                TimeSpan.today(), WebUsageMonitors.TrafficFilter.ofConnectionTypes(
                        new CarrierTypes.CarrierType[] {CarrierTypes.CarrierType.CARRIER_CELLULAR}), null);
        assertTrue(mobile.getUidUsage(UID).getUsedBytes() > 0);
    }

    @Test
    public void meterDebugScreenOpens() {
        MeterDebugActivity activity = Robolectric.buildActivity(MeterDebugActivity.class).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.mobile_meter_text)).getText().length() > 0);
        assertTrue(((TextView) activity.findViewById(R.id.protect_wifi_meter_text)).getText().length() > 0);
    }
}
