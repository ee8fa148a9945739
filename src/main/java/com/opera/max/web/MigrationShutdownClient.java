/*
 * Drives a shutdown through a bound ShutdownService using Messenger IPC and reports the outcome to
 * a ShutdownResultListener. startShutdown binds first, and the request goes out from
 * onServiceConnected, or directly when already bound. The service's reply arrives on
 * IncomingHandler, which unbinds and hands the result to ShutdownCallbacks. The listener is called
 * only after timeoutMillis has elapsed. cancelShutdown removes that pending delayed result, asks
 * the service to stop and unbinds.
 */
package com.opera.max.web;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.opera.max.util.Logger;
import com.opera.max.util.TargetedMessage;

import java.lang.ref.WeakReference;

public class MigrationShutdownClient {

    public interface ShutdownResultListener {
        /**
         * Called with the outcome of the shutdown.
         * @param isCompleted true if the shutdown service reported success,
         * false otherwise.
         */
        void onResult(boolean isCompleted);
    }

    private final Context context;
    private final ShutdownCallbacks callbacks;
    private final Messenger replyMessenger;
    private final long timeoutMillis;

    /**
     * Set when bindService is called, not when the connection completes, so serviceMessenger can
     * still be null while this is true.
     */
    private boolean bound;
    private Messenger serviceMessenger;

    public MigrationShutdownClient(Context context, ShutdownResultListener listener, long timeoutMs) {
        this.context = context.getApplicationContext();
        this.callbacks = new ShutdownCallbacks(listener);
        this.replyMessenger = new Messenger(new IncomingHandler(this));
        this.timeoutMillis = timeoutMs;
    }

    /**
     * A repeat call made before onServiceConnected has run finds no messenger and sends nothing.
     * The request still goes out once the connection arrives.
     */
    public void startShutdown() {
        if (!bound) {
            Intent i = new Intent(context, ShutdownService.class);
            context.bindService(i, connection, Context.BIND_AUTO_CREATE);
            bound = true;
        } else {
            sendShutdownRequest();
        }
    }

    /**
     * Removing the queued result first keeps the listener from being called after cancellation.
     * The stop message is best effort, and a RemoteException there is ignored.
     */
    public void cancelShutdown() {
        callbacks.requestStop();
        if (bound && serviceMessenger != null) {
            Message msg = Message.obtain(null, MSG_STOP_SERVICE);
            msg.replyTo = replyMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException ignore) {
            }
        }
        unbind();
    }

    private void unbind() {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
    }

    private void sendShutdownRequest() {
        if (bound && serviceMessenger != null) {
            Message msg = Message.obtain(null, MSG_START_SHUTDOWN);
            msg.replyTo = replyMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // A failed send counts as not completed, which unbinds and schedules a false
                // result.
                onShutdownResult(false);
                Logger.error(TAG, "can't send message to shutdown service: " + e.toString());
            }
        }
    }

    private void onShutdownResult(boolean isCompleted) {
        unbind();
        callbacks.sendShutdown(isCompleted);
    }

    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            sendShutdownRequest();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceMessenger = null;
            onShutdownResult(false);
            Logger.error(TAG, "Unexpectly disconnected from shutdown service");
        }
    };

    /**
     * Holds the client only weakly so the Messenger's handler does not keep it reachable; a reply
     * that arrives after the client is gone is dropped. The no-argument Handler constructor ties
     * it to the constructing thread's Looper.
     */
    private static class IncomingHandler extends Handler {

        private final WeakReference<MigrationShutdownClient> owner;

        public IncomingHandler(MigrationShutdownClient owner) {
            this.owner = new WeakReference<MigrationShutdownClient>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHUTDOWN_RESULT: {
                    MigrationShutdownClient client = owner.get();
                    if (client != null) {
                        // Only arg1 equal to SHUTDOWN_RESULT_OK counts as success; any other value
                        // reports false.
                        client.onShutdownResult(msg.arg1 == SHUTDOWN_RESULT_OK);
                    }
                } break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    private final class ShutdownCallbacks extends TargetedMessage {

        public ShutdownCallbacks(ShutdownResultListener listener) {
            super(listener);
        }

        @Override
        protected boolean onMessage(int what, int arg1, int arg2, Object obj) {
            ((ShutdownResultListener) getTarget()).onResult(arg1 == RESULT_OK);
            return true;
        }

        public void sendShutdown(boolean isCompleted) {
            // Queues message code 0 with the outcome in arg1, so onMessage can map arg1 back to a
            // boolean and requestStop can drop it by that code. Failure is encoded as
            // RESULT_TIMEOUT.
            sendDelayedMessage(timeoutMillis, 0, isCompleted ? RESULT_OK : RESULT_TIMEOUT, 0, null);
        }

        public void requestStop() {
            removeMessages(0);
        }
    }

    private static final int MSG_START_SHUTDOWN = 1;
    private static final int MSG_STOP_SERVICE = 2;
    /**
     * Shares the value 1 with MSG_START_SHUTDOWN, but one is sent to the service and the other is
     * received from it.
     */
    private static final int MSG_SHUTDOWN_RESULT = 1;
    private static final int SHUTDOWN_RESULT_OK = 0;

    private static final int RESULT_OK = 0;
    private static final int RESULT_TIMEOUT = -1;

    private static final String TAG = "MigrationService.ShutdownClient";
}
