/*
 * Turns the ad spaces of one ad type into flat AdvData records and appends them to the caller's
 * list, then hands the whole list to AdvDataSaver. Each space's filler copies fields from
 * whichever source payload the space carries and returns false when that payload is absent, so a
 * space without a payload is dropped. A real-time payload wins over every other source. Otherwise
 * the space's sid picks the filler. getPreClickAds builds records separately, from the pre-click
 * straight-off ads that the AdvDataHelper singleton gives for a type.
 */
package com.meldabex.adv.data;

import android.text.TextUtils;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.facebook.ads.NativeAd;
import com.meldabex.adv.core.entity.RealTimeAd;
import com.meldabex.adv.core.model.PrSpaceConfig;
import com.meldabex.adv.core.model.StraightOffAd;
import com.meldabex.adv.help.AdvDataHelper;
import com.meldabex.adv.help.AdvType;
import com.meldabex.adv.help.entity.AdvData;
import com.meldabex.adv.help.entity.AdvSpace;
import com.meldabex.adv.util.AdvDataSaver;
import com.meldabex.adv.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

import ru.mail.android.mytarget.nativeads.NativePromoAd;
import ru.mail.android.mytarget.nativeads.banners.NativePromoBanner;

public class AdvDataBuilder {
    /**
     * list receives the results and is appended to, not cleared; list2 holds the AdvSpace inputs.
     */
    public static void buildAdvData(AdvType advType, List list, List list2) {
        boolean fillRealTime;
        for (AdvSpace advSpace : (List<AdvSpace>) list2) {
            // Spaces with a pid of zero or less are skipped and never reach the fillers.
            if (advSpace.getPid() > 0) {
                AdvData advData = new AdvData();
                advData.pid = advSpace.getPid();
                advData.mid = advType.getMid();
                advData.p1 = advSpace.getP1();
                advData.p2 = advSpace.getP2();
                advData.tp = advSpace.getTp();
                advData.sid = advSpace.getSid();
                advData.drag = advSpace.getDrag();
                advData.backupSid = advSpace.backupSid;
                // A space with a real-time payload is filled from it whatever its sid is; the sid
                // chain below runs only when that payload is absent.
                if (fillRealTime(advData, advSpace)) {
                    fillRealTime = fillRealTime(advData, advSpace);
                } else if (advSpace.getSid() == 0 || advSpace.getSid() == 2) {
                    fillRealTime = fillStraightOff(advData, advSpace);
                } else if (advSpace.getSid() == 1) {
                    fillRealTime = fillFacebook(advData, advSpace);
                } else if (advSpace.getSid() == 4) {
                    fillRealTime = fillAppLovin(advData, advSpace);
                } else if (advSpace.getSid() == 3) {
                    fillRealTime = fillGoogle(advData, advSpace);
                } else if (advSpace.getSid() == 8) {
                    fillRealTime = fillFNative(advData, advSpace);
                } else if (advSpace.getSid() == 7) {
                    fillRealTime = fillVk(advData, advSpace);
                } else {
                    fillRealTime = advSpace.getSid() == 100 ? fillPromoteAd(advData, advSpace) : false;
                }
                // Example: a space with sid 1 and no Facebook ad makes fillFacebook return false,
                // and nothing is added for it.
                if (fillRealTime) {
                    list.add(advData);
                }
            }
        }
        // Save runs even when nothing was added, and it gets the full list, including any entries
        // the caller put in before this call.
        AdvDataSaver.save(advType, list);
    }

    /**
     * When the payload is present, adid becomes the sid as text. Rating and rating scale are
     * parsed with 0 as the default and passed to NumberUtils.proportion with 5 as the target.
     * openType and parserType are parsed from strings and fall back to 0 when parsing fails.
     */
    private static boolean fillRealTime(AdvData advData, AdvSpace advSpace) {
        RealTimeAd realTimeAd = advSpace.advRealTime;
        if (realTimeAd != null) {
            advData.hasRealTime = true;
            advData.adid = String.valueOf(advData.sid);
            advData.title = realTimeAd.title;
            advData.des = realTimeAd.des;
            advData.pkg = realTimeAd.pkg;
            advData.size = realTimeAd.size;
            advData.starLevel = NumberUtils.proportion(NumberUtils.parseFloat(realTimeAd.rating, 0.0f), NumberUtils.parseFloat(realTimeAd.ratingScale, 0.0f), 5.0f);
            advData.icon = realTimeAd.icon;
            advData.creatives = realTimeAd.creatives;
            advData.openType = NumberUtils.parseInt(realTimeAd.openType, 0);
            advData.openUrl = realTimeAd.openUrl;
            advData.parserType = NumberUtils.parseInt(realTimeAd.parserType, 0);
            advData.btnName = realTimeAd.btnName;
            advData.btnDesc = realTimeAd.btnDesc;
            advData.c1 = realTimeAd.c1;
            advData.c2 = realTimeAd.c2;
            advData.c3 = realTimeAd.c3;
            advData.impr = realTimeAd.impr;
            advData.impr2 = realTimeAd.impr2;
            return true;
        }
        return false;
    }

