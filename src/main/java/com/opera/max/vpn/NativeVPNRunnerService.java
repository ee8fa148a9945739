package com.opera.max.vpn;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the packet engine for the firmware's own VPN (NativeVPN.isEnabled()): the firmware carries
 * the traffic, so there is no tunnel to open and no consent to ask.
 */
public class NativeVPNRunnerService extends Service implements VpnSession.Owner {
    private VpnSession session;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (session == null || !session.isRunning()) {
            session = new VpnSession(this, this);
            session.start(null);
        } else {
            // A start while running hands the app's current blocked set to the engine again.
            session.onEvent();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (session != null)
            session.stop(false);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onSessionEnded() {
        session = null;
        stopSelf();
    }
}
