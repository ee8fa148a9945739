/*
 * Keeps an in-memory table of installed apps keyed by uid. It is built from the PackageManager at
 * construction and rebuilt on every package add, remove or change broadcast. Packages that share a
 * uid collapse into one AppInfo, whose primary package is the first one met. Blocking state is
 * delegated to two BlockedAppsManagers, one for mobile and one for Wi-Fi; the savings-disabled
 * uids are held here and stored as a comma-separated preference. Every change goes through
 * notifyChanged. On the main thread it informs the Observable observers, the ApplicationsListeners
 * and the hub listeners, and for blocking changes it also pushes the blocked packages to a running
 * VPN session.
 */
package com.opera.max.web;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import com.opera.max.BoostApplication;
import com.opera.max.interop.ApplicationSetEvents;
import com.opera.max.interop.AppsInterop;
import com.opera.max.interop.ListenerHub;
import com.opera.max.interop.service.VpnServiceManager;
import com.opera.max.util.MainHandler;
import com.opera.max.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Registry of the installed applications, one AppInfo per uid, with the per-app blocking
 * (mobile, Wi-Fi, background) and savings flags. Blocking lives in two BlockedAppsManagers, one
 * per network kind; the savings flag in preferences. Changes reach the ChangeObservers (the VPN
 * bridge sends the app state on), the ApplicationsListeners and the ListenerHub listeners.
 */
public class ApplicationManager {
    /** Uids below zero are not apps. */
    public static final int UID_UNKNOWN = -1;
    /**
     * All three special uids are negative. getSpecialAppName gives a name of its own only to
     * UID_TETHERING; the others get the system-apps name.
     */
    public static final int UID_TETHERING = -2;
    public static final int UID_NONE = -3;

    /**
     * Bounds of the per-user application id range used by isSystemUid.
     */
    private static final int FIRST_APPLICATION_UID = 10000;
    private static final int LAST_APPLICATION_UID = 19999;
    /**
     * Matched exactly by isSpecialPackage, alongside PackageFilters.isGlobalPackage.
     */
    private static final String[] SPECIAL_PACKAGES = {"android", "com.android.systemui", "com.android.phone"};

    private static ApplicationManager instance;

    private final Context context;
    private final PackageManager packageManager;
    private final SharedPreferences prefs;
    private final BlockedAppsManager mobileBlocking;
    private final BlockedAppsManager wifiBlocking;
    /**
     * Uids whose savings flag is off. The set is guarded by the manager's lock and stored in
     * preferences under savings_disabled.
     */
    private final Set<Integer> savingsDisabled = new HashSet<Integer>();
    /**
     * Current apps by uid, refilled from scratch by loadApps. AppInfo objects held elsewhere are
     * therefore no longer in the table after a reload.
     */
    private final SparseArray<AppInfo> apps = new SparseArray<AppInfo>();
    private final ChangeNotifier observable = new ChangeNotifier();
    private final List<ApplicationEvents.ApplicationsListener> appListeners = new ArrayList<ApplicationEvents.ApplicationsListener>();
    private final ListenerHub.HandlerRegistry hubListeners = new ListenerHub.HandlerRegistry();
    private final List<ApplicationSetEvents.Listener> appSetListeners = new ArrayList<ApplicationSetEvents.Listener>();
    /**
     * Incremented on each loadApps, so AppSnapshot.getVersion tells whether two snapshots come
     * from the same load.
     */
    private int version;

    /** An installed app or shared-uid group, keyed by uid. */
    public class AppInfo {
        private final int uid;
        private final String packageName;
        /**
         * All packages that share the uid, sorted; packageName is the first of them met during
         * loading.
         */
        private final Set<String> packages = new TreeSet<String>();
        private String appName;
        /**
         * Set only by loadApps, which marks every AppInfo it makes as installed.
         */
        private boolean installed;
        private boolean internet;
        private boolean system;
        private boolean enabled;

        AppInfo(int uid, String packageName) {
            this.uid = uid;
            this.packageName = packageName;
        }

        public int getUid() {
            return uid;
        }

        public String getPackageName() {
            return packageName;
        }

        public Set<String> getPackages() {
            // Returns a copy, so callers cannot change the uid's package set.
            return new TreeSet<String>(packages);
        }

        public String getName() {
            return appName;
        }

        public boolean isInstalled() {
            return installed;
        }

