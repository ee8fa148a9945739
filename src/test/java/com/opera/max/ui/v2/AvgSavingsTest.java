package com.opera.max.ui.v2;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.opera.max.AppConfig;
import com.opera.max.server.MaxApiServer;
import com.opera.max.util.Await;
import com.opera.max.util.Singletons;
import com.opera.max.web.ApplicationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21: per-app average savings fetched from the Max server's /app_stats for the installed apps. */
@RunWith(RobolectricTestRunner.class)
public class AvgSavingsTest {
    private MaxApiServer server;

    @Before
    public void setUp() throws Exception {
        Singletons.reset(AvgSavingsManager.class, ApplicationManager.class);
        server = new MaxApiServer("max-1");
        AppConfig.MAX_SERVER = server.getAddress();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void install(Context context, String packageName, int uid) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = packageName;
        pi.applicationInfo.uid = uid;
        shadowOf(context.getPackageManager()).installPackage(pi);
    }

    @Test
    public void savingsComeFromTheServerForInstalledApps() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        install(context, "com.example.video", 10201);
        install(context, "com.example.news", 10202);
        server.putAppStat("com.example.video", "avg_savings", 0.62);
        server.putAppStat("com.example.news", "avg_savings", 0.31);
        server.putAppStat("com.example.absent", "avg_savings", 0.9);
        ApplicationManager.getInstance(context);

        final AvgSavingsManager manager = AvgSavingsManager.getInstance(context);
        manager.refresh();
        Await.until(() -> !manager.needsMigration());

        assertTrue(server.getRequests().contains("POST /app_stats"));
        List<AvgSavingsManager.SavingsEntry> savings = manager.getSavings();
        assertEquals(2, savings.size());
        assertEquals("com.example.video", savings.get(0).name);
        assertEquals(0.62f, manager.getAverageSavings(10201), 0.001f);
        assertEquals(0.62f, manager.getMaxSavings(), 0.001f);
    }
}