    /**
     * Copies the server-supplied ad as it is, including the second adid and URL, click callback,
     * market URL and cache flag. Only the star level is converted from text, with 0 as the
     * default.
     */
    private static boolean fillStraightOff(AdvData advData, AdvSpace advSpace) {
        StraightOffAd straightOffAd = advSpace.advStraightOff;
        if (straightOffAd != null) {
            advData.hasStraightOff = true;
            advData.adid = straightOffAd.getAdid();
            advData.adid2 = straightOffAd.getAdid2();
            advData.title = straightOffAd.getTitle();
            advData.des = straightOffAd.getDes();
            advData.starLevel = NumberUtils.parseFloat(straightOffAd.getStarLevel(), 0.0f);
            advData.icon = straightOffAd.getIcon();
            advData.creatives = straightOffAd.getCreatives();
            advData.openUrl = straightOffAd.getOpenUrl();
            advData.openUrl2 = straightOffAd.getOpenUrl2();
            advData.openType = straightOffAd.getOpenType();
            advData.pkg = straightOffAd.getPkg();
            advData.c1 = straightOffAd.getC1();
            advData.c2 = straightOffAd.getC2();
            advData.c3 = straightOffAd.getC3();
            advData.btnDesc = straightOffAd.getBtnDesc();
            advData.btnName = straightOffAd.getBtnName();
            advData.size = straightOffAd.getSize();
            advData.installs = straightOffAd.getInstalls();
            advData.isCache = straightOffAd.isCache();
            advData.parserType = straightOffAd.getParserType();
            advData.click_callback = straightOffAd.getClickCallback();
            advData.market_url = straightOffAd.getMarketUrl();
            return true;
        }
        return false;
    }

    private static boolean fillFacebook(AdvData advData, AdvSpace advSpace) {
        if (advSpace.fbNativeAd == null || advSpace.fbNativeAd.nativeAd == null) {
            return false;
        }
        NativeAd nativeAd = advSpace.fbNativeAd.nativeAd;
        advData.adid = String.valueOf(advData.sid);
        advData.nativeAd = advSpace.fbNativeAd.nativeAd;
        advData.title = nativeAd.getAdTitle();
        advData.des = nativeAd.getAdBody();
        try {
            // The try catches any exception while reading the rating, for example when no star
            // rating is returned, and then leaves starLevel at its previous value.
            advData.starLevel = (float) nativeAd.getAdStarRating().getValue();
        } catch (Exception e) {
        }
        // The icon and cover URLs are copied only when the image objects exist; otherwise those
        // fields keep their previous values.
        if (nativeAd.getAdIcon() != null) {
            advData.icon = nativeAd.getAdIcon().getUrl();
        }
        if (nativeAd.getAdCoverImage() != null) {
            advData.creatives = nativeAd.getAdCoverImage().getUrl();
        }
        // The open URL comes from the wrapper that holds the native ad, not from the ad itself.
        advData.openUrl = advSpace.fbNativeAd.openUrl;
        advData.btnDesc = nativeAd.getAdSocialContext();
        advData.btnName = nativeAd.getAdCallToAction();
        return true;
    }

    /**
     * Only the reference to the Google ad is stored; no text fields are copied, so anything that
     * renders this record has to read from googleAd.
     */
    private static boolean fillGoogle(AdvData advData, AdvSpace advSpace) {
        if (advSpace.gpNativeAd == null) {
            return false;
        }
        advData.adid = String.valueOf(advData.sid);
        advData.googleAd = advSpace.gpNativeAd;
        return true;
    }

    /**
     * Unlike the Facebook path, this keeps the wrapper object and takes the open URL from the ad's
     * own click URL.
     */
    private static boolean fillAppLovin(AdvData advData, AdvSpace advSpace) {
        if (advSpace.alNativeAd == null || advSpace.alNativeAd.nativeAd == null) {
            return false;
        }
        AppLovinNativeAd appLovinNativeAd = advSpace.alNativeAd.nativeAd;
        advData.alNativeAd = advSpace.alNativeAd;
        advData.adid = String.valueOf(advData.sid);
        advData.title = appLovinNativeAd.getTitle();
        advData.des = appLovinNativeAd.getDescriptionText();
        advData.starLevel = appLovinNativeAd.getStarRating();
        advData.icon = appLovinNativeAd.getIconUrl();
        advData.creatives = appLovinNativeAd.getImageUrl();
        advData.openUrl = appLovinNativeAd.getClickUrl();
        return true;
    }

