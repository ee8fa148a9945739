/*
 * Loads AppLovin native ads for source type 4 and hands them to ad spaces. load filters on support
 * and passes work to the base class, whose loadAd hook here requests one native ad. The listener
 * stores the first returned ad in the shared advCache under its placement id. fillSpace later
 * takes cached ads out for a space, rejecting any whose title already appears in another space.
 */
package com.meldabex.adv.nativeloader;

import android.text.TextUtils;

import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.nativeAds.AppLovinNativeAdLoadListener;
import com.applovin.nativeAds.AppLovinNativeAdService;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.meldabex.adv.base.BaseNativeAdUtils;
import com.meldabex.adv.core.request.AdRequest;
import com.meldabex.adv.help.AdvDataHelper;
import com.meldabex.adv.help.AdvType;
import com.meldabex.adv.help.entity.AdvSpace;
import com.meldabex.adv.help.nativead.AlNativeAd;
import com.meldabex.adv.util.AdvDataSaver;

import java.util.Iterator;
import java.util.List;

public class AppLovinNativeLoader extends BaseNativeAdUtils {
	
	/**
	 * Created on the first loadAd and reused by every later SDK instance, so the preload options
	 * are set only once.
	 */
	private AppLovinSdkSettings settings;
	
	/**
	 * The Holder class is initialised on first access, which creates the single instance lazily;
	 * JVM class initialisation makes this thread-safe.
	 */
	public static AppLovinNativeLoader getInstance() {
		return Holder.INSTANCE;
	}
	
	private AppLovinNativeLoader() {
		tag = "AppLovinUtils";
	}
	
	public void load(AdvType adv, AdRequest ad, int from) {
		if (adv.isAdvSupport(4)) {
			cacheAd(adv, ad, from);
		}
	}
	
	@Override
	protected void loadAd(AdvType adv, AdRequest ad, int from) {
		AdvDataSaver.recordRequest(adv, ad);
		
		AppLovinLoadListener listener = new AppLovinLoadListener(adv, ad, messageId);
		
		if (settings == null) {
			settings = new AppLovinSdkSettings();
			settings.setAutoPreloadSizes("NATIVE");
			settings.setAutoPreloadTypes("GRAPHIC");
		}
		
		// The placement id is passed as the SDK key, so each distinct placement gets its own
		// AppLovinSdk instance.
		AppLovinSdk alSdk = AppLovinSdk.getInstance(ad.getPlacementId(), settings, appContext);
		AppLovinNativeAdService nativeService = alSdk.getNativeAdService();
		
		// Asks for exactly one ad; the listener reads only the first element anyway.
		nativeService.loadNativeAds(1, listener);
	}

	/**
	 * Tries the space's type-4 sources in order and returns true once a cached ad with a title not
	 * used by another space is assigned. That ad is then evicted from the cache so it is shown
	 * only once. When every candidate is a duplicate, false is returned while space.alNativeAd
	 * still holds the last candidate tried.
	 */
	public boolean fillSpace(AdvType adv, AdvSpace space, List spaces) {
		for (AdRequest ad : (List<AdRequest>) space.getAdvSource()) {
			if (ad.getSourceType() != 4
					|| !adv.isAdvSupport(ad.getSourceType())) 
				continue;
			
			AlNativeAd nativeAd = (AlNativeAd) getAd(adv, ad.getPlacementId(), ad.getSourceType());
			if (nativeAd == null) 
				continue;
			
			space.alNativeAd = nativeAd;
			if (!checkSpace(space, spaces)) {
				removeAd(ad.getPlacementId());
				return true;
			} 

		}
		return false;
	}
	
	@Override
	protected boolean checkSpace(AdvSpace right, List spaces) {
		if (right.alNativeAd == null || right.alNativeAd.nativeAd == null) {
			return false;
		}
		
		AppLovinNativeAd rightAd = right.alNativeAd.nativeAd;
		
		Iterator it = spaces.iterator();
		while (it.hasNext()) {
			AdvSpace left = (AdvSpace) it.next();
			if (left.alNativeAd != null && left.alNativeAd.nativeAd != null) {
				if (TextUtils.equals(rightAd.getTitle(), left.alNativeAd.nativeAd.getTitle())) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	private class AppLovinLoadListener implements AppLovinNativeAdLoadListener {
		
		private AlNativeAd alNativeAd;
		
		private final AdRequest source;
		private final AdvType type;
		private final long startTime;
		private final int position;
		
		{
			alNativeAd = new AlNativeAd();
		}
		
		public AppLovinLoadListener(AdvType type, AdRequest source, int position) {
			this.source = source;
			this.type = type;
			this.position = position;
			
			startTime = System.currentTimeMillis();
		}

		@Override
		public void onNativeAdsLoaded(List nativeAds) {
			// The timeout registered for this request is cleared before anything else, whether or
			// not an ad came back.
			removeTimeout(source.getKey(), position);
			if (nativeAds != null && !nativeAds.isEmpty()) {
				alNativeAd.nativeAd = (AppLovinNativeAd) nativeAds.get(0);
				alNativeAd.responseTime = System.currentTimeMillis();
				advCache.put(source.getPlacementId(), alNativeAd);
			}
			AdvDataHelper.getInstance().checkAdvSource(type);
			// A result code of 0 marks success, and the duration is the elapsed time since the
			// listener was built. For example, a start at 1000 ms and a callback at 1450 ms record
			// 450.
			AdvDataSaver.recordResult(type, source.getPlacementId(), 0, System.currentTimeMillis() - startTime);
		}

		@Override
		public void onNativeAdsFailedToLoad(int errorCode) {
			removeTimeout(source.getKey(), position);
			// On failure nothing is cached and checkAdvSource is not called; only the SDK's error
			// code and the duration are recorded.
			AdvDataSaver.recordResult(type, source.getPlacementId(), errorCode, System.currentTimeMillis() - startTime);
		}
	}
	
	private static class Holder {
		public static final AppLovinNativeLoader INSTANCE = new AppLovinNativeLoader();
	}
}
