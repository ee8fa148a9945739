/*
 * Holds one ad card. Inflation looks up the optional child views once, newCard makes a card from a
 * given layout and stores an action type, and setCardData keeps the data and lets a CardBinder
 * fill the views. The views are public fields, and any of them is null when the layout lacks its
 * id.
 */
package com.qihoo.security.lib.appbox.ui.card;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.qihoo.security.lib.appbox.R;
import com.qihoo.security.lib.appbox.ui.CardBinder;

/**
 * A card showing one ad. Layouts hold the views they need; absent ones stay null.
 */
public class AppBoxAdCard extends FrameLayout {
    public NetworkImageView iconView;
    public NetworkImageView creativesView;
    public TextView titleView;
    public TextView descView;
    public RatingBar ratingBar;
    public TextView btnView;
    public View clickMask;
    public int actionType;
    public AdCardData cardData;

    public AppBoxAdCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The layout's root must be an AppBoxAdCard or the cast throws; it is inflated with no parent,
     * and its view fields are already set by onFinishInflate when inflate returns.
     */
    public static AppBoxAdCard newCard(Context context, int layoutId, int actionType) {
        AppBoxAdCard card = (AppBoxAdCard) LayoutInflater.from(context).inflate(layoutId, null);
        card.actionType = actionType;
        return card;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconView = (NetworkImageView) findViewById(R.id.appbox_ad_icon_view);
        creativesView = (NetworkImageView) findViewById(R.id.appbox_ad_creatives_view);
        titleView = (TextView) findViewById(R.id.appbox_ad_title_view);
        descView = (TextView) findViewById(R.id.appbox_ad_type_view);
        ratingBar = (RatingBar) findViewById(R.id.appbox_ad_rating);
        btnView = (TextView) findViewById(R.id.appbox_ad_btn_view);
        clickMask = findViewById(R.id.appbox_ad_click_mask);
        // Only views the layout has get the placeholder, which shows until an image URL loads.
        if (iconView != null) {
            iconView.setDefaultImageResId(R.drawable.appbox_img_default);
        }
        if (creativesView != null) {
            creativesView.setDefaultImageResId(R.drawable.appbox_img_default);
        }
    }

    public void setCardData(AdCardData data, CardBinder binder) {
        cardData = data;
        // With null data the card only forgets its data; the binder is not called, so the views
        // keep whatever was bound before.
        if (data != null) {
            binder.bindCard(data, this);
        }
    }
}
