/*
 * Works out once per process which migration role the running app has, and which partner package
 * goes with that role. If the app's package is in PackageFilters.ownPackages it is primary: it
 * records the first installed package from PackageFilters.globalPackages and enables
 * PackageUpdatesReceiver. Otherwise it records the first own package that declares a service named
 * com.opera.max.web.MigrationService. When a global package is added, replaced or removed, the
 * receiver fetches the already-built singleton, recomputes the primary package and posts every
 * registered listener. Each query returns null or false for the role that does not apply.
 */
package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.opera.max.util.StringUtils;
import com.opera.max.util.TargetedTask;
import com.opera.max.util.TaskRegistry;

public class MigrationChecker {
    /**
     * Holds one ListenerNotifier per added listener, and postAll in refresh runs each one's
     * onMigrationChanged.
     */
    private final TaskRegistry listeners = new TaskRegistry();

    /**
     * Created lazily under the class lock by getInstance; until then getExistingInstance returns
     * null and the receiver ignores broadcasts.
     */
    private static MigrationChecker instance;

    private final Context context;
    private final boolean isPrimary;

    private final String servicePackage;
    private String primaryPackage;

    public static synchronized MigrationChecker getInstance(Context context) {
        if (instance == null) {
            instance = new MigrationChecker(context);
        }
        return instance;
    }

    /**
     * Never creates the checker, so a broadcast that arrives before any getInstance call finds
     * null.
     */
    public static synchronized MigrationChecker getExistingInstance() {
        return instance;
    }

    private MigrationChecker(Context context) {
        // Keeps the application context so the process-wide singleton holds no shorter-lived
        // context.
        this.context = context.getApplicationContext();

        boolean isPrimary = false;
        String ctxPackage = this.context.getPackageName();
        // The primary role depends only on whether this process's package name equals an entry in
        // ownPackages.
        for (String pkg : PackageFilters.ownPackages) {
            if (StringUtils.equals(ctxPackage, pkg)) {
                isPrimary = true;
                break;
            }
        }

        this.isPrimary = isPrimary;

        // Only the primary side enables the receiver, so only it gets later install and removal
        // updates; servicePackage stays null here.
        if (this.isPrimary) {
            enablePackageReceiver();
            servicePackage = null;
            primaryPackage = findInstalledPackage(this.context, PackageFilters.globalPackages);
        } else {
            // On the non-primary side primaryPackage stays null for good, because the receiver
            // refreshes only a primary checker.
            servicePackage = findServicePackage(this.context);
            primaryPackage = null;
        }
    }

    private static class ListenerNotifier extends TargetedTask {
        public ListenerNotifier(MigrationListener listener) {
            super(listener);
        }

        @Override
        protected void execute() {
            ((MigrationListener)getTarget()).onMigrationChanged();
        }
    }

    public interface MigrationListener {
        public void onMigrationChanged();
    }

    public void addListener(MigrationListener listener) {
        listeners.add(new ListenerNotifier(listener));
    }

    public void removeListener(MigrationListener listener) {
        listeners.remove(listener);
    }

    public boolean isMigrationPending() {
        // servicePackage is only set when not primary, so the isPrimary test repeats the
        // constructor's rule.
        return servicePackage != null && !isPrimary;
    }

    public boolean isPrimaryServiceAvailable() {
        return primaryPackage != null && isPrimary;
    }

    public String getPrimaryPackage() {
        return isPrimary ? primaryPackage : null;
    }

    public String getServicePackage() {
        return servicePackage;
    }

    public boolean isPrimaryApp() {
        return isPrimary;
    }

    private void enablePackageReceiver() {
        // Switches the manifest receiver to enabled at runtime; DONT_KILL_APP keeps the current
        // process running through the change.
        ComponentName componentName = new ComponentName(context, PackageUpdatesReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    private void refresh() {
        // Reassigns the field with no locking, then notifies listeners after the new value is in
        // place.
        this.primaryPackage = findInstalledPackage(context, PackageFilters.globalPackages);
        listeners.postAll();
    }

    /**
     * Returns the first installed entry in array order, so if the first and third are both
     * installed the first wins; returns null for no match or an empty array.
     */
    private static String findInstalledPackage(Context context, String packages[]) {
        for (String pkg : packages) {
            if (isPackageInstalled(context, pkg)) {
                return pkg;
            }
        }

        return null;
    }

    private static boolean isPackageInstalled(Context context, String pkg) {
        PackageInfo packageInfo = null;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed;
            // catching it leaves packageInfo null, which means false.
            packageInfo = context.getPackageManager().getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException nnfe) {
        }

        return packageInfo != null;
    }

    private static String findServicePackage(Context context) {
        for (String pkg : PackageFilters.ownPackages) {
            PackageInfo packageInfo = null;
            try {
                // GET_SERVICES is needed for packageInfo.services to be filled; a package that
                // declares no services can still leave it null, hence the check below.
                packageInfo = context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SERVICES);
            } catch (PackageManager.NameNotFoundException nnfe) {
            }

            if (packageInfo != null && packageInfo.services != null) {
                for (ServiceInfo info : packageInfo.services) {
                    if (StringUtils.equals(info.name, "com.opera.max.web.MigrationService")) {
                        return pkg;
                    }
                }
            }
        }

        return null;
    }

    public static class PackageUpdatesReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is compared three times and is not null-checked; the null data check
            // guards the getSchemeSpecificPart call below.
            if ((intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) ||
                    intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED) ||
                    intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)) && intent.getData() != null) {
                MigrationChecker checker = MigrationChecker.getExistingInstance();
                if (checker != null && checker.isPrimaryApp()) {
                    // For package broadcasts the data Uri has the package scheme, so the
                    // scheme-specific part is the package name.
                    String pkg = intent.getData().getSchemeSpecificPart();
                    if (PackageFilters.isGlobalPackage(pkg)) {
                        checker.refresh();
                    }
                }
            }
        }
    }
}
