package com.meldabex.adv.nativeloader;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.ads.b_2;
import com.meldabex.adv.base.BaseNativeAdUtils;
import com.meldabex.adv.core.config.AdRequest;
import com.meldabex.adv.help.AdvDataHelper;
import com.meldabex.adv.help.AdvType;
import com.meldabex.adv.help.entity.AdvData;
import com.meldabex.adv.help.entity.AdvSpace;
import com.meldabex.adv.help.nativead.GpNativeAd;
import com.meldabex.adv.util.AdvDataSaver;

import java.util.List;

/**
 * Caches one loaded native ad per placement id for source type 3. An entry leaves the cache when
 * it passes 45 minutes or when it is handed to a space.
 */
public class GoogleNativeCache extends BaseNativeAdUtils {

    /**
     * This is the start time of the most recent request. Every callback of this singleton measures
     * its latency from this value.
     */
    private long lastRequestTime;

    private GoogleNativeCache() {
        tag = "GoogleNativeUtils";
    }

    public static GoogleNativeCache getInstance() {
        return Holder.instance;
    }

    /**
     * A cached ad that has not expired means nothing is requested. Only a missing or expired entry
     * reaches cacheAd. Empty placement ids are ignored.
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
        // There is one holder per request. Whichever format callback fires fills this same object
        // before caching it.
        final GpNativeAd gpAd = new GpNativeAd();
        b_2.a_2 builder = new b_2.a_2(appContext, request.getPlacementId());
        builder.a(new com.google.android.gms.ads.formats.b.a_2()
                .a(true).a());
        // 原生广告加载成功回调
        builder.a(new com.google.android.gms.ads.formats.d.a_2() {
            @Override
            public void a(com.google.android.gms.ads.formats.d nativeAd) {
                gpAd.responseTime = System.currentTimeMillis();
                gpAd.nativeAd = nativeAd;
                advCache.put(request.getPlacementId(), gpAd);

                removeTimeout(request.getPlacementId(), timeoutMessage);
                AdvDataHelper.getInstance().checkAdvSource(type);
                AdvDataSaver.record(type, request, 0, System.currentTimeMillis() - lastRequestTime);
            }
        });
        // 原生广告加载成功回调
        builder.a(new com.google.android.gms.ads.formats.c.a_2() {
            @Override
            public void a(com.google.android.gms.ads.formats.c nativeAd) {
                gpAd.responseTime = System.currentTimeMillis();
                gpAd.nativeAd = nativeAd;
                advCache.put(request.getPlacementId(), gpAd);

                removeTimeout(request.getPlacementId(), timeoutMessage);
                AdvDataHelper.getInstance().checkAdvSource(type);
                AdvDataSaver.record(type, request, 0, System.currentTimeMillis() - lastRequestTime);
            }
        });

        // 加载失败回调
        builder.a(new com.google.android.gms.ads.a_2() {
            @Override
            public void a(int errorCode) {
                removeTimeout(request.getPlacementId(), timeoutMessage);
                AdvDataHelper.getInstance().checkAdvSource(type);
                AdvDataSaver.record(type, request, 1, System.currentTimeMillis() - lastRequestTime);
            }
        });

        b_2 adLoader = builder.a();
        // Set after the loader is built and right before the request goes out, so builder setup is
        // not counted in the reported latency.
        lastRequestTime = System.currentTimeMillis();
        adLoader.a(new com.google.android.gms.ads.c.a_2().a());
    }

    /**
     * Tries each source of type 3 in list order. The first cached ad that does not duplicate one
     * in tempList is assigned and removed from the cache, so it is handed out once. Returns false
     * when no source fits.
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

        for (AdvSpace space : (List<AdvSpace>) tempList) {
            if (space.gpNativeAd == null || space.gpNativeAd.nativeAd == null) continue;
            if (advSpace.gpNativeAd.nativeAd instanceof com.google.android.gms.ads.formats.d
                    && space.gpNativeAd.nativeAd instanceof com.google.android.gms.ads.formats.d) {
                com.google.android.gms.ads.formats.d nad = (com.google.android.gms.ads.formats.d) advSpace.gpNativeAd.nativeAd;
                com.google.android.gms.ads.formats.d yac = (com.google.android.gms.ads.formats.d) space.gpNativeAd.nativeAd;
                // An ad with an empty b() counts as a duplicate as soon as any ad of the same
                // format is in the list. Ads of different formats are never compared.
                duplicated = TextUtils.isEmpty(nad.b()) || nad.b().equals(yac.b());
                if (duplicated) {
                    break;
                }
            }
            if (advSpace.gpNativeAd.nativeAd instanceof com.google.android.gms.ads.formats.c
                    && space.gpNativeAd.nativeAd instanceof com.google.android.gms.ads.formats.c) {
                com.google.android.gms.ads.formats.c nad = (com.google.android.gms.ads.formats.c) advSpace.gpNativeAd.nativeAd;
                com.google.android.gms.ads.formats.c yac = (com.google.android.gms.ads.formats.c) space.gpNativeAd.nativeAd;
                duplicated = TextUtils.isEmpty(nad.b()) || nad.b().equals(yac.b());
                if (duplicated) {
                    break;
                }
            }
        }
        return duplicated;
    }


    /**
     * 45 * 60000 ms = 2,700,000 ms, which is 45 minutes after the response. A null ad counts as
     * expired.
     */
    protected boolean isExpired(GpNativeAd ad) {
        return ad == null || System.currentTimeMillis() - ad.responseTime > 45 * 60000;
    }

    /**
     * Anything that is not format d is cast as format c. Returns an empty string when there is no
     * ad, no image list, or the first image has no URI.
     */
    public static String getFirstImageUrl(AdvData data) {
        List images = null;
        if (data != null && data.googleAd != null && data.googleAd.nativeAd != null) {
            if (data.googleAd.nativeAd instanceof com.google.android.gms.ads.formats.d) {
                images = ((com.google.android.gms.ads.formats.d) data.googleAd.nativeAd).c();
            } else {
                images = ((com.google.android.gms.ads.formats.c) data.googleAd.nativeAd).c();
            }
        }
        if (images != null && images.size() > 0 && images.get(0) != null) {
            Uri uri = ((com.google.android.gms.ads.formats.a_2.a_3) images.get(0)).b();
            if (uri != null) {
                return uri.toString();
            }
        }
        return "";
    }

    private static class Holder {
        public final static GoogleNativeCache instance = new GoogleNativeCache();
    }
}
