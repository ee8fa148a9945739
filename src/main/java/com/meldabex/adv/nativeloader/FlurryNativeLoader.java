/*
 * Loads Flurry native ads for source type 8 and assigns them to ad spaces. It shares the cache,
 * expiry and fill pattern of the other native loaders. For timer types, load saves the placement
 * id and network to preferences so that loadCached can rebuild the request later without its
 * AdRequest. Each fetch makes sure the Flurry agent is initialised and a session is started first.
 * The listener stores the fetched ad, clears the timeout and posts a FacebookEvent.
 */
package com.meldabex.adv.nativeloader;

import android.text.TextUtils;

import com.flurry.android.FlurryAgent;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeListener;
import com.meldabex.adv.base.BaseNativeAdUtils;
import com.meldabex.adv.core.request.AdRequest;
import com.meldabex.adv.help.AdvDataHelper;
import com.meldabex.adv.help.AdvType;
import com.meldabex.adv.help.entity.AdvSpace;
import com.meldabex.adv.help.eventbus.FacebookEvent;
import com.meldabex.adv.help.nativead.FlurryNativeAd;
import com.meldabex.adv.util.AdvDataSaver;
import com.meldabex.adv.util.AdvPrefs;

import java.util.Iterator;
import java.util.List;

import de.greenrobot.event.EventBus;

public class FlurryNativeLoader extends BaseNativeAdUtils {
	
	public static FlurryNativeLoader getInstance() {
		return Holder.INSTANCE;
	}
	
	private FlurryNativeLoader() {
		tag = "FlurryNativeUtils";
	}
	
	/**
	 * Initialises only when no session is active. Any Throwable, including linkage errors, is
	 * swallowed so ad loading never crashes the caller.
	 */
	public void initFlurry() {
		try {
			if (!FlurryAgent.isSessionActive()) {
				FlurryAgent.setLogEnabled(true);
				FlurryAgent.init(appContext, "YOUR_FLURRY_API_KEY");
			}
		} catch (Throwable e) {}
	}
	
	public void load(AdvType atAdv, AdRequest adRequest, int from) {
		if (atAdv.isAdvSupport(8)) {
			// The placement is persisted only for timer types, because those are what loadCached
			// serves.
			if (atAdv.isTimerEventBus()) {
				AdvPrefs.putString(appContext, "flurry_adv_key",
						adRequest.getPlacementId());
				AdvPrefs.putString(appContext, "flurry_adv_net",
						adRequest.getNet());
			}
			
			loadNative(atAdv, adRequest, from);
		}
	}
	
	/**
	 * Rebuilds a request from the saved id and network and fetches only if canRequest allows it
	 * for from. The fetch itself always uses position 1.
	 */
	public void loadCached(AdvType adv, int from) {
		String placemendId = AdvPrefs.getString2(appContext,
				"flurry_adv_key");
		String placemendNet = AdvPrefs.getString2(appContext,
				"flurry_adv_net");
		
		AdRequest adRequest = new AdRequest();
		adRequest.setPlacementId(placemendId);
		adRequest.setNet(placemendNet);
		
		if (adRequest.canRequest(appContext, from)) {
			loadNative(adv, adRequest, 1);
		}
	}
	
	public void loadNative(AdvType type, AdRequest request, int from) {
		String placementId = request.getPlacementId();
		if (TextUtils.isEmpty(placementId)) return;
		
		FlurryNativeAd nativeAd = (FlurryNativeAd) advCache.get(placementId);
		// The same rule as the Facebook loader: a fresh cached ad blocks a new request, and an
		// expired one is evicted and refetched.
		if (nativeAd != null) {
			if (isExpired(nativeAd)) {
				advCache.remove(placementId);
				
				cacheAd(type, request, from);
			}
			return;
		}
		
		cacheAd(type, request, from);
	}
	
	@Override
	protected void loadAd(AdvType type, AdRequest request, int from) {
		AdvDataSaver.recordRequest(type, request);
		
		String placementId = request.getPlacementId();

		try {
			initFlurry();
			
			// A session is started before each fetch; any exception here or in the fetch is
			// swallowed, so nothing is recorded as a result.
			FlurryAgent.onStartSession(appContext);
			
			FlurryListener lnr = new FlurryListener(type, request, from);
			FlurryAdNative fan = new FlurryAdNative(appContext, placementId);
			fan.setListener(lnr);
			fan.fetchAd();
		} catch (Exception e) {}
	}

