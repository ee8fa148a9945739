/*
 * Checks two app lists fed by usage and savings data: TopSavingsActivity ranks apps by bytes saved
 * today and shows percent after a tap, and LauncherActivity ranks apps by averages served from a
 * local MaxApiServer and launches the tapped app. setUp installs two launchable packages and
 * resets the app, stats and average-savings singletons; use writes a cellular traffic record
 * straight into StatsManager, and text reads a row's label.
 */
package com.opera.max.ui.v2;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.AppConfig;
import com.opera.max.R;
import com.opera.max.global.sdk.modes.TopSavingsActivity;
import com.opera.max.server.MaxApiServer;
import com.opera.max.util.Await;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6: TopSavingsActivity lists apps by data saved (a tap switches to percent); LauncherActivity lists apps by savings and launches the tapped one. */
@RunWith(RobolectricTestRunner.class)
public class LauncherAndTopSavingsTest {
    /**
     * Uids for the two test packages; rows and adapter items are checked against these.
     */
    private static final int ALPHA = 10201;
    private static final int ZETA = 10202;
    private Application context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        install("com.example.alpha", ALPHA);
        install("com.example.zeta", ZETA);
        Singletons.reset(ApplicationManager.class, StatsManager.class, AvgSavingsManager.class);
    }

    private void install(String packageName, int uid) throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = packageName;
        pi.applicationInfo.uid = uid;
        pi.applicationInfo.nonLocalizedLabel = packageName;
        shadowOf(context.getPackageManager()).installPackage(pi);
        // Each package also gets a Main activity with a MAIN/LAUNCHER filter, which the launcher
        // test expects to be started.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Mobile traffic today; the saved bytes are tx beyond rx. */
    private void use(int uid, long rx, long tx) {
        SortedMap<Long, List<WebUsageMonitors.AppTrafficRecord>> map = new TreeMap<>();
        // The record sits one second after the start of today, so it falls in today's span.
        map.put(TimeSpan.today().getStart() + 1000, Arrays.asList(new WebUsageMonitors.AppTrafficRecord(uid,
                CarrierTypes.CarrierType.CARRIER_CELLULAR, CarrierTypes.Category.ROAMING_HOME, true, 3, rx, tx, 0)));
        StatsManager.getInstance(context).addRecords(null, map);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void topSavingsListsAppsBySavedBytesAndATapShowsPercent() {
        use(ALPHA, 1000, 5000);
        // Saved bytes are 5000 - 1000 = 4000 for alpha and 21000 - 1000 = 20000 for zeta, so zeta
        // ranks first.
        use(ZETA, 1000, 21000);
        TopSavingsActivity activity = Robolectric.buildActivity(TopSavingsActivity.class,
                new Intent(context, TopSavingsActivity.class)).setup().get();
        // Idling the main looper lets the list finish loading before the adapter is read.
        ShadowLooper.idleMainLooper();

        ListView list = (ListView) activity.findViewById(R.id.v2_list);
        ListAdapter adapter = list.getAdapter();
        assertEquals(3, adapter.getCount()); // header + two apps
        assertEquals(ZETA, ((WebUsageMonitors.UidUsage) adapter.getItem(1)).getUid());
        assertEquals(ALPHA, ((WebUsageMonitors.UidUsage) adapter.getItem(2)).getUid());
        View row = adapter.getView(1, null, list);
        assertEquals("com.example.zeta", text(row, R.id.v2_item_name));
        // Before any tap the savings column shows an amount, not a percentage.
        assertFalse(text(row, R.id.v2_item_savings).contains("%"));

        list.performItemClick(row, 1, adapter.getItemId(1));
        // After the tap zeta shows 20000 saved of 21000 sent, 95.2 percent, printed as 95%.
        assertEquals("95%", text(adapter.getView(1, null, list), R.id.v2_item_savings));
    }

    @Test
    public void launcherListsAppsBySavingsAndATapLaunchesTheApp() throws Exception {
        MaxApiServer server = new MaxApiServer("max-1");
        try {
            AppConfig.MAX_SERVER = server.getAddress();
            server.putAppStat("com.example.alpha", "avg_savings", 0.3);
            // Zeta's higher average, 0.6 against 0.3, puts it first in the launcher list.
            server.putAppStat("com.example.zeta", "avg_savings", 0.6);
            final AvgSavingsManager manager = AvgSavingsManager.getInstance(context);
            manager.refresh();
            // needsMigration turning false marks the served averages as loaded.
            Await.until(() -> !manager.needsMigration());

            LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            ListView list = (ListView) activity.findViewById(R.id.v2_list);
            ListAdapter adapter = list.getAdapter();
            assertEquals(2, adapter.getCount());
            assertEquals("com.example.zeta", text(adapter.getView(0, null, list), R.id.v2_widget_item_app_name));
            assertEquals("com.example.alpha", text(adapter.getView(1, null, list), R.id.v2_widget_item_app_name));

            // Activities started earlier are drained so the next one read is the launch from the
            // click.
            while (shadowOf(context).getNextStartedActivity() != null) {
            }
            list.performItemClick(adapter.getView(0, null, list), 0, adapter.getItemId(0));
            Intent started = shadowOf(context).getNextStartedActivity();
            // The started component is the Main activity that install registered for zeta.
            assertEquals(new ComponentName("com.example.zeta", "com.example.zeta.Main"), started.getComponent());
            assertTrue(activity.isFinishing());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }
}
