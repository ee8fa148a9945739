/*
 * Shows a Google native app-install ad as a card with a horizontal layout that the base class
 * inflates; populateAdView passes the ad's headline, body, action text and images to the shared
 * filler.
 */
package com.qihoo.security.lib.appbox.ui.card;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.qihoo.security.lib.appbox.R;

/**
 * Card of a Google NativeAppInstallAd of the ad SDK.
 */
public class AdvGpCardInstallHorizontalView extends AdvGpCardView {
    public AdvGpCardInstallHorizontalView(Context context) {
        super(context, R.layout.avd_card_google_app_install_horizontal);
    }

    public static void populateAdView(NativeAppInstallAd ad, View adView) {
        populateAdView(adView, ad.getHeadline(), ad.getBody(), ad.getCallToAction(), ad.getImages());
    }
}
