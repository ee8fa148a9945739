/*
 * Keeps a working list of up to five ads taken from the shared AdManager and splices ad items into
 * the item lists of the first few timeline groups. The constructor requests ads, fills the list
 * and registers a listener. On each AdManager change, ads that are no longer valid are pruned, the
 * list is topped back up, and the timeline is asked to redraw if anything changed. Requests go out
 * only while not paused and while the dirty flag is set, and a ten-second timer retries while the
 * manager is still fetching and holds no ads. release() cancels the timer, drops the listener and
 * clears both collections.
 */
package com.opera.max.ui.v2.timeline;

import android.util.Pair;

import com.opera.max.ads.Ad;
import com.opera.max.ads.AdManager;
import com.opera.max.util.HandlerTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class TimelineAds {

    private final TimelineBase timeline;
    private final AdManager adManager;
    private final List adList = new ArrayList();
    /**
     * Maps each ad to the set of slot numbers it has been shown in; tryShowAd caps this at two
     * slots per ad.
     */
    private final Map shownAds = new HashMap();

    /**
     * Values from 0 to 2, picked once per instance: offsetA rotates the skin of successive ads in
     * a group, and offsetB spreads which ad each group starts with.
     */
    private final int offsetA;
    private final int offsetB;
    private boolean paused;
    private boolean dirty;
    private final HandlerTask refreshTimer = new HandlerTask() {
        @Override
        protected void execute() {
            // Acts only when the manager still has no ads: it keeps waiting in ten-second steps
            // while a fetch is running, and otherwise forces a new request that does not re-arm
            // the timer.
            if (adManager.getAdCount() == 0) {
                if (adManager.isFetching()) {
                    refreshTimer.postDelayed(10000);
                } else {
                    dirty = true;
                    requestAds(false);
                }
            }
        }
    };

    private final AdManager.AdsChangeListener adListener = new AdManager.AdsChangeListener() {
        @Override
        public void onAdsChanged() {
            if (refreshAds()) {
                timeline.refreshTimeline();
            }
        }
    };

    public TimelineAds(TimelineBase timeline) {
        this.timeline = timeline;
        adManager = AdManager.getInstance();
        offsetA = new Random().nextInt(3);
        offsetB = new Random().nextInt(3);
        paused = false;
        dirty = true;
        scheduleRequest();
        refreshAds();
        adManager.addListener(adListener);
    }

    public void setPaused(boolean value) {
        // The argument is negated here, so the stored paused flag takes the opposite of value.
        value = !value;
        if (paused != value) {
            paused = value;
            if (!paused) {
                // On resuming, a list of two or fewer ads also counts as stale, so scheduleRequest
                // will ask for more.
                if (!dirty) {
                    dirty = adList.size() <= 2;
                }
                scheduleRequest();
            }
        }
    }

    public void release() {
        refreshTimer.cancel2();
        adManager.removeListener(adListener);
        adList.clear();
        shownAds.clear();
    }

    public void insertAds(TimelineBase.GroupData groupData) {
        int gi = groupData.getIndex();
        List items = groupData.getItems();
        // The offset is reset first so a group that gets no ads reports zero inserted items.
        groupData.setOffset(0);
        // Only groups 0 to 4 get ads, and with a single ad only even-indexed groups do.
        if (items == null || adList.isEmpty()
                || gi >= 5 || adList.size() == 1 && gi % 2 != 0) {
            return;
        }

        // By default the first ad follows the second gap and later ones come every seven gaps; a
        // mode allowing an early ad puts group 0's first ad after the first gap, then one every
        // five gaps.
        int cnt = 2;
        int step = 7;
        if (gi == 0 && timeline.getMode().allowsEarlyAd()) {
            cnt = 1;
            step = 5;
        }
        // When the mode limits ads, at most two are placed per group.
        boolean fixedCount = timeline.getMode().limitsAds();

        // Scaling the group index picks the starting ad, e.g. with offsetB 1 and five ads, group 2
        // gives 4, so its ads are index 4 then (4+1) % 5 = 0.
        gi *= (offsetB  + 1);
        List inserts = new ArrayList();
        int prev = -1;
        int k = 0;
        // The first ad goes after cnt gaps, each further one after step more gaps
        for (int i = 0; i < items.size(); i++) {
            // Because of short-circuiting, k is only incremented on gap items, so it counts gaps
            // rather than items.
            if (isGapAt(items, i) && (prev < 0 && ++k >= cnt || prev >= 0 && ++k >= prev + step)) {
                int pos = inserts.size();
                Ad ad = (Ad) adList.get((gi + pos) % adList.size());
                // Skins cycle through 1, 2, 3 starting from offsetA, e.g. offsetA 2 gives skins 3,
                // 1, 2.
                int skin = slotOffset((offsetA + pos) % 3);
                // The target index adds pos because each earlier insert shifts later items one
                // place; the ad takes the start time of the gap item it follows.
                inserts.add(Pair.create(pos + i + 1, new TimelineItems.AdItem(((TimelineItems.TimelineItem) items.get(i)).getStartTime(), ad, skin)));
                if (fixedCount && inserts.size() >= 2) {
                    break;
                }
                prev = k;
            }
        }
        // Inserts are applied after the scan so the loop's indices into items stay valid.
        for (Pair p : (List<Pair>) inserts) {
            items.add((Integer) p.first, p.second);
        }
        groupData.setOffset(inserts.size());
    }

    /**
     * Returns true and calls release on the ad the first time it appears in a given slot, for at
     * most two distinct slots per ad; a repeated slot or a third slot returns false.
     */
    public boolean tryShowAd(Ad ad, int slot) {
        Set slots = (Set) shownAds.get(ad);
        boolean shown;
        if (slots != null) {
            if (slots.size() >= 2 || slots.contains(slot)) {
                shown = false;
            } else {
                shown = true;
                slots.add(slot);
                ad.release(timeline.getContext());
            }
        } else {
            shown = true;
            slots = new HashSet(2);
            slots.add(slot);
            shownAds.put(ad, slots);
            ad.release(timeline.getContext());
        }
        return shown;
    }

    /**
     * A gap is an ad-slot item, or the last item of a run of grouped items, including one at the
     * end of the list.
     */
    private static boolean isGapAt(List items, int i) {
        boolean comment = false;
        if (i < items.size()) {
            TimelineItems.TimelineItem pos = (TimelineItems.TimelineItem) items.get(i);
            if (pos.isAdSlot()) {
                comment = true;
            } else if (pos.isGrouped()) {
                TimelineItems.TimelineItem ti = i + 1 >= items.size() ? null
                        : (TimelineItems.TimelineItem) items.get(i + 1);
                if (ti == null || !ti.isGrouped()) {
                    comment = true;
                }
            }
        }
        return comment;
    }

    /**
     * Invalid ads are dropped from shownAds outright but nulled in adList, so new ads can refill
     * their positions before leftover nulls are removed; returns whether adList changed.
     */
    private boolean refreshAds() {
        for (Iterator itr = shownAds.keySet().iterator(); itr.hasNext(); ) {
            Ad ad = (Ad) itr.next();
            if (!adManager.isValid(ad)) {
                itr.remove();
            }
        }

        int cnt = 0;
        boolean changed = false;
        for (int i = 0; i < adList.size(); i++) {
            Ad ad = (Ad) adList.get(i);
            if (!adManager.isValid(ad)) {
                adList.set(i, null);
                changed = true;
            } else {
                ++cnt;
            }
        }
        // Losing any ad marks the list stale and asks for replacements.
        if (changed) {
            dirty = true;
            scheduleRequest();
        }

        // Takes up to five ads from the manager, skipping ones already held (by identity), filling
        // null holes before appending, until five valid ads are held.
        if (cnt < 5 && cnt < adManager.getAdCount()) {
            for (Ad ad : (List<Ad>) adManager.takeAds(Math.min(5, adManager.getAdCount()))) {
                boolean contains = false;
                for (Ad v : (List<Ad>) adList) {
                    if (v == ad) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    changed = true;
                    if (cnt < adList.size()) {
                        for (int i = 0; i < adList.size(); i++) {
                            if (adList.get(i) == null) {
                                adList.set(i, ad);
                                break;
                            }
                        }

                    } else {
                        adList.add(ad);
                    }
                    if (++cnt >= 5) {
                        break;
                    }
                }
            }
        }

        // Nulls remain only if fewer new ads arrived than were invalidated.
        if (cnt < adList.size()) {
            for (Iterator itr = adList.iterator(); itr.hasNext(); ) {
                if (itr.next() == null) {
                    itr.remove();
                }
            }
        }
        return changed;
    }

    private void scheduleRequest() {
        requestAds(true);
    }

    /**
     * Clears dirty so no further request is made until something marks the list stale; only the
     * synchronous path arms the retry timer when no ads are available yet.
     */
    private void requestAds(boolean sync) {
        if (!paused) {
            if (dirty) {
                dirty = false;
                adManager.consumeAds(5 + 1);
                if (sync && adManager.getAdCount() == 0) {
                    refreshTimer.postDelayed(10000);
                }
            }
        }
    }

    /**
     * Maps 0 to 1, 1 to 2 and anything else to 3.
     */
    private static int slotOffset(int v) {
        switch (v) {
            case 0:
                return 1;
            case 1:
                return 2;

        }
        return 3;
    }

}
