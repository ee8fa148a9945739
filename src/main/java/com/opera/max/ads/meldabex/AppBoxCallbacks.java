package com.opera.max.ads.meldabex;

import android.content.Context;

import com.opera.max.ads.AdManager;
import com.opera.max.web.AdRegistry;
import com.qihoo.security.lib.appbox.data.d.AppBoxSdk;
import com.qihoo.security.lib.appbox.ui.card.AdCardData;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's side of the app box: remembers the packages of clicked box ads and lends the box the
 * Google native ads the timelines hold.
 */
public class AppBoxCallbacks implements AppBoxSdk.Callbacks {
    private final Context context;

    public AppBoxCallbacks(Context context) {
        this.context = context;
    }

    @Override
    public void onAdClicked(AdCardData card) {
        AdRegistry.getInstance().add(card.packageName);
    }

    @Override
    public List getNativeAds() {
        List ads = new ArrayList();
        AdManager manager = AdManager.getInstance();
        for (Object ad : manager.takeAds(manager.getAdCount())) {
            AdItemWrapper item = (AdItemWrapper) ad;
            if (item.getAdvData().googleAd != null) {
                ads.add(item.getAdvData());
            }
        }
        return ads;
    }
}
