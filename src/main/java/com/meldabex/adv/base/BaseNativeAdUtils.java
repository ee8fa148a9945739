/*
 * Tracks native ad loads by request key. cacheAd starts a load only when the key is not already
 * pending; it then marks the key pending and schedules a timeout. The subclass's loadAd fills
 * advCache, which getAd reads. A fired timeout, or a subclass call to removeTimeout, clears the
 * pending mark so the key can be requested again. removeAd drops both the cached ad and the mark.
 */
package com.meldabex.adv.base;

import android.os.Message;
import android.text.TextUtils;

import com.meldabex.adv.core.request.AdRequest;
import com.meldabex.adv.help.AdvType;
import com.meldabex.adv.help.entity.AdvSpace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public abstract class BaseNativeAdUtils extends BaseAdvComponent {
	protected String tag = "BaseNativeAdUtils";
	protected int messageId = 0;
	private final HashSet pendingKeys = new HashSet();
	protected final HashMap advCache = new HashMap();

	protected abstract boolean checkSpace(AdvSpace advSpace, List list);

	protected abstract void loadAd(AdvType advType, AdRequest adRequest, int i);

	protected BaseNativeAdUtils() {

	}

	protected void cacheAd(AdvType type, AdRequest request, int advSpaceId) {
		String key = request.getKey();
		if (!pendingKeys.contains(key)) {
			pendingKeys.add(key);
			scheduleTimeout(key);
			loadAd(type, request, advSpaceId);
		}
	}

	/**
	 * Returns null when the type does not support this space, even if an ad is cached under the
	 * key.
	 */
	public Object getAd(AdvType type, String key, int advSpaceId) {
		boolean isAdvEnbale = type.isAdvSupport(advSpaceId);
		if (!isAdvEnbale) {
			return null;
		} else {
			return advCache.get(key);
		}
	}

	protected void removeTimeout(String key, int messageId) {
		if (!TextUtils.isEmpty(key) && pendingKeys.contains(key)) {
			pendingKeys.remove(key);
		}
		// Runs even for an empty key, and cancels only the message whose what equals this id plus
		// 10000000.
		handler.removeMessages(messageId + 10000000);
	}

	protected void removeAd(String key) {
		if (TextUtils.isEmpty(key)) {
			return;
		} else {
			advCache.remove(key);
			if (pendingKeys.contains(key))
				pendingKeys.remove(key);
			return;
		}
	}

	// Timeout messages use what = 10000000 + id and fire after 15 seconds
	protected void scheduleTimeout(String key) {
		messageId++;
		handler.sendMessageDelayed(handler.obtainMessage(messageId + 10000000, key), 15000L);
	}

	protected void onMessage(Message message) {
		removeTimeout(String.valueOf(message.obj), message.what - 10000000);
	}
}
