/*
 * Orders WebUsageMonitors.UidUsage entries according to one SortOrder chosen at construction.
 * compare casts both arguments and passes them to compareByOrder, which picks one comparison. The
 * usage, free and savings comparisons put larger values first and fall back to the name comparison
 * on ties, and the name comparison falls back to the uid.
 */
package com.opera.max.web;

import android.content.Context;

import com.opera.max.util.BitFlags;

import java.util.Comparator;

public class AppComparator implements Comparator {
    public enum SortOrder {
        BY_USAGE,
        BY_FREE,
        BY_NAME,
        BY_SAVINGS
    }

    private final ApplicationManager appManager;
    private final SortOrder sortOrder;

    public AppComparator(Context context, SortOrder sortOrder) {
        this.appManager = ApplicationManager.getInstance(context);
        this.sortOrder = sortOrder;
    }

    /**
     * BY_NAME is handled by the default branch, so it and any constant added later without its own
     * case sort by name.
     */
    public int compareByOrder(WebUsageMonitors.UidUsage e1, WebUsageMonitors.UidUsage e2) {
        switch(sortOrder) {
            case BY_USAGE:
                return compareByUsage(e1, e2);
            case BY_FREE:
                return compareByFree(e1, e2);
            case BY_SAVINGS:
                return compareBySavings(e1, e2);
            default:
                return compareByName(e1, e2);
        }
    }

    /**
     * Descending order: with 10 and 20 used bytes the method returns 1, which places e1 after e2.
     * The saved-bytes and surplus-percent comparisons below use the same pattern.
     */
    private int compareByUsage(WebUsageMonitors.UidUsage e1, WebUsageMonitors.UidUsage e2) {
        long usage1 = e1.getUsedBytes();
        long usage2 = e2.getUsedBytes();
        return usage1 == usage2
                ? compareByName(e1, e2)
                : usage1 < usage2 ? 1 : -1;
    }

    private int compareByFree(WebUsageMonitors.UidUsage e1, WebUsageMonitors.UidUsage e2) {
        long free1 = e1.getSavedBytes();
        long free2 = e2.getSavedBytes();
        return free1 == free2
                ? compareByName(e1, e2)
                : free1 < free2 ? 1 : -1;
    }

    private int compareBySavings(WebUsageMonitors.UidUsage e1, WebUsageMonitors.UidUsage e2) {
        int savings1 = e1.getSurplusPercent();
        int savings2 = e2.getSurplusPercent();
        return savings1 == savings2
                ? compareByName(e1, e2)
                : savings1 < savings2 ? 1 : -1;
    }

    /**
     * Names come from ApplicationManager by uid and are compared ignoring case, so "Maps" and
     * "maps" tie and go on to the uid comparison.
     */
    private int compareByName(WebUsageMonitors.UidUsage e1, WebUsageMonitors.UidUsage e2) {
        int result = appManager.getAppName(e1.getUid()).compareToIgnoreCase(
                appManager.getAppName(e2.getUid()));

        if (result == 0) {
            // Break the tie by uid
            result = BitFlags.compare((long) e1.getUid(), (long) e2.getUid());
        }

        return result;
    }

    /**
     * The Comparator is raw, so any element that is not a UidUsage fails with ClassCastException
     * at the cast.
     */
    @Override
    public int compare(Object o1, Object o2) {
        return compareByOrder((WebUsageMonitors.UidUsage) o1, (WebUsageMonitors.UidUsage) o2);
    }
}
