/*
 * Stand-in for the Google Mobile Ads SDK (not available here): a plain stand-in that loads nothing from a network
 * and answers through the callbacks the code registers. Only the members the app calls, plus handIn.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Fills each load with the next ad a run handed in, as an app-install ad when the code asks for
 * those, else as a content ad; with none handed in the AdListener hears ERROR_CODE_NO_FILL. All
 * answers come on the main thread.
 */
public class AdLoader {
    /** Handed-in ads: title, text, icon url, call to action, link. */
    private static final Deque<String[]> handed = new ArrayDeque<>();

    private final Builder builder;

    AdLoader(Builder builder) {
        this.builder = builder;
    }

    /**
     * The network's next fill; its icon is the ad's image. The app opens these ads through no
     * member of the SDK, so the link is not read.
     */
    public static synchronized void handIn(String title, String text, String iconUrl, String callToAction, String link) {
        handed.add(new String[]{title, text, iconUrl, callToAction, link});
    }

    private static synchronized String[] next() {
        return handed.poll();
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final String[] ad = next();
                if (ad != null && builder.installListener != null) {
                    builder.installListener.onAppInstallAdLoaded(new NativeAppInstallAd() {
                        public CharSequence getHeadline() { return ad[0]; }
                        public CharSequence getBody() { return ad[1]; }
                        public List<NativeAd.Image> getImages() { return image(ad[2]); }
                        public CharSequence getCallToAction() { return ad[3]; }
                    });
                } else if (ad != null && builder.contentListener != null) {
                    builder.contentListener.onContentAdLoaded(new NativeContentAd() {
                        public CharSequence getHeadline() { return ad[0]; }
                        public CharSequence getBody() { return ad[1]; }
                        public List<NativeAd.Image> getImages() { return image(ad[2]); }
                        public CharSequence getCallToAction() { return ad[3]; }
                    });
                } else if (builder.adListener != null) {
                    builder.adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    private static List<NativeAd.Image> image(final String url) {
        return Collections.<NativeAd.Image>singletonList(new NativeAd.Image() {
            @Override
            public Uri getUri() {
                return url != null ? Uri.parse(url) : null;
            }
        });
    }

    public static class Builder {
        private AdListener adListener;
        private NativeContentAd.OnContentAdLoadedListener contentListener;
        private NativeAppInstallAd.OnAppInstallAdLoadedListener installListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            installListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