        /** A virtual app stands for traffic of no installed package (tethering, system). */
        public boolean isVirtual() {
            return isSpecialUid(uid);
        }

        public boolean hasInternetAccess() {
            return internet;
        }

        public boolean isSystemApp() {
            return system;
        }

        /** The package is enabled (not turned off by the user). */
        public boolean isEnabled() {
            return enabled;
        }

        /** One of its packages matches the pattern. */
        public boolean matches(Pattern pattern) {
            for (String p : packages) {
                if (pattern.matcher(p).matches())
                    return true;
            }
            return false;
        }

        /** Shown in the app lists: an installed app that can use the network. */
        public boolean isListable() {
            return installed && internet && !isVirtual();
        }

        /** Savings can apply to it (see BlockedAppsManager.isAppEligible). */
        public boolean isBoostable() {
            return BlockedAppsManager.isAppEligible(this);
        }

        /** This app itself or a platform package, left out of blocking. */
        public boolean isExcluded() {
            // The app's own package excludes the uid wherever it sits in the shared set. A special
            // package excludes it only when it is the primary one.
            return packages.contains(context.getPackageName()) || isSpecialPackage(packageName);
        }

        /** Nothing to launch: runs only as a service or in the background. */
        public boolean isInactive() {
            // Asks the PackageManager on each call, using only the primary package.
            return packageManager.getLaunchIntentForPackage(packageName) == null;
        }

        public boolean isBlocked(boolean mobile) {
            // The mobile flag picks the mobile BlockedAppsManager; otherwise the Wi-Fi one is
            // used.
            return blocking(mobile).isEnforced(uid);
        }

        public void setBlocked(boolean blocked, boolean mobile) {
            blocking(mobile).setBlockStatus(uid, blocked ? BlockedAppsManager.BlockStatus.BLOCKED : BlockedAppsManager.BlockStatus.UNBLOCKED);
        }

        public boolean isBackgroundBlocked(boolean mobile) {
            return blocking(mobile).isBackground(uid);
        }

        public void setBackgroundBlocked(boolean blocked, boolean mobile) {
            blocking(mobile).setBackgroundUid(uid, blocked);
        }

        public boolean isSavingsDisabled() {
            synchronized (ApplicationManager.this) {
                return savingsDisabled.contains(uid);
            }
        }

        public void setSavingsDisabled(boolean disabled) {
            boolean changed;
            synchronized (ApplicationManager.this) {
                // add and remove report whether the set changed, so setting the current state
                // again writes nothing and notifies no one.
                changed = disabled ? savingsDisabled.add(uid) : savingsDisabled.remove(uid);
                if (changed)
                    prefs.edit().putString("savings_disabled", TextUtils.join(",", savingsDisabled)).apply();
            }
            if (changed)
                notifyChanged(false);
        }
    }

    /** The apps at one moment, for lookups by package. */
    public class AppSnapshot {
        private final List<AppInfo> list;
        private final int snapshotVersion;

        AppSnapshot(List<AppInfo> list, int snapshotVersion) {
            // The list is the copy made by getAppSnapshot, so later reloads do not change it.
            this.list = list;
            this.snapshotVersion = snapshotVersion;
        }

        public int getVersion() {
            return snapshotVersion;
        }

        /** flags 0: all apps; flag 1: installed only; flag 2: with internet access only. */
        public Set<AppInfo> getApps(int flags) {
            // For example, flags 3 keeps only apps that are both installed and have internet
            // access.
            Set<AppInfo> result = new HashSet<AppInfo>();
            for (AppInfo app : list) {
                if (matches(app, flags))
                    result.add(app);
            }
            return result;
        }

        /** Apps by their primary package name. */
        public Map<String, AppInfo> getPrimaryApps() {
            Map<String, AppInfo> map = new HashMap<String, AppInfo>();
            // Keyed by primary package only, so a secondary package of a shared uid is not found
            // here.
            for (AppInfo app : list)
                map.put(app.getPackageName(), app);
            return map;
        }

        /** Apps by the other package names of a shared uid. */
        public Map<String, AppInfo> getSecondaryApps() {
            Map<String, AppInfo> map = new HashMap<String, AppInfo>();
            for (AppInfo app : list) {
                for (String p : app.packages) {
                    // The primary package is skipped, so between them the primary and secondary
                    // maps list each package once.
                    if (!p.equals(app.getPackageName()))
                        map.put(p, app);
                }
            }
            return map;
        }

