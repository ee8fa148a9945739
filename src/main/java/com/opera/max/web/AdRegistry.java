package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.meldabex.adv.help.init.MagicSdk;
import com.meldabex.adv.open.OpenAdvTracker;
import com.opera.max.BoostApplication;

/**
 * Packages that came to the user through an ad: ones whose ad was clicked, and ones the ad SDK
 * showed as ads.
 */
public final class AdRegistry {
    private static final AdRegistry instance = new AdRegistry();

    public static AdRegistry getInstance() {
        return instance;
    }

    private static SharedPreferences prefs() {
        return BoostApplication.getAppContext().getSharedPreferences("ad_registry", Context.MODE_PRIVATE);
    }

    public void add(String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            prefs().edit().putBoolean(packageName, true).apply();
        }
    }

    public boolean contains(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        return prefs().getBoolean(packageName, false)
                || MagicSdk.getInstance().getContext() != null && OpenAdvTracker.getInstance().wasShown(packageName);
    }
}
