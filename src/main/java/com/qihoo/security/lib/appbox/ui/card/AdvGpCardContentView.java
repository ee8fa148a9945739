/*
 * Shows a Google native content ad as a card: the base class inflates the content-ad layout, and
 * populateAdView passes the ad's headline, body, action text and images to the shared filler.
 */
package com.qihoo.security.lib.appbox.ui.card;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.formats.NativeContentAd;
import com.qihoo.security.lib.appbox.R;

/**
 * Card of a Google NativeContentAd of the ad SDK.
 */
public class AdvGpCardContentView extends AdvGpCardView {
    public AdvGpCardContentView(Context context) {
        super(context, R.layout.avd_card_google_content);
    }

    public static void populateAdView(NativeContentAd ad, View adView) {
        populateAdView(adView, ad.getHeadline(), ad.getBody(), ad.getCallToAction(), ad.getImages());
    }
}
