package com.opera.max.vpn;

import android.app.Application;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.opera.max.interop.service.VpnServiceManager;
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
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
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
        @RealObject
        private VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            return ParcelFileDescriptor.createPipe()[0];
        }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[] {VpnStateManager.class, DataSaverState.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        VpnServiceManager.setListener(null);
    }

    @Test
    public void consentStartsServiceThatConnectsAndStops() throws Exception {
        // No consent yet: the service does not bring the VPN up.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        assertTrue(VpnStateManagerUtils.needsVpnPreparation(app));
        ServiceController<NativeVPNService> refused = Robolectric.buildService(NativeVPNService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(refused.get()).isStoppedBySelf());
        assertEquals(VpnStateManager.State.DISCONNECTED, VpnStateManager.getInstance(app).getState());

        // Consent given: VpnStateManager starts the app's VPN service.
        ShadowVpnService.setPrepareResult(null);
        VpnStateManager.requestStart();
        Intent started = null;
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null && NativeVPNService.class.getName().equals(intent.getComponent().getClassName()))
                started = intent;
        }
        assertNotNull(started);
        assertEquals(VpnStateManager.State.CONNECTING, VpnStateManager.getInstance(app).getState());

        ServiceController<NativeVPNService> service = Robolectric.buildService(NativeVPNService.class, started).create().startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VpnStateManager.State.CONNECTED, VpnStateManager.getInstance(app).getState());
        assertEquals(DataSaverState.VpnConnectionState.CONNECTED, DataSaverState.getInstance(app).getConnectionState());
        assertTrue(VpnStateManager.getInstance(app).getSettings().isVpnActiveOnWifi());

        // The running service answers the app's events (diagnostics of its engine).
        assertNotNull(VpnServiceManager.getListener());
        File dump = new File(app.getCacheDir(), "diag");
        VpnServiceManager.getListener().dumpDiagnostics(dump.getAbsolutePath());
        String text = new Scanner(dump).useDelimiter("\\A").next();
        assertTrue(text.contains("running=true"));
        assertTrue(text.contains("client=" + VpnConfig.getInstance().clientId));

        // Off again.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VpnStateManager.State.DISCONNECTED, VpnStateManager.getInstance(app).getState());
        assertNull(VpnServiceManager.getListener());
    }

    @Test
    public void revokedVpnIsReportedAsEndedByTheVpnSide() {
        ShadowVpnService.setPrepareResult(null);
        ServiceController<NativeVPNService> service = Robolectric.buildService(NativeVPNService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VpnStateManager.State.CONNECTED, VpnStateManager.getInstance(app).getState());

        service.get().onRevoke();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VpnStateManager.State.DISCONNECTED, VpnStateManager.getInstance(app).getState());
        // A revoked VPN keeps savings off until the user connects again.
        assertTrue(!VpnStateManager.getInstance(app).isEnabled());
    }
}
