/*
 * Holds two direct-mode switches, one for Wi-Fi and one for mobile, in memory and in
 * SharedPreferences, and notifies listeners through their own handlers. The constructor loads both
 * values. setDirectModeEnabled writes only on a real change and asks ListenerList to post one
 * message to each listener's handler. The handler reads the current value when the message runs,
 * so several changes before delivery collapse into one callback with the latest value. Setting
 * access is synchronized on the instance; the listener list has its own lock.
 */
package com.opera.max.interop.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class DirectModeSettings {

    public static enum DirectMode {
        DIRECT_MODE_ON_WIFI,
        DIRECT_MODE_ON_MOBILE,
    }
    
    public interface DirectModeListener {
        public void onDirectModeChanged(DirectMode directMode, boolean enabled);
    }
    
    // Handler message codes per direct mode
    private static final int MSG_DIRECT_MODE_ON_WIFI = 0;
    private static final int MSG_DIRECT_MODE_ON_MOBILE = 1;
    
    /**
     * True only for API levels 19 and 20.
     */
    private static final boolean isKitKat = Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 21;
    public static final boolean notKitKat = !isKitKat;
    public static final boolean isKitKatFlag = isKitKat;
    private static DirectModeSettings instance;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor prefsEditor;
    private final ListenerList listenerList = new ListenerList();
    private boolean directModeMobile;
    private boolean directModeWifi;
    
    private DirectModeSettings(Context context) {
        // Uses the application context, so the singleton does not hold on to the caller's context.
        prefs = context.getApplicationContext().getSharedPreferences("com.opera.boost.vpn.config", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        directModeMobile = prefs.getBoolean("direct.mode", false);
        directModeWifi = prefs.getBoolean("direct.mode.on.wifi", false);
    }
    
    public static synchronized DirectModeSettings getInstance(Context context) {
        if (instance == null)
            instance = new DirectModeSettings(context);
        return instance;
    }
    
    /**
     * Any mode other than mobile reads the Wi-Fi value.
     */
    public synchronized boolean isDirectModeEnabled(DirectMode directMode) {
        boolean enabled;
        switch (directMode) {
            case DIRECT_MODE_ON_MOBILE:
                enabled = directModeMobile;
                break;
            default:
                assert directMode == DirectMode.DIRECT_MODE_ON_WIFI;
                enabled = directModeWifi;
                break;
        }
        return enabled;
    }
    
    /**
     * A call that matches the current value leaves settingName null, so there is no write and no
     * notification. For example, setting mobile to true when it is already true does nothing.
     */
    public synchronized void setDirectModeEnabled(DirectMode directMode, boolean enabled) {
        String settingName = null;
        switch (directMode) {
            case DIRECT_MODE_ON_MOBILE:
                if (enabled != directModeMobile) {
                    directModeMobile = enabled;
                    settingName = "direct.mode";
                }
                break;
            default:
                assert directMode == DirectMode.DIRECT_MODE_ON_WIFI;
                if (enabled != directModeWifi) {
                    directModeWifi = enabled;
                    settingName = "direct.mode.on.wifi";
                }
                break;
        }
        if (settingName != null) {
            prefsEditor.putBoolean(settingName, enabled);
            // apply writes asynchronously; the in-memory value is already updated, so readers see
            // it at once.
            prefsEditor.apply();
            listenerList.notifyListeners(directMode);
        }
    }
    
    /**
     * The holder's handler is bound to the calling thread's looper, so callbacks arrive on the
     * thread that added the listener.
     */
    public void addListener(DirectModeListener listener) {
        listenerList.add(listener);
    }

    public void removeListener(DirectModeListener listener) {
        listenerList.remove(listener);
    }
    
    /**
     * Pairs a listener with its own handler; messages carry only the mode, never the value.
     */
    private class ListenerHolder {
        private final DirectModeListener listener;
        private final Handler handler;
        
        public ListenerHolder(final DirectModeListener listener) {
            this.listener = listener;
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    boolean dispatched = false;
                    switch (msg.what) {
                        case MSG_DIRECT_MODE_ON_WIFI:
                        case MSG_DIRECT_MODE_ON_MOBILE: {
                            DirectMode directMode = fromWhat(msg.what);
                            // The value is read at delivery time, not at posting time.
                            listener.onDirectModeChanged(directMode, isDirectModeEnabled(directMode));
                            dispatched = true;
                            break;
                        }
                    }
                    return dispatched;
                }
            });
        }
        
        public void dispatch(DirectMode directMode) {
            sendMessage(toWhat(directMode));
        }
        
        public void cancelPending() {
            handler.removeMessages(MSG_DIRECT_MODE_ON_WIFI);            
            handler.removeMessages(MSG_DIRECT_MODE_ON_MOBILE);
        }
        
        /**
         * Drops any undelivered message of the same kind first, so at most one message per mode is
         * queued.
         */
        private void sendMessage(int what) {
            handler.removeMessages(what);
            Message msg = handler.obtainMessage(what);
            handler.sendMessage(msg);
        }
        
        /**
         * Reverse of fromWhat; any mode other than Wi-Fi maps to the mobile code.
         */
        private int toWhat(DirectMode directMode) {
            int what;
            switch (directMode) {
                case DIRECT_MODE_ON_WIFI:
                    what = MSG_DIRECT_MODE_ON_WIFI;
                    break;
                default:
                    assert directMode == DirectMode.DIRECT_MODE_ON_MOBILE;
                    what = MSG_DIRECT_MODE_ON_MOBILE;
                    break;
            }
            return what;
        }
        
        /**
         * Any code other than the Wi-Fi code maps to the mobile mode.
         */
        private DirectMode fromWhat(int what) {
            DirectMode directMode;
            switch (what) {
                case MSG_DIRECT_MODE_ON_WIFI:
                    directMode = DirectMode.DIRECT_MODE_ON_WIFI;
                    break;
                default:
                    assert what == MSG_DIRECT_MODE_ON_MOBILE;
                    directMode = DirectMode.DIRECT_MODE_ON_MOBILE;
                    break;
            }
            return directMode;
        }
    }
    
    private class ListenerList {
        private final List listeners = new ArrayList();
        
        public synchronized void add(DirectModeListener listener) {
            listeners.add(new ListenerHolder(listener));
        }
        
        @SuppressWarnings("unchecked")
        public synchronized boolean remove(DirectModeListener listener) {
            boolean dispatched = false;
            for (int i = 0; i < listeners.size(); i++) {
                ListenerHolder holder = (ListenerHolder)listeners.get(i);
                if (holder.listener == listener) {
                    holder.cancelPending();
                    listeners.remove(i);
                    dispatched = true;
                    break;
                }
            }
            return dispatched;
        }
        
        @SuppressWarnings("unchecked")
        public synchronized void notifyListeners(DirectMode directMode) {
            for (ListenerHolder holder : (List<ListenerHolder>)listeners) {
                holder.dispatch(directMode);
            }
        }
    }
}