	/**
	 * Same flow as the other loaders but for source type 8. Ads are deduplicated by their "source"
	 * asset rather than by title.
	 */
	public boolean fillSpace(AdvType adv, AdvSpace space, List spaces) {
		for (AdRequest ad : (List<AdRequest>) space.getAdvSource()) {
			if (ad.getSourceType() != 8
					|| !adv.isAdvSupport(ad.getSourceType())) 
				continue;
			
			FlurryNativeAd nativeAd = (FlurryNativeAd) getAd(adv, ad.getPlacementId(), ad.getSourceType());
			if (nativeAd == null) 
				continue;
			
			space.fNativeAd = nativeAd;
			if (!checkSpace(space, spaces)) {
				removeAd(ad.getPlacementId());
				return true;
			} 

		}
		return false;
	}

	@Override
	public boolean checkSpace(AdvSpace right, List spaces) {
		if (right.fNativeAd == null || right.fNativeAd.nativeAd == null) {
			return false;
		}
		
		Iterator it = spaces.iterator();
		while (it.hasNext()) {
			AdvSpace left = (AdvSpace) it.next();
			if (left.fNativeAd != null && left.fNativeAd.nativeAd != null) {
				if (TextUtils.equals(right.fNativeAd.nativeAd.getAsset("source").getValue(), 
						left.fNativeAd.nativeAd.getAsset("source").getValue())) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Only age matters here; clicks do not expire a Flurry ad. The limit is 2,700,000 ms, which is
	 * 45 minutes.
	 */
	protected boolean isExpired(FlurryNativeAd ad) {
		return ad == null || System.currentTimeMillis() - ad.responseTime > 45 * 60 * 1000;
	}
	
	private class FlurryListener implements FlurryAdNativeListener {

		private FlurryNativeAd ad;
		private AdvType type;
		private AdRequest placement;
		private int position;
		private final long startTime;
		
		{
			ad = new FlurryNativeAd();
		}
		
		public FlurryListener(AdvType type, AdRequest placement, int position) {
			this.type = type;
			this.placement = placement;
			this.position = position;
			
			startTime = System.currentTimeMillis();
		}
		
		@Override
		public void onFetched(FlurryAdNative adNative) {
			ad.responseTime = System.currentTimeMillis();
			ad.nativeAd = adNative;
			
			String key = placement.getPlacementId();
			advCache.put(key, ad);
			// The timeout is always cleared with 1, not with the stored position, which matches
			// the position loadCached uses.
			removeTimeout(key, 1);
			
			// The same event class the Facebook loader posts, so one subscriber handles both
			// networks.
			EventBus.getDefault().post(
					new FacebookEvent(type, key));

			AdvDataHelper.getInstance().checkAdvSource(type);
			AdvDataSaver.recordResult(type, key, 0, System.currentTimeMillis() - startTime);
		}

		@Override
		public void onShowFullscreen(FlurryAdNative adNative) {}
		
		@Override
		public void onError(FlurryAdNative adNative, FlurryAdErrorType errorType, int errorCode) {
			// On error nothing is cached, but the event, the source check and the result with
			// Flurry's error code are still produced.
			String key = placement.getPlacementId();
			removeTimeout(key, 1);

			EventBus.getDefault().post(
					new FacebookEvent(type, placement.getPlacementId()));

			AdvDataHelper.getInstance().checkAdvSource(type);

			AdvDataSaver.recordResult(type, placement.getPlacementId(), errorCode, System.currentTimeMillis() - startTime);
		}

		@Override
		public void onDisplay(FlurryAdNative adNative) {}

		@Override
		public void onClose(FlurryAdNative adNative) {}

		@Override
		public void onCollapsed(FlurryAdNative adNative) {}

		@Override
		public void onExpanded(FlurryAdNative adNative) {}
		
	}
	
	private static class Holder {
		public static final FlurryNativeLoader INSTANCE = new FlurryNativeLoader();
	}
	
}
