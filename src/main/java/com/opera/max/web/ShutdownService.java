/*
 * A bound service that answers over a Messenger. A client sends MSG_START_SHUTDOWN with replyTo
 * set. The service then disables the VPN, flushes the stats and replies with MSG_SHUTDOWN_RESULT,
 * carrying the result code in arg1. MSG_STOP_SERVICE stops the service.
 */
package com.opera.max.web;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.opera.max.util.Logger;

import java.lang.ref.WeakReference;

/**
 * Runs in the app's main process. On request of the migration service (another process) it stops
 * the VPN and writes the usage held in memory so that the data can be archived, and answers
 * when done.
 */
public class ShutdownService extends Service {
    private static final int MSG_START_SHUTDOWN = 1;
    private static final int MSG_STOP_SERVICE = 2;
    /**
     * This shares the value 1 with MSG_START_SHUTDOWN, but the two travel in opposite directions,
     * so they never meet in one handler.
     */
    private static final int MSG_SHUTDOWN_RESULT = 1;
    private static final int SHUTDOWN_RESULT_OK = 0;

    private Messenger messenger;

    /**
     * Static, holding only a weak reference, so messages still queued do not keep a destroyed
     * service alive.
     */
    private static class IncomingHandler extends Handler {
        private final WeakReference<ShutdownService> serviceRef;

        IncomingHandler(ShutdownService service) {
            this.serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            ShutdownService service = serviceRef.get();
            // Once the service is gone, messages fall through to default handling and are dropped.
            if (service == null) {
                super.handleMessage(msg);
                return;
            }
            switch (msg.what) {
                case MSG_START_SHUTDOWN:
                    // With no replyTo, the shutdown still runs but no answer is sent.
                    service.shutdown(msg.replyTo);
                    break;
                case MSG_STOP_SERVICE:
                    service.stopSelf();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate on the main thread, so the handler and shutdown run on the main
        // looper.
        messenger = new Messenger(new IncomingHandler(this));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private void shutdown(Messenger replyTo) {
        // The VPN is turned off first, so the usage is flushed after the VPN has been disabled.
        VpnStateManager.getInstance(this).disable();
        StatsManager.getInstance(this).flush();
        if (replyTo != null) {
            try {
                // arg1 holds SHUTDOWN_RESULT_OK; arg2 is unused and set to 0.
                replyTo.send(Message.obtain(null, MSG_SHUTDOWN_RESULT, SHUTDOWN_RESULT_OK, 0));
            } catch (RemoteException e) {
                // A RemoteException means the client's process is gone, so the failure is only
                // logged.
                Logger.error("ShutdownService", "shutdown client has died");
            }
        }
    }
}