        /** The app of the uid if it passes the flags (as in getApps). */
        public AppInfo getApp(int uid, int flags) {
            // A linear search of the list; getAppInfo finds an app by uid directly, without the
            // flag check.
            for (AppInfo app : list) {
                if (app.getUid() == uid && matches(app, flags))
                    return app;
            }
            return null;
        }

        AppInfo findApp(String packageName, int flags) {
            // Searches every package of each app, so a secondary package of a shared uid also
            // finds its app. The list is in ascending uid order, so the lowest matching uid wins.
            for (AppInfo app : list) {
                if (app.packages.contains(packageName) && matches(app, flags))
                    return app;
            }
            return null;
        }

        private boolean matches(AppInfo app, int flags) {
            // Bit 1 requires the app to be installed and bit 2 requires internet access. Other
            // bits are ignored, and flags 0 passes every app.
            return ((flags & 1) == 0 || app.isInstalled()) && ((flags & 2) == 0 || app.hasInternetAccess());
        }
    }

    /** Base of observers of this manager (see ManagerObserver). */
    public static abstract class ChangeObserver {
        protected final ApplicationManager manager;

        public ChangeObserver(Context context) {
            // Binds to the manager current when the observer is made; a later instance created by
            // getInstance is not followed.
            manager = getInstance(context);
        }

        protected void addObserver(Observer observer) {
            manager.observable.addObserver(observer);
        }

        protected void removeObserver(Observer observer) {
            manager.observable.deleteObserver(observer);
        }
    }

