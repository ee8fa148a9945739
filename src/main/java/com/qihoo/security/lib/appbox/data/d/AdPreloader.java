/*
 * Fills ad entries with ready content and coordinates ad config loading for a shared AdManager. A
 * singleton holds the manager and two caches: slot type 1 reads the native cache, type 3 reads the
 * other cache, and type 2 uses the entry's own local ad if it has a click URL. Config loads either
 * post a result on the default EventBus when the stored config is still fresh, or queue a message
 * on the manager's handler. Preloads and refreshes are throttled by stored timestamps. Entries are
 * changed in place, so the loaded flag, slot type and item appear on the caller's own objects.
 */
package com.qihoo.security.lib.appbox.data.d;

import android.os.Message;
import android.text.TextUtils;

import com.android.volley.RequestManager;
import com.android.volley.toolbox.StringRequest;
import com.qihoo.security.lib.appbox.data.a.BaseAdManager;
import com.qihoo.security.lib.appbox.data.a.c.AdRequest;
import com.qihoo.security.lib.appbox.data.b.AdManager;
import com.qihoo.security.lib.appbox.data.b.ConditionUtils;
import com.qihoo.security.lib.appbox.data.b.PlacementConfig;
import com.qihoo.security.lib.appbox.data.b.UrlBuilder;
import com.meldabex.adv.util.AdvPrefs;
import com.qihoo.security.lib.appbox.data.d.a.AdCache;
import com.qihoo.security.lib.appbox.data.d.a.NativeAdCache;
import com.qihoo.security.lib.appbox.data.d.a.a.CachedAdItem;
import com.qihoo.security.lib.appbox.data.d.a.a.FbNativeAdItem;
import com.qihoo.security.lib.appbox.data.d.b.AdEntry;
import com.qihoo.security.lib.appbox.data.d.b.AdGroup;
import com.qihoo.security.lib.appbox.data.d.b.AdSlot;
import com.qihoo.security.lib.appbox.data.d.b.PlacementRequest;
import com.qihoo.security.lib.appbox.data.d.c.AdListEvent;
import com.qihoo.security.lib.appbox.data.d.c.AdLoadResult;
import com.qihoo.security.lib.appbox.data.report.a.ErrorListener;
import com.qihoo.security.lib.appbox.data.report.a.ReportManager;
import com.qihoo.security.lib.appbox.data.report.a.ResponseListener;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public class AdPreloader extends BaseAdManager {

    /**
     * Same AdManager instance that the static methods reach through AdManager.InstanceHolder, so
     * both paths share its config map, handler and timestamps.
     */
    private AdManager adManager;
    /**
     * Source for slot type 1 ads; an item is removed as soon as it is attached to an entry by
     * tryLoadAd or loadAdList.
     */
    private NativeAdCache nativeCache;
    /**
     * Source for slot type 3 ads, taken and removed in the same way.
     */
    private AdCache otherCache;

    /**
     * Private so the only instance comes from SingletonHolder; the manager and both caches are
     * captured once.
     */
    private AdPreloader() {
        adManager = AdManager.InstanceHolder.instance;
        nativeCache = NativeAdCache.getInstance();
        otherCache = AdCache.getInstance();
    }

    /**
     * Builds the URL from the report manager's context, the entry, the command and the type, then
     * queues a Volley string request whose success and failure both go back to that report
     * manager.
     */
    public static void fetchAd(AdEntry entry, String cmd, int type) {
        ReportManager manager = ReportManager.getInstance();
        String url = UrlBuilder.build(
                manager.context, entry, cmd, type);
        StringRequest request = new StringRequest(
                url,
                new ResponseListener(manager),
                new ErrorListener(manager));
        RequestManager.addRequest(request, "InvalidUrl");
    }

    /**
     * Messages sent to this manager do nothing; handler work goes through the AdManager's handler
     * instead.
     */
    @Override
    protected final void handleMessage(Message msg) {
    }

    /**
     * Type 2 needs no cache: the entry counts as loaded only if its local ad has a non-empty click
     * URL, otherwise the entry is left as it was and false is returned.
     */
    private static boolean markLoaded(AdEntry entry, int type) {
        if (entry.localAd != null
                && !TextUtils.isEmpty(entry.localAd.clickUrl)) {
            entry.slotType = type;
            entry.loaded = true;
            return true;
        }
        return false;
    }

    /**
     * Takes the item for this key and slot type, attaches it and removes it by key, so a second
     * call for the same key misses and returns false. The cast throws ClassCastException if the
     * cache holds another item class under that key.
     */
    private boolean loadFromNativeCache(AdEntry entry, String key, int slotType) {
        FbNativeAdItem item =
                (FbNativeAdItem) nativeCache.get(key, slotType);
        if (item != null) {
            entry.fbItem = item;
            entry.slotType = slotType;
            entry.loaded = true;
            nativeCache.remove(key);
            return true;
        }
        return false;
    }

    /**
     * Same steps as loadFromNativeCache, but for type 3 items from the other cache.
     */
    private boolean loadFromOtherCache(AdEntry entry, String key, int slotType) {
        CachedAdItem item =
                (CachedAdItem) otherCache.get(key, slotType);
        if (item != null) {
            entry.cachedItem = item;
            entry.slotType = slotType;
            entry.loaded = true;
            otherCache.remove(key);
            return true;
        }
        return false;
    }

    public static AdPreloader getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The stamp is set before the message is sent, so calls within the next 8 hours send nothing.
     * Example: after a refresh at time T, message 0 goes to the handler again only once now - T
     * exceeds 28800000 ms.
     */
    public static void refreshIfStale() {
        AdManager manager = AdManager.InstanceHolder.instance;
        long now = System.currentTimeMillis();
        // At most once every 8 hours
        if (now - manager.lastRefreshTime > 28800000L) {
            manager.lastRefreshTime = now;
            manager.handler.sendMessage(manager.handler.obtainMessage(0));
        }
    }

    public static String getBaseUrl() {
        return AdManager.InstanceHolder.instance.baseUrl;
    }

    /**
     * A valid stored config is dispatched, and if ConditionUtils says it needs no update, an
     * AdLoadResult with its groups is posted and nothing is fetched. A missing or invalid config
     * falls through to loading, and a valid but stale one is both dispatched and loaded again.
     */
    public void handleLoadRequest(PlacementRequest request) {
        AdManager manager = this.adManager;
        PlacementConfig config = (PlacementConfig) manager.configMap.get(request.placementId);
        if (AdManager.isValid(config)) {
            manager.dispatchGroups(config.groups, true);
            if (!ConditionUtils.needsUpdate(config.updateTime, config.interval)) {
                EventBus.getDefault().post(new AdLoadResult(request, config.groups));
                return;
            }
        }
        // If the URL may be requested, message 3 carries a load task with the URL and the request
        // to the handler; otherwise the manager loads the placement itself with true.
        if (ConditionUtils.canRequest(manager.context, request.url)) {
            AdManager.LoadTask task = new AdManager.LoadTask((byte) 0);
            task.url = request.url;
            task.request = request;
            manager.handler.sendMessage(manager.handler.obtainMessage(3, task));
        } else {
            manager.loadPlacement(request, true);
        }
    }

    /**
     * A null list does nothing. The first slot of type 1, 2 or 3 settles the entry even when it
     * fails: slots [5, 1, 3] skip 5, try the native cache, and on a miss leave the entry unloaded
     * without trying 3.
     */
    public void loadAdList(List groups) {
        // Only the first slot of a known type is tried for each entry
        if (groups != null) {
            for (Object obj : groups) {
                AdGroup group = (AdGroup) obj;
                entryLoop:
                for (AdEntry entry : (List<AdEntry>) group.entries) {
                    for (AdSlot slot : (List<AdSlot>) entry.slots) {
                        switch (slot.type) {
                            case 2:
                                markLoaded(entry, slot.type);
                                continue entryLoop;
                            case 1:
                                loadFromNativeCache(entry, slot.key, slot.type);
                                continue entryLoop;
                            case 3:
                                loadFromOtherCache(entry, slot.key, slot.type);
                                continue entryLoop;
                        }
                    }
                }
            }
        }
    }

    /**
     * Throttles adManager.preload() with a stamp kept in AdvPrefs: true uses abs_pre_load and a 24
     * hour gap, false uses abs_config_pre_load and a 6 hour gap. A stamp later than now also
     * counts as over time, so a clock set back does not block preloading. Example: false, 5 hours
     * after the stamp, 18000000 is not above 21600000, so nothing runs.
     */
    public void preloadAds(boolean fromConfig) {
        long now = System.currentTimeMillis();
        if (fromConfig) {
            long lastInit = AdvPrefs.getLong2(
                    context, "abs_pre_load");
            boolean overTime = now < lastInit
                    || now - lastInit > 86400000;
            if (overTime) {
                adManager.preload();
                // Stored after preload() returns, so the next gap is measured from this call.
                AdvPrefs.putLong(context,
                        "abs_pre_load", now);
            }
        } else {
            long lastConfig = AdvPrefs.getLong2(
                    context, "abs_config_pre_load");
            boolean overTime = now < lastConfig
                    || now - lastConfig > 21600000;
            if (overTime) {
                adManager.preload();
                AdvPrefs.putLong(context,
                        "abs_config_pre_load", now);
            }
        }
    }

    /**
     * Finds the entry whose group id equals the request's placementId and whose id equals entryId.
     * An already loaded entry returns false; otherwise the request's own key and type are tried
     * first, then each slot of a different type in order. Example: request type 1 with slots [1,
     * 3]: the native cache misses, slot 1 is skipped, and slot 3 is tried in the other cache.
     */
    public boolean tryLoadAd(AdRequest request, List groups) {
        if (groups != null) {
            for (Object obj : groups) {
                AdGroup group = (AdGroup) obj;
                if (request.placementId != group.id) {
                    continue;
                }
                for (Object obj2 : group.entries) {
                    AdEntry entry = (AdEntry) obj2;
                    if (entry.id != request.entryId) {
                        continue;
                    }
                    if (entry.loaded) {
                        return false;
                    }
                    if (loadByType(entry, request.key, request.type)) {
                        return true;
                    }
                    // Fall back to the entry's other slot types
                    for (Object obj3 : entry.slots) {
                        AdSlot slot = (AdSlot) obj3;
                        if (slot.type != request.type
                                && loadByType(entry, slot.key, slot.type)) {
                            return true;
                        }
                    }
                    // The first matching entry decides the result; if a group matches but none of
                    // its entries do, the search goes on to later groups.
                    return false;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Types other than 1, 2 and 3 load nothing and return false.
     */
    private boolean loadByType(AdEntry entry, String key, int type) {
        switch (type) {
            case 1:
                return loadFromNativeCache(entry, key, type);
            case 2:
                return markLoaded(entry, type);
            case 3:
                return loadFromOtherCache(entry, key, type);
        }
        return false;
    }

    /**
     * Returns null when the placement has no config, otherwise a list of groups that may be empty.
     * Only slots of type 2 and 1 are checked; unlike loadAdList, a failing slot moves on to the
     * next slot, and type 3 slots are never used here.
     */
    public List getAdList(PlacementRequest request) {
        List<AdGroup> groupsList = null;
        PlacementConfig config = (PlacementConfig) adManager.configMap.get(request.placementId);
        if (config != null) {
            groupsList = new ArrayList<>();
            for (AdGroup group : (List<AdGroup>) config.groups) {
                List<AdEntry> entries = new ArrayList<>();
                entryLoop:
                for (AdEntry entry : (List<AdEntry>) group.entries) {
                    for (AdSlot slot : (List<AdSlot>) entry.slots) {
                        switch (slot.type) {
                            case 2:
                                if (entry.localAd != null
                                        && !TextUtils.isEmpty(entry.localAd.clickUrl)) {
                                    entry.slotType = slot.type;
                                    entries.add(entry);
                                    continue entryLoop;
                                }
                                continue;
                            case 1:
                                // The native item is read without being removed, so it stays in
                                // the cache, and slotType and fbItem are written onto the config's
                                // own entry object.
                                if (nativeCache.isAvailable(entry, entries)) {
                                    entry.slotType = slot.type;
                                    entry.fbItem = (FbNativeAdItem) nativeCache.get(slot.key, slot.type);
                                    entries.add(entry);
                                    continue entryLoop;
                                }
                                continue;
                        }
                    }
                }
                if (entries.size() > 0) {
                    // A copy of the group carries the filtered list, so the config keeps every
                    // entry for later loads.
                    AdGroup available = new AdGroup();
                    available.id = group.id;
                    available.title = group.title;
                    available.iconUrl = group.iconUrl;
                    available.entries = entries;
                    groupsList.add(available);
                }
            }
        }
        return groupsList;
    }

    /**
     * The manager is released before the base class state.
     */
    @Override
    public void release() {
        adManager.release();
        super.release();
    }

    /**
     * Same flow as handleLoadRequest for the menu config: a fresh config posts an AdListEvent with
     * its groups, otherwise message 2 requests the base URL plus amenu/, or the manager loads the
     * menu itself.
     */
    public void loadDefaultAds() {
        AdManager manager = this.adManager;
        if (AdManager.isValid(manager.menuConfig)) {
            manager.dispatchRequest((PlacementRequest) manager.menuConfig.groups.get(0));
            if (!ConditionUtils.needsUpdate(manager.menuConfig.updateTime, manager.menuConfig.interval)) {
                EventBus.getDefault().post(new AdListEvent(manager.menuConfig.groups));
                return;
            }
        }
        if (ConditionUtils.canRequest(manager.context, getBaseUrl() + "amenu/")) {
            AdManager.LoadTask task = new AdManager.LoadTask((byte) 0);
            task.url = getBaseUrl() + "amenu/";
            manager.handler.sendMessage(manager.handler.obtainMessage(2, task));
        } else {
            manager.loadMenu(true);
        }
    }

    /**
     * The JVM initializes this holder on the first getInstance call and runs that only once, so
     * every caller gets the same instance.
     */
    private static class SingletonHolder {
        public static final AdPreloader instance = new AdPreloader();
    }
}
