/*
 * Stand-in for the Flurry SDK (not available here): a plain stand-in that loads nothing from a network
 * and answers through the callbacks the code registers. Only the members the app calls, plus handIn.
 */
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Fills each fetch with the next ad a run handed in, as the assets headline, summary, secImage,
 * callToAction and source (the link), else answers onError(FETCH, NO_FILL); answers come on the
 * main thread.
 */
public class FlurryAdNative {
    public static final int NO_FILL = 20;

    /** Handed-in ads: title, text, icon url, call to action, link. */
    private static final Deque<String[]> handed = new ArrayDeque<>();
    private static final String[] ASSETS = {"headline", "summary", "secImage", "callToAction", "source"};

    private final Map<String, String> assets = new HashMap<>();
    private FlurryAdNativeListener listener;

    public FlurryAdNative(Context context, String adSpace) {
    }

    /**
     * The network's next fill.
     */
    public static synchronized void handIn(String title, String text, String iconUrl, String callToAction, String link) {
        handed.add(new String[]{title, text, iconUrl, callToAction, link});
    }

    private static synchronized String[] next() {
        return handed.poll();
    }

    public void setListener(FlurryAdNativeListener listener) {
        this.listener = listener;
    }

    public void fetchAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String[] ad = next();
                for (int i = 0; ad != null && i < ASSETS.length; i++) {
                    assets.put(ASSETS[i], ad[i]);
                }
                if (listener == null) {
                    return;
                }
                if (ad != null) {
                    listener.onFetched(FlurryAdNative.this);
                } else {
                    listener.onError(FlurryAdNative.this, FlurryAdErrorType.FETCH, NO_FILL);
                }
            }
        });
    }

    public FlurryAdNativeAsset getAsset(String name) {
        return new FlurryAdNativeAsset(name, assets.get(name));
    }
}
