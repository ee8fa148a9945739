/*
 * Tracks whether the active network has a global IPv6 address and combines that with the stored
 * "keep IPv6 on" choice into a pending-warning flag. The constructor detects once and then
 * subscribes to ConnectivityMonitor, so each connectivity change re-runs detection through
 * refresh. Listeners are notified when the detected state changes or when the user's choice
 * changes. The only mutable field, ipv6Enabled, is guarded by the instance lock, and the choice
 * itself lives in SharedPreferences.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import com.opera.max.util.TargetedTask;
import com.opera.max.util.TaskRegistry;

import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * Whether the active network carries IPv6, which the VPN can't cover. The user may choose to keep
 * IPv6 on; then no warning is pending.
 */
public class Ipv6Monitor {

    public interface Ipv6Listener {
        /**
         * @param warningPending IPv6 is on and the user has not chosen to keep it.
         */
        void onIpv6Changed(boolean warningPending);
    }

    private static final String PREFS_NAME = "com.opera.max.ipv6";
    private static final String KEY_KEEP_IPV6_ON = "keep_ipv6_on";

    /**
     * Created lazily by getInstance, which holds the class lock, so only one instance exists per
     * process.
     */
    private static Ipv6Monitor instance;

    private final Context context;
    private final ConnectivityManager connectivityManager;
    private final SharedPreferences prefs;
    private final TaskRegistry listeners = new TaskRegistry();
    /**
     * Cached result of detect(), read and written only under the instance lock; detection itself
     * runs outside the lock.
     */
    private boolean ipv6Enabled;

    private final ConnectivityMonitor.ConnectivityListener connectivityListener = new ConnectivityMonitor.ConnectivityListener() {
        @Override
        public void onConnectivityChanged(NetworkInfo networkInfo) {
            refresh();
        }
    };

    /**
     * An inner, non-static class because execute calls this monitor's hasPendingWarning. The value
     * is read when the task runs, not when it is posted, so a late notifier still reports the
     * latest state.
     */
    private class ListenerNotifier extends TargetedTask {
        ListenerNotifier(Ipv6Listener listener) {
            super(listener);
        }

        @Override
        protected void execute() {
            ((Ipv6Listener) getTarget()).onIpv6Changed(hasPendingWarning());
        }
    }

    public static synchronized Ipv6Monitor getInstance(Context context) {
        if (instance == null)
            instance = new Ipv6Monitor(context);
        return instance;
    }

    private Ipv6Monitor(Context context) {
        // Keeps the application context, since the singleton outlives any caller's context.
        this.context = context.getApplicationContext();
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Detects before subscribing, so the first refresh compares against a real value rather
        // than the default false.
        this.ipv6Enabled = detect();
        ConnectivityMonitor.getInstance(this.context).addListener(connectivityListener);
    }

    public void addListener(Ipv6Listener listener) {
        listeners.add(new ListenerNotifier(listener));
    }

    public void removeListener(Ipv6Listener listener) {
        listeners.remove(listener);
    }

    public synchronized boolean isIpv6Enabled() {
        return ipv6Enabled;
    }

    public boolean isKeepIpv6On() {
        return prefs.getBoolean(KEY_KEEP_IPV6_ON, false);
    }

    public void setKeepIpv6On(boolean keep) {
        // Only a real change writes and notifies, so setting the same value twice does nothing.
        // apply writes to disk later, but the in-memory value updates at once, so
        // hasPendingWarning sees it immediately.
        if (keep != isKeepIpv6On()) {
            prefs.edit().putBoolean(KEY_KEEP_IPV6_ON, keep).apply();
            listeners.postAll();
        }
    }

    /**
     * For example, with a global IPv6 address and keep=false the result is true. With keep=true it
     * is false, and with no IPv6 it is false whatever the choice.
     */
    public boolean hasPendingWarning() {
        return isIpv6Enabled() && !isKeepIpv6On();
    }

    /**
     * A global (not link-local or loopback) IPv6 address on the active network.
     */
    private boolean detect() {
        // With no active network this is null, and detection returns false.
        Network network = connectivityManager.getActiveNetwork();
        LinkProperties properties = network != null ? connectivityManager.getLinkProperties(network) : null;
        if (properties != null) {
            for (LinkAddress linkAddress : properties.getLinkAddresses()) {
                InetAddress address = linkAddress.getAddress();
                // Link-local fe80:: addresses exist on any IPv6-capable interface, so only
                // addresses such as 2001:db8::1 count. IPv4 addresses are ignored.
                if (address instanceof Inet6Address && !address.isLinkLocalAddress() && !address.isLoopbackAddress())
                    return true;
            }
        }
        return false;
    }

    private void refresh() {
        // The compare and the set happen under one lock, so two concurrent refreshes cannot both
        // miss a change. Listeners are posted after the lock is released.
        boolean enabled = detect();
        boolean changed;
        synchronized (this) {
            changed = enabled != ipv6Enabled;
            ipv6Enabled = enabled;
        }
        if (changed)
            listeners.postAll();
    }
}
