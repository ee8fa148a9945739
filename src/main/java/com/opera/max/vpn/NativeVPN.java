package com.opera.max.vpn;

import android.content.pm.ApplicationInfo;

import com.opera.max.BoostApplication;

/**
 * The native VPN is the firmware's own VPN, available to a copy of the app preinstalled in the
 * system image: it needs no user consent and runs under NativeVPNRunnerService. Other installs
 * use NativeVPNService, a VpnService the user consents to.
 */
public class NativeVPN {
    public static boolean isEnabled() {
        BoostApplication application = BoostApplication.getInstance();
        return application != null
                && (application.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}