    private static boolean fillVk(AdvData advData, AdvSpace advSpace) {
        if (advSpace.vkNativeAd == null || advSpace.vkNativeAd.nativeAd == null) {
            return false;
        }
        NativePromoAd nativePromoAd = advSpace.vkNativeAd.nativeAd;
        advData.vkAd = advSpace.vkNativeAd;
        advData.adid = String.valueOf(advData.sid);
        NativePromoBanner nativePromoBanner = (NativePromoBanner) nativePromoAd.getBanner();
        // When there is no banner, the record still counts as filled, with only adid, vkAd and
        // openUrl set.
        if (nativePromoBanner != null) {
            advData.title = nativePromoBanner.getTitle();
            advData.des = nativePromoBanner.getDescription();
            advData.icon = nativePromoBanner.getIcon().getUrl();
            advData.creatives = nativePromoBanner.getImage().getUrl();
            advData.btnName = nativePromoBanner.getCtaText();
            // The rating is taken only when the advertising label is exactly "store";
            // TextUtils.equals also handles a null label.
            if (TextUtils.equals(nativePromoBanner.getAdvertisingLabel(), "store")) {
                advData.starLevel = nativePromoBanner.getRating();
            }
        }
        // The open URL comes from the space itself, not from the myTarget ad wrapper.
        advData.openUrl = advSpace.openUrl;
        return true;
    }

    /**
     * Like fillGoogle, this only keeps the native ad reference and the sid as adid.
     */
    private static boolean fillFNative(AdvData advData, AdvSpace advSpace) {
        if (advSpace.fNativeAd == null) {
            return false;
        }
        advData.fNativeAd = advSpace.fNativeAd;
        advData.adid = String.valueOf(advData.sid);
        return true;
    }

    /**
     * Used for sid 100. Copies the promotion fields, including fbprUrl, but sets no has-flag,
     * unlike the real-time and straight-off fillers.
     */
    private static boolean fillPromoteAd(AdvData advData, AdvSpace advSpace) {
        PrSpaceConfig prSpaceConfig = advSpace.advPR;
        if (prSpaceConfig == null) {
            return false;
        }
        advData.adid = prSpaceConfig.getAdid();
        advData.adid2 = prSpaceConfig.getAdid2();
        advData.title = prSpaceConfig.getTitle();
        advData.des = prSpaceConfig.getDes();
        advData.starLevel = NumberUtils.parseFloat(prSpaceConfig.getStarLevel(), 0.0f);
        advData.icon = prSpaceConfig.getIcon();
        advData.creatives = prSpaceConfig.getCreatives();
        advData.openUrl = prSpaceConfig.getOpenUrl();
        advData.openUrl2 = prSpaceConfig.getOpenUrl2();
        advData.fbprUrl = prSpaceConfig.fbprUrl;
        advData.openType = prSpaceConfig.getOpenType();
        advData.pkg = prSpaceConfig.getPkg();
        advData.c1 = prSpaceConfig.getC1();
        advData.c2 = prSpaceConfig.getC2();
        advData.c3 = prSpaceConfig.getC3();
        advData.btnDesc = prSpaceConfig.getBtnDesc();
        advData.btnName = prSpaceConfig.getBtnName();
        advData.size = prSpaceConfig.getSize();
        advData.installs = prSpaceConfig.getInstalls();
        return true;
    }

    /**
     * Returns null when the type is null or the helper gives no list. If an exception occurs
     * partway through, the records built so far are still returned. Each record gets only the
     * display, open and c1 to c3 fields, with no pid, sid or mid.
     */
    public static List getPreClickAds(AdvType advType) {
        if (advType == null) {
            return null;
        }
        ArrayList arrayList = new ArrayList();
        try {
            List<StraightOffAd> advGroupPreClick = AdvDataHelper.getInstance().getAdvGroupPreClick(advType);
            if (advGroupPreClick == null) {
                return null;
            }
            for (StraightOffAd straightOffAd : advGroupPreClick) {
                AdvData advData = new AdvData();
                advData.adid = straightOffAd.getAdid();
                advData.title = straightOffAd.getTitle();
                advData.des = straightOffAd.getDes();
                advData.icon = straightOffAd.getIcon();
                advData.creatives = straightOffAd.getCreatives();
                advData.openUrl = straightOffAd.getOpenUrl();
                advData.openType = straightOffAd.getOpenType();
                advData.pkg = straightOffAd.getPkg();
                advData.c1 = straightOffAd.getC1();
                advData.c2 = straightOffAd.getC2();
                advData.c3 = straightOffAd.getC3();
                advData.btnDesc = straightOffAd.getBtnDesc();
                advData.btnName = straightOffAd.getBtnName();
                arrayList.add(advData);
            }
            return arrayList;
        } catch (Exception e) {
            return arrayList;
        }
    }
}
