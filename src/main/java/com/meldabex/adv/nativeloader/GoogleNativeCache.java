/*
 * Keeps one loaded Google native ad per placement id in the shared cache and refetches when the
 * cached ad is missing or older than 45 minutes. It also hands cached ads to ad spaces, skipping
 * any ad whose headline is already shown. load decides whether to fetch. loadAd builds an AdLoader
 * whose callbacks store the result in advCache, cancel the pending timeout and record success or
 * failure with its latency. fillFromCache later takes a cached ad, checks it against the spaces
 * already filled through checkSpace, and removes it from the cache once used.
 */
package com.meldabex.adv.nativeloader;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.meldabex.adv.base.BaseNativeAdUtils;
import com.meldabex.adv.core.request.AdRequest;
import com.meldabex.adv.help.AdvDataHelper;
import com.meldabex.adv.help.AdvType;
import com.meldabex.adv.help.entity.AdvData;
import com.meldabex.adv.help.entity.AdvSpace;
import com.meldabex.adv.help.nativead.GpNativeAd;
import com.meldabex.adv.util.AdvDataSaver;

import java.util.List;

public class GoogleNativeCache extends BaseNativeAdUtils {

    private GoogleNativeCache() {
        tag = "GoogleNativeUtils";
    }

    public static GoogleNativeCache getInstance() {
        return Holder.instance;
    }

    /**
     * Does nothing when the type does not support source type 3, the value fillFromCache also
     * filters on, or when the placement id is empty. A fresh cached ad also makes this a no-op,
     * and an expired one is evicted before the reload. Example: an ad stored 50 minutes ago is
     * 3,000,000 ms old, above the 2,700,000 ms limit, so it is replaced.
     */
    public void load(final AdvType type, final AdRequest request, final int messageId) {
        if (!type.isAdvSupport(3)) return;
        String key = request.getPlacementId();
        if (TextUtils.isEmpty(key)) return;
        GpNativeAd ad = (GpNativeAd) advCache.get(key);

        if (ad != null) {
            if (isExpired(ad)) {
                advCache.remove(key);
                cacheAd(type, request, messageId);
            }
        } else {
            cacheAd(type, request, messageId);
        }
    }

