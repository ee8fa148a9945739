package com.qihoo.security.lib.appbox.data.d;

import android.content.Context;

import com.qihoo.security.lib.appbox.ui.card.AdCardData;

import java.util.ArrayList;
import java.util.List;

/**
 * Front of the app-box SDK: the host hands it its context and the callbacks through which the box
 * tells it that ads were loaded and that one was clicked.
 */
public final class AppBoxSdk {
    public interface LoadListener {
        void onAdsLoaded(int count);
    }

    public interface Callbacks {
        void onAdClicked(AdCardData card);

        /**
         * The host's Google native ads (AdvData) to show as cards as well.
         */
        List getNativeAds();
    }

    private static final AppBoxSdk instance = new AppBoxSdk();

    private Context context;
    private LoadListener loadListener;
    private Callbacks callbacks;

    public static AppBoxSdk getInstance() {
        return instance;
    }

    public void init(Context context, LoadListener loadListener, Callbacks callbacks) {
        this.context = context.getApplicationContext();
        this.loadListener = loadListener;
        this.callbacks = callbacks;
    }

    public Context getContext() {
        return context;
    }

    public void onAdsLoaded(int count) {
        if (loadListener != null) {
            loadListener.onAdsLoaded(count);
        }
    }

    public void onAdClicked(AdCardData card) {
        if (callbacks != null) {
            callbacks.onAdClicked(card);
        }
    }

    public List getNativeAds() {
        return callbacks != null ? callbacks.getNativeAds() : new ArrayList();
    }
}
