/*
 * Runs the ad flow for a mid. beginRequestAdvGroup counts the request against the day's limit and
 * gets the spaces through AdvLoader. It stores them per mid in groups, starts a loader for each
 * source of every visible space, and then calls checkAdvSource, which can be called again later.
 * checkAdvSource fills clones of the stored spaces from RealTimeCache, the space's own ad or the
 * network loaders, and posts them in an AdvEvent. groups is guarded by the instance lock, and
 * filling always works on clones.
 */
package com.meldabex.adv.help;

import com.meldabex.adv.core.model.StraightOffAd;
import com.meldabex.adv.core.request.AdRequest;
import com.meldabex.adv.data.AdvDataBuilder;
import com.meldabex.adv.data.AdvLoader;
import com.meldabex.adv.help.entity.AdvSpace;
import com.meldabex.adv.help.eventbus.AdvEvent;
import com.meldabex.adv.help.init.MagicSdk;
import com.meldabex.adv.nativeloader.AppLovinNativeLoader;
import com.meldabex.adv.nativeloader.FbNativeLoader;
import com.meldabex.adv.nativeloader.FlurryNativeLoader;
import com.meldabex.adv.nativeloader.GoogleNativeCache;
import com.meldabex.adv.nativeloader.RealTimeCache;
import com.meldabex.adv.nativeloader.VkNativeCache;
import com.meldabex.adv.util.AdvDataSaver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * Keeps the ad spaces of each mid: fetches them from the ad server, starts the loaders of their
 * network sources, and posts an AdvEvent with the spaces that can be filled whenever a source
 * answers.
 */
public class AdvDataHelper {
    private static final AdvDataHelper instance = new AdvDataHelper();

    /**
     * Maps a mid to its latest fetched spaces. Each load replaces the whole list.
     */
    private final Map<Integer, List<AdvSpace>> groups = new HashMap<>();

    public static AdvDataHelper getInstance() {
        return instance;
    }

    /**
     * Builds the ad of the space whose Facebook source has the given placement id, once that
     * source holds a loaded ad.
     */
    public static void updateAdvData(AdvType advType, List out, String facebookId) {
        List<AdvSpace> spaces = getInstance().getSpaces(advType);
        int index = FbNativeLoader.indexOfSpace(spaces, facebookId);
        if (index >= 0) {
            // The clone is filled with a new throwaway list as the already-filled list, so the
            // stored space stays as it was. Nothing is built when fillSpace returns false.
            AdvSpace space = spaces.get(index).clone();
            if (FbNativeLoader.getInstance().fillSpace(advType, space, new ArrayList())) {
                AdvDataBuilder.buildAdvData(advType, out, Collections.singletonList(space));
            }
        }
    }

    private synchronized List<AdvSpace> getSpaces(AdvType advType) {
        List<AdvSpace> spaces = groups.get(advType.getMid());
        // A mid that has not been fetched yet gives a new empty list, so callers can iterate
        // without a null check. getAdvGroupPreClick reads groups directly to tell these two cases
        // apart.
        return spaces != null ? spaces : new ArrayList<AdvSpace>();
    }

    /**
     * Past the day's maxRequest only an empty AdvEvent is posted.
     */
    public void beginRequestAdvGroup(AdvType advType) {
        // When the count refuses, subscribers still get an event, with an empty list, so they hear
        // back either way.
        if (!AdvDataSaver.countGroupRequest(advType)) {
            EventBus.getDefault().post(new AdvEvent(advType, new ArrayList()));
            return;
        }
        AdvLoader.loadSpaces(MagicSdk.getInstance().getContext(), advType, new AdvLoader.SpacesListener() {
            @Override
            public void onSpacesLoaded(AdvType type, List<AdvSpace> spaces) {
                // The lock is held only for the put; loading sources and filling run outside it.
                synchronized (AdvDataHelper.this) {
                    groups.put(type.getMid(), spaces);
                }
                loadSources(type, spaces);
                checkAdvSource(type);
            }
        });
    }

