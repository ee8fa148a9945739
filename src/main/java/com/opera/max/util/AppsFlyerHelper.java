package com.opera.max.util;

import com.appsflyer.AppsFlyerLib;
import com.opera.max.BoostApplication;

public class AppsFlyerHelper {
	public static void configure(boolean collectAndroidID) {
		if (collectAndroidID) {
			AppsFlyerLib.e(true);
		} else {
			AppsFlyerLib.b("");
		}

		AppsFlyerLib.a(false);
		AppsFlyerLib.b(false);
		AppsFlyerLib.d(false);
		AppsFlyerLib.c(false);
	}

	public static void init() {
		if (isEnabled()) {
			AppsFlyerLib.a(BoostApplication.getAppContext());
		}
	}

	private static boolean isEnabled() {
		return true;
	}
}
