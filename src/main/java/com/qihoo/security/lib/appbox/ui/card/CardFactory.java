/*
 * Turns an ad entry into display data for a card. Title, images, rating and texts come from the
 * ads library's NativeAd for slot type 1, or from local ad data for slot type 2.
 */
package com.qihoo.security.lib.appbox.ui.card;

import com.facebook.ads.NativeAd;
import com.qihoo.security.lib.appbox.data.d.b.AdEntry;

public final class CardFactory {
  public static AdCardData create(AdEntry adEntry) {
    AdCardData cardData = new AdCardData();
    cardData.adEntry = adEntry;
    cardData.extras = adEntry.extras;
    // Any other slot type leaves only the entry and its extras set.
    switch (adEntry.slotType) {
      default:
        break;
      case 1:
        cardData.title = adEntry.fbItem.nativeAd.getAdTitle();
        cardData.iconUrl = adEntry.fbItem.nativeAd.getAdIcon().getUrl();
        cardData.coverUrl = adEntry.fbItem.nativeAd.getAdCoverImage().getUrl();
        NativeAd.Rating rating = adEntry.fbItem.nativeAd.getAdStarRating();
        if (rating != null) {
          cardData.rating = (float) rating.getValue();
        }
        // This path reuses the social context text as the description.
        cardData.description = cardData.socialContext = adEntry.fbItem.nativeAd.getAdSocialContext();
        cardData.callToAction = adEntry.fbItem.nativeAd.getAdCallToAction();
        break;
      case 2:
        cardData.title = adEntry.localAd.title;
        cardData.iconUrl = adEntry.localAd.iconUrl;
        cardData.coverUrl = adEntry.localAd.picUrl;
        cardData.callToAction = adEntry.localAd.callToAction;
        cardData.socialContext = adEntry.localAd.socialContext;
        cardData.clickUrl = adEntry.localAd.clickUrl;
        cardData.packageName = adEntry.localAd.packageName;
        // The local rating is text: "4.5" becomes 4.5f, while text that cannot be parsed, or null,
        // is caught and becomes 0.
        try {
          cardData.rating = Float.valueOf(adEntry.localAd.rating);
        } catch (Exception exception) {
          cardData.rating = 0f;
        }
        cardData.description = adEntry.localAd.description;
        break;
    }
    return cardData;
  }
}
