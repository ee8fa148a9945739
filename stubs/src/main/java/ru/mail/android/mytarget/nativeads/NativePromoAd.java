/*
 * Stand-in for the myTarget SDK (not available here): a plain stand-in that loads nothing from a network
 * and answers through the callbacks the code registers. Only the members the app calls.
 */
package ru.mail.android.mytarget.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ru.mail.android.mytarget.nativeads.banners.NativePromoBanner;

/**
 * Holds no ad: load answers onNoAd("no ad") on the main thread, and getBanner stays null.
 */
public class NativePromoAd {
    private final int slotId;
    private NativePromoAdListener listener;

    public NativePromoAd(int slotId, Context context) {
        this.slotId = slotId;
    }

    public void setListener(NativePromoAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onNoAd("no ad", NativePromoAd.this);
                }
            }
        });
    }

    public NativePromoBanner getBanner() {
        return null;
    }

    public interface NativePromoAdListener {
        void onLoad(NativePromoAd ad);

        void onNoAd(String reason, NativePromoAd ad);

        void onShow(NativePromoAd ad);

        void onClick(NativePromoAd ad);
    }
}
