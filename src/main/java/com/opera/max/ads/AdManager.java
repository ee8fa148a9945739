package com.opera.max.ads;

import android.content.Context;
import android.content.Intent;

import com.android.volley.toolbox.ImageLoader;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.ImageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The ads the timelines show. The implementation (found by name, so builds without it have no
 * ads) fetches them; this class holds them, hands them out and tells listeners when they change.
 * The first listener subscribes the implementation to the ad SDK's events, the last one
 * unsubscribes it.
 */
public abstract class AdManager {
    private static final String IMPLEMENTATION = "com.opera.max.ads.meldabex.AdManagerImpl";

    public interface AdsChangeListener {
        void onAdsChanged();
    }

    /**
     * A value kept per ad (the colour taken from its icon); null until set.
     */
    public static final class Counter {
        private Integer value;

        public Integer getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    private static AdManager instance;
    private static boolean looked;

    protected static boolean debugLogging;
    protected boolean registered;

    private final List<Ad> ads = new ArrayList<>();
    private final Map<Ad, Counter> counters = new IdentityHashMap<>();
    private final List<AdsChangeListener> listeners = new ArrayList<>();
    private boolean fetching;

    public static synchronized AdManager getInstance() {
        if (!looked) {
            looked = true;
            try {
                instance = (AdManager) Class.forName(IMPLEMENTATION).getMethod("getImplementationInstance").invoke(null);
            } catch (Exception e) {
                instance = null;
            }
        }
        return instance;
    }

    public static boolean isAvailable() {
        return getInstance() != null;
    }

    /**
     * Analytics dimensions of an ad shown at a position of a list.
     */
    public static Map buildProgressParams(Ad ad, int index) {
        Map<AnalyticsTracker.CustomDimension, String> params = new HashMap<>();
        params.put(AnalyticsTracker.CustomDimension.APP_NAME, ad.getName());
        params.put(AnalyticsTracker.CustomDimension.PROGRESS, String.valueOf(index));
        return params;
    }

    public abstract Intent getBoxIntent(Context context);

    /**
     * Asks the ad SDK for new ads; they come back through onAdsAvailable.
     */
    protected abstract void refreshAds();

    public void registerEventBus() {
        registered = true;
    }

    /**
     * Unsubscribed, the answer to a running fetch can no longer arrive, so the fetch ends too.
     */
    public void unregisterEventBus() {
        registered = false;
        fetching = false;
    }

    public void addListener(AdsChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            if (listeners.size() == 1) {
                registerEventBus();
            }
        }
    }

    public void removeListener(AdsChangeListener listener) {
        if (listeners.remove(listener) && listeners.isEmpty()) {
            unregisterEventBus();
        }
    }

    public int getAdCount() {
        return ads.size();
    }

    public boolean isFetching() {
        return fetching;
    }

    /**
     * The first count ads held; they stay held until used.
     */
    public List takeAds(int count) {
        return new ArrayList<>(ads.subList(0, Math.min(count, ads.size())));
    }

    /**
     * Makes sure count ads are on their way: fetches more when fewer are held.
     */
    public void consumeAds(int count) {
        if (ads.size() < count && !fetching && registered) {
            fetching = true;
            refreshAds();
        }
    }

    public boolean isValid(Ad ad) {
        return ad != null && ads.contains(ad);
    }

    public Counter getCounter(Ad ad) {
        Counter counter = counters.get(ad);
        if (counter == null && ads.contains(ad)) {
            counter = new Counter();
            counters.put(ad, counter);
        }
        return counter;
    }

    public ImageLoader getImageLoader() {
        return ImageManager.getInstance().getImageLoader();
    }

    /**
     * New ads (an empty list when the fetch gave none) end the fetch; ads already held are kept.
     */
    protected void onAdsAvailable(List items) {
        fetching = false;
        boolean changed = false;
        for (Object item : items) {
            if (!ads.contains(item)) {
                ads.add((Ad) item);
                changed = true;
            }
        }
        if (changed) {
            notifyListeners();
        }
    }

    /**
     * A used (clicked) ad is no longer handed out.
     */
    public void onAdUsed(Ad ad) {
        if (ads.remove(ad)) {
            counters.remove(ad);
            notifyListeners();
        }
    }

    private void notifyListeners() {
        for (AdsChangeListener listener : new ArrayList<>(listeners)) {
            listener.onAdsChanged();
        }
    }
}
