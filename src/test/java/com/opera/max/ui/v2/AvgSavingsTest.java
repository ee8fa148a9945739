/*
 * Checks which installed apps the average-savings screen lists and in what order, using per-app
 * savings served by a local MaxApiServer whose address replaces AppConfig.MAX_SERVER before each
 * test. Packages are registered with Robolectric's package manager through install. fetchAndShow
 * rebuilds the savings singletons, waits for their refresh, opens the activity and reads the app
 * names off its list rows. The server is stopped after each test, and the last test serves no
 * stats at all so the bundled data is used.
 */
package com.opera.max.ui.v2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.opera.max.AppConfig;
import com.opera.max.R;
import com.opera.max.server.MaxApiServer;
import com.opera.max.util.Await;
import com.opera.max.util.Singletons;
import com.opera.max.web.ApplicationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J21: the average-savings screen shows the top five apps by the server's /app_stats, or by the bundled asset. */
@RunWith(RobolectricTestRunner.class)
public class AvgSavingsTest {
    private Context context;
    private MaxApiServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new MaxApiServer("max-1");
        AppConfig.MAX_SERVER = server.getAddress();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Registers a package with the INTERNET permission and its own name as label, so list rows
     * show the package name and the uid maps back to it.
     */
    private void install(String packageName, int uid) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = packageName;
        pi.applicationInfo.uid = uid;
        pi.applicationInfo.nonLocalizedLabel = packageName;
        shadowOf(context.getPackageManager()).installPackage(pi);
    }

    /** Fetches the stats as the app does, then opens the screen the way the settings entry does (scan first). */
    private List<String> fetchAndShow() throws Exception {
        // Resetting both singletons makes the next getInstance build them anew, so they see the
        // packages installed by the test.
        Singletons.reset(AvgSavingsManager.class, ApplicationManager.class);
        final AvgSavingsManager manager = AvgSavingsManager.getInstance(context);
        manager.refresh();
        // needsMigration turning false is the sign that the refresh has finished.
        Await.until(() -> !manager.needsMigration());

        AvgSavingsActivity activity = Robolectric.buildActivity(AvgSavingsActivity.class,
                new Intent(context, AvgSavingsActivity.class).putExtra("do_not_scan", false)).setup().get();
        ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.switcher);
        // With do_not_scan false the screen first shows child 0 while it scans; three seconds of
        // main-looper time later it has flipped to the list at child 1.
        assertEquals(0, flipper.getDisplayedChild());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, flipper.getDisplayedChild());

        ListView list = (ListView) activity.findViewById(R.id.v2_list);
        ListAdapter adapter = list.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); ++i) {
            // A null convertView makes the adapter inflate a fresh row for each position.
            shown.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.v2_widget_item_app_name)).getText().toString());
        }
        return shown;
    }

    @Test
    public void topFiveInstalledAppsFromTheServerShowBestFirst() throws Exception {
        String[] apps = {"com.example.a", "com.example.b", "com.example.c", "com.example.d", "com.example.e", "com.example.f", "com.example.g"};
        double[] savings = {0.35, 0.62, 0.48, 0.71, 0.40, 0.55, 0.20};
        for (int i = 0; i < apps.length; ++i) {
            install(apps[i], 10201 + i);
            server.putAppStat(apps[i], "avg_savings", savings[i]);
        }
        // An app that scores highest but is not installed must not appear.
        server.putAppStat("com.example.absent", "avg_savings", 0.9);

        // Sorted by savings the installed apps run d 0.71, b 0.62, f 0.55, c 0.48, e 0.40, a 0.35,
        // g 0.20; only the first five are shown.
        assertEquals(Arrays.asList("com.example.d", "com.example.b", "com.example.f", "com.example.c", "com.example.e"), fetchAndShow());
        // d is the fourth app, so its uid is 10201 + 3 = 10204.
        assertEquals(0.71f, AvgSavingsManager.getInstance(context).getAverageSavings(10204), 0.001f);
    }

    @Test
    public void installingAnAppRefreshesTheAverages() throws Exception {
        install("com.example.a", 10201);
        server.putAppStat("com.example.a", "avg_savings", 0.5);
        server.putAppStat("com.example.new", "avg_savings", 0.8);
        Singletons.reset(AvgSavingsManager.class, ApplicationManager.class);
        final AvgSavingsManager manager = AvgSavingsManager.getInstance(context);
        manager.refresh();
        // Waiting on the installed app's value shows the fetch has landed; the served value for
        // the package not yet installed yields exactly zero for its uid.
        Await.until(() -> manager.getAverageSavings(10201) > 0);
        assertEquals(0f, manager.getAverageSavings(10202), 0f);

        install("com.example.new", 10202);
        // The package-added broadcast is what makes the manager pick up the new app; after it the
        // new uid gets the served 0.8.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new")));
        Await.until(() -> manager.getAverageSavings(10202) > 0);
        assertEquals(0.8f, manager.getAverageSavings(10202), 0.001f);
    }

    @Test
    public void bundledAssetIsUsedWhenTheServerHasNoStats() throws Exception {
        install("com.google.android.youtube", 10201);
        install("com.instagram.android", 10202);
        install("com.twitter.android", 10203);
        install("com.android.chrome", 10204);

        // No stat is put on the server, so the order comes from the bundled asset; of the four
        // installed apps only three are listed and YouTube is not among them.
        assertEquals(Arrays.asList("com.android.chrome", "com.twitter.android", "com.instagram.android"), fetchAndShow());
    }
}
