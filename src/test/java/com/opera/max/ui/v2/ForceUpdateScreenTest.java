/*
 * Checks what follows once the client is told an update is required: MainActivity starts
 * ForceUpdateActivity, whose button opens a store link for this package, and a boost tap opens the
 * update screen without adding timer time. requireUpdate sets a local server's minimum version,
 * points AppConfig at it, creates a ForceUpdateManager and sends a connectivity broadcast, then
 * polls the static isForceUpdateRequired flag. Because that flag and the server address are
 * global, setUp saves the address and resets singletons, and tearDown restores the address, stops
 * any server and clears the forced update.
 */
package com.opera.max.ui.v2;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.opera.max.AppConfig;
import com.opera.max.R;
import com.opera.max.boost.Meters;
import com.opera.max.boost.SavingsTimer;
import com.opera.max.server.MaxApiServer;
import com.opera.max.ui.v2.boost.SavingsBoostButtonArea;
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

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
        // server is only set by the one-argument requireUpdate, so it can still be null here.
        if (server != null) server.stop();
        Singletons.clearForcedUpdate();
    }

    private ForceUpdateManager requireUpdate(Application app) throws Exception {
        server = new MaxApiServer("test");
        return requireUpdate(app, server);
    }

    /** The server answers the update check with 299; returns once the app has taken it. */
    static ForceUpdateManager requireUpdate(Application app, MaxApiServer server) throws Exception {
        // Setting a minimum client version is what makes the server's check demand an update.
        server.setMinimumClientVersion("2.0");
        AppConfig.MAX_SERVER = server.getAddress();
        ForceUpdateManager manager = new ForceUpdateManager(app);
        // The connectivity broadcast is the trigger this helper relies on for the new manager's
        // check.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        long end = System.currentTimeMillis() + 15000;
        // Each round advances the main looper 50 ms and sleeps 10 ms of real time, so looper tasks
        // and work on other threads can both move on; after 15000 ms the loop gives up and the
        // assertion below fails.
        while (!ForceUpdateManager.isForceUpdateRequired() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(ForceUpdateManager.isForceUpdateRequired());
        return manager;
    }

    @Test
    public void requiredUpdateOpensUpdateScreenFromMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Marking the first run as done keeps MainActivity from sending this launch to the
        // introduction instead.
        BoostSettings.getInstance(app).setBooleanSetting(BoostSettings.BooleanSetting.FIRST_RUN_EXPERIENCE_SHOWN, true);
        ForceUpdateManager manager = requireUpdate(app);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent update = shadowOf(main).getNextStartedActivity();
        assertEquals(ForceUpdateActivity.class.getName(), update.getComponent().getClassName());

        ForceUpdateActivity screen = Robolectric.buildActivity(ForceUpdateActivity.class, update).setup().get();
        screen.findViewById(R.id.v2_force_update_button).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link must end with id= and this app's package name.
        assertTrue(store.getDataString(), store.getDataString().endsWith("id=" + app.getPackageName()));
        manager.release();
    }

    @Test
    public void boostTapAfterRequiredUpdateAddsNoTimeAndShowsUpdateScreen() throws Exception {
        Singletons.reset(Meters.class);
        Application app = RuntimeEnvironment.getApplication();
        ForceUpdateManager manager = requireUpdate(app);
        // The VPN is disabled at the time of the tap.
        assertEquals(VpnStateManager.State.DISABLED, VpnStateManager.getInstance(app).getState());

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The button area is hosted in a bare FragmentActivity, put in its initial mode and told
        // it is shown, so its click handling runs without the main screen.
        SavingsBoostButtonArea area = new SavingsBoostButtonArea(activity);
        area.initMode(true);
        activity.setContentView(area);
        area.onVisibilityEvent(VisibilityAware.VisibilityState.SHOW);
        SavingsTimer timer = Meters.getInstance().getSavingsTimerMeter();
        // The timer's maximum is noted before the tap so the end of the test can prove no time was
        // added.
        long maxTime = timer.getMaxTime();
        area.findViewById(R.id.v2_boost_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // The update screen opens instead of a refill; the area hides behind it.
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertNotNull(update);
        assertEquals(ForceUpdateActivity.class.getName(), update.getComponent().getClassName());
        area.onVisibilityEvent(VisibilityAware.VisibilityState.HIDE);
        // 35 steps of 100 ms cover 3.5 seconds, letting any delayed follow-up run; none may start
        // another activity.
        for (int t = 0; t < 3500; t += 100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(maxTime, timer.getMaxTime());
        manager.release();
    }
}
