/*
 * Keeps two sets of uids that savings lets through untouched. One set is the user's, and the other
 * is set through setSdkWhitelist and counts only while its enabled flag is on. Both are saved in
 * private shared preferences as comma-separated strings and read back by the constructor.
 * isWhitelisted checks both sets, and isForeground marks media-category apps that are in neither.
 * Writers change a set under the instance lock, save it with apply(), and then post a
 * notification. Listeners run later from that post, on a copy of the list taken under the lock.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.opera.max.BoostApplication;
import com.opera.max.util.MainHandler;
import com.opera.max.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Uids let through savings untouched. Media (video and audio) apps are paced by savings, so
 * their numbers are approximate ("foreground" uids) until the user whitelists them; the modes
 * SDK (WhitelistManager) can add a whitelist of its own.
 */
public class UidWhitelist {
    public interface ChangeListener {
        void onChanged();
    }

    /**
     * Replaced by getInstance whenever the application context it was built with is no longer the
     * current one.
     */
    private static UidWhitelist instance;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Mirrors the "user" preference and is rewritten in full on every change.
     */
    private final Set<Integer> userUids = new HashSet<Integer>();
    /**
     * Mirrors the "sdk" preference; these uids count in isWhitelisted only while sdkEnabled is
     * true.
     */
    private final Set<Integer> sdkUids = new HashSet<Integer>();
    private boolean sdkEnabled;
    private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    public static synchronized UidWhitelist getInstance() {
        // One instance per running application: a new application gets a new one.
        if (instance == null || instance.context != BoostApplication.getAppContext())
            instance = new UidWhitelist(BoostApplication.getAppContext());
        return instance;
    }

    private UidWhitelist(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("com.opera.max.uid_whitelist", Context.MODE_PRIVATE);
        // A missing key reads as an empty string, so the set starts empty.
        readUids(prefs.getString("user", ""), userUids);
        readUids(prefs.getString("sdk", ""), sdkUids);
        sdkEnabled = prefs.getBoolean("sdk_enabled", false);
    }

    /**
     * Splits on commas and skips any entry that is not an integer, so a bad entry drops only
     * itself: "1001,x,1002" gives {1001, 1002}.
     */
    private static void readUids(String s, Set<Integer> into) {
        for (String uid : StringUtils.split(s, ',', false)) {
            try {
                into.add(Integer.parseInt(uid));
            } catch (NumberFormatException e) { }
        }
    }

    /** A video or audio app, whose streams savings paces. */
    public static boolean isMediaApp(ApplicationManager.AppInfo app) {
        // A null or uninstalled app is never a media app, and the package manager is not asked.
        if (app == null || !app.isInstalled())
            return false;
        try {
            ApplicationInfo info = BoostApplication.getAppContext().getPackageManager().getApplicationInfo(app.getPackageName(), 0);
            // Only the video and audio categories count; any other category, including none, gives
            // false.
            return info.category == ApplicationInfo.CATEGORY_VIDEO || info.category == ApplicationInfo.CATEGORY_AUDIO;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A paced media app not whitelisted: its usage figures are approximate. */
    public boolean isForeground(int uid) {
        // The cheap set lookup runs first, so a whitelisted uid is never foreground and needs no
        // package lookup.
        return !isWhitelisted(uid) && isMediaApp(ApplicationManager.getInstance(context).getAppInfo(uid));
    }

    public synchronized boolean isWhitelisted(int uid) {
        return userUids.contains(uid) || (sdkEnabled && sdkUids.contains(uid));
    }

    public void setWhitelisted(int uid, boolean whitelisted) {
        synchronized (this) {
            // Set.add and Set.remove report whether the set changed; a repeated call changes
            // nothing, writes nothing and notifies no one.
            boolean changed = whitelisted ? userUids.add(uid) : userUids.remove(uid);
            if (!changed)
                return;
            prefs.edit().putString("user", TextUtils.join(",", userUids)).apply();
        }
        // Notification is posted outside the lock.
        notifyListeners();
    }

    /** The modes SDK's whitelist (see WhitelistManager); keepOld adds to the uids set before. */
    void setSdkWhitelist(int[] uids, boolean enabled, boolean keepOld) {
        synchronized (this) {
            // With keepOld false the old uids are replaced; with null uids the list is then only
            // cleared or kept.
            if (!keepOld)
                sdkUids.clear();
            if (uids != null) {
                for (int uid : uids)
                    sdkUids.add(uid);
            }
            // The enabled flag is stored even when no uids are given, which lets a caller switch
            // the kept list on or off.
            sdkEnabled = enabled;
            prefs.edit().putString("sdk", TextUtils.join(",", sdkUids)).putBoolean("sdk_enabled", enabled).apply();
        }
        notifyListeners();
    }

    synchronized boolean isSdkWhitelistEnabled() {
        return sdkEnabled;
    }

    public synchronized void addListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        // Listeners are not called inside the caller; they run later on MainHandler's handler.
        MainHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                List<ChangeListener> copy;
                synchronized (UidWhitelist.this) {
                    // The copy is taken under the lock, so a listener may add or remove listeners
                    // while being called.
                    copy = new ArrayList<ChangeListener>(listeners);
                }
                for (ChangeListener listener : copy)
                    listener.onChanged();
            }
        });
    }
}
