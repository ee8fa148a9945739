package com.opera.max.ads.meldabex;

import android.content.Context;

import com.opera.max.ui.v2.AppBoxManager;
import com.qihoo.security.lib.appbox.data.d.AppBoxSdk;

/**
 * Once the app box has ads, the gift button gets its hint.
 */
public class AdsLoadListener implements AppBoxSdk.LoadListener {
    private final Context context;

    public AdsLoadListener(Context context) {
        this.context = context;
    }

    @Override
    public void onAdsLoaded(int count) {
        if (count > 0) {
            AppBoxManager.getInstance(context).activate(AppBoxManager.AppBoxSlot.AppBox);
        }
    }
}