    private static class ChangeNotifier extends Observable {
        void notifyChanged() {
            // Observable notifies no one unless setChanged was called first.
            setChanged();
            notifyObservers();
        }
    }

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any package add, remove or change triggers a full reload.
            reload();
        }
    };

    public static synchronized ApplicationManager getInstance(Context context) {
        // One instance per running application: a new application gets a new one.
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new ApplicationManager(context.getApplicationContext());
        return instance;
    }

    public static ApplicationManager getInstance() {
        // Uses the application context held by BoostApplication.
        return getInstance(BoostApplication.getAppContext());
    }

    public static void ensureInitialized(Context context) {
        // Creating the instance loads the app table and registers the package receiver.
        getInstance(context);
    }

    private ApplicationManager(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.prefs = context.getSharedPreferences("com.opera.max.apps", Context.MODE_PRIVATE);
        // Entries that do not parse as integers are skipped, so a damaged preference loses only
        // those uids.
        for (String s : StringUtils.split(prefs.getString("savings_disabled", ""), ',', false)) {
            try {
                savingsDisabled.add(Integer.parseInt(s));
            } catch (NumberFormatException e) { }
        }
        // The mobile manager is built with false and the Wi-Fi one with true; blocking() picks
        // between them by the same flag.
        mobileBlocking = new BlockedAppsManager(context, false);
        wifiBlocking = new BlockedAppsManager(context, true);
        BlockedAppsManager.ChangeListener blockListener = new BlockedAppsManager.ChangeListener() {
            @Override
            public void onChanged() {
                // A blocking change on either network notifies with the VPN push on.
                notifyChanged(true);
            }
        };
        mobileBlocking.setListener(blockListener);
        wifiBlocking.setListener(blockListener);
        // Listeners are set before loading and the receiver is registered after it, so the table
        // exists before the first broadcast can reload it.
        loadApps();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        context.registerReceiver(packageReceiver, filter);
    }

    private BlockedAppsManager blocking(boolean mobile) {
        return mobile ? mobileBlocking : wifiBlocking;
    }

    private synchronized void loadApps() {
        // Clearing first drops packages that were uninstalled. Savings and blocking state, kept
        // elsewhere by uid, is untouched.
        apps.clear();
        List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
        for (PackageInfo pi : packages) {
            ApplicationInfo ai = pi.applicationInfo;
            // Packages without an ApplicationInfo are skipped.
            if (ai == null)
                continue;
            AppInfo app = apps.get(ai.uid);
            // Only the first package seen for a uid sets the name and the system and enabled
            // flags. Later packages of a shared uid only add their names.
            if (app == null) {
                app = new AppInfo(ai.uid, pi.packageName);
                CharSequence label = ai.loadLabel(packageManager);
                // Falls back to the package name when there is no label.
                app.appName = label != null ? label.toString() : pi.packageName;
                app.installed = true;
                app.system = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                app.enabled = ai.enabled;
                apps.put(ai.uid, app);
            }
            app.packages.add(pi.packageName);
            // Internet access becomes true if any package of the uid requests the INTERNET
            // permission. Each load starts from new AppInfo objects, so the flag is never carried
            // over from an earlier load.
            if (pi.requestedPermissions != null) {
                for (String permission : pi.requestedPermissions) {
                    if (Manifest.permission.INTERNET.equals(permission))
                        app.internet = true;
                }
            }
        }
        // The version goes up once per load, even when nothing differs.
        version++;
    }

    /** Reads the installed packages again and tells the listeners, the app-set ones included. */
    public void reload() {
        // loadApps runs on the caller's thread, while the listeners are reached later through
        // posts to the main handler.
        loadApps();
        notifyChanged(false);
        // Posted after notifyChanged's runnable to the same handler, so app-set listeners run
        // after the other listeners.
        MainHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                List<ApplicationSetEvents.Listener> copy;
                synchronized (ApplicationManager.this) {
                    // Copied under the lock, so listeners may add or remove themselves during the
                    // callback.
                    copy = new ArrayList<ApplicationSetEvents.Listener>(appSetListeners);
                }
                for (ApplicationSetEvents.Listener l : copy)
                    l.onChanged();
            }
        });
    }

    /**
     * blockingChanged also pushes the new blocked list to the VPN service.
     */
    private void notifyChanged(final boolean blockingChanged) {
        // Everything runs on the main thread, whichever thread changed the state.
        MainHandler.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The order is Observable observers, then ApplicationsListeners, then hub
                // listeners, then the VPN push.
                observable.notifyChanged();
                List<ApplicationEvents.ApplicationsListener> copy;
                synchronized (ApplicationManager.this) {
                    copy = new ArrayList<ApplicationEvents.ApplicationsListener>(appListeners);
                }
                for (ApplicationEvents.ApplicationsListener l : copy)
                    l.onApplicationsChanged();
                hubListeners.startAll();
                // A running VPN session listens for the blocked set (it reads getBlockedPackages).
                if (blockingChanged && VpnServiceManager.getListener() != null)
                    VpnServiceManager.sendBlockedPackages();
            }
        });
    }

    public synchronized AppInfo getAppInfo(int uid) {
        return apps.get(uid);
    }

    /** The app with the package; flags as in AppSnapshot.getApps. */
    public synchronized AppInfo findApp(String packageName, int flags) {
        // getAppSnapshot locks the same manager again, which Java allows. The whole list is copied
        // on each lookup.
        return getAppSnapshot().findApp(packageName, flags);
    }

    /** The app's label, the special name of a special uid, or the uid as text. */
    public String getAppName(int uid) {
        // Special uids never reach the table. An unknown non-special uid comes back as its number:
        // 10234 gives "10234".
        if (isSpecialUid(uid))
            return getSpecialAppName(uid);
        AppInfo app = getAppInfo(uid);
        return app != null ? app.getName() : String.valueOf(uid);
    }

    /** All apps; flags as in AppSnapshot.getApps. */
    public synchronized Set<AppInfo> getApps(int flags) {
        return getAppSnapshot().getApps(flags);
    }

    public synchronized AppSnapshot getAppSnapshot() {
        List<AppInfo> list = new ArrayList<AppInfo>();
        // SparseArray values come in ascending uid order, which fixes the order of every snapshot
        // search.
        for (int i = 0; i < apps.size(); i++)
            list.add(apps.valueAt(i));
        return new AppSnapshot(list, version);
    }

    /**
     * A key of the blocking state: it changes whenever an app is blocked or unblocked on either
     * network, in the background, or its savings flag changes.
     */
    public synchronized String getStateKey() {
        // Each part is a sorted comma list and the parts are joined by '|'. For example, mobile
        // blocks on 10050 and 10020, no Wi-Fi blocks and savings off for 10100 give
        // "10020,10050||10100".
        StringBuilder sb = new StringBuilder();
        sb.append(TextUtils.join(",", toSortedSet(mobileBlocking.getBlockedUids()))).append('|');
        sb.append(TextUtils.join(",", toSortedSet(wifiBlocking.getBlockedUids()))).append('|');
        sb.append(TextUtils.join(",", new TreeSet<Integer>(savingsDisabled)));
        return sb.toString();
    }

    private static Set<Integer> toSortedSet(int[] uids) {
        Set<Integer> set = new TreeSet<Integer>();
        for (int uid : uids)
            set.add(uid);
        return set;
    }

    /** Background data of the app is cut now (background-blocked and not the active app). */
    public boolean isBackgroundRestricted(int uid, boolean mobile) {
        // Combines two queries to the same network's BlockedAppsManager; how isBlocked and
        // isEnforced differ is decided there.
        return blocking(mobile).isBlocked(uid) && !blocking(mobile).isEnforced(uid);
    }

    public void setAppsBackgroundBlocked(Set<Integer> uids, boolean blocked, boolean mobile) {
        blocking(mobile).setBackgroundUids(uids, blocked);
    }

    /** Packages of the blocked apps on the given network kind, for the VPN service. */
    public synchronized AppsInterop.BlockedPackages getBlockedPackages(boolean mobile) {
        Set<String> packages = new HashSet<String>();
        // Blocked uids missing from the table add nothing; a shared uid adds all its packages.
        for (int uid : blocking(mobile).getBlockedUids()) {
            AppInfo app = apps.get(uid);
            if (app != null)
                packages.addAll(app.packages);
        }
        return new AppsInterop.BlockedPackages(packages);
    }

    public synchronized AppsInterop.UidsWithPackages getUidsWithPackages() {
        SparseArray<Collection<String>> map = new SparseArray<Collection<String>>();
        for (int i = 0; i < apps.size(); i++)
            map.put(apps.keyAt(i), new HashSet<String>(apps.valueAt(i).packages));
        return new AppsInterop.UidsWithPackages(map);
    }

    /** The VPN side reports packages it blocks: they become blocked on mobile. */
    public void onPackagesBlocked(Set packages) {
        // The raw Set is read as package names, and each is looked up with no filter flags.
        for (Object p : packages) {
            AppInfo app = findApp((String) p, 0);
            // Apps already blocked are skipped, so repeated reports make no new block call.
            if (app != null && !app.isBlocked(true))
                app.setBlocked(true, true);
        }
    }

    public boolean isTetheringUid(int uid) {
        return uid == UID_TETHERING;
    }

    public synchronized void addListener(ApplicationEvents.ApplicationsListener listener) {
        // Duplicates are ignored, so each listener is called once per change.
        if (!appListeners.contains(listener))
            appListeners.add(listener);
    }

    public synchronized void removeListener(ApplicationEvents.ApplicationsListener listener) {
        appListeners.remove(listener);
    }

    public void addListener(ListenerHub.Listener listener, Looper looper) {
        hubListeners.register(listener, looper);
    }

    public void addListener(ListenerHub.Listener listener) {
        // Without a looper, hub listeners are registered on the main looper.
        hubListeners.register(listener, Looper.getMainLooper());
    }

    public void removeListener(ListenerHub.Listener listener) {
        hubListeners.unregister(listener);
    }

    public synchronized void addApplicationSetListener(ApplicationSetEvents.Listener listener) {
        if (!appSetListeners.contains(listener))
            appSetListeners.add(listener);
    }

    public synchronized void removeApplicationSetListener(ApplicationSetEvents.Listener listener) {
        appSetListeners.remove(listener);
    }

    public static boolean isSpecialUid(int uid) {
        // All three UID_ constants are negative, so all count as special.
        return uid < 0;
    }

    /** Uids outside the application range (system services, root). */
    public static boolean isSystemUid(int uid) {
        // The remainder by 100000 drops the user part of a multi-user uid. 1010123 gives 10123, an
        // app; 1000 gives 1000, a system uid. Negative uids are never system uids.
        int appId = uid % 100000;
        return uid >= 0 && (appId < FIRST_APPLICATION_UID || appId > LAST_APPLICATION_UID);
    }

    public static boolean isSpecialPackage(String packageName) {
        for (String p : SPECIAL_PACKAGES) {
            if (p.equals(packageName))
                return true;
        }
        return PackageFilters.isGlobalPackage(packageName);
    }

    public static String getSpecialAppName(int uid) {
        Context c = BoostApplication.getAppContext();
        // Every special uid other than tethering is named as system apps, UID_UNKNOWN and UID_NONE
        // included.
        switch (uid) {
            case UID_TETHERING:
                return c.getString(com.opera.max.R.string.v2_tethering);
            default:
                return c.getString(com.opera.max.R.string.v2_system_apps);
        }
    }
}
