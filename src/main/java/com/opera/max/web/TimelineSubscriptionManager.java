/*
 * Owns two total-traffic monitors, one over the carriers of TimelineDataMode.Both and one over
 * TimelineDataMode.Mobile. Their updates are relayed as flag 0x1 and 0x2 respectively to
 * FlagSubscription tasks whose masks include that flag. start creates the monitors and stop closes
 * them. While subscribed, syncFlags turns each monitor on or off according to whether any
 * subscription wants its flag.
 */
package com.opera.max.web;

import android.content.Context;

import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.HandlerTask;
import com.opera.max.web.WebUsageMonitors.ByteCounts;
import com.opera.max.web.WebUsageMonitors.Monitor;
import com.opera.max.web.WebUsageMonitors.MonitorHandler;
import com.opera.max.web.WebUsageMonitors.TotalMonitor;
import com.opera.max.web.WebUsageMonitors.TrafficFilter;

import java.util.ArrayList;
import java.util.List;

public class TimelineSubscriptionManager {
    private static TimelineSubscriptionManager instance;

    public static TimelineSubscriptionManager getInstance(Context context) {
        if (instance == null) {
            instance = new TimelineSubscriptionManager(context);
        }

        return instance;
    }

    private static class FlagSubscription extends HandlerTask {
        private FlagCallback callback;
        private int flagMask;

        @Override
        protected void execute() {
            callback.onChanged();
        }

        /**
         * True when every bit in flags is also set in the mask. A mask of 0x3 matches both 0x1 and
         * 0x2, while a mask of 0x1 does not match 0x2.
         */
        public boolean matches(int flags) {
            return (flagMask & flags) == flags;
        }
    }

    public interface FlagCallback {
        void onChanged();
    }

    private class FlagDispatcher {
        private final List<FlagSubscription> listeners = new ArrayList<FlagSubscription>();

        FlagDispatcher() {
        }

        /**
         * Each matching subscription is posted through post2, so its callback is not run inside
         * dispatch itself.
         */
        public void dispatch(int flags) {
            for (FlagSubscription listener : listeners) {
                if (listener.matches(flags)) {
                    listener.post2();
                }
            }
        }

        public boolean hasFlag(int flags) {
            for (FlagSubscription listener : listeners) {
                if (listener.matches(flags)) {
                    return true;
                }
            }

            return false;
        }
    }

    private final Context context;
    private TotalMonitor timelineBoth;
    private TotalMonitor timelineMobile;
    private final FlagDispatcher flags = new FlagDispatcher();

    private MonitorHandler timelineListener = new MonitorHandler() {
        @Override
        public void onUpdate(Monitor monitor) {
            if (monitor == timelineBoth) {
                flags.dispatch(0x1);
            } else if (monitor == timelineMobile) {
                flags.dispatch(0x2);
            }
        }
    };

    private TimelineSubscriptionManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void start() {
        assert !isSubscribed();

        if (!isSubscribed()) {
            subscribe();
        }
    }

    public void stop() {
        assert isSubscribed();

        if (isSubscribed()) {
            unsubscribe();
        }
    }

    /**
     * Returns zero counts while not subscribed instead of failing.
     */
    public ByteCounts getBothTimeline() {
        return timelineBoth != null ? timelineBoth.takeTotals() : ByteCounts.zero();
    }

    public ByteCounts getMobileTimeline() {
        return timelineMobile != null ? timelineMobile.takeTotals() : ByteCounts.zero();
    }

    /**
     * Closes any previous monitors first so a repeated subscribe does not leave them open. After
     * activity is synced, a dispatch for each monitor still active gives subscribers an initial
     * notification.
     */
    private void subscribe() {
        unsubscribe();

        timelineBoth = StatsManager.getInstance(context).createTotalMonitor(null, TrafficFilter.ofConnectionTypes(TimelineDataMode.Both.getCarriers()), timelineListener);
        timelineMobile = StatsManager.getInstance(context).createTotalMonitor(null, TrafficFilter.ofConnectionTypes(TimelineDataMode.Mobile.getCarriers()), timelineListener);

        syncFlags();
        if (timelineBoth.isActive()) {
            flags.dispatch(0x1);
        }
        if (timelineMobile.isActive()) {
            flags.dispatch(0x2);
        }
    }

    private void unsubscribe() {
        if (timelineBoth != null) {
            timelineBoth.close();
            timelineBoth = null;
        }

        if (timelineMobile != null) {
            timelineMobile.close();
            timelineMobile = null;
        }
    }

    /**
     * Flips a monitor's active state only when it disagrees with whether some subscription wants
     * its flag. A monitor nobody asks for is switched off, and a wanted one is switched on.
     */
    private void syncFlags() {
        if (timelineBoth != null) {
            boolean active = timelineBoth.isActive();
            if (active != flags.hasFlag(0x1)) {
                timelineBoth.setActive(!active);
            }
        }

        if (timelineMobile != null) {
            boolean active = timelineMobile.isActive();
            if (active != flags.hasFlag(0x2)) {
                timelineMobile.setActive(!active);
            }
        }
    }

    /**
     * Keyed on the Both monitor alone, since subscribe and unsubscribe always create and close the
     * two monitors together.
     */
    private boolean isSubscribed() {
        return timelineBoth != null;
    }
}
