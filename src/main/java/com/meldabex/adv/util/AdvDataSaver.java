package com.meldabex.adv.util;

import android.content.Context;

import com.meldabex.adv.core.request.AdRequest;
import com.meldabex.adv.help.AdvType;
import com.meldabex.adv.help.init.MagicSdk;

import java.util.List;

/**
 * Daily counters per mid and per placement, kept in the SDK preferences: group requests, shows
 * and clicks (checked against the AdvType caps), placement requests and their results.
 */
public class AdvDataSaver {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private static Context context() {
        return MagicSdk.getInstance().getContext();
    }

    private static String dayKey(String name) {
        return name + "_" + (System.currentTimeMillis() / DAY_MS);
    }

    private static long get(String name) {
        return AdvPrefs.getLong2(context(), dayKey(name));
    }

    private static long add(String name) {
        long value = get(name) + 1;
        AdvPrefs.putLong(context(), dayKey(name), value);
        return value;
    }

    /**
     * Remembers how many ads were last delivered for the mid and when.
     */
    public static void save(AdvType type, List list) {
        AdvPrefs.putLong(context(), "adv_delivered_" + type.getMid(), list.size());
        AdvPrefs.putLong(context(), "adv_delivered_time_" + type.getMid(), System.currentTimeMillis());
    }

    /**
     * Counts a group request of the mid; false (and nothing counted) once today's requests reached
     * maxRequest.
     */
    public static boolean countGroupRequest(AdvType type) {
        if (get("adv_req_" + type.getMid()) >= type.getMaxRequest()) {
            return false;
        }
        add("adv_req_" + type.getMid());
        return true;
    }

    public static void recordShow(int mid) {
        add("adv_show_" + mid);
    }

    public static void recordClick(int mid) {
        add("adv_click_" + mid);
    }

    /**
     * True once today's shows reached maxShow or today's clicks reached maxClick.
     */
    public static boolean isCapped(AdvType type) {
        return get("adv_show_" + type.getMid()) >= type.getMaxShow()
                || get("adv_click_" + type.getMid()) >= type.getMaxClick();
    }

    public static void record(AdvType type, AdRequest request) {
        recordPlacementRequest(type, request.getPlacementId());
    }

    public static void recordRequest(AdvType type, AdRequest request) {
        recordPlacementRequest(type, request.getPlacementId());
    }

    public static void recordPlacementRequest(AdvType type, String placementId) {
        add("adv_preq_" + type.getMid() + "_" + placementId);
    }

    public static void record(AdvType type, AdRequest request, int code, long time) {
        recordResult(type, request.getPlacementId(), code, time);
    }

    /**
     * Code 0 counts as a fill, anything else as a failure; the latency of the last answer is kept.
     */
    public static void recordResult(AdvType type, String placementId, int code, long time) {
        String name = type.getMid() + "_" + placementId;
        add(code == 0 ? "adv_fill_" + name : "adv_fail_" + name);
        AdvPrefs.putLong(context(), "adv_latency_" + name, time);
    }
}
