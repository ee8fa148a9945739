package com.opera.max.vpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.opera.max.R;
import com.opera.max.web.VpnStateManager;

/**
 * The VPN service the user consents to (VpnService.prepare): opens the tunnel and runs the packet
 * engine on it until the app stops the service or the system revokes the VPN.
 */
public class NativeVPNService extends VpnService implements VpnSession.Owner {
    // Address and route of the tunnel interface (a private range, not a host that is called).
    private static final String TUNNEL_ADDRESS = "10.111.222.1";
    private static final int TUNNEL_PREFIX = 32;

    private VpnSession session;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (session == null || !session.isRunning()) {
            ParcelFileDescriptor tunnel = prepare(this) == null ? establishTunnel() : null;
            if (tunnel == null) {
                // No consent (or the system refused the tunnel): nothing runs.
                VpnStateManager.getInstance(this).getServiceConnection().onDisconnected(false);
                stopSelf();
                return START_NOT_STICKY;
            }
            session = new VpnSession(this, this);
            session.start(tunnel);
        } else {
            // A start while running hands the app's current blocked set to the engine again.
            session.onEvent();
        }
        return START_STICKY;
    }

    private ParcelFileDescriptor establishTunnel() {
        try {
            return new Builder()
                    .setSession(getString(R.string.app_label))
                    .addAddress(TUNNEL_ADDRESS, TUNNEL_PREFIX)
                    .addRoute("0.0.0.0", 0)
                    .establish();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onRevoke() {
        if (session != null)
            session.stop(true);
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        if (session != null)
            session.stop(false);
        super.onDestroy();
    }

    @Override
    public void onSessionEnded() {
        session = null;
        stopSelf();
    }
}
