/*
 * Orders CounterRecord usage rows for display by one of six keys chosen at construction, with
 * larger values first and secondary keys breaking ties. compare delegates to compareStats, which
 * dispatches on sortMode. Each key method calls the other key methods with the flag set to false,
 * so only the primary comparison runs the full tie-break chain, and secondary comparisons return 0
 * on ties. App names, looked up through ApplicationManager, settle the final tie.
 */
package com.opera.max.web;

import android.content.Context;

import com.opera.max.ui.v2.AvgSavingsManager;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.web.WebUsageMonitors.CounterRecord;

import java.util.Comparator;

public class AppComparator2 implements Comparator<CounterRecord> {
    private final Context context;
    public static enum SortMode {
        BY_USED,
        BY_FREE,
        BY_NAME,
        BY_FOREGROUND,
        BY_BACKGROUND,
        BY_WASTED
    }

    private final ApplicationManager appManager;
    private final SortMode sortMode;
    /**
     * Selects which CounterRecord figure counts as "free": saved bytes when isBytes() is true,
     * other bytes otherwise.
     */
    private final DataUsageUtils.DisplayFormat dataMode;

    public AppComparator2(Context context, SortMode sortMode, DataUsageUtils.DisplayFormat dataMode) {
        this.context = context;
        this.appManager = ApplicationManager.getInstance(context);
        this.sortMode = sortMode;
        this.dataMode = dataMode;
    }

    @Override
    public int compare(CounterRecord object1, CounterRecord object2) {
        return compareStats(object1, object2);
    }

    /**
     * The chain for each mode is as follows. BY_USED compares used bytes, then free bytes, then
     * name. BY_FREE compares free, then used, then name. BY_WASTED compares wasted, then used,
     * then name. BY_FOREGROUND and BY_BACKGROUND compare their extra value, then free, then name.
     * BY_NAME compares the name only.
     */
    public int compareStats(CounterRecord stats1, CounterRecord stats2) {
        int result;
        switch (this.sortMode) {
            case BY_USED:           {result = compareByUsed((CounterRecord) stats1, (CounterRecord) stats2, true);         break;}
            case BY_FREE:           {result = compareByFree((CounterRecord) stats1, (CounterRecord) stats2, true);         break;}
            case BY_BACKGROUND:     {result = compareByBackground(stats1, stats2, true);      break;}
            case BY_FOREGROUND:     {result = compareByForeground(stats1, stats2, true);      break;}
            case BY_WASTED:         {result = compareByWasted(stats1, stats2, true);   break;}
            default:                {
                assert sortMode == SortMode.BY_NAME;
                result = compareByName((CounterRecord) stats1, (CounterRecord) stats2);           break;}
	    }

        return result;
    }


    /**
     * Orders by getExtraTx, larger first; when descending is false, a tie returns 0 so the
     * caller's own chain can continue.
     */
    private int compareByBackground(CounterRecord stats1, CounterRecord stats2, boolean descending) {

        int result = 0;

        long fg1BgBytes = stats1.getExtraTx();
        long fg2BgBytes = stats2.getExtraTx();

        if (fg1BgBytes == fg2BgBytes) {
            if (descending) {
                result = compareByFree((CounterRecord) stats1, (CounterRecord) stats2, false);
                if (result == 0) {
                    result = compareByName((CounterRecord) stats1, (CounterRecord) stats2);
                }
            }
        } else if (fg1BgBytes < fg2BgBytes) {
            // Returning 1 when the first value is smaller puts the larger record earlier; for
            // example, 500 against 800 gives 1.
            result = 1;
        } else {
            result = -1;
        }

        return result;
    }
    /**
     * Uses the same scheme as compareByBackground, but on getExtraRx.
     */
    private int compareByForeground(CounterRecord stats1, CounterRecord stats2, boolean descending) {

        int result = 0;

        long fg1BgBytes = stats1.getExtraRx();
        long fg2BgBytes = stats2.getExtraRx();

        if (fg1BgBytes == fg2BgBytes) {
            if (descending) {
                result = compareByFree((CounterRecord) stats1, (CounterRecord) stats2, false);
                if (result == 0) {
                    result = compareByName((CounterRecord) stats1, (CounterRecord) stats2);
                }
            }
        } else if (fg1BgBytes < fg2BgBytes) {
            result = 1;
        } else {
            result = -1;
        }

        return result;
    }

    /**
     * Larger used bytes come first; on a tie with descending true, free bytes and then the name
     * decide.
     */
    private int compareByUsed(CounterRecord stats1, CounterRecord stats2, boolean descending) {

        int result = 0;

        long usedBytes1 = stats1.getUsedBytes();
        long usedBytes2 = stats2.getUsedBytes();

        if (usedBytes1 == usedBytes2) {
            if (descending) {
                result = compareByFree(stats1, stats2, false);
                if (result == 0) {
                    result = compareByName(stats1, stats2);
                }
            }
        } else if (usedBytes1 < usedBytes2) {
            result = 1;
        } else {
            result = -1;
        }

        return result;
    }

    private int compareByFree(CounterRecord stats1, CounterRecord stats2, boolean descending) {

        // With a byte display format this is saved bytes, otherwise other bytes, so BY_FREE can
        // order rows differently for each format.
        long freeBytes1 = dataMode.isBytes() ? stats1.getSavedBytes() : stats1.getOtherBytes();
        long freeBytes2 = dataMode.isBytes() ? stats2.getSavedBytes() : stats2.getOtherBytes();

        int result;
        if (freeBytes1 == freeBytes2) {
            if (descending) {
                result = compareByUsed(stats1, stats2, false);
                if (result == 0) {
                    result = compareByName(stats1, stats2);
                }
            } else {
                // When called from another key's tie-break, the comparison stops here so that
                // method can fall back to names itself.
                result = 0;
            }
        } else if (freeBytes1 < freeBytes2) {
            result = 1;
        } else {
            result = -1;
        }

        return result;
    }


    private int compareByWasted(CounterRecord stats1, CounterRecord stats2, boolean descending) {

        int result = 0;

        // Waste is total bytes times the app's average savings, truncated to long; for example,
        // 1000 bytes at 0.25 gives 250. Two apps whose products differ by less than one byte after
        // truncation tie and fall through to used bytes.
        long wasteBytes1 = (long) (stats1.getTotalBytes() * AvgSavingsManager.getInstance(context).getAverageSavings(stats1.getUid()));
        long wasteBytes2 = (long) (stats2.getTotalBytes() * AvgSavingsManager.getInstance(context).getAverageSavings(stats2.getUid()));

        if (wasteBytes1 == wasteBytes2) {
            if (descending) {
                result = compareByUsed((CounterRecord) stats1, (CounterRecord) stats2, false);
                if (result == 0) {
                    result = compareByName((CounterRecord) stats1, (CounterRecord) stats2);
                }
            }
        } else if (wasteBytes1 < wasteBytes2) {
            result = 1;
        } else {
            result = -1;
        }

        return result;
    }

    /**
     * Compares names case-insensitively, so "alpha" sorts before "Beta"; the result is 0 only when
     * the names match ignoring case.
     */
    private int compareByName(CounterRecord stats1, CounterRecord stats2) {
        return appManager.getAppName(stats1.getUid())
                .compareToIgnoreCase(appManager.getAppName(stats2.getUid()));
    }
}