    @Override
    protected void loadAd(final AdvType type, final AdRequest request, final int messageId) {
        AdvDataSaver.record(type, request);
        final GpNativeAd gpAd = new GpNativeAd();
        // Reads the instance field, not the parameter, so all three callbacks cancel the timeout
        // under the id this object holds when the request starts.
        final int timeoutMessage = this.messageId;
        // A one-element array lets the anonymous listeners read a start time that is only assigned
        // after they are built.
        final long[] requestTime = new long[1];
        AdLoader.Builder builder = new AdLoader.Builder(appContext, request.getPlacementId());
        builder.withNativeAdOptions(new NativeAdOptions.Builder()
                .setReturnUrlsForImageAssets(true).build());
        // 原生广告加载成功回调
        builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
            @Override
            public void onContentAdLoaded(NativeContentAd nativeAd) {
                gpAd.responseTime = System.currentTimeMillis();
                gpAd.nativeAd = nativeAd;
                // Both success callbacks store the same wrapper, stamped with the response time
                // that isExpired later measures against.
                advCache.put(request.getPlacementId(), gpAd);

                removeTimeout(request.getPlacementId(), timeoutMessage);
                AdvDataHelper.getInstance().checkAdvSource(type);
                AdvDataSaver.record(type, request, 0, System.currentTimeMillis() - requestTime[0]);
            }
        });
        // 原生广告加载成功回调
        builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
            @Override
            public void onAppInstallAdLoaded(NativeAppInstallAd nativeAd) {
                gpAd.responseTime = System.currentTimeMillis();
                gpAd.nativeAd = nativeAd;
                advCache.put(request.getPlacementId(), gpAd);

                removeTimeout(request.getPlacementId(), timeoutMessage);
                AdvDataHelper.getInstance().checkAdvSource(type);
                AdvDataSaver.record(type, request, 0, System.currentTimeMillis() - requestTime[0]);
            }
        });

        // 加载失败回调
        builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                removeTimeout(request.getPlacementId(), timeoutMessage);
                AdvDataHelper.getInstance().checkAdvSource(type);
                AdvDataSaver.record(type, request, 1, System.currentTimeMillis() - requestTime[0]);
            }
        });

        AdLoader adLoader = builder.build();
        // Stamped just before the request is sent, so the recorded latency excludes builder setup.
        requestTime[0] = System.currentTimeMillis();
        adLoader.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
    }

    /**
     * Walks the space's sources in order and takes the first cached source-3 ad whose headline is
     * not already in tempList. That ad is removed from the cache so it is used once, and the
     * method returns true. A duplicate is skipped and stays cached. On false, advInfo.gpNativeAd
     * still points at the last ad tried.
     */
    public boolean fillFromCache(AdvType type, AdvSpace advInfo, List tempList) {
        List<AdRequest> advRequests = advInfo.getAdvSource();
        for (AdRequest request : advRequests) {
            if (request.getSourceType() != 3 || !type.isAdvSupport(request.getSourceType()))
                continue;
            GpNativeAd ad = (GpNativeAd) getAd(type, request.getPlacementId(), request.getSourceType());
            if (ad == null) continue;

            advInfo.gpNativeAd = ad;
            if (!checkSpace(advInfo, tempList)) {
                removeAd(request.getPlacementId());
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean checkSpace(AdvSpace advSpace, List tempList) {
        if (advSpace.gpNativeAd == null || advSpace.gpNativeAd.nativeAd == null) return false;
        boolean duplicated = false;

        // Returns true as soon as one same-format pair matches, because the loop breaks before a
        // later pair can reset the result. Example: tempList holds content ads headed A and B and
        // the candidate is B. A gives false, B gives true, and fillFromCache moves on to its next
        // source.
        for (AdvSpace space : (List<AdvSpace>) tempList) {
            if (space.gpNativeAd == null || space.gpNativeAd.nativeAd == null) continue;
            if (advSpace.gpNativeAd.nativeAd instanceof NativeContentAd
                    && space.gpNativeAd.nativeAd instanceof NativeContentAd) {
                NativeContentAd nad = (NativeContentAd) advSpace.gpNativeAd.nativeAd;
                NativeContentAd yac = (NativeContentAd) space.gpNativeAd.nativeAd;
                // An ad with an empty headline counts as a duplicate as soon as any ad of the same
                // format is in the list. Ads of different formats are never compared.
                duplicated = TextUtils.isEmpty(nad.getHeadline()) || nad.getHeadline().equals(yac.getHeadline());
                if (duplicated) {
                    break;
                }
            }
            if (advSpace.gpNativeAd.nativeAd instanceof NativeAppInstallAd
                    && space.gpNativeAd.nativeAd instanceof NativeAppInstallAd) {
                NativeAppInstallAd nad = (NativeAppInstallAd) advSpace.gpNativeAd.nativeAd;
                NativeAppInstallAd yac = (NativeAppInstallAd) space.gpNativeAd.nativeAd;
                duplicated = TextUtils.isEmpty(nad.getHeadline()) || nad.getHeadline().equals(yac.getHeadline());
                if (duplicated) {
                    break;
                }
            }
        }
        return duplicated;
    }


    protected boolean isExpired(GpNativeAd ad) {
        // A null ad counts as expired, and 45 * 60000 ms is a 45-minute lifetime.
        return ad == null || System.currentTimeMillis() - ad.responseTime > 45 * 60000;
    }

    /**
     * Anything that is not a content ad is cast as an app-install ad. Returns an empty string when there is no
     * ad, no image list, or the first image has no URI.
     */
    public static String getFirstImageUrl(AdvData data) {
        List images = null;
        if (data != null && data.googleAd != null && data.googleAd.nativeAd != null) {
            if (data.googleAd.nativeAd instanceof NativeContentAd) {
                images = ((NativeContentAd) data.googleAd.nativeAd).getImages();
            } else {
                images = ((NativeAppInstallAd) data.googleAd.nativeAd).getImages();
            }
        }
        if (images != null && images.size() > 0 && images.get(0) != null) {
            Uri uri = ((NativeAd.Image) images.get(0)).getUri();
            if (uri != null) {
                return uri.toString();
            }
        }
        return "";
    }

    /**
     * Initialized on the first getInstance call, so the private constructor runs once, lazily,
     * under the JVM's class-initialization guarantee.
     */
    private static class Holder {
        public final static GoogleNativeCache instance = new GoogleNativeCache();
    }
}
