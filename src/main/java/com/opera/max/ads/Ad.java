package com.opera.max.ads;

import android.content.Context;
import android.view.View;

/**
 * One ad as the ad cards show it. Ad containers call bindView when the ad's views are shown,
 * onClicked when they let go of them, prepare when the ad was tapped and release when the ad was
 * shown in a timeline slot.
 */
public abstract class Ad {
    public abstract String getName();

    public abstract String getIconUrl();

    public abstract String getImageUrl();

    public abstract String getCallToAction();

    /**
     * Registers the view with the ad's network, which then handles taps on it.
     */
    public abstract void bindView(View view);

    /**
     * Undoes bindView.
     */
    public abstract void onClicked();

    /**
     * The user tapped the ad: reports the click and opens it.
     */
    public abstract void prepare(Context context);

    /**
     * The ad was shown: reports the show.
     */
    public abstract void release(Context context);
}
