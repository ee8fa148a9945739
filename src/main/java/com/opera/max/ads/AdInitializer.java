package com.opera.max.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.meldabex.adv.data.AdvDataBuilder;
import com.meldabex.adv.help.AdvDataHelper;
import com.meldabex.adv.help.AdvEnv;
import com.meldabex.adv.help.AdvType;
import com.meldabex.adv.help.entity.AdvData;
import com.meldabex.adv.help.eventbus.AdvEvent;
import com.meldabex.adv.help.init.MagicSdk;
import com.opera.max.BoostApplication;
import com.opera.max.web.AdRegistry;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The ads of the single-ad cards (result screens, lockscreen): fetched from the ad SDK for mid
 * AD_CARD_MID and handed out one at a time, skipping clicked ones.
 */
public final class AdInitializer {
    public static final int AD_CARD_MID = 75;

    public interface AdListener {
        void onAdAvailable();
    }

    private static AdInitializer instance;

    private final List<AdvData> ads = new ArrayList<>();
    private final List<AdListener> listeners = new ArrayList<>();
    private AdvType advType;
    private boolean loading;
    private int next;

    public static synchronized AdInitializer getInstance() {
        if (instance == null) {
            instance = new AdInitializer();
        }
        return instance;
    }

    /**
     * Starts the ad SDK (through AdManager) and subscribes to its ads; later calls do nothing.
     * Without an ad implementation there are never ads.
     */
    public void initialize(Context context) {
        if (advType == null && AdManager.isAvailable()) {
            advType = MagicSdk.getInstance().getAdvType(AD_CARD_MID);
            EventBus.getDefault().register(this);
        }
    }

    public void load() {
        initialize(BoostApplication.getAppContext());
        if (advType != null && !loading) {
            loading = true;
            AdvDataHelper.getInstance().beginRequestAdvGroup(advType);
        }
    }

    /**
     * True while an ad not clicked yet can be handed out.
     */
    public boolean isLoaded() {
        for (AdvData ad : ads) {
            if (!ad.isReportClick) {
                return true;
            }
        }
        return false;
    }

    /**
     * The next ad not clicked yet, in turn; null when there is none.
     */
    public AdvData getAd() {
        for (int i = 0; i < ads.size(); i++) {
            AdvData ad = ads.get((next + i) % ads.size());
            if (!ad.isReportClick) {
                next = (next + i + 1) % ads.size();
                return ad;
            }
        }
        return null;
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(AdvEvent event) {
        if (advType == null || event.advType.getMid() != AD_CARD_MID) {
            return;
        }
        loading = false;
        List<AdvData> built = new ArrayList<>();
        AdvDataBuilder.buildAdvData(event.advType, built, event.advSpaces);
        boolean added = false;
        for (AdvData ad : built) {
            if (!ads.contains(ad)) {
                ads.add(ad);
                added = true;
            }
        }
        if (added) {
            for (AdListener listener : new ArrayList<>(listeners)) {
                listener.onAdAvailable();
            }
        }
    }

    /**
     * Opens the ad: Google Play for a store ad, else its url. Ads of a network view are opened by
     * the network itself. The ad's package is remembered as coming from an ad.
     */
    public void onAdClicked(Context context, AdvData ad) {
        AdRegistry.getInstance().add(ad.pkg);
        if (ad.nativeAd != null) {
            return;
        }
        String url = ad.openType == AdvEnv.ADV_OPENTYPE_GOOGLEPLAY && !TextUtils.isEmpty(ad.market_url) ? ad.market_url : ad.openUrl;
        if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(ad.pkg)) {
            url = "market://details?id=" + ad.pkg;
        }
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        }
    }

    public void recordClick(Context context, AdvData ad) {
        onAdClicked(context, ad);
    }

    /**
     * True when a card's ad is used up (clicked) or missing, so the card should go.
     */
    public static boolean isAdUsedUp(AdvData ad) {
        return ad == null || ad.isReportClick;
    }

    public void addListener(AdListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AdListener listener) {
        listeners.remove(listener);
    }
}
