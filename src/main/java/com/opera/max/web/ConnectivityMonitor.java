/*
 * Keeps one process-wide monitor that registers a CONNECTIVITY_ACTION receiver when the first
 * listener is added and, on each such broadcast, posts one notifier per listener. Each notifier
 * runs on the looper given when its listener was added. It reads the active network at that moment
 * rather than taking it from the broadcast. The query helpers read the same active network on each
 * call.
 */
package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.opera.max.util.TargetedTask;
import com.opera.max.util.TaskRegistry;

/**
 * Follows the system's connectivity broadcasts and tells listeners the new active network.
 * Listeners run on the looper they were added with (the calling thread's by default).
 */
public class ConnectivityMonitor {

    public interface ConnectivityListener {
        void onConnectivityChanged(NetworkInfo networkInfo);
    }

    /**
     * Created on the first getInstance call and kept; later calls return it whatever context they
     * pass.
     */
    private static ConnectivityMonitor instance;

    private final Context context;
    private final ConnectivityManager connectivityManager;
    private final TaskRegistry listeners = new TaskRegistry();
    private boolean receiverRegistered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other actions are ignored; the intent's extras are not used, since each notifier
            // queries the network itself when it runs.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
                listeners.postAll();
        }
    };

    private class ListenerNotifier extends TargetedTask {
        ListenerNotifier(ConnectivityListener listener, Looper looper) {
            super(listener, looper);
        }

        @Override
        protected void execute() {
            ((ConnectivityListener) getTarget()).onConnectivityChanged(getActiveNetworkInfo());
        }
    }

    public static synchronized ConnectivityMonitor getInstance(Context context) {
        if (instance == null)
            instance = new ConnectivityMonitor(context);
        return instance;
    }

    private ConnectivityMonitor(Context context) {
        this.context = context.getApplicationContext();
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void addListener(ConnectivityListener listener) {
        // Uses the calling thread's looper, so a listener added from the main thread is called
        // there.
        addListener(listener, Looper.myLooper());
    }

    public synchronized void addListener(ConnectivityListener listener, Looper looper) {
        listeners.add(new ListenerNotifier(listener, looper));
        // The receiver is registered only once, on the first added listener, with the application
        // context.
        if (!receiverRegistered) {
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            receiverRegistered = true;
        }
    }

    public synchronized void removeListener(ConnectivityListener listener) {
        listeners.remove(listener);
    }

    public NetworkInfo getActiveNetworkInfo() {
        return connectivityManager.getActiveNetworkInfo();
    }

    @SuppressWarnings("deprecation")
    public NetworkInfo getNetworkInfo(int networkType) {
        return connectivityManager.getNetworkInfo(networkType);
    }

    /**
     * The type of the active network, or -1 when there is none.
     */
    public int getNetworkType() {
        return getNetworkType(getActiveNetworkInfo());
    }

    public static int getNetworkType(NetworkInfo networkInfo) {
        // Example: no active network gives null and so -1; an active Wi-Fi network gives
        // TYPE_WIFI.
        return networkInfo != null ? networkInfo.getType() : -1;
    }

    public boolean isConnected() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean isMobileConnected() {
        return isConnected(ConnectivityManager.TYPE_MOBILE);
    }

    public boolean isWifiConnected() {
        return isConnected(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Looks only at the active network: with Wi-Fi active and mobile data also up,
     * isMobileConnected returns false.
     */
    private boolean isConnected(int networkType) {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == networkType;
    }
}
