/*
 * Sets the AppsFlyer library's collection options from a single flag and, in init, sends the
 * library's tracking call with the application context. Nothing in the code enforces an order
 * between configure and init.
 */
package com.opera.max.util;

import com.appsflyer.AppsFlyerLib;
import com.opera.max.BoostApplication;

public class AppsFlyerHelper {
	public static void configure(boolean collectAndroidID) {
		if (collectAndroidID) {
			AppsFlyerLib.setCollectAndroidID(true);
		} else {
			AppsFlyerLib.setAppsFlyerKey("");
		}

		AppsFlyerLib.setCollectIMEI(false);
		AppsFlyerLib.setUseHTTPFalback(false);
		AppsFlyerLib.setCollectMACAddress(false);
		AppsFlyerLib.setDeviceTrackingDisabled(false);
	}

	public static void init() {
		if (isEnabled()) {
			AppsFlyerLib.sendTracking(BoostApplication.getAppContext());
		}
	}

	private static boolean isEnabled() {
		return true;
	}
}
