/*
 * Loads Facebook native ads for source type 1, keeps them in the shared advCache for up to 45
 * minutes, and assigns them to ad spaces without repeating a title. load records the caller's
 * position per placement and requests an ad only when nothing fresh is cached. The FbAdListener
 * callbacks fill the cache, clear the request timeout and post a FacebookEvent. A click marks the
 * cached ad expired and, for non-timer types, requests a replacement. fillSpace can also
 * re-request after a show, reusing the position saved by load.
 */
package com.meldabex.adv.nativeloader;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.cache.ImageCacheManager;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.internal.adapters.j;
import com.meldabex.adv.base.BaseNativeAdUtils;
import com.meldabex.adv.core.request.AdRequest;
import com.meldabex.adv.help.AdvDataHelper;
import com.meldabex.adv.help.AdvType;
import com.meldabex.adv.help.entity.AdvSpace;
import com.meldabex.adv.help.eventbus.FacebookEvent;
import com.meldabex.adv.help.nativead.FbNativeAd;
import com.meldabex.adv.util.AdvDataSaver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import de.greenrobot.event.EventBus;

public class FbNativeLoader extends BaseNativeAdUtils {

	/**
	 * Maps placement id to the last from value given to load. fillSpace reads it to re-request at
	 * the same position.
	 */
	protected final HashMap positions;
	
	private FbNativeLoader() {
		positions = new HashMap();
		tag = "FbNativeAdUtils";
	}
	
	public static FbNativeLoader getInstance() {
		return Holder.INSTANCE;
	}

	public void load(AdvType adv, AdRequest ad, int from) {
		if (adv.isAdvSupport(1)) {
			// The position is saved before the empty-id check, so it is recorded even when no
			// request follows.
			positions.put(ad.getPlacementId(), Integer.valueOf(from));
			
			String placementid = ad.getPlacementId();
			if (TextUtils.isEmpty(placementid)) return;
			
			FbNativeAd nativeAd = (FbNativeAd) advCache.get(placementid);
			// A fresh cached ad blocks a new request. Only an expired one is evicted and
			// refetched.
			if (nativeAd != null) {
				if (isExpired(nativeAd)) {
					advCache.remove(placementid);
					
					cacheAd(adv, ad, from);
				}
				return;
			} 
			
			cacheAd(adv, ad, from);
		}
	}
	
	@Override
	protected void loadAd(AdvType adv, AdRequest ad, int from) {
		AdvDataSaver.recordPlacementRequest(adv, ad.getPlacementId());
		
		NativeAd nativeAd = new NativeAd(appContext, ad.getPlacementId());
		// messageId is handed in as the listener's sid, which keys the timeout cleared in the
		// callbacks.
		FbAdListener adListener = new FbAdListener(nativeAd, adv, ad, from, messageId);
		
		nativeAd.setAdListener(adListener);
		
		try {
			// Exceptions from loadAd are swallowed, so no callback or result is recorded for that
			// attempt.
			nativeAd.loadAd();
		} catch (Exception e) {}
	}
	
	private void scheduleRefresh(long time) {
		
	}
	
	/**
	 * Works like the other loaders' fillSpace but filters on source type 1. After a successful
	 * fill it may request a replacement at once. That path requires that load has already run for
	 * the placement id, because the saved position is unboxed.
	 */
	public boolean fillSpace(AdvType adv, AdvSpace space, List spaces) {
		for (AdRequest ad : (List<AdRequest>) space.getAdvSource()) {
			if (ad.getSourceType() != 1 
					|| !adv.isAdvSupport(ad.getSourceType())) 
				continue;
			
			FbNativeAd nativeAd = (FbNativeAd) getAd(adv, ad.getPlacementId(), ad.getSourceType());
			if (nativeAd == null) 
				continue;
			
			space.fbNativeAd = nativeAd;
			if (!checkSpace(space, spaces)) {
				removeAd(ad.getPlacementId());
				if (adv.isRequestFbAfterShow()) {
					int position = ((Integer) positions.get(ad.getPlacementId())).intValue();
					
					cacheAd(adv, ad, position);
				}
				return true;
			} 
		}
		return false;
	}

