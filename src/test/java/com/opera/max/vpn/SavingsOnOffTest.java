/*
 * Exercises the VPN service under Robolectric from consent to shutdown. A shadow replaces the
 * system side of VpnService.Builder so NativeVPNService can establish a tunnel.
 * ShadowVpnService.setPrepareResult decides whether consent is still needed, and Robolectric's
 * ServiceController creates and starts the service. After each step the main looper is idled, so
 * changes posted there reach VpnStateManager, DataSaverState, the protect meter and AppsCache
 * before they are checked. The listener the running service registers writes a diagnostics file,
 * which the tests read to see what the VPN engine holds.
 */
package com.opera.max.vpn;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.opera.max.boost.MeterId;
import com.opera.max.boost.ProtectMeter;
import com.opera.max.interop.service.VpnServiceManager;
import com.opera.max.interop.state.AppsCache;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.DataSaverState;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStateManagerUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J2 at the service level: VPN consent, the VPN service started by VpnStateManager, the state
 * reported connected through the interop side, and stopped again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SavingsOnOffTest.ShadowTunnelBuilder.class)
public class SavingsOnOffTest {
    /** The system's side of VpnService.Builder: takes the tunnel's settings, hands out a tunnel descriptor. */
    @Implements(VpnService.Builder.class)
    public static class ShadowTunnelBuilder {
        /**
         * The Builder being shadowed; the chained methods return it so calls like
         * addAddress(...).addRoute(...) keep working.
         */
        @RealObject
        private VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            // The address is accepted and not recorded anywhere.
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        /**
         * createPipe returns a read and a write end; the read end, index 0, is handed to the
         * service as its tunnel descriptor.
         */
        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            return ParcelFileDescriptor.createPipe()[0];
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each listed class's static instance field is cleared by reflection, because each test
        // gets a new Application and instances built for an earlier one would still point at the
        // old one.
        for (Class<?> c : new Class<?>[] {BoostSettings.class, VpnStateManager.class, DataSaverState.class, ConnectivityMonitor.class,
                ApplicationManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // BoostSettings is rebuilt before any other singleton is created for this test.
        BoostSettings.getInstance(app);
        // Without this, a listener left by an earlier test's service could let the assertNotNull
        // and the dump checks below pass for the wrong service.
        VpnServiceManager.setListener(null);
    }

    @Test
    public void consentStartsServiceThatConnectsAndStops() throws Exception {
        // No consent yet: the service does not bring the VPN up.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        // A non-null prepare intent means the user has not consented yet.
        assertTrue(VpnStateManagerUtils.needsVpnPreparation(app));
        // Started with flags 0 and start id 1; without consent the service stops itself, which the
        // shadow records.
        ServiceController<NativeVPNService> refused = Robolectric.buildService(NativeVPNService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(refused.get()).isStoppedBySelf());
        assertEquals(VpnStateManager.State.DISCONNECTED, VpnStateManager.getInstance(app).getState());

        // Consent given: VpnStateManager starts the app's VPN service.
        ShadowVpnService.setPrepareResult(null);
        // requestStart does not run the service here. It records a start intent in the shadow
        // application, and the loop below keeps the last one aimed at NativeVPNService.
        VpnStateManager.requestStart();
        Intent started = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null && NativeVPNService.class.getName().equals(intent.getComponent().getClassName()))
                started = intent;
        }
        assertNotNull(started);
        // The state stays CONNECTING until the service is created and started with that intent.
        assertEquals(VpnStateManager.State.CONNECTING, VpnStateManager.getInstance(app).getState());

        // Built with the recorded intent, so the service sees whatever requestStart put into it.
        ServiceController<NativeVPNService> service = Robolectric.buildService(NativeVPNService.class, started).create().startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VpnStateManager.State.CONNECTED, VpnStateManager.getInstance(app).getState());
        assertEquals(DataSaverState.VpnConnectionState.CONNECTED, DataSaverState.getInstance(app).getConnectionState());
        assertTrue(VpnStateManager.getInstance(app).getSettings().isVpnActiveOnWifi());

        // The meters see it: with savings' VPN running, the Wi-Fi network can be protected.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set to connected Wi-Fi so the Wi-Fi protect meter has a network to
        // protect.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ProtectMeter protect = new ProtectMeter(MeterId.WiFiProtectMeter, TimelineDataMode.Wifi);
        protect.start();
        assertTrue(DataSaverState.getInstance(app).isEnabled());
        assertTrue(protect.boost());

        // The running service answers the app's events (diagnostics of its engine).
        assertNotNull(VpnServiceManager.getListener());
        File dump = new File(app.getCacheDir(), "diag");
        VpnServiceManager.getListener().dumpDiagnostics(dump.getAbsolutePath());
        // The \A delimiter makes Scanner return the whole file as one token.
        String text = new Scanner(dump).useDelimiter("\\A").next();
        assertTrue(text.contains("running=true"));
        assertTrue(text.contains("client=" + VpnConfig.getInstance().clientId));

        // Off again.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VpnStateManager.State.DISCONNECTED, VpnStateManager.getInstance(app).getState());
        assertNull(VpnServiceManager.getListener());
        assertFalse(protect.getState().isProtected());
        assertFalse(protect.boost());
        // The meter was started in this test, so it is stopped here.
        protect.stop();
    }

    @Test
    public void appBlockedInTheAppReachesTheRunningVpnEngine() throws Exception {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.video";
        pi.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.uid = 10123;
        // Installs an app holding INTERNET under uid 10123, the uid the block checks look for.
        shadowOf(app.getPackageManager()).installPackage(pi);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowVpnService.setPrepareResult(null);
        // Started directly, with consent granted and without an intent from VpnStateManager.
        Robolectric.buildService(NativeVPNService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppsCache.getInstance().getBlockedUids().contains(10123));

        // Blocked on Wi-Fi (the current network) in the app: the VPN side gets the new set.
        ApplicationManager.getInstance(app).getAppInfo(10123).setBlocked(true, false);
        // The block is handed over through the main looper, so the looper is idled before
        // AppsCache is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppsCache.getInstance().getBlockedUids().contains(10123));
        File dump = new File(app.getCacheDir(), "diag");
        VpnServiceManager.getListener().dumpDiagnostics(dump.getAbsolutePath());
        assertTrue(new Scanner(dump).useDelimiter("\\A").next().contains("blocked uids=[10123]"));

        // The phone moves to mobile data, where the app is not blocked: the engine gets the mobile set.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // Changing the shadow's network info alone announces nothing; the broadcast lets the app's
        // connectivity monitoring pick up the move to mobile.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        VpnServiceManager.getListener().dumpDiagnostics(dump.getAbsolutePath());
        assertTrue(new Scanner(dump).useDelimiter("\\A").next().contains("blocked uids=[]"));
    }

    @Test
    public void revokedVpnIsReportedAsEndedByTheVpnSide() {
        ShadowVpnService.setPrepareResult(null);
        ServiceController<NativeVPNService> service = Robolectric.buildService(NativeVPNService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VpnStateManager.State.CONNECTED, VpnStateManager.getInstance(app).getState());

        // onRevoke is called directly, the way the system calls it on a service whose VPN has been
        // taken away.
        service.get().onRevoke();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VpnStateManager.State.DISCONNECTED, VpnStateManager.getInstance(app).getState());
        // A revoked VPN keeps savings off until the user connects again.
        assertFalse(VpnStateManager.getInstance(app).isEnabled());
    }
}
