package com.opera.max.ui.v2;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.opera.max.AppConfig;
import com.opera.max.R;
import com.opera.max.server.MaxApiServer;
import com.opera.max.util.Singletons;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.DataSaverState;
import com.opera.max.web.ForceUpdateManager;
import com.opera.max.web.MigrationChecker;
import com.opera.max.web.MigrationClient;
import com.opera.max.web.VpnStateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17 (screen part): once the server asks for a newer client, the main screen opens the update
 * screen, whose button leads to the store.
 */
@RunWith(RobolectricTestRunner.class)
public class ForceUpdateScreenTest {
    private MaxApiServer server;
    private String savedServer;

    @Before
    public void setUp() throws Exception {
        Singletons.reset(BoostSettings.class, PromptTracker.class, ConnectivityMonitor.class, VpnStateManager.class,
                DataSaverState.class, MigrationClient.class, MigrationChecker.class);
        savedServer = AppConfig.MAX_SERVER;
    }

    @After
    public void tearDown() throws Exception {
        AppConfig.MAX_SERVER = savedServer;
        if (server != null) server.stop();
        Field field = ForceUpdateManager.class.getDeclaredField("forceUpdateRequired");
        field.setAccessible(true);
        field.set(null, false);
    }

    @Test
    public void requiredUpdateOpensUpdateScreenFromMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BoostSettings.getInstance(app).setBooleanSetting(BoostSettings.BooleanSetting.FIRST_RUN_EXPERIENCE_SHOWN, true);
        server = new MaxApiServer("test");
        server.setMinimumClientVersion("2.0");
        AppConfig.MAX_SERVER = server.getAddress();
        ForceUpdateManager manager = new ForceUpdateManager(app);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        long end = System.currentTimeMillis() + 15000;
        while (!ForceUpdateManager.isForceUpdateRequired() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(ForceUpdateManager.isForceUpdateRequired());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent update = shadowOf(main).getNextStartedActivity();
        assertEquals(ForceUpdateActivity.class.getName(), update.getComponent().getClassName());

        ForceUpdateActivity screen = Robolectric.buildActivity(ForceUpdateActivity.class, update).setup().get();
        screen.findViewById(R.id.v2_force_update_button).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().endsWith("id=" + app.getPackageName()));
        manager.release();
    }
}