	@Override
	protected boolean checkSpace(AdvSpace right, List spaces) {
		if (right.fbNativeAd == null || right.fbNativeAd.nativeAd == null) {
			return false;
		}
		
		NativeAd rightAd = right.fbNativeAd.nativeAd;
		
		Iterator it = spaces.iterator();
		while (it.hasNext()) {
			AdvSpace left = (AdvSpace) it.next();
			if (left.fbNativeAd != null && left.fbNativeAd.nativeAd != null) {
				if (TextUtils.equals(rightAd.getAdTitle(), left.fbNativeAd.nativeAd.getAdTitle())) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * An ad is stale once clicked or once more than 2,700,000 ms (45 minutes) have passed since
	 * its response. For example, an ad loaded 46 minutes ago counts as expired.
	 */
	protected boolean isExpired(FbNativeAd ad) {
		return ad == null || ad.isAdClicked
				|| System.currentTimeMillis() - ad.responseTime > 45 * 60 * 1000;
	}
	
	/**
	 * Returns the index of the first space that has a type-1 request for this placement id, or -1
	 * when there is none or the list is empty.
	 */
	public static int indexOfSpace(List spaces, String placementId) {		
		int size = spaces.size();
		for (int i = 0; i < size; i++) {
			AdvSpace space = (AdvSpace) spaces.get(i);
			if (traversalSpace(space, placementId)) {
				return i;
			}
		}
		
		return -1;
	}

	private static boolean traversalSpace(AdvSpace space, String placementId) {
		Iterator it = space.getAdvSource().iterator();
		while (it.hasNext()) {
			AdRequest ad = (AdRequest) it.next();
			if (ad.getSourceType() == 1 
					&& TextUtils.equals(ad.getPlacementId(), placementId)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Collects the non-empty type-1 placement ids from spaces whose sid is 1. The HashSet removes
	 * duplicates, and a null list yields an empty set.
	 */
	public static HashSet collectPlacementIds(List spaces) {
		HashSet placementIds = new HashSet();
		
		if (spaces == null) return placementIds;
		
		Iterator spaceIt = spaces.iterator();
		while (spaceIt.hasNext()) {
			AdvSpace space = (AdvSpace) spaceIt.next();
			
			if (space.getSid() != 1) continue;
			
			Iterator adIt = space.getAdvSource().iterator();
			while (adIt.hasNext()) {
				AdRequest ad = (AdRequest) adIt.next();
				
				if (ad.getSourceType() == 1 
						&& !TextUtils.isEmpty(ad.getPlacementId())) {
					placementIds.add(ad.getPlacementId());
				}
			}
		}
		
		return placementIds;
	}
	
	private class FbAdListener implements AdListener {

		private final NativeAd nativeAd;
		private final AdvType type;
		private final AdRequest placement;
		private final int position;
		private final int sid;
		private final long startTime;
		
		private FbNativeAd ad;
		
		{
			ad = new FbNativeAd();
		}
		
		
		private FbAdListener(NativeAd nativeAd, AdvType type, AdRequest placement, int position, int sid) {
			this.nativeAd = nativeAd;
			this.type = type;
			this.placement = placement;
			this.position = position;
			this.sid = sid;
			
			startTime = System.currentTimeMillis();
		}
		
		@Override
		public void onAdClicked(Ad ad) {
			// Callbacks from other NativeAd instances, and repeat clicks on an already-clicked ad,
			// are ignored.
			if (nativeAd != ad 
					|| this.ad == null 
					|| this.ad.isAdClicked)
				return;
			
			final long clickTime = System.currentTimeMillis();
			if (isStoreLink()) {
				finishClick();
			} else {
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								scheduleRefresh(clickTime);
							}
						}).start();
					}
				}, 10 * 1000);
			}
			
			FbNativeAd fbNativeAd = this.ad;
			// Setting isAdClicked makes isExpired report this cached ad as stale, so the next load
			// refetches it.
			fbNativeAd.isAdClicked = true;
			
			// For non-timer types a replacement ad is requested immediately after the click.
			if (!type.isTimerEventBus()) {
				cacheAd(type, placement, position);
			}
		}

		private void finishClick() {
			
		}

		@Override
		public void onAdLoaded(Ad ad) {
			// Several listeners can exist at once, so only the NativeAd this listener was built
			// for is accepted.
			if (nativeAd != ad) return;
			
			this.ad.responseTime = System.currentTimeMillis();
			this.ad.nativeAd = nativeAd;
			
			try {
				// The click Uri is read from an internal SDK field. Any failure, such as a bad
				// cast or null, leaves openUrl unset but still caches the ad.
				Uri uri = ((j) nativeAd.k).c_3;
				this.ad.openUrl = uri.toString();
			} catch (Exception e) {}
			
			advCache.put(placement.getPlacementId(), this.ad);
			
			// Unlike the AppLovin loader, the timeout here is cleared by placement id and the sid,
			// not by the request's key.
			removeTimeout(placement.getPlacementId(), sid);
			
			preloadImages(nativeAd);	
			
			EventBus.getDefault().post(new FacebookEvent(type, placement.getPlacementId()));

			AdvDataHelper.getInstance().checkAdvSource(type);
			AdvDataSaver.recordResult(type, placement.getPlacementId(), 0, System.currentTimeMillis() - startTime);
		}
		
		@Override
		public void onError(Ad ad, AdError error) {
			removeTimeout(placement.getPlacementId(), sid);
			
			// The event is posted on failure as well, so subscribers are told the request has
			// finished either way.
			EventBus.getDefault().post(new FacebookEvent(type, placement.getPlacementId()));

			AdvDataHelper.getInstance().checkAdvSource(type);
			AdvDataSaver.recordResult(type, placement.getPlacementId(), error.getErrorCode(), System.currentTimeMillis() - startTime);
		}
		
		/**
		 * Icon and cover URLs are warmed in the image cache so the views show them without a
		 * second fetch. A missing image is skipped.
		 */
		private void preloadImages(NativeAd ad) {
			if (ad.getAdIcon() != null) {
				ImageCacheManager.getInstance().preLoadImage(ad.getAdIcon().getUrl());
			}
			
			if (ad.getAdCoverImage() != null) {
				ImageCacheManager.getInstance().preLoadImage(ad.getAdCoverImage().getUrl());
			}
		}
		
		// true when the ad's click link points to the "store" host
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private boolean isStoreLink() {
			boolean isStoreLink = false;
			
			try {
				Uri uri = ((j) nativeAd.k).c_3;
				for (String name : uri.getQueryParameterNames()) {
				}
				// Compares only the Uri host. An exception, such as a null Uri, leaves the result
				// false.
				isStoreLink = TextUtils.equals("store", uri.getHost());
			} catch (Exception e) {}
			
			return isStoreLink;
		}
		
	}
	
	private static class Holder {
		public static final FbNativeLoader INSTANCE = new FbNativeLoader();
	}
}
