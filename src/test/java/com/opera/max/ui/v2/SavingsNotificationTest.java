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

import com.opera.max.BoostUIService;
import com.opera.max.R;
import com.opera.max.util.Singletons;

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
        Singletons.reset(BoostSettings.class, SavingsMasterNotification.class, com.opera.max.pass.PassManager.class);
    }

    private static String title(Context context, Notification notification) {
        View view = notification.contentView.apply(context, new FrameLayout(context));
        return ((TextView) view.findViewById(R.id.v2_master_notification_savings_title)).getText().toString();
    }

    @Test
    public void notificationShowsTheMasterStateAndFollowsIt() {
        Application app = RuntimeEnvironment.getApplication();
        VpnSettings.setAutoStart(app, true);
        VpnSettings.setNotificationState(BoostSettings.NotificationState.PinnedToTop);
        VpnSettings.setDisconnectedByUser(app, true);
        // The user has already given VPN consent.
        ShadowVpnService.setPrepareResult(null);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        Robolectric.buildService(BoostUIService.class).create();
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
        assertNotEquals(SavingsMasterNotification.MasterState.DISCONNECTED_CONNECT_TO_CLOUD, master.getState());

        // The expiry alarm's receiver rebuilds the notification.
        nm.cancel(SavingsMasterNotification.MASTER_NOTIFICATION_ID);
        assertNull(shadowOf(nm).getNotification(SavingsMasterNotification.MASTER_NOTIFICATION_ID));
        new SavingsMasterNotification.TimerReceiver().onReceive(app, new Intent());
        assertNotNull(shadowOf(nm).getNotification(SavingsMasterNotification.MASTER_NOTIFICATION_ID));
    }
}
