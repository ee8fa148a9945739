/*
 * Shows an apps-usage card for one month in the TimelineDataMode given in the arguments, and
 * reports attach, detach and month changes to the hosting activity. timeSpan is set either by
 * updateTimeSpan, which uses the current month, or by the host through setTimeSpan. applyTimeSpan
 * then passes it to the card and re-registers the time listeners. The card shows wasted data
 * instead of usage and savings when savings are disconnected or direct mode is on for the mode's
 * network. Listeners registered in onCreateView and removed in onDestroyView keep that choice
 * current.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.R;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.DataSaverState;
import com.opera.max.web.TimeManager;

public class MonthlyUsageFragment extends OperatorLogoFragment {
    /**
     * Null until onCreateView, so code that may run earlier checks it.
     */
    private AppsUsageCard appsUsageCard;
    private AppIconCache iconsCache;
    /**
     * Set in onAttach, which runs before onCreate; it stays null when the activity does not
     * implement the interface.
     */
    private MonthlyFragmentHost host;
    private TimelineDataMode mode = TimelineDataMode.Mobile;
    private TimeSpan timeSpan;

    public interface MonthlyFragmentHost {
        void onFragmentAttached(MonthlyUsageFragment fragment);

        void onFragmentDetached(MonthlyUsageFragment fragment);

        void onTimeSpanChanged(long currentMonth);
    }

    public static Fragment newInstance(TimelineDataMode mode) {
        MonthlyUsageFragment f = new MonthlyUsageFragment();
        f.setArguments(mode.toBundle());
        return f;
    }

    public TimelineDataMode getMode() {
        return mode;
    }

    private TimeManager.Listener timeListener = new TimeManager.Listener() {
        @Override
        public void onTimeChanged(int statCode) {
            // Only an ongoing span is reset to the current month; a span the host set to a past
            // month is left alone.
            if (timeSpan.isOngoing()) {
                updateTimeSpan();
            }
        }
    };

    /**
     * Always jumps to the current month and tells the host its start time before pushing it to the
     * card.
     */
    private void updateTimeSpan() {
        timeSpan = TimeSpan.thisMonth();
        if (host != null) {
            host.onTimeSpanChanged(timeSpan.getStartTime());
        }
        applyTimeSpan();
    }

    /**
     * Removing first keeps timeListener registered at most once across repeated calls. The card
     * receives timeSpanChangeListener only for an ongoing span, and null for a finished one.
     */
    private void applyTimeSpan() {
        boolean isOngoing = timeSpan.isOngoing();

        TimeManager.getInstance().removeListener(timeListener);
        if (!isOngoing) {
            TimeManager.getInstance().addListener(timeListener);
        }
        if (appsUsageCard != null) {
            appsUsageCard.setTimeSpan(timeSpan, isOngoing ? timeSpanChangeListener : null);
        }
    }

    private final TimeManager.TimeManagerListener timeSpanChangeListener = new TimeManager.TimeManagerListener() {
        @Override
        public void onTimeChanged() {
            updateTimeSpan();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created per fragment and released in onDestroy.
        iconsCache = new AppIconCache(getActivity(), 16);

        mode = TimelineDataMode.readFromBundle(getArguments(), TimelineDataMode.Mobile);
        // The reveal effect is enabled only in mobile mode.
        setRevealEnabled(mode == TimelineDataMode.Mobile);

        if (host != null) {
            host.onFragmentAttached(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v2_fragment_monthly, container, false);

        // Paired with the removals in onDestroyView, so these listeners live only as long as the
        // view.
        DataSaverState.getInstance(getContext()).addListener(vpnStatsListener);
        BoostSettings.getInstance(getContext()).addListener(vpnModeListener);

        appsUsageCard = (AppsUsageCard) v.findViewById(R.id.v2_card_apps_usage);
        appsUsageCard.initDataMode(mode);
        appsUsageCard.setIconsCache(iconsCache);

        // Must follow the card assignment, because updateDisplayProps dereferences appsUsageCard
        // without a null check.
        updateTimeSpan();
        updateDisplayProps();

        return v;
    }

    private DataSaverState.VpnListener vpnStatsListener = new DataSaverState.VpnListener() {
        @Override
        public void onStateChanged() {
            updateDisplayProps();
        }
    };

    private BoostSettings.NoOpListener vpnModeListener = new BoostSettings.NoOpListener() {
        @Override
        public void onBooleanChanged(BoostSettings.BooleanSetting setting, boolean value) {
            if (setting == BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE ||
                    setting == BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI) {
                updateDisplayProps();
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement the interface leaves host null; the assert fires only
        // when assertions are enabled.
        try {
            host = (MonthlyFragmentHost) activity;
        } catch (ClassCastException e) {
            assert false;
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        notifyVisibility(VisibilityAware.VisibilityState.HIDE);
    }

    @Override
    public void onResume() {
        super.onResume();
        notifyVisibility(VisibilityAware.VisibilityState.SHOW);
    }

    @Override
    public void onDestroyView() {
        TimeManager.getInstance().removeListener(timeListener);
        DataSaverState.getInstance(getContext()).removeListener(vpnStatsListener);
        BoostSettings.getInstance(getContext()).removeListener(vpnModeListener);
        // The card is told it is being removed before the superclass tears down the view, while
        // getView can still find it.
        notifyVisibility(VisibilityAware.VisibilityState.REMOVE);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (host != null) {
            host.onFragmentDetached(this);
        }

        if (iconsCache != null) {
            iconsCache.release();
            iconsCache = null;
        }
    }

    public void scrollToTop() {
        if (appsUsageCard != null) {
            appsUsageCard.scrollToTop();
        }
    }

    /**
     * Lets the host show another month. Before the view exists, only the field and the time
     * listener are updated, because the card is null.
     */
    public void setTimeSpan(TimeSpan timeSpan) {
        this.timeSpan = timeSpan;
        applyTimeSpan();
    }

    /**
     * Finds the card through the current view rather than the field, and silently does nothing if
     * the view or card is absent.
     */
    private void notifyVisibility(VisibilityAware.VisibilityState state) {
        View v = getView();
        assert v != null;
        if (v == null) {
            return;
        }

        AppsUsageCard appsUsageCard = (AppsUsageCard) v.findViewById(R.id.v2_card_apps_usage);
        assert appsUsageCard != null;

        if (appsUsageCard != null) {
            appsUsageCard.onVisibilityEvent(state);
        }
    }

    /**
     * Example: in mobile mode with savings connected but direct mode on for mobile, the card
     * switches to WASTED_DATA. The card's current display format is kept in every case.
     */
    private void updateDisplayProps() {
        boolean savingsDisabled = DataSaverState.getInstance(getContext()).isDisconnected();
        boolean directModeOn = mode == TimelineDataMode.Mobile
                ? VpnSettings.isDirectModeOnMobile(getContext())
                : VpnSettings.isDirectModeOnWifi(getContext());

        appsUsageCard.setDisplayProps(savingsDisabled || directModeOn ?
                DataUsageUtils.DisplayVariant.WASTED_DATA : DataUsageUtils.DisplayVariant.USAGE_AND_SAVINGS,
                appsUsageCard.getDisplayFormat());
    }
}
