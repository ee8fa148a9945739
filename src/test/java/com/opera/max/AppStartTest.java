package com.opera.max;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.opera.max.boost.Meters;
import com.opera.max.sdk.SdkCallerRegistry;
import com.opera.max.vpn.VpnConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J1 (application part): the Application the manifest names is created and sets up its
 * singletons.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationFromManifestSetsUpItsSingletons() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BoostApplication);
        assertSame(app, BoostApplication.getInstance());
        assertSame(app, BoostApplication.getAppContext());
        assertTrue(BoostApplication.isInitialized());
        assertTrue(BoostApplication.isVpnLoaded());

        // The VPN client's configuration is created and saved on first start.
        String id = app.getSharedPreferences("com.opera.boost.vpn.config", Context.MODE_PRIVATE).getString("id", null);
        assertNotNull(id);
        assertEquals(id, VpnConfig.getInstance().id);

        // The modes SDK is switched on by the manifest.
        assertTrue(SdkCallerRegistry.isSdkEnabled(SdkCallerRegistry.SdkType.ModesSDK));

        // The device monitor listens to network changes.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));

        // The meters run.
        assertNotNull(Meters.getInstance().getSavingsTimerMeter().getLevel());

        // The app state follows its screens.
        assertFalse(AppStateMonitor.getInstance().hasState(AppStateMonitor.STATE_FOREGROUND));
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).create().start();
        assertTrue(AppStateMonitor.getInstance().hasState(AppStateMonitor.STATE_FOREGROUND));
        screen.stop();
        assertFalse(AppStateMonitor.getInstance().hasState(AppStateMonitor.STATE_FOREGROUND));
    }
}
