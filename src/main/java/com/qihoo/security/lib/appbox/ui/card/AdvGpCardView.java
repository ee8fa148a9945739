package com.qihoo.security.lib.appbox.ui.card;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestManager;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.ads.formats.NativeAd;
import com.meldabex.adv.help.AdvReportHelper;
import com.qihoo.security.lib.appbox.R;

import java.util.List;

/**
 * Card of a Google native ad of the ad SDK; adView is the inflated ad layout.
 */
public abstract class AdvGpCardView extends FrameLayout {
    public final View adView;

    protected AdvGpCardView(Context context, int layoutId) {
        super(context);
        adView = LayoutInflater.from(context).inflate(layoutId, this, false);
        addView(adView);
    }

    /**
     * Fills the headline, body, first image and action of the ad into the ad layout.
     */
    static void populateAdView(View adView, CharSequence headline, CharSequence body, CharSequence action,
                               List<NativeAd.Image> images) {
        ((TextView) adView.findViewById(R.id.contentad_headline)).setText(headline);
        ((TextView) adView.findViewById(R.id.contentad_body)).setText(body);
        ((TextView) adView.findViewById(R.id.download_btn)).setText(action);
        if (images != null && !images.isEmpty() && images.get(0).getUri() != null) {
            ((NetworkImageView) adView.findViewById(R.id.contentad_image)).setImageUrl(
                    images.get(0).getUri().toString(), RequestManager.getImageLoader());
        }
        ((ImageView) adView.findViewById(R.id.google_play_icon)).setImageResource(R.drawable.google_play);
    }

    /**
     * A tap on the action reports the click of the card's ad.
     */
    public void bindCard(final AdCardData data) {
        adView.findViewById(R.id.download_btn).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AdvReportHelper.reportAdvClick(getContext(), data.advData);
            }
        });
    }
}
