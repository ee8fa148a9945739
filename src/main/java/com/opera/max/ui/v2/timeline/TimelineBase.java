/*
 * Shows a vertically scrolling, grouped usage timeline in which every section is one GroupData and
 * every row under it is one TimelineItems.TimelineItem. Subclasses decide which time span each
 * group index covers, build the group objects, and draw or bind group headers and the rows this
 * class does not handle itself. UpdatesAdapter maps groups to sections and items to numeric
 * view-type codes, then inflates and binds one layout per code. Outside events reach the view
 * through three paths: handleTimelineUpdate rebinds rows, onTopStateChanged forces a group update
 * when the top state changes, and refreshAds reloads ads. Visibility changes are passed on to
 * every group, the ad injector and the tracker.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.opera.max.R;
import android.net.NetworkInfo;
import com.opera.max.ui.v2.ConnectionMonitor;
import com.opera.max.ui.v2.Dimmer;
import com.opera.max.ui.v2.RecyclerViewGroupAdapter;
import com.opera.max.ui.v2.VisibilityAware;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.HandlerTask;
import com.opera.max.util.MessageHandler;
import com.opera.max.util.TimeSpan;
import com.opera.max.ads.AdManager;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppIdTracker;
import com.opera.max.web.ApplicationEvents;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.IconCacheHolder;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.ManagerObserver;
import com.opera.max.web.StatsManager;
import com.opera.max.web.TetheringManager;
import com.opera.max.web.ThirdPartyVpnManager;
import com.opera.max.web.TimeManager;
import com.opera.max.web.VpnStateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A RecyclerView that shows one group of timeline items per time span. Groups are added one at a
 * time as the adapter asks for more data, until getTimeSpan returns null. Listeners on the
 * connection, VPN, ad, locale and usage managers trigger refreshes. They are registered in
 * onFinishInflate and removed only on VisibilityState.REMOVE.
 */
public abstract class TimelineBase extends RecyclerView implements VisibilityAware {
    /**
     * Header view types 0 to 3 carry these states: getSectionViewType turns a state into a code
     * and toGroupState turns it back. EMPTY is both the starting state and the fallback for any
     * unknown code.
     */
    public enum GroupState {
        FETCHING, EMPTY, HAS_DATA, HAS_BACKGROUND_DATA_ONLY
    }

    /**
     * Holds GroupData objects in index order, where element i comes from createGroupData(i). Only
     * setTimeSpan empties the list; everywhere else it only grows.
     */
    protected final List groups = new ArrayList();
    /**
     * Holds the last value returned by getTopState; updateTopState compares against it by
     * reference.
     */
    protected TimelineItems.TopState topState;
    /**
     * Built with a capacity argument of 32, given its backing cache through setIconsCache, and
     * released on REMOVE.
     */
    protected final IconCacheHolder iconsCache;
    /**
     * Base span that getTimeSpan combines with a group index to produce each group's own span.
     */
    protected TimeSpan timeSpan;
    /**
     * Exposed to callers through getViewStateRegistry; nothing in this class reads or writes
     * entries.
     */
    protected Map viewStates;
    private TimeFormatListener timeFormatListener;
    private ManagerObserver applicationListener;
    /**
     * Passed only to groups whose span is live; non-live groups get null.
     */
    private TimeManager.TimeManagerListener timeSpanMode;
    private ListenerAdapter listenerAdapter;
    private ViewListenerAdapter viewListenerAdapter;
    private ScrollListener scrollListener;
    /**
     * Copied into each group at creation, so groups added by paging while hidden start out hidden
     * too.
     */
    private boolean visible;
    /**
     * Index of the last group reported to the view listener; -1 means nothing reported yet, so the
     * first report of group 0 still goes out.
     */
    private int lastReportedPosition;
    /**
     * Created on the constructing thread; used here only to drop pending updateRunnable callbacks.
     */
    private final Handler handler;
    /**
     * Highlighting runs only while both dimmer and highlightFilter are non-null;
     * setHighlightEnabled and disableHighlight set or clear them together.
     */
    private Dimmer dimmer;
    private HighlightFilter highlightFilter;
    private TimelineDataMode dataMode;
    private final ConnectionMonitor.ConnectionListener stateListener;
    private final AdManager.AdsChangeListener adListener;
    private final TetheringManager.TetheringListener tetheringListener;
    private final ThirdPartyVpnManager.ThirdPartyVpnListener vpnListener;
    private final VpnStateManager.VpnStateListener vpnStateListener;
    private final VpnStateManager.StateListener vpnConnectionListener;
    private final ConnectivityMonitor.ConnectivityListener connectivityListener;
    private final LocaleUtils.LocaleListener localeListener;
    private final AppIdTracker.Listener installListener;
    private final ApplicationEvents.ApplicationsListener usageListener;
    private final ApplicationEvents.ApplicationsListener interopListener;
    private RecyclerListener recyclerListener;
    private ViewTreeObserver.OnPreDrawListener preDrawListener;
    private TimelineAds adsInjector;
    private TimelineTracker tracker;
    /**
     * Set when the ad manager reports a change and cleared once a refreshAds pass finds some group
     * whose ads changed.
     */
    boolean adsPending;

