/*
 * Caches one myTarget native promo ad per placement id, which must parse as a numeric slot id.
 * Cached ads go to ad spaces whose banner domain is not already shown. load decides whether to
 * fetch, and loadAd starts a NativePromoAd with a NativeListener. That listener stores the result
 * in advCache, cancels the timeout and records the outcome, and ads expire 45 minutes after they
 * load.
 */
package com.meldabex.adv.nativeloader;

import android.text.TextUtils;

import com.meldabex.adv.base.BaseNativeAdUtils;
import com.meldabex.adv.core.request.AdRequest;
import com.meldabex.adv.help.AdvType;
import com.meldabex.adv.help.entity.AdvSpace;
import com.meldabex.adv.help.nativead.VkNativeAd;
import com.meldabex.adv.util.AdvDataSaver;

import java.util.List;

import ru.mail.android.mytarget.nativeads.NativePromoAd;
import ru.mail.android.mytarget.nativeads.banners.NativePromoBanner;

public class VkNativeCache extends BaseNativeAdUtils {

    private VkNativeCache() {
        tag = "VkNativeUtils";
    }

    public static VkNativeCache getInstance() {
        return Holder.instance;
    }

    public void load(final AdvType type, final AdRequest request, final int messageId) {
        // Source type 7 is also the only type fillFromCache accepts; an unsupported type or empty
        // id loads nothing.
        if (!type.isAdvSupport(7)) return;

        String key = request.getPlacementId();
        if (TextUtils.isEmpty(key)) return;
        VkNativeAd ad = (VkNativeAd) advCache.get(key);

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
    protected void loadAd(AdvType type, AdRequest request, int messageId) {
        AdvDataSaver.record(type, request);
        Integer slotId = null;
        try {
            // A non-numeric placement id leaves slotId null and no ad is requested, though the
            // attempt was already recorded above.
            slotId = Integer.parseInt(request.getPlacementId());
        } catch (NumberFormatException e) {}

        if(null != slotId) {
            NativePromoAd adView = new NativePromoAd(slotId, appContext);
            // The listener's constructor takes index before messageId. The parameter messageId
            // therefore becomes its index, and the instance field messageId is the id it passes to
            // removeTimeout.
            adView.setListener(this.new NativeListener(adView, type, request, messageId, this.messageId));
            adView.load();
        }
    }

    /**
     * Besides the ad, openUrl is copied into advInfo. The first cached ad with a new domain is
     * removed from the cache and yields true.
     */
    public boolean fillFromCache(AdvType type, AdvSpace advInfo, List tempList) {
        List<AdRequest> advRequests = advInfo.getAdvSource();
        for (AdRequest request : advRequests) {
            if (request.getSourceType() != 7) continue;
            VkNativeAd ad = (VkNativeAd) getAd(type, request.getPlacementId(), request.getSourceType());
            if (ad == null) continue;

            advInfo.vkNativeAd = ad;
            advInfo.openUrl = ad.openUrl;
            if (!checkSpace(advInfo, tempList)) {
                removeAd(request.getPlacementId());
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean checkSpace(AdvSpace advSpace, List tempList) {
        boolean duplicated = false;
        if (advSpace.vkNativeAd == null || advSpace.vkNativeAd.nativeAd == null) return duplicated;

        // A candidate without a banner is never a duplicate, and TextUtils.equals also matches two
        // null domains.
        NativePromoBanner advImp = (NativePromoBanner) advSpace.vkNativeAd.nativeAd.getBanner();
        if (advImp != null) {
            for (AdvSpace space : (List<AdvSpace>) tempList) {
                if (space.vkNativeAd == null || space.vkNativeAd.nativeAd == null) continue;
                NativePromoBanner innerImp = (NativePromoBanner) space.vkNativeAd.nativeAd.getBanner();
                if (innerImp != null && TextUtils.equals(advImp.getDomain(), innerImp.getDomain())) {
                    duplicated = true;
                    break;
                }
            }
        }
        return duplicated;
    }

    protected boolean isExpired(VkNativeAd ad) {
        // A null ad counts as expired, and 45 * 60000 ms is 45 minutes.
        return ad == null || System.currentTimeMillis() - ad.responseTime > 45 * 60000;
    }

    private class NativeListener implements NativePromoAd.NativePromoAdListener {
        private final AdvType type;
        private final AdRequest request;
        private final int messageId;
        private final long requestTime;
        private NativePromoAd promoAd;
        /**
         * Each listener owns a fresh wrapper, so every load stores its own object in the cache.
         */
        private VkNativeAd nativeAd = new VkNativeAd();
        private final int index;

        private NativeListener(NativePromoAd ad, AdvType type, AdRequest request, int index, int messageId) {
            promoAd = ad;
            this.type = type;
            this.request = request;
            this.index = index;
            this.messageId = messageId;
            // Set in the constructor, which runs just before adView.load(), so the recorded
            // latency covers the whole load.
            requestTime = System.currentTimeMillis();
        }

        @Override
        public void onLoad(NativePromoAd ad) {
            nativeAd.nativeAd = ad;
            nativeAd.responseTime = System.currentTimeMillis();
            advCache.put(request.getPlacementId(), nativeAd);
            removeTimeout(request.getPlacementId(), messageId);
            AdvDataSaver.record(type, request, 0, System.currentTimeMillis() - requestTime);
        }

        @Override
        public void onNoAd(String reason, NativePromoAd ad) {
            // No ad is cached here, so the next load call for this placement requests again.
            removeTimeout(request.getPlacementId(), messageId);
            AdvDataSaver.record(type, request, 1, System.currentTimeMillis() - requestTime);
        }

        @Override
        public void onShow(NativePromoAd ad) {

        }

        @Override
        public void onClick(NativePromoAd ad) {

        }
    }

    private static class Holder {
        public final static VkNativeCache instance = new VkNativeCache();
    }
}
