/*
 * Stand-in for the myTarget SDK (not available here): a plain stand-in that loads nothing from a network
 * and answers through the callbacks the code registers. Only the members the app calls, plus handIn.
 */
package ru.mail.android.mytarget.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Deque;

import ru.mail.android.mytarget.nativeads.banners.NativePromoBanner;
import ru.mail.android.mytarget.nativeads.models.ImageData;

/**
 * Fills each load with the next ad a run handed in as its banner, else answers onNoAd("no ad");
 * answers come on the main thread.
 */
public class NativePromoAd {
    /** Handed-in ads: title, text, icon url, call to action, link. */
    private static final Deque<String[]> handed = new ArrayDeque<>();

    private NativePromoAdListener listener;
    private NativePromoBanner banner;

    public NativePromoAd(int slotId, Context context) {
    }

    /**
     * The network's next fill; its icon is the banner's image and its link the banner's domain.
     */
    public static synchronized void handIn(String title, String text, String iconUrl, String callToAction, String link) {
        handed.add(new String[]{title, text, iconUrl, callToAction, link});
    }

    private static synchronized String[] next() {
        return handed.poll();
    }

    public void setListener(NativePromoAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String[] ad = next();
                if (ad != null) {
                    banner = new NativePromoBanner(ad[0], ad[1], ad[3], ad[4], new ImageData(ad[2]));
                }
                if (listener == null) {
                    return;
                }
                if (banner != null) {
                    listener.onLoad(NativePromoAd.this);
                } else {
                    listener.onNoAd("no ad", NativePromoAd.this);
                }
            }
        });
    }

    public NativePromoBanner getBanner() {
        return banner;
    }

    public interface NativePromoAdListener {
        void onLoad(NativePromoAd ad);

        void onNoAd(String reason, NativePromoAd ad);

        void onShow(NativePromoAd ad);

        void onClick(NativePromoAd ad);
    }
}