    /**
     * The three constructors differ only in their super call; each builds the same set of listener
     * objects and then calls initialize, so a change to one listener must be made in all three.
     */
    public TimelineBase(final Context context) {
        super(context);
        handler = new Handler();
        iconsCache = new IconCacheHolder(32);
        viewStates = new HashMap();
        lastReportedPosition = -1;
        dataMode = TimelineDataMode.Mobile;
        // Only the two listed connection events can change the top state; every other event is
        // ignored.
        stateListener = new ConnectionMonitor.ConnectionListener() {
            @Override
            public void onConnectionEvent(ConnectionMonitor.ConnectionEvent connectionEvent, boolean connected) {
                if (connectionEvent == ConnectionMonitor.ConnectionEvent.PERIODIC_GEOIP_CHECK_ENABLED
                        || connectionEvent == ConnectionMonitor.ConnectionEvent.DISCONNECTED_BY_USER) {
                    onTopStateChanged();
                }
            }
        };
        // Flags ads as pending before the reload, so the flag stays set if no group reports new
        // ads.
        adListener = new AdManager.AdsChangeListener() {
            @Override
            public void onAdsChanged() {
                adsPending = true;
                refreshAds();
            }
        };
        tetheringListener = new TetheringManager.TetheringListener() {
            @Override
            public void onTetheringChanged() {
                onTopStateChanged();
            }
        };
        vpnListener = new ThirdPartyVpnManager.ThirdPartyVpnListener() {
            @Override
            public void onStateChanged() {
                onTopStateChanged();
            }
        };
        // Both VPN listeners call updateTopState directly rather than onTopStateChanged, so a VPN
        // change updates the stored top state without forcing a group update or reloading ads.
        vpnStateListener = new VpnStateManager.VpnStateListener() {
            @Override
            public void onVpnStateChanged(boolean vpnActiveOnMobile, boolean vpnActiveOnWifi) {
                updateTopState();
            }
        };
        vpnConnectionListener = new VpnStateManager.StateListener() {
            @Override
            public void onVpnStateChanged() {
                updateTopState();
            }
        };
        connectivityListener = new ConnectivityMonitor.ConnectivityListener() {
            @Override
            public void onConnectivityChanged(NetworkInfo networkInfo) {
                onTopStateChanged();
            }
        };
        // Locale, install and application-usage changes only rebind the current rows; they do not
        // mark groups for a forced update.
        localeListener = new LocaleUtils.LocaleListener() {
            @Override
            public void onLocaleChanged() {
                handleTimelineUpdate();
            }
        };
        installListener = new AppIdTracker.Listener() {
            @Override
            public void onChanged() {
                handleTimelineUpdate();
            }
        };
        usageListener = new ApplicationEvents.ApplicationsListener() {
            @Override
            public void onApplicationsChanged() {
                handleTimelineUpdate();
            }
        };
        interopListener = new ApplicationEvents.ApplicationsListener() {
            @Override
            public void onApplicationsChanged() {
                TimelineBase.this.handleTimelineUpdate();
            }
        };
        // A recycled row may next show an item that does not match the filter, so its highlight is
        // removed before reuse.
        recyclerListener = new RecyclerListener() {
            @Override
            public void onViewRecycled(ViewHolder holder) {
                if (dimmer != null) dimmer.unhighlight(holder.itemView);
            }
        };
        // Runs before each frame and maps every visible adapter position back to a data position
        // by subtracting the header count. Header rows get no item. Example: with 2 headers and
        // rows 1 to 4 visible, row 1 is skipped and rows 2, 3, 4 are looked up as data positions
        // 0, 1, 2. Returning true lets the frame draw.
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (dimmer != null && highlightFilter != null) {
                    // The cast depends on initialize having installed a LinearLayoutManager.
                    final LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
                    final int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    final int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                    final RecyclerViewGroupAdapter adapter = (RecyclerViewGroupAdapter) getAdapter();
                    // Both ends are -1 when no row is laid out, so nothing is highlighted on an
                    // empty or not-yet-measured list.
                    if (firstVisibleItemPosition != -1 && lastVisibleItemPosition != -1 && adapter != null) {
                        int n = 0;
                        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; ++i, ++n) {
                            Object item = null;
                            if (i >= adapter.getHeaderCount()) {
                                // The looked-up object can be a GroupData for a section header or
                                // a TimelineItem for a row, so the filter must accept both kinds.
                                item = getItemAtPosition(i - adapter.getHeaderCount());
                            }
                            if (item != null && highlightFilter.matches(item)) {
                                dimmer.highlight(getLayoutManager().findViewByPosition(i));
                            }
                        }
                    }
                }
                return true;
            }
        };
        this.initialize(context);
    }

    /**
     * Inflation constructor with the same setup as the context-only constructor.
     */
    public TimelineBase(final Context context, final AttributeSet set) {
        super(context, set);
        handler = new Handler();
        iconsCache = new IconCacheHolder(32);
        viewStates = new HashMap();
        lastReportedPosition = -1;
        dataMode = TimelineDataMode.Mobile;
        stateListener = new ConnectionMonitor.ConnectionListener() {
            @Override
            public void onConnectionEvent(ConnectionMonitor.ConnectionEvent connectionEvent, boolean connected) {
                if (connectionEvent == ConnectionMonitor.ConnectionEvent.PERIODIC_GEOIP_CHECK_ENABLED
                        || connectionEvent == ConnectionMonitor.ConnectionEvent.DISCONNECTED_BY_USER) {
                    onTopStateChanged();
                }
            }
        };
        adListener = new AdManager.AdsChangeListener() {
            @Override
            public void onAdsChanged() {
                adsPending = true;
                refreshAds();
            }
        };
        tetheringListener = new TetheringManager.TetheringListener() {
            @Override
            public void onTetheringChanged() {
                onTopStateChanged();
            }
        };
        vpnListener = new ThirdPartyVpnManager.ThirdPartyVpnListener() {
            @Override
            public void onStateChanged() {
                onTopStateChanged();
            }
        };
        vpnStateListener = new VpnStateManager.VpnStateListener() {
            @Override
            public void onVpnStateChanged(boolean vpnActiveOnMobile, boolean vpnActiveOnWifi) {
                updateTopState();
            }
        };
        vpnConnectionListener = new VpnStateManager.StateListener() {
            @Override
            public void onVpnStateChanged() {
                updateTopState();
            }
        };
        connectivityListener = new ConnectivityMonitor.ConnectivityListener() {
            @Override
            public void onConnectivityChanged(NetworkInfo networkInfo) {
                onTopStateChanged();
            }
        };
        localeListener = new LocaleUtils.LocaleListener() {
            @Override
            public void onLocaleChanged() {
                handleTimelineUpdate();
            }
        };
        installListener = new AppIdTracker.Listener() {
            @Override
            public void onChanged() {
                handleTimelineUpdate();
            }
        };
        usageListener = new ApplicationEvents.ApplicationsListener() {
            @Override
            public void onApplicationsChanged() {
                handleTimelineUpdate();
            }
        };
        interopListener = new ApplicationEvents.ApplicationsListener() {
            @Override
            public void onApplicationsChanged() {
                TimelineBase.this.handleTimelineUpdate();
            }
        };
        recyclerListener = new RecyclerListener() {
            @Override
            public void onViewRecycled(ViewHolder holder) {
                if (dimmer != null) dimmer.unhighlight(holder.itemView);
            }
        };
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (dimmer != null && highlightFilter != null) {
                    final LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
                    final int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    final int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                    final RecyclerViewGroupAdapter adapter = (RecyclerViewGroupAdapter) getAdapter();
                    if (firstVisibleItemPosition != -1 && lastVisibleItemPosition != -1 && adapter != null) {
                        int n = 0;
                        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; ++i, ++n) {
                            Object item = null;
                            if (i >= adapter.getHeaderCount()) {
                                item = getItemAtPosition(i - adapter.getHeaderCount());
                            }
                            if (item != null && highlightFilter.matches(item)) {
                                dimmer.highlight(getLayoutManager().findViewByPosition(i));
                            }
                        }
                    }
                }
                return true;
            }
        };
        this.initialize(context);
    }

    /**
     * Inflation constructor with a default style attribute, again with the same setup as the other
     * two.
     */
    public TimelineBase(final Context context, final AttributeSet set, final int n) {
        super(context, set, n);
        handler = new Handler();
        iconsCache = new IconCacheHolder(32);
        viewStates = new HashMap();
        lastReportedPosition = -1;
        dataMode = TimelineDataMode.Mobile;
        stateListener = new ConnectionMonitor.ConnectionListener() {
            @Override
            public void onConnectionEvent(ConnectionMonitor.ConnectionEvent connectionEvent, boolean connected) {
                if (connectionEvent == ConnectionMonitor.ConnectionEvent.PERIODIC_GEOIP_CHECK_ENABLED
                        || connectionEvent == ConnectionMonitor.ConnectionEvent.DISCONNECTED_BY_USER) {
                    onTopStateChanged();
                }
            }
        };
        adListener = new AdManager.AdsChangeListener() {
            @Override
            public void onAdsChanged() {
                adsPending = true;
                refreshAds();
            }
        };
        tetheringListener = new TetheringManager.TetheringListener() {
            @Override
            public void onTetheringChanged() {
                onTopStateChanged();
            }
        };
        vpnListener = new ThirdPartyVpnManager.ThirdPartyVpnListener() {
            @Override
            public void onStateChanged() {
                onTopStateChanged();
            }
        };
        vpnStateListener = new VpnStateManager.VpnStateListener() {
            @Override
            public void onVpnStateChanged(boolean vpnActiveOnMobile, boolean vpnActiveOnWifi) {
                updateTopState();
            }
        };
        vpnConnectionListener = new VpnStateManager.StateListener() {
            @Override
            public void onVpnStateChanged() {
                updateTopState();
            }
        };
        connectivityListener = new ConnectivityMonitor.ConnectivityListener() {
            @Override
            public void onConnectivityChanged(NetworkInfo networkInfo) {
                onTopStateChanged();
            }
        };
        localeListener = new LocaleUtils.LocaleListener() {
            @Override
            public void onLocaleChanged() {
                handleTimelineUpdate();
            }
        };
        installListener = new AppIdTracker.Listener() {
            @Override
            public void onChanged() {
                handleTimelineUpdate();
            }
        };
        usageListener = new ApplicationEvents.ApplicationsListener() {
            @Override
            public void onApplicationsChanged() {
                handleTimelineUpdate();
            }
        };
        interopListener = new ApplicationEvents.ApplicationsListener() {
            @Override
            public void onApplicationsChanged() {
                TimelineBase.this.handleTimelineUpdate();
            }
        };
        recyclerListener = new RecyclerListener() {
            @Override
            public void onViewRecycled(ViewHolder holder) {
                if (dimmer != null) dimmer.unhighlight(holder.itemView);
            }
        };
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (dimmer != null && highlightFilter != null) {
                    final LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
                    final int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                    final int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                    final RecyclerViewGroupAdapter adapter = (RecyclerViewGroupAdapter) getAdapter();
                    if (firstVisibleItemPosition != -1 && lastVisibleItemPosition != -1 && adapter != null) {
                        int n = 0;
                        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; ++i, ++n) {
                            Object item = null;
                            if (i >= adapter.getHeaderCount()) {
                                item = getItemAtPosition(i - adapter.getHeaderCount());
                            }
                            if (item != null && highlightFilter.matches(item)) {
                                dimmer.highlight(getLayoutManager().findViewByPosition(i));
                            }
                        }
                    }
                }
                return true;
            }
        };
        this.initialize(context);
    }

    /**
     * Only stores the mode. App rows receive it once, when createFooterView inflates them, so rows
     * that already exist keep the mode they were created with.
     */
    public void initDataMode(final TimelineDataMode dataMode) {
        this.dataMode = dataMode;
    }

    public TimelineDataMode getDataMode() {
        return dataMode;
    }

    /**
     * The layout manager must be installed here, because the pre-draw listener, addHeaderView and
     * reportVisiblePosition all cast it to LinearLayoutManager. adsInjector stays null when ads
     * are unavailable, which is why ad calls check it first; the tracker is always created.
     */
    private void initialize(final Context context) {
        this.setLayoutManager(new LinearLayoutManager(context));
        timeFormatListener = new TimeFormatListener(context);
        // Any application-manager change rebinds the timeline; listening starts in onFinishInflate
        // and stops on REMOVE.
        applicationListener = new ManagerObserver(context) {
            @Override
            public void onManagerChanged(final ApplicationManager applicationManager) {
                handleTimelineUpdate();
            }
        };
        if (com.opera.max.ads.AdManager.isAvailable()) {
            adsInjector = new TimelineAds(this);
        }
        tracker = new TimelineTracker(this);
    }

    public void setIconsCache(final AppIconCache provider) {
        iconsCache.setCache(provider);
    }

    public Map getViewStateRegistry() {
        return viewStates;
    }

    /**
     * Android calls onFinishInflate after inflating the view from XML, and every external listener
     * is registered here, not in the constructors.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ConnectionMonitor.getInstance(this.getContext()).addListener(stateListener);
        LocaleUtils.getInstance().addListener(localeListener);
        AppIdTracker.getInstance().addListener(installListener);
        ApplicationManager.getInstance(this.getContext()).addListener(usageListener);
        ApplicationManager.getInstance(this.getContext()).addListener(interopListener);
        TimeManager.getInstance().addListener(timeFormatListener);
        applicationListener.startListening();
        AdManager.getInstance().addListener(adListener);
        // Each scroll step reports the group now at the top, so the index listener follows the
        // scroll.
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                reportVisiblePosition();
            }
        });
        TetheringManager.getInstance(this.getContext()).addListener(tetheringListener);
        ThirdPartyVpnManager.getInstance().addListener(vpnListener);
        VpnStateManager.getInstance(getContext()).addListener(vpnStateListener);
        VpnStateManager.getInstance(getContext()).addListener(vpnConnectionListener);
        ConnectivityMonitor.getInstance(getContext()).addListener(connectivityListener);
    }

    // Earliest of the two known start times, ignoring unset (non-positive) ones.
    protected long getTimelineOrigin() {
        // Example: a last change time of 0 and a start time of 500 give 500, two times of 300 and
        // 500 give 300, and when both are unset the result is the start time as returned.
        long n = 0;
        final long lastChangeTime = ConnectionMonitor.getInstance(this.getContext()).getLastChangeTime();
        final long startTime = StatsManager.getInstance(this.getContext()).getStartTime();
        if (lastChangeTime <= 0L || startTime <= 0L) {
            if (lastChangeTime > 0L) {
                n = lastChangeTime;
            } else {
                n = startTime;
            }
        } else {
            n = Math.min(lastChangeTime, startTime);
        }
        return n;
    }

    /**
     * SHOW and HIDE pass the new visibility to every group and to the tracker. SHOW also reloads
     * ads, so ad changes made while the view was hidden get picked up. REMOVE tears everything
     * down in turn: it unregisters each listener added in onFinishInflate, drops the pending
     * update, resets groups, and releases icons, highlighting, ads and the tracker.
     */
    public void onVisibilityEvent(final VisibilityAware.VisibilityState visibilityEvent) {
        switch (visibilityEvent) {
            case SHOW:
                visible = true;
                if (adsInjector != null) {
                    adsInjector.setPaused(true);
                }
                setGroupsVisible(true);
                tracker.setVisible(true);
                refreshAds();
                break;
            case HIDE:
                visible = false;
                if (adsInjector != null) {
                    adsInjector.setPaused(false);
                }
                setGroupsVisible(false);
                tracker.setVisible(false);
                break;
            case REMOVE:
                ConnectionMonitor.getInstance(this.getContext()).removeListener(stateListener);
                ApplicationManager.getInstance(this.getContext()).removeListener(interopListener);
                ApplicationManager.getInstance(this.getContext()).removeListener(usageListener);
                AppIdTracker.getInstance().removeListener(installListener);
                LocaleUtils.getInstance().removeListener(localeListener);
                TimeManager.getInstance().removeListener(timeFormatListener);
                applicationListener.stopListening();
                VpnStateManager.getInstance(getContext()).removeListener(vpnConnectionListener);
                VpnStateManager.getInstance(getContext()).removeListener(vpnStateListener);
                ThirdPartyVpnManager.getInstance().removeListener(vpnListener);
                TetheringManager.getInstance(getContext()).removeListener(tetheringListener);
                ConnectivityMonitor.getInstance(getContext()).removeListener(connectivityListener);
                AdManager.getInstance().removeListener(adListener);
                // The pending update is cancelled before the groups are reset, so no queued
                // refresh runs against groups being torn down.
                cancelPendingUpdate();
                resetGroups();
                iconsCache.release();
                disableHighlight();
                if (adsInjector != null) {
                    adsInjector.release();
                }
                tracker.release();
                break;
            default:
                break;
        }
    }

    /**
     * Order matters here. Old groups are reset and dropped, any queued update is cancelled, the
     * reported index is cleared, and a fresh adapter is set so its sections match the now-empty
     * list. Only then is group 0 requested. If getTimeSpan returns null for index 0, the timeline
     * stays empty.
     */
    public void setTimeSpan(final TimeSpan timeSpan, final TimeManager.TimeManagerListener timeSpanMode) {
        this.timeSpan = timeSpan;
        this.timeSpanMode = timeSpanMode;
        resetGroups();
        groups.clear();
        cancelPendingUpdate();
        lastReportedPosition = -1;
        this.setAdapter(new UpdatesAdapter());
        addGroup();
    }

    /**
     * Setting the same listener again does nothing. A different listener first has the old
     * adapter's cancel2 called before it is discarded, and passing null only removes the old one.
     */
    public void setListener(final TimelineItems.TimelineListener timelineListener) {
        if (listenerAdapter != null) {
            if (listenerAdapter.listener == timelineListener) {
                return;
            }
            listenerAdapter.cancel2();
            listenerAdapter = null;
        }
        if (timelineListener != null) {
            listenerAdapter = new ListenerAdapter(timelineListener);
        }
    }

    /**
     * A replaced index listener is first sent index 0 through notifyFirst; passing null removes
     * the current listener without adding a new one.
     */
    public void setViewListener(final ViewIndexListener viewIndexListener) {
        if (viewListenerAdapter != null) {
            if (viewListenerAdapter.listener == viewIndexListener) {
                return;
            }
            viewListenerAdapter.notifyFirst();
            viewListenerAdapter = null;
        }
        if (viewIndexListener != null) {
            viewListenerAdapter = new ViewListenerAdapter(viewIndexListener);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Returns null for any index outside the loaded groups; negative indices also trip the
     * assertion when assertions are enabled.
     */
    public TimeSpan getGroupTimeSpan(final int n) {
        assert n >= 0;
        TimeSpan timeSpan;
        if (n >= 0 && n < this.getGroupCount()) {
            timeSpan = this.getGroupData(n).getTimeSpan();
        } else {
            timeSpan = null;
        }
        return timeSpan;
    }

    /**
     * Counts groups, not rows, so a timeline whose groups are all empty is still not reported as
     * empty.
     */
    public boolean isTimelineEmpty() {
        final UpdatesAdapter updatesAdapter = getUpdatesAdapter();
        return updatesAdapter == null || updatesAdapter.getSectionCount() == 0;
    }

    private void setGroupsVisible(final boolean visible) {
        for (int i = 0; i < groups.size(); ++i) {
            ((GroupData) groups.get(i)).setVisible(visible);
        }
    }

    private void resetGroups() {
        for (int i = 0; i < groups.size(); ++i) {
            ((GroupData) groups.get(i)).reset();
        }
    }

    /**
     * The new group's index is the current list size. Example: with three groups loaded,
     * getTimeSpan(base, 3) decides whether a fourth exists, and null stops paging. The group's
     * visibility is set before loading so its first stats pass sees it, and only live spans
     * receive the time-span listener.
     */
    private void addGroup() {
        final int size = groups.size();
        final TimeSpan timeSpan = this.getTimeSpan(this.timeSpan, size);
        if (timeSpan != null) {
            final GroupData groupData = this.createGroupData(groups.size());
            groupData.setVisible(visible);
            groupData.loadTimeSpan(timeSpan, timeSpan.isLive() ? timeSpanMode : null);
            groups.add(groupData);
            // loadTimeSpan may already have refreshed the adapter; refreshing again here makes
            // sure the new section shows even when its stats did not change.
            this.handleTimelineUpdate();
        }
    }

    public GroupData getGroupData(final int n) {
        // The assertion is only checked when assertions are enabled; otherwise an out-of-range
        // index fails in List.get.
        assert n < groups.size();
        return (GroupData) groups.get(n);
    }

    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Sums the stored offsets of all groups before group n, then adds group n's count up to item
     * n2. Example: offsets [2, 1] with n=1, n2=4, and one ad among items 0 to 4 of group 1 gives 2
     * + 1 = 3. An n past the last group is clamped, and the result is then the sum of every
     * offset.
     */
    private int getFlatIndex(final int n, final int n2) {
        final int min = Math.min(n, groups.size());
        int n3 = 0;
        for (int i = 0; i < min; ++i) {
            n3 += ((GroupData) groups.get(i)).getOffset();
        }
        int n4;
        if (min >= 0 && min < groups.size()) {
            n4 = n3 + ((GroupData) groups.get(min)).countVisibleItems(n2);
        } else {
            n4 = n3;
        }
        return n4;
    }

    private void cancelPendingUpdate() {
        handler.removeCallbacks(updateRunnable);
    }

    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            TimelineBase.this.handleTimelineUpdate();
        }
    };

    /**
     * Every kind of change funnels through here. It rebuilds the adapter if none is set, otherwise
     * asks it to refresh, and then posts an update to the timeline listener.
     */
    protected void handleTimelineUpdate() {
        final UpdatesAdapter updatesAdapter = getUpdatesAdapter();
        if (updatesAdapter == null) {
            this.setAdapter(new UpdatesAdapter());
        } else {
            updatesAdapter.refreshContent();
        }
        if (listenerAdapter != null) {
            listenerAdapter.trigger();
        }
    }

    /**
     * Only sets the flag on each current group and redraws nothing; callers follow with
     * refreshAds, which rebinds when some group reports new ads.
     */
    protected void setForcedUpdate() {
        for (int i = 0; i < groups.size(); ++i) {
            ((GroupData) groups.get(i)).forceUpdate = true;
        }
    }

    public void refreshTimeline() {
        setForcedUpdate();
        refreshAds();
    }

    /**
     * Uses a non-short-circuit OR so every group's loadAds runs, even after an earlier group has
     * returned true. The adapter is refreshed and the pending flag cleared only when some group
     * reports a change.
     */
    private void refreshAds() {
        boolean b = false;
        for (int i = 0; i < groups.size(); ++i) {
            b |= ((GroupData) groups.get(i)).loadAds();
        }
        if (b) {
            adsPending = false;
            handleTimelineUpdate();
        }
    }

    /**
     * Same pattern as refreshAds: every group updates its stats, and there is one refresh if any
     * of them changed.
     */
    protected void refreshStats() {
        boolean b = false;
        for (int i = 0; i < groups.size(); ++i) {
            b |= ((GroupData) groups.get(i)).updateStats();
        }
        if (b) {
            handleTimelineUpdate();
        }
    }

    /**
     * Receives the index the new group will occupy in the list.
     */
    protected abstract GroupData createGroupData(final int p0);

    /**
     * The state comes from the header view type, so one header layout is created per state and
     * reused across groups.
     */
    protected abstract View getGroupHeaderView(final LayoutInflater p0, final ViewGroup p1, final GroupState p2);

    protected abstract void updateGroupHeaderView(final View p0, final int p1, final GroupData p2);

    /**
     * Receives the base span and a group index; returning null marks the end of the timeline and
     * stops paging.
     */
    protected abstract TimeSpan getTimeSpan(final TimeSpan p0, final int p1);

    public abstract TimelineResources.Period getFormat();

    public abstract TimelineResources.TimelineMode getMode();

    private UpdatesAdapter getUpdatesAdapter() {
        return (UpdatesAdapter) this.getAdapter();
    }

    /**
     * Inverse of getSectionViewType: codes 1, 2 and 3 map to FETCHING, HAS_DATA and
     * HAS_BACKGROUND_DATA_ONLY, and anything else maps to EMPTY.
     */
    private GroupState toGroupState(final int n) {
        GroupState groupState = null;
        switch (n) {
            case 1:
                groupState = GroupState.FETCHING;
                break;
            case 2:
                groupState = GroupState.HAS_DATA;
                break;
            case 3:
                groupState = GroupState.HAS_BACKGROUND_DATA_ONLY;
                break;
            default:
                groupState = GroupState.EMPTY;
                break;
        }
        return groupState;
    }

    protected void injectAds(final GroupData groupData) {
        if (adsInjector != null) {
            adsInjector.insertAds(groupData);
        }
    }

    /**
     * The base version always returns null, so updateTopState never reports a change unless a
     * subclass overrides this.
     */
    protected TimelineItems.TopState getTopState() {
        return null;
    }

    /**
     * Swaps in the new top state and returns true only when it is a different object from the
     * stored one.
     */
    protected boolean updateTopState() {
        final TimelineItems.TopState topState = this.topState;
        this.topState = getTopState();
        return this.topState != topState;
    }

    private void onTopStateChanged() {
        if (updateTopState()) {
            setForcedUpdate();
            refreshAds();
        }
    }

    /**
     * A null result makes bindChildView turn off clicking on the row, so recycled rows do not keep
     * an earlier listener active.
     */
    protected View.OnClickListener getItemOnClickListener(final TimelineItems.TimelineItem timelineItem, final GroupData groupData) {
        return null;
    }

    protected View.OnLongClickListener getItemOnLongClickListener(final TimelineItems.TimelineItem timelineItem, final GroupData groupData) {
        return null;
    }

    /**
     * Called for rows that bindChildView does not bind itself, such as app rows and small gaps.
     */
    protected void updateItemView(final TimelineItems.TimelineItem timelineItem, final int n, final int n2, final GroupData groupData, final View view, final int n3) {
    }

    protected TimelineItems.BackgroundUsage getAllBackgroundUsage(final List list, final Map map) {
        return null;
    }

    public void setViewScrolledListener(final ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    protected void onScrollChanged(final int n, final int n2, final int n3, final int n4) {
        super.onScrollChanged(n, n2, n3, n4);
        if (scrollListener != null) {
            scrollListener.onScrolled(n, n2);
        }
    }

    public void setHighlightEnabled(final Dimmer dimmer, final HighlightFilter highlightFilter) {
        this.dimmer = dimmer;
        this.highlightFilter = highlightFilter;
        this.setRecyclerListener(recyclerListener);
        this.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    public void disableHighlight() {
        dimmer = null;
        highlightFilter = null;
        this.setRecyclerListener(null);
        this.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
    }

    /**
     * Converts a data position into an adapter position by adding the header count. Example: with
     * 1 header, data position 3 scrolls to row 4.
     */
    public void scrollToDataPosition(final int position) {
        if (this.getUpdatesAdapter() != null) {
            this.scrollToPosition(this.getUpdatesAdapter().getHeaderCount() + position);
            reportVisiblePosition();
        }
    }

    public void scrollToTop() {
        final UpdatesAdapter updatesAdapter = getUpdatesAdapter();
        // Scrolling is skipped on an empty adapter, where position 0 would not exist.
        if (updatesAdapter != null && updatesAdapter.getItemCount() > 0) {
            this.scrollToPosition(0);
            reportVisiblePosition();
        }
    }

    /**
     * Reads the first visible position before inserting the new header at index 0, then scrolls to
     * that same position afterwards. When nothing is visible the scroll is skipped.
     */
    public void addHeaderView(final View view) {
        if (getUpdatesAdapter() != null) {
            final int k = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
            getUpdatesAdapter().addHeader(0, view);
            if (k != -1) {
                scrollToPosition(k);
            }
            reportVisiblePosition();
        }
    }

    public void removeHeaderView(final View view) {
        if (getUpdatesAdapter() != null) {
            getUpdatesAdapter().removeHeader(view);
        }
    }

    /**
     * Returns the adapter's own RecyclerView row count, whereas getItemCount below sums only the
     * timeline items of each section.
     */
    public int getCount() {
        return this.getUpdatesAdapter() == null ? 0 : getUpdatesAdapter().getItemCount();
    }

    public int getItemCount() {
        final UpdatesAdapter updatesAdapter = getUpdatesAdapter();
        return (updatesAdapter != null) ? updatesAdapter.itemCount() : 0;
    }

    /**
     * Takes a position with headers already subtracted. The section position decides whether the
     * result is the GroupData for a section header or the TimelineItem at that index within its
     * section.
     */
    public Object getItemAtPosition(final int n) {
        Object itemAt = null;
        final UpdatesAdapter updatesAdapter = getUpdatesAdapter();
        if (updatesAdapter != null) {
            final RecyclerViewGroupAdapter.SectionPosition position = updatesAdapter.getSectionPosition(n);
            if (position != null) {
                itemAt = (position.isHeader() ? updatesAdapter.getGroupAt(position.getSection()) : updatesAdapter.getItemAt(position.getSection(), position.getItemIndex()));
            }
        }
        return itemAt;
    }

    /**
     * Turns the first visible row into a group index. Rows inside the added headers, where
     * dataPosition is negative, count as group 0. Example: with 1 header and row 0 on top,
     * dataPosition is -1, so group 0 is reported. A message goes out only when the index changes.
     */
    private void reportVisiblePosition() {
        final UpdatesAdapter updatesAdapter = getUpdatesAdapter();
        if (updatesAdapter != null) {
            final int firstVisiblePosition = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
            if (firstVisiblePosition != -1) {
                final int dataPosition = firstVisiblePosition - updatesAdapter.getHeaderCount();
                final RecyclerViewGroupAdapter.SectionPosition position;
                if (dataPosition < 0) {
                    position = null;
                } else {
                    position = updatesAdapter.getSectionPosition(dataPosition);
                }
                int group;
                if (position != null) {
                    group = position.getSection();
                } else {
                    group = 0;
                }
                if (group >= 0 && group != lastReportedPosition) {
                    lastReportedPosition = group;
                    if (viewListenerAdapter != null) {
                        viewListenerAdapter.sendMessage(0, group, 0, null);
                    }
                }
            }
        }
    }

    /**
     * Example: WiFi data, a non-daily period and app-specific mode give "WIFI_MONTHLY_APP". Any
     * period other than DAILY is written as MONTHLY.
     */
    public String getGaModeString() {
        final StringBuilder sb = new StringBuilder();
        sb.append((getDataMode() == TimelineDataMode.Mobile) ? "MOBILE" : "WIFI");
        sb.append("_").append((getFormat() == TimelineResources.Period.DAILY) ? "DAILY" : "MONTHLY");
        if (getMode() == TimelineResources.TimelineMode.APP_SPECIFIC) {
            sb.append("_APP");
        }
        return sb.toString();
    }

    /**
     * Wraps the timeline listener so that trigger posts the call through HandlerTask and onUpdate
     * runs from execute instead of inside the caller's stack.
     */
    public class ListenerAdapter extends HandlerTask {
        private final TimelineItems.TimelineListener listener;

        public ListenerAdapter(final TimelineItems.TimelineListener listener) {
            this.listener = listener;
        }

        @Override
        protected void execute() {
            listener.onUpdate();
        }

        public void trigger() {
            post2();
        }
    }

    public interface ScrollListener {
        void onScrolled(int n, int n2);
    }

    public interface ViewIndexListener {
        void onIndexChanged(int n);
    }

    /**
     * Delivers index changes through MessageHandler; only what code 0 is handled, with arg1
     * carrying the group index.
     */
    public class ViewListenerAdapter extends MessageHandler {
        private final ViewIndexListener listener;

        public ViewListenerAdapter(final ViewIndexListener listener) {
            this.listener = listener;
        }

        @Override
        protected boolean onMessage(final int n, final int n2, final int n3, final Object o) {
            boolean b = true;
            switch (n) {
                case 0:
                    listener.onIndexChanged(n2);
                    break;
                default:
                    b = false;
                    // Any other code is reported as unhandled and trips the assertion when
                    // assertions are enabled.
                    assert false;
                    break;
            }
            return b;
        }

        /**
         * Reports index 0 to the listener being replaced.
         */
        public void notifyFirst() {
            this.sendMessage(0, 0, 0, null);
        }
    }

    /**
     * One timeline section. Subclasses fill items, set state and the ad offset, and decide which
     * reloads count as changes. The outer view reads the item list, state and offset when binding
     * rows and counting ads.
     */
    public abstract class GroupData {
        protected final int index;
        protected List items;
        protected GroupState state;
        private int offset;
        protected boolean forceUpdate;
        protected TimeSpan timeSpan;
        protected TimeManager.TimeManagerListener timeSpanMode;
        protected boolean visible;

        /**
         * Starts in EMPTY with items null; getItemCount and countVisibleItems treat null items as
         * zero.
         */
        protected GroupData(final int index) {
            state = GroupState.EMPTY;
            this.index = index;
        }

        /**
         * The state goes to FETCHING before the first stats pass, so the header shows fetching
         * until updateStats sets another state.
         */
        public void loadTimeSpan(final TimeSpan timeSpan, final TimeManager.TimeManagerListener timeSpanMode) {
            state = GroupState.FETCHING;
            this.timeSpan = timeSpan;
            this.timeSpanMode = timeSpanMode;
            if (updateStats()) {
                handleTimelineUpdate();
            }
        }

        public TimeSpan getTimeSpan() {
            return timeSpan;
        }

        public TimelineItems.TimelineItem getItem(final int n) {
            // Needs a non-null item list; getItemCount reports 0 for a null list, but this method
            // would fail on one.
            assert n < items.size();
            return (TimelineItems.TimelineItem) items.get(n);
        }

        public GroupState getState() {
            return state;
        }

        public int getIndex() {
            return index;
        }

        public boolean isTopGroup() {
            return index == 0;
        }

        public int getItemCount() {
            int size;
            if (items == null) {
                size = 0;
            } else {
                size = items.size();
            }
            return size;
        }

        public List getItems() {
            return items;
        }

        /**
         * True both when no span has been loaded and when the span is still live.
         */
        protected boolean hasNoData() {
            return timeSpan == null || timeSpan.isLive();
        }

        public int getOffset() {
            return offset;
        }

        /**
         * Negative values are ignored and the previous offset is kept.
         */
        public void setOffset(final int offset) {
            if (offset >= 0) {
                this.offset = offset;
            }
        }

        // Number of ad items up to and including position n; the stored offset when n reaches the end.
        public int countVisibleItems(final int n) {
            // Example: five items with ads at indices 1 and 3 give 1 for n=2, while n=4 reaches
            // the end and returns the offset. A negative n or a null list gives 0.
            int n2 = 0;
            if (items != null && n >= 0) {
                if (n + 1 >= items.size()) {
                    n2 = offset;
                } else {
                    for (int i = 0; i <= n; ++i) {
                        if (((TimelineItems.TimelineItem) items.get(i)).isAd()) {
                            ++n2;
                        }
                    }
                }
            }
            return n2;
        }

        public abstract void reset();

        public abstract void setVisible(final boolean visible);

        /**
         * The return value is read as "changed": callers refresh the adapter only on true.
         */
        public abstract boolean updateStats();

        /**
         * Returns whether the group's ads changed; refreshAds refreshes the adapter only when some
         * group returns true.
         */
        protected abstract boolean loadAds();
    }

    public interface HighlightFilter {
        boolean matches(Object p0);
    }

    /**
     * Sections are the outer groups in list order, and paging to the end of the list calls
     * addGroup.
     */
    private class UpdatesAdapter extends RecyclerViewGroupAdapter {
        private final LayoutInflater inflater;

        public UpdatesAdapter() {
            // The string key is the value of Context.LAYOUT_INFLATER_SERVICE.
            this.inflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
        }

        @Override
        public int getHeaderTypeCount() {
            // Matches the four header codes 0 to 3 produced by getSectionViewType.
            return 4;
        }

        /**
         * Each code returned here must match a layout in createFooterView. A gap uses the last-gap
         * layout (3) when it is the group's final row or sits just before the background-usage
         * row. Example: in a five-item group whose item 4 is ALL_BACKGROUND_USAGE, the gap at item
         * 3 gets code 3.
         */
        @Override
        public int getChildViewType(final int n, final int n2) {
            final TimelineItems.TimelineItem timelineItem = (TimelineItems.TimelineItem) this.getItemAt(n, n2);
            int n3 = 0;
            switch (timelineItem.getType()) {
                case GAP:
                    if (this.isLastInGroup(n, n2) || this.isBeforeBackgroundUsage(n, n2)) {
                        n3 = 3;
                    } else if (timelineItem.isLarge()) {
                        n3 = 2;
                    } else {
                        n3 = 1;
                    }
                    break;
                case APP_INSTALLATION:
                    n3 = 5;
                    break;
                case ALL_BACKGROUND_USAGE:
                    n3 = 8;
                    break;
                case STATE_CHANGE:
                    n3 = 4;
                    break;
                case TOP_STATE:
                    n3 = 9;
                    break;
                case AVG_SAVINGS:
                    n3 = 10;
                    break;
                case SAVINGS_MILESTONE:
                    if (((TimelineItems.SavingsMilestoneItem) timelineItem).getMilestone().isRateUs()) {
                        n3 = 6;
                    } else {
                        n3 = 7;
                    }
                    break;
                case CO_BRANDING:
                    n3 = 11;
                    break;
                case ADS:
                    n3 = 12;
                    break;
                default:
                    // Any other item type falls through to code 0, the app-row layout.
                    assert timelineItem.isValid();
                    n3 = 0;
            }
            return n3;
        }

        @Override
        public int getSectionViewType(final int n) {
            final GroupData groupData = (GroupData) this.getGroupAt(n);
            int n3;
            switch (groupData.getState()) {
                case FETCHING:
                    n3 = 1;
                    break;
                case HAS_DATA:
                    n3 = 2;
                    break;
                case HAS_BACKGROUND_DATA_ONLY:
                    n3 = 3;
                    break;
                default:
                    n3 = 0;
                    break;
            }
            return n3;
        }

        @Override
        public View createHeaderView(final ViewGroup viewGroup, final int viewType) {
            return getGroupHeaderView(this.inflater, viewGroup, toGroupState(viewType));
        }

        /**
         * Builds item rows, not footers, keyed by the codes from getChildViewType. Both milestone
         * codes 6 and 7 build the same view class and give it a reference to this timeline.
         */
        @Override
        public View createFooterView(final ViewGroup viewGroup, final int viewType) {
            View view = null;
            switch (viewType) {
                case 1:
                    view = this.inflater.inflate(R.layout.v2_timeline_item_small_gap, viewGroup, false);
                    break;
                case 2:
                    view = this.inflater.inflate(R.layout.v2_timeline_item_large_gap, viewGroup, false);
                    break;
                case 3:
                    view = this.inflater.inflate(R.layout.v2_timeline_item_last_gap, viewGroup, false);
                    break;
                case 5:
                    view = this.inflater.inflate(R.layout.v2_timeline_item_max_installed, viewGroup, false);
                    break;
                case 4:
                    view = this.inflater.inflate(R.layout.v2_timeline_item_state_change, viewGroup, false);
                    break;
                case 6:
                    view = this.inflater.inflate(R.layout.v2_timeline_item_rate_us, viewGroup, false);
                    ((TimelineItemSavingsMilestone) view).setTimeline(TimelineBase.this);
                    break;
                case 7:
                    view = this.inflater.inflate(R.layout.v2_timeline_item_share, viewGroup, false);
                    ((TimelineItemSavingsMilestone) view).setTimeline(TimelineBase.this);
                    break;
                case 8:
                    view = this.inflater.inflate(R.layout.v2_timeline_item_all_background_usage, viewGroup, false);
                    break;
                case 9:
                    view = this.inflater.inflate(R.layout.v2_timeline_item_top_state, viewGroup, false);
                    break;
                case 10:
                    view = this.inflater.inflate(R.layout.v2_timeline_item_avg_savings, viewGroup, false);
                    break;
                case 11:
                    view = this.inflater.inflate(R.layout.v2_timeline_item_co_branding_state_change, viewGroup, false);
                    break;
                case 12:
                    view = this.inflater.inflate(R.layout.v2_timeline_item_ads, viewGroup, false);
                    break;
                default:
                    assert viewType == 0;
                    view = this.inflater.inflate(R.layout.v2_timeline_item_app, viewGroup, false);
                    ((TimelineItemApp) view).initDataMode(TimelineBase.this.getDataMode());
                    break;
            }
            return view;
        }

        @Override
        public void bindSectionHeader(final int n, final View view, final int n2) {
            // Headers are never clickable, whatever a recycled view had set before.
            final GroupData groupData = getGroupData(n);
            view.setClickable(false);
            updateGroupHeaderView(view, n, groupData);
        }

        @Override
        public void bindChildView(final int position, final int n, final View view, final int n2) {
            final TimelineItems.TimelineItem timelineItem = (TimelineItems.TimelineItem) this.getItemAt(position, n);
            int n3;
            // Marks gaps that use the last-gap layout. A large gap that is last is bound with a
            // different view class, so it must not reach the TimelineItemGapLarge cast below.
            if (!this.isLastInGroup(position, n) && !this.isBeforeBackgroundUsage(position, n)) {
                n3 = 0;
            } else {
                n3 = 1;
            }
            final GroupData groupData = getGroupData(position);
            final View.OnClickListener itemOnClickListener = getItemOnClickListener(timelineItem, groupData);
            // Views are recycled, so when no listener is supplied, clicking is switched off
            // instead of keeping whatever the view had before.
            if (itemOnClickListener != null) {
                view.setOnClickListener(itemOnClickListener);
            } else if (view.isClickable()) {
                view.setClickable(false);
            }
            final View.OnLongClickListener itemOnLongClickListener = getItemOnLongClickListener(timelineItem, groupData);
            if (itemOnLongClickListener != null) {
                view.setOnLongClickListener(itemOnLongClickListener);
            } else if (view.isLongClickable()) {
                view.setLongClickable(false);
            }
            if (timelineItem.isLarge() && n3 == 0) {
                ((TimelineItemGapLarge) view).setDuration(timelineItem.getDuration());
            } else if (timelineItem.isCoBranding()) {
                final TimelineItemCoBrandingStateChange coBrandingStateChange = (TimelineItemCoBrandingStateChange) view;
                final TimelineItems.CoBrandingItem coBranding = (TimelineItems.CoBrandingItem) timelineItem;
                // The two flags mark the first row (n == 0) and the last row (n + 1 reaching the
                // group's item count), used by these views for drawing.
                coBrandingStateChange.update(coBranding, n == 0, n + 1 >= groupData.getItemCount());
            } else if (timelineItem.isStateChange()) {
                final TimelineItemStateChange stateChange = (TimelineItemStateChange) view;
                final TimelineItems.StateChangeItem stateChangeItem = (TimelineItems.StateChangeItem) timelineItem;
                stateChange.update(stateChangeItem, n == 0, n + 1 >= groupData.getItemCount());
            } else if (timelineItem.isMaxInstalled()) {
                ((TimelineItemMaxInstalled) view).update(timelineItem.getApp(), getFormat(), n == 0);
            } else if (timelineItem.isAvgSavings()) {
                ((TimelineItemAvgSavings) view).update((TimelineItems.AvgSavingsItem) timelineItem, n == 0);
            } else if (timelineItem.isTopState()) {
                final TimelineItems.TopStateItem topStateItem = (TimelineItems.TopStateItem) timelineItem;
                final TimelineItemTopState timelineItemTopState = (TimelineItemTopState) view;
                // Only NO_CONNECTION sets content; for every other state the view keeps whatever
                // it showed before.
                switch (topStateItem.getState()) {
                    case NO_CONNECTION:
                        timelineItemTopState.setContent(R.drawable.v2_icon_no_connection_bigger, R.string.v2_timeline_item_no_connection);
                        break;
                    default:
                        break;
                }
            } else if (timelineItem.isSavingsMilestone()) {
                final TimelineItems.SavingsMilestoneItem savingsMilestoneItem = (TimelineItems.SavingsMilestoneItem) timelineItem;
                final TimelineItemSavingsMilestone savingsMilestone = (TimelineItemSavingsMilestone) view;
                boolean isLast;
                if (n + 1 >= groupData.getItemCount()) {
                    isLast = true;
                } else {
                    isLast = false;
                }
                savingsMilestone.update(savingsMilestoneItem.getSavings(), savingsMilestoneItem.getBytes(), n == 0, isLast);
            } else if (timelineItem.isAd()) {
                // The flat index, meaning ads before this one across all groups plus ads up to
                // here in this group, is reported as the card number when the ad is actually
                // shown.
                final int flatIndex = getFlatIndex(position, n);
                final TimelineItems.AdItem adItem = (TimelineItems.AdItem) timelineItem;
                ((TimelineItemAds) view).update(adItem);
                // Analytics are sent only when tryShowAd returns true for this ad and section.
                if (adsInjector.tryShowAd(adItem.getAd(), position)) {
                    final Map progressParams = com.opera.max.ads.AdManager.buildProgressParams(adItem.getAd(), flatIndex);
                    progressParams.put(AnalyticsTracker.CustomDimension.MODE, getGaModeString());
                    final Map metrics = new HashMap();
                    metrics.put(AnalyticsTracker.CustomMetric.CARD_NUMBER, (float) flatIndex);
                    AnalyticsTracker.trackUiEventWithMaps(getContext(), AnalyticsTracker.AnalyticsEvent.TIMELINE_AD_DISPLAYED, progressParams, metrics);
                }
            } else {
                updateItemView(timelineItem, position, n, groupData, view, n2);
            }
        }

        private boolean isLastInGroup(final int n, final int n2) {
            // True when n2 is the final row of section n; the bound check keeps stale indices from
            // reaching getGroupData.
            return n < this.getSectionCount() && n2 + 1 == this.getSectionItemCount(n);
        }

        private boolean isBeforeBackgroundUsage(final int n, final int n2) {
            // True when n2 is the next-to-last row and the last row has code 8, background usage.
            // Example: with 6 items and n2=4, item 5's type is checked.
            return n < this.getSectionCount() && n2 + 2 == this.getSectionItemCount(n) && this.getChildViewType(n, n2 + 2 - 1) == 8;
        }

        @Override
        public void onLoadMore() {
            addGroup();
        }

        public void refreshContent() {
            refresh();
        }

        @Override
        public int getSectionCount() {
            return getGroupCount();
        }

        /**
         * Sums items across every section, leaving out section headers.
         */
        public int itemCount() {
            int count = 0;
            for (int i = 0; i < getSectionCount(); ++i) {
                count += getSectionItemCount(i);
            }
            return count;
        }

        @Override
        public int getSectionItemCount(final int n) {
            return getGroupData(n).getItemCount();
        }

        public Object getGroupAt(final int n) {
            return TimelineBase.this.getGroupData(n);
        }

        public Object getItemAt(final int n, final int n2) {
            return getGroupData(n).getItem(n2);
        }
    }

    /**
     * Caches the 24-hour setting and rebinds only on a time-format event whose setting really
     * differs from the cached one; since there are only two values, flipping the cache keeps it in
     * step.
     */
    private class TimeFormatListener implements TimeManager.Listener {
        private boolean is24Hour;

        public TimeFormatListener(final Context context) {
            is24Hour = DateFormat.is24HourFormat(context);
        }

        @Override
        public void onTimeChanged(final int n) {
            if (n == TimeManager.TYPE_TIME_FORMAT && is24Hour != DateFormat.is24HourFormat(TimelineBase.this.getContext())) {
                is24Hour = !is24Hour;
                handleTimelineUpdate();
            }
        }
    }
}
