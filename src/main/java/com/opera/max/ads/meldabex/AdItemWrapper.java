/*
 * Presents one AdvData from the ad SDK as an Ad: the getters read its fields, and the view hooks
 * go to its network native ad when it has one. prepare reports the click, opens the ad through
 * AdInitializer and drops this ad through AdManagerImpl; release reports a show.
 */
package com.opera.max.ads.meldabex;

import android.content.Context;
import android.view.View;

import com.meldabex.adv.help.AdvReportHelper;
import com.meldabex.adv.help.entity.AdvData;
import com.opera.max.ads.Ad;
import com.opera.max.ads.AdInitializer;

/**
 * An ad of the ad SDK as the timelines show it. Two wrappers of equal ads are equal.
 */
public class AdItemWrapper extends Ad {
    private final AdManagerImpl manager;
    private final AdvData advData;

    public AdItemWrapper(AdManagerImpl manager, AdvData advData) {
        this.manager = manager;
        this.advData = advData;
    }

    public AdvData getAdvData() {
        return advData;
    }

    @Override
    public String getName() {
        return advData.title;
    }

    @Override
    public String getIconUrl() {
        return advData.icon;
    }

    @Override
    public String getImageUrl() {
        return advData.creatives;
    }

    @Override
    public String getCallToAction() {
        return advData.btnName;
    }

    @Override
    public void bindView(View view) {
        // SDK ads with no network native ad have nothing to register, so bindView and onClicked do
        // nothing for them.
        if (advData.nativeAd != null) {
            advData.nativeAd.registerViewForInteraction(view);
        }
    }

    @Override
    public void onClicked() {
        if (advData.nativeAd != null) {
            advData.nativeAd.unregisterView();
        }
    }

    /**
     * Reports the click, opens the ad and takes it out of the ads handed out.
     */
    @Override
    public void prepare(Context context) {
        AdvReportHelper.reportAdvClick(context, advData);
        AdInitializer.getInstance().onAdClicked(context, advData);
        // onAdUsed removes by equals, so it drops whichever held wrapper wraps an equal AdvData
        // and then notifies the listeners.
        manager.onAdUsed(this);
    }

    @Override
    public void release(Context context) {
        AdvReportHelper.reportAdvShow(context, advData);
    }

    @Override
    public boolean equals(Object o) {
        // The List.contains checks in AdManager rely on this equality to skip a wrapper whose
        // AdvData is already held.
        return o instanceof AdItemWrapper && advData.equals(((AdItemWrapper) o).advData);
    }

    @Override
    public int hashCode() {
        return advData.hashCode();
    }
}
