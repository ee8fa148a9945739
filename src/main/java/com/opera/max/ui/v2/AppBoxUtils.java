package com.opera.max.ui.v2;

import android.app.Activity;

import com.qihoo.security.lib.appbox.data.d.AdPreloader;

public final class AppBoxUtils {
    /**
     * The box was closed: its network ads get preloaded for the next opening (at most every six
     * hours).
     */
    public static void onActivityFinished(Activity activity) {
        AdPreloader.getInstance().preloadAds(false);
    }
}