    private void loadSources(AdvType type, List<AdvSpace> spaces) {
        for (AdvSpace space : spaces) {
            if (space.getState() == AdvEnv.ADV_STATE_HIDE) {
                continue;
            }
            for (AdRequest request : (List<AdRequest>) space.getAdvSource()) {
                // A source with a real-time request goes to RealTimeCache whatever its source
                // type. The others go to the loader of their network, and a source type with no
                // case is skipped.
                if (request.realTimeRequest != null) {
                    RealTimeCache.getInstance().load(type, request, space.getPid());
                    continue;
                }
                switch (request.getSourceType()) {
                    case AdvEnv.ADV_SID_FACEBOOK:
                        FbNativeLoader.getInstance().load(type, request, space.getPid());
                        break;
                    case AdvEnv.ADV_SID_GOOGLE:
                        GoogleNativeCache.getInstance().load(type, request, space.getPid());
                        break;
                    case AdvEnv.ADV_SID_APPLOVIN:
                        AppLovinNativeLoader.getInstance().load(type, request, space.getPid());
                        break;
                    case AdvEnv.ADV_SID_VK:
                        VkNativeCache.getInstance().load(type, request, space.getPid());
                        break;
                    case AdvEnv.ADV_SID_FLURRY:
                        FlurryNativeLoader.getInstance().load(type, request, space.getPid());
                        break;
                }
            }
        }
    }

    /**
     * Fills a copy of each shown space from what is ready (a real-time ad, the space's own ad or a
     * cached network ad) and posts them; nothing is filled once the mid reached its show or click
     * cap.
     */
    public void checkAdvSource(AdvType advType) {
        List<AdvSpace> filled = new ArrayList<>();
        if (!AdvDataSaver.isCapped(advType)) {
            for (AdvSpace space : getSpaces(advType)) {
                if (space.getState() == AdvEnv.ADV_STATE_HIDE) {
                    continue;
                }
                // The copy is filled so the stored space keeps no ad. The promotion config is set
                // on the copy explicitly before filling.
                AdvSpace copy = space.clone();
                copy.advPR = space.advPR;
                // filled holds the copies accepted so far and is passed to fill for each later
                // space.
                if (fill(advType, copy, filled)) {
                    filled.add(copy);
                }
            }
        }
        EventBus.getDefault().post(new AdvEvent(advType, filled));
    }

    private static boolean fill(AdvType type, AdvSpace space, List<AdvSpace> filled) {
        // A ready real-time ad takes precedence over the space's own sid. Otherwise SPARE and API
        // need a direct ad from the server, PR needs a promotion config, and the network sids ask
        // their loader. Any other sid leaves the space unfilled.
        if (RealTimeCache.getInstance().fillFromCache(type, space, filled)) {
            return true;
        }
        switch (space.getSid()) {
            case AdvEnv.ADV_SID_SPARE:
            case AdvEnv.ADV_SID_API:
                return space.advStraightOff != null;
            case AdvEnv.ADV_SID_FACEBOOK:
                return FbNativeLoader.getInstance().fillSpace(type, space, filled);
            case AdvEnv.ADV_SID_GOOGLE:
                return GoogleNativeCache.getInstance().fillFromCache(type, space, filled);
            case AdvEnv.ADV_SID_APPLOVIN:
                return AppLovinNativeLoader.getInstance().fillSpace(type, space, filled);
            case AdvEnv.ADV_SID_VK:
                return VkNativeCache.getInstance().fillFromCache(type, space, filled);
            case AdvEnv.ADV_SID_FLURRY:
                return FlurryNativeLoader.getInstance().fillSpace(type, space, filled);
            case AdvEnv.ADV_SID_PR:
                return space.advPR != null;
        }
        return false;
    }

    /**
     * The direct ads of the mid's spaces, for opening ahead of a click; null before the spaces
     * were fetched.
     */
    public List<StraightOffAd> getAdvGroupPreClick(AdvType advType) {
        List<AdvSpace> spaces;
        synchronized (this) {
            spaces = groups.get(advType.getMid());
        }
        // null means the mid's spaces were never fetched, while an empty list means none of them
        // has a direct ad.
        if (spaces == null) {
            return null;
        }
        List<StraightOffAd> ads = new ArrayList<>();
        for (AdvSpace space : spaces) {
            if (space.advStraightOff != null) {
                ads.add(space.advStraightOff);
            }
        }
        return ads;
    }
}
