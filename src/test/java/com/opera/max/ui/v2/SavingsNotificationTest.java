/*
 * Checks the ongoing master notification that BoostUIService starts: its state and title as the
 * user disconnects and reconnects, its rebuild by TimerReceiver, its mobile savings figure while
 * the VPN is up, and its update notice once the server requires a newer client. startNotification
 * sets auto-start and the pinned state, grants VPN consent and creates the service. Tests then
 * read the state from SavingsMasterNotification.peekInstance and the posted notification from the
 * shadow NotificationManager, inflating its RemoteViews to read the text.
 */
package com.opera.max.ui.v2;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.opera.max.AppConfig;
import com.opera.max.BoostUIService;
import com.opera.max.R;
import com.opera.max.server.MaxApiServer;
import com.opera.max.util.Singletons;
import com.opera.max.web.CarrierTypes;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.DataSaverState;
import com.opera.max.web.ForceUpdateManager;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebUsageTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * J13: while the app runs, the ongoing notification shows the master state; it follows the
 * settings, and its timer receiver reposts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SavingsNotificationTest {
    @Before
    public void freshSingletons() throws Exception {
        // These singletons hold settings, notification and VPN state that must not carry over
        // between tests.
        Singletons.reset(BoostSettings.class, SavingsMasterNotification.class, com.opera.max.pass.PassManager.class,
                VpnStateManager.class, DataSaverState.class);
    }

    private static String title(Context context, Notification notification) {
        // Applying the RemoteViews inflates the layout the notification would show, so its text
        // can be read.
        View view = notification.contentView.apply(context, new FrameLayout(context));
        return ((TextView) view.findViewById(R.id.v2_master_notification_savings_title)).getText().toString();
    }

    /** The app's UI service starts the pinned notification; the user has already given VPN consent. */
    private static NotificationManager startNotification(Application app) {
        VpnSettings.setAutoStart(app, true);
        VpnSettings.setNotificationState(BoostSettings.NotificationState.PinnedToTop);
        // With a null prepare result VpnService.prepare reports consent as already given, so no
        // consent screen is needed.
        ShadowVpnService.setPrepareResult(null);
        Robolectric.buildService(BoostUIService.class).create();
        // Idling runs the work the service posted to the main looper, so the notification is in
        // place before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void notificationShowsTheMasterStateAndFollowsIt() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = startNotification(app);
        // Savings switched off before they ever ran.
        VpnSettings.setDisconnectedByUser(app, true);
        shadowOf(Looper.getMainLooper()).idle();

        SavingsMasterNotification master = SavingsMasterNotification.peekInstance();
        assertNotNull(master);
        assertEquals(SavingsMasterNotification.MasterState.DISCONNECTED_CONNECT_TO_CLOUD, master.getState());
        Notification shown = shadowOf(nm).getNotification(SavingsMasterNotification.MASTER_NOTIFICATION_ID);
        assertNotNull(shown);
        assertEquals(app.getString(R.string.v2_disconnected), title(app, shown));

        // Reconnecting is picked up from the settings and changes the state shown.
        VpnSettings.setDisconnectedByUser(app, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Only that it has left the disconnected state is checked, not which state it took.
        assertNotEquals(SavingsMasterNotification.MasterState.DISCONNECTED_CONNECT_TO_CLOUD, master.getState());

        // The expiry alarm's receiver rebuilds the notification.
        nm.cancel(SavingsMasterNotification.MASTER_NOTIFICATION_ID);
        assertNull(shadowOf(nm).getNotification(SavingsMasterNotification.MASTER_NOTIFICATION_ID));
        // The receiver is called directly with an empty intent; posting the notification again
        // needs nothing in it.
        new SavingsMasterNotification.TimerReceiver().onReceive(app, new Intent());
        assertNotNull(shadowOf(nm).getNotification(SavingsMasterNotification.MASTER_NOTIFICATION_ID));
    }

    @Test
    public void notificationShowsSavingsWhileConnected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = startNotification(app);

        // The VPN service comes up, then traffic is saved on mobile.
        VpnStateManager.getInstance(app).getServiceConnection().onConnected();
        shadowOf(Looper.getMainLooper()).idle();
        // One cellular record for uid 10301 today, with byte counts of 3,000,000 and 1,000.
        WebUsageTestSupport.add(WebUsageTestSupport.todayAt(1000),
                WebUsageTestSupport.record(10301, CarrierTypes.CarrierType.CARRIER_CELLULAR, true, 3, 3000000, 1000));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SavingsMasterNotification.MasterState.CONNECTED_NORMAL, SavingsMasterNotification.peekInstance().getState());
        // Being connected with savings shown must not start any service.
        assertNull(shadowOf(app).getNextStartedService());
        View view = shadowOf(nm).getNotification(SavingsMasterNotification.MASTER_NOTIFICATION_ID).contentView
                .apply(app, new FrameLayout(app));
        assertEquals(View.VISIBLE, view.findViewById(R.id.v2_master_notification_stats_view).getVisibility());
        // Close to 3,000,000 saved bytes over 1,048,576 bytes per MB gives 2.86MB.
        assertEquals("2.86MB", ((TextView) view.findViewById(R.id.v2_master_notification_stats_view_mobile_stats)).getText().toString());
    }

    @Test
    public void notificationTellsOfARequiredUpdate() throws Exception {
        // ConnectivityMonitor is reset here because this test runs the update check, which
        // requireUpdate starts with a connectivity broadcast.
        Singletons.reset(ConnectivityMonitor.class);
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = startNotification(app);

        String savedServer = AppConfig.MAX_SERVER;
        MaxApiServer server = new MaxApiServer("test");
        // The update helper from ForceUpdateScreenTest sets the minimum version on this server and
        // waits until the update is required.
        ForceUpdateManager manager = ForceUpdateScreenTest.requireUpdate(app, server);
        try {
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(SavingsMasterNotification.MasterState.FORCE_UPDATE, SavingsMasterNotification.peekInstance().getState());
            assertEquals(app.getString(R.string.v2_force_update_title),
                    title(app, shadowOf(nm).getNotification(SavingsMasterNotification.MASTER_NOTIFICATION_ID)));
        } finally {
            // Releasing the manager, stopping the server, restoring the address and clearing the
            // flag happen even if an assertion fails, so later tests do not see a required update.
            manager.release();
            server.stop();
            AppConfig.MAX_SERVER = savedServer;
            Singletons.clearForcedUpdate();
        }
    }
}
