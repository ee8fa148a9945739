/*
 * Remembers in memory the last mobile savings, wifi savings and language values sent to the
 * current Appboy user. Each collect sends only the values that differ, so repeated calls send no
 * unchanged attribute. The remembered values live only in the process-wide singleton, so after a
 * restart the first collect sends all three again. logCustomEvent passes the name straight to
 * Appboy.
 */
package com.opera.max.appboy;

import android.content.Context;

import com.appboy.Appboy;
import com.appboy.AppboyUser;
import com.opera.max.ui.v2.BoostSettings;

import java.util.Locale;

/**
 * Hands the user's savings settings to Appboy as custom user attributes (only when they changed
 * since the last hand-over) and logs the app's custom events there.
 */
public class AppboyDataCollector {
    private static AppboyDataCollector instance;

    private final Context context;
    private Boolean lastMobileSavings;
    private Boolean lastWifiSavings;
    private String lastLanguage;

    public static synchronized AppboyDataCollector getInstance(Context context) {
        if (instance == null)
            instance = new AppboyDataCollector(context.getApplicationContext());
        return instance;
    }

    private AppboyDataCollector(Context context) {
        this.context = context;
    }

    public synchronized void collect() {
        BoostSettings settings = BoostSettings.getInstance(context);
        boolean mobileSavings = settings.getBooleanSetting(BoostSettings.BooleanSetting.MOBILE_SAVINGS);
        boolean wifiSavings = settings.getBooleanSetting(BoostSettings.BooleanSetting.WIFI_SAVINGS);
        String language = Locale.getDefault().getLanguage();

        AppboyUser user = Appboy.getInstance(context).getCurrentUser();
        // With no current user, nothing is sent and nothing is remembered, so the next call tries
        // again.
        if (user == null)
            return;
        // Null means the value has not been sent yet. The null test comes first because != unboxes
        // the stored Boolean.
        if (lastMobileSavings == null || lastMobileSavings != mobileSavings) {
            user.setCustomUserAttribute("mobile_savings", mobileSavings);
            lastMobileSavings = mobileSavings;
        }
        if (lastWifiSavings == null || lastWifiSavings != wifiSavings) {
            user.setCustomUserAttribute("wifi_savings", wifiSavings);
            lastWifiSavings = wifiSavings;
        }
        // Calling equals on the new value copes with lastLanguage being null on the first call.
        if (!language.equals(lastLanguage)) {
            user.setCustomUserAttribute("language", language);
            lastLanguage = language;
        }
    }

    public void logCustomEvent(String eventName) {
        Appboy.getInstance(context).logCustomEvent(eventName);
    }
}
