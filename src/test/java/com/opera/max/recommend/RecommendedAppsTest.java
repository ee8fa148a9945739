/*
 * Robolectric test of RecommendedAppsManager fetching recommendations from a local MaxApiServer.
 * The server holds four apps, one of them installed in the shadow package manager, and the test
 * starts the manager and waits until it has apps. It then calls takeApps twice for two apps each
 * and checks that the installed app is never handed out and that the other three all appear. setUp
 * resets three singletons and points AppConfig.MAX_SERVER at a new server, which tearDown stops.
 */
package com.opera.max.recommend;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.opera.max.AppConfig;
import com.opera.max.server.MaxApiServer;
import com.opera.max.util.Await;
import com.opera.max.util.Singletons;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ConnectivityMonitor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20: recommendations fetched from the Max server, installed apps left out, least shown first. */
@RunWith(RobolectricTestRunner.class)
public class RecommendedAppsTest {
    private MaxApiServer server;

    @Before
    public void setUp() throws Exception {
        Singletons.reset(RecommendedAppsManager.class, ApplicationManager.class, ConnectivityMonitor.class);
        server = new MaxApiServer("max-1");
        AppConfig.MAX_SERVER = server.getAddress();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each entry carries a package, a name, savings as a string, an icon URL on the same server
     * and a market install link built from the package.
     */
    private void recommend(String packageName, String name) throws Exception {
        server.addRecommendation(new JSONObject().put("app_package", packageName).put("app_name", name)
                .put("savings", "0.4").put("icon", server.getAddress() + "/icons/" + packageName + ".png")
                .put("install_url", "market://details?id=" + packageName));
    }

    @Test
    public void recommendationsRotateLeastShownFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registered in the shadow package manager with a uid and the INTERNET permission, so
        // com.example.installed shows up as an installed app.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        installed.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        installed.applicationInfo.uid = 10123;
        shadowOf(context.getPackageManager()).installPackage(installed);
        recommend("com.example.one", "One");
        recommend("com.example.two", "Two");
        recommend("com.example.three", "Three");
        recommend("com.example.installed", "Installed");

        // ApplicationManager is created before the recommendations manager starts.
        ApplicationManager.getInstance(context);
        final RecommendedAppsManager manager = RecommendedAppsManager.getInstance(context);
        manager.start();
        Await.until(manager::hasApps);
        // Recommendations are fetched with a POST to /app_recommend.
        assertTrue(server.getRequests().contains("POST /app_recommend"));

        Set<String> shown = new HashSet<>();
        List<RecommendedApp> first = manager.takeApps(2);
        List<RecommendedApp> second = manager.takeApps(2);
        for (RecommendedApp app : first) {
            shown.add(app.packageName);
        }
        // The first take returns two different apps.
        assertEquals(2, shown.size());
        // The app not shown yet comes first the next time.
        assertFalse(shown.contains(second.get(0).packageName));
        List<String> all = new ArrayList<>(shown);
        all.add(second.get(0).packageName);
        assertFalse(all.contains("com.example.installed"));
        // The first take plus the head of the second cover all three apps that are not installed,
        // with no repeats.
        assertEquals(3, new HashSet<>(all).size());
        manager.stop();
    }
}
