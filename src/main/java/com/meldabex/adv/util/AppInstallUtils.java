/*
 * Checks the device for installed packages and signed-in accounts. The Play Store and Facebook
 * checks each combine a package lookup with an AccountManager lookup for an account type. Every
 * probe catches its own exceptions and answers false.
 */
package com.meldabex.adv.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.File;

public class AppInstallUtils {
	public static boolean isPackageInstalled(Context context, String packageName){
		try {
			ApplicationInfo applicationInfo = context.getPackageManager().getPackageInfo(
					packageName, 0).applicationInfo;
			// A package counts as installed only if its APK path still exists on disk. A missing
			// package throws inside the try and returns false.
			return new File(applicationInfo.publicSourceDir).exists();
		} catch (Exception e) {
		}
		return false;
	}

	public static boolean hasPlayStoreWithAccount(Context context){
		return isPackageInstalled(context, "com.android.vending") && hasGoogleAccount(context);
	}

	public static boolean hasGoogleAccount(Context context) {
		try {
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
			if (accounts!=null && accounts.length>0) {
				return true;
			}
		} catch (Exception e) {}
		return false;
	}

	public static boolean hasFacebookAccount(Context context){
		// The checks short-circuit in order: SDK level first, then the package, then the login
		// account.
		return isApiAbove10() && isPackageInstalled(context, "com.facebook.katana") && hasFacebookLoginAccount(context);
	}

	public static boolean isApiAbove10() {
		return Build.VERSION.SDK_INT>10;
	}

	public static boolean hasFacebookLoginAccount(Context context) {
		try {
			Account[] accounts = AccountManager.get(context).getAccountsByType(
					"com.facebook.auth.login");
			if (accounts!=null && accounts.length>0) {
				return true;
			}
		} catch (Exception e) {}
		return false;
	}
}
