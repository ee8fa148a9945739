/*
 * Supplies the ad manager as a lazily created singleton backed by MagicSdk and AppBoxSdk.
 * Construction initializes MagicSdk and resolves the AdvType for CARD_APP_BOX_MID. refreshAds
 * requests that ad group, and results return as EventBus events handled on the main thread. Each
 * handler wraps matching AdvData in AdItemWrapper and passes non-empty lists to onAdsAvailable. An
 * empty result instead schedules refreshHandler to report an empty list later.
 */
package com.opera.max.ads.meldabex;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.annotation.Keep;

import com.android.volley.RequestManager;
import com.meldabex.adv.data.AdvDataBuilder;
import com.meldabex.adv.help.AdvDataHelper;
import com.meldabex.adv.help.AdvType;
import com.meldabex.adv.help.entity.AdvData;
import com.meldabex.adv.help.eventbus.AdvEvent;
import com.meldabex.adv.help.eventbus.FacebookEvent;
import com.meldabex.adv.help.init.MagicSdk;
import com.opera.max.BoostApplication;
import com.opera.max.ads.AdManager;
import com.opera.max.util.HandlerTask;
import com.opera.max.util.Logger;
import com.qihoo.security.lib.appbox.data.d.AdPreloader;
import com.qihoo.security.lib.appbox.data.d.AppBoxSdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import de.greenrobot.event.EventBus;

public final class AdManagerImpl extends AdManager {
    private static final String TAG = "AdManager (MeldaBex)";
    private static final int CARD_APP_BOX_MID = 74;
    /**
     * Delay passed to refreshHandler.postDelayed when a matching event yields no ads.
     */
    private static final long REFRESH_DELAY_FAIL = 10000L;

    private final AdvType advType;
    private boolean initialized;
    /**
     * Bound to the main looper, where the onEventMainThread handlers also run; when it fires it
     * reports an empty list and issues no new request.
     */
    private final HandlerTask refreshHandler = new HandlerTask(Looper.getMainLooper()) {
        @Override
        protected void execute() {
            onAdsAvailable(new ArrayList<AdItemWrapper>());
        }
    };

    private static AdManagerImpl instance;

    @Keep
    public static synchronized AdManager getImplementationInstance() {
        if (instance == null) {
            instance = new AdManagerImpl();
        }
        return instance;
    }

    private AdManagerImpl() {
        Context context = BoostApplication.getAppContext();

        MagicSdk mgSdk = MagicSdk.getInstance();
        mgSdk.sdkInitialize(context, new SdkInitListener(context));
        // Resolved once here and reused by every refreshAds request.
        advType = mgSdk.getAdvType(CARD_APP_BOX_MID);
    }

    @Override
    public Intent getBoxIntent(Context context) {
        // Only the first call sets up the image loader and AppBoxSdk with the application context;
        // later calls just build the intent.
        if (!initialized) {
            initialized = true;
            Context appContext = context.getApplicationContext();
            RequestManager.setImageLoader(getImageLoader());
            AppBoxSdk.getInstance()
                    .init(appContext, new AdsLoadListener(appContext), new AppBoxCallbacks(appContext));
            AdPreloader.refreshIfStale();
        }
        return new Intent(context, MaxAppBoxActivity.class);
    }

    @Keep
    @SuppressWarnings("unused")
    public void onEventMainThread(AdvEvent advEvent) {
        List<AdvData> advDatas = new ArrayList<>();
        // buildAdvData fills advDatas in place, and the count is logged for every mid before the
        // mid filter.
        AdvDataBuilder.buildAdvData(advEvent.advType, advDatas, advEvent.advSpaces);
        if (debugLogging) {
            Logger.debug(TAG, String.format(Locale.US, "Got %d new ads with mid %d.",
                    advDatas.size(), advEvent.advType.getMid()));
        }
        if (advEvent.advType.getMid() == CARD_APP_BOX_MID) {
            List<AdItemWrapper> items = new ArrayList<>();
            for (AdvData advData : advDatas) {
                items.add(new AdItemWrapper(this, advData));
            }
            // With no ads, the empty report is delayed; with ads, a report pending from an earlier
            // empty result is cancelled so it does not fire after this delivery.
            if (items.isEmpty()) {
                refreshHandler.postDelayed(REFRESH_DELAY_FAIL);
            } else {
                refreshHandler.cancel2();
                onAdsAvailable(items);
            }
        }
    }

    /**
     * Events without a facebookId are ignored. As in the AdvEvent handler, events for any mid
     * other than 74 are ignored too.
     */
    @Keep
    @SuppressWarnings("unused")
    public void onEventMainThread(FacebookEvent fbEvent) {
        if (fbEvent.facebookId != null && fbEvent.advType.getMid() == CARD_APP_BOX_MID) {
            List<AdvData> advs = new ArrayList<>();
            // updateAdvData fills advs for the given facebookId; the rest mirrors the AdvEvent
            // handler.
            AdvDataHelper.updateAdvData(fbEvent.advType, advs, fbEvent.facebookId);
            if (debugLogging) {
                Logger.debug(TAG, String.format(Locale.US, "Got %d new FB ads with mid %d.",
                        advs.size(), fbEvent.advType.getMid()));
            }

            List<AdItemWrapper> items = new ArrayList<>();
            for (AdvData adv : advs) {
                items.add(new AdItemWrapper(this, adv));
            }
            if (items.isEmpty()) {
                refreshHandler.postDelayed(REFRESH_DELAY_FAIL);
            } else {
                refreshHandler.cancel2();
                onAdsAvailable(items);
            }
        }
    }

    @Override
    protected void refreshAds() {
        // Requests go out only while registered, since otherwise no handler would receive the
        // result events.
        if (registered) {
            if (debugLogging) {
                Logger.debug(TAG, "Refreshing ads.");
            }
            // Drops a pending empty report while the new request is outstanding.
            refreshHandler.cancel2();
            AdvDataHelper.getInstance().beginRequestAdvGroup(advType);
        }
    }

    @Override
    public void registerEventBus() {
        // Reads registered before the super call, avoiding a second registration, which EventBus
        // rejects with an exception.
        if (!registered) EventBus.getDefault().register(this);
        super.registerEventBus();
    }

    @Override
    public void unregisterEventBus() {
        if (registered) {
            // Cancelled so no empty list is delivered after unregistering.
            refreshHandler.cancel2();
            EventBus.getDefault().unregister(this);
        }
        super.unregisterEventBus();
    }
}
