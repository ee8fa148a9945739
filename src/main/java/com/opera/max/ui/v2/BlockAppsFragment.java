/*
 * Shows the device's apps split into an unblocked list and a blocked list for one kind of
 * blocking, with per-app data usage or savings beside each entry. onCreate reads the saved sort
 * order and builds a traffic monitor whose filter depends on that sort. Monitor updates rebuild
 * the usage map keyed by uid; the comparators read that map, and refreshAppLists re-splits the
 * apps. Four nested fragments, for Wi-Fi, mobile, savings and background, supply the preference,
 * filter, header and the block, unblock and is-blocked operations. The background fragment adds an
 * alert card, a hint card and animated blocking driven by the launching Intent or activity extras.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.opera.max.R;
import com.opera.max.ui.menu.SmartMenu;
import com.opera.max.ui.menu.SmartMenu.ItemSelectedListener;
import com.opera.max.ui.v2.AppBoxManager.AppBoxSlot;
import com.opera.max.ui.v2.BlockAppsListHeader.OnHeaderActionListener;
import com.opera.max.ui.v2.BlockAppsLists.BlockAppsListener;
import com.opera.max.ui.v2.BlockAppsLists.ItemStyle;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.AnalyticsTracker.AnalyticsEvent;
import com.opera.max.util.AnalyticsTracker.CustomDimension;
import com.opera.max.util.BitFlags;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.MainHandler;
import com.opera.max.util.ShareHelper;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ApplicationManager.AppInfo;
import com.opera.max.web.BackgroundUsageMonitor;
import com.opera.max.web.BlockedAppsManager;
import com.opera.max.web.ManagerObserver;
import com.opera.max.web.StatsManager;
import com.opera.max.web.TimeManager;
import com.opera.max.web.WebUsageMonitors;
import com.opera.max.web.WebUsageMonitors.AppState;
import com.opera.max.web.WebUsageMonitors.AppTrafficMonitor;
import com.opera.max.web.WebUsageMonitors.Monitor;
import com.opera.max.web.WebUsageMonitors.MonitorHandler;
import com.opera.max.web.WebUsageMonitors.TrafficFilter;
import com.opera.max.web.WebUsageMonitors.UidUsage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for the four blocking screens. Subclasses must provide the preference that stores the
 * sort, the default sort, the traffic filter and the three blocking operations. The base class
 * also handles the sort menu, the block-all and unblock-all actions, and the monitor lifecycle.
 */
public abstract class BlockAppsFragment extends Fragment
        implements ItemSelectedListener, OnHeaderActionListener, BlockAppsListener {
    /**
     * Only set between onCreateView and onDestroyView. Callbacks that can arrive later, such as
     * monitor updates, the app observer and delayed runnables, check it for null before touching
     * the UI.
     */
    protected BlockAppsLists blockAppsLists;
    private ApplicationManager applicationManager;
    /**
     * Factory for the traffic monitor; reloadDataSource needs it, so onCreate must assign it
     * first.
     */
    private StatsManager usageFactory;
    /**
     * Replaced whenever reloadDataSource runs and closed and nulled in onDestroy, so onStart and
     * onStop rely on onCreate having created it.
     */
    private AppTrafficMonitor appsDataSource;
    private ManagerObserver appsChangeListener;
    private AppIconCache appIconsCache;
    /**
     * Tracks whether the fragment is between onStart and onStop, so a monitor rebuilt at any time
     * starts with the matching active state.
     */
    private boolean started;

    /**
     * Holds a menu item id rather than a SortOrder ordinal; SortOrder converts between the two
     * when reading and writing the preference.
     */
    protected int sortId = R.id.v2_sort_total_usage;
    private ImageView sortIcon;
    protected SmartMenu sortMenu;

    /**
     * Filled only by refreshUsageMap from the latest monitor snapshot and cleared before each
     * refill, so uids absent from the newest snapshot read as having no usage.
     */
    protected final SparseArray<UidUsage> usageById = new SparseArray<>();

    /**
     * Returns -1 for a uid with no entry, so an app without data ranks below an app with 0 bytes
     * in the descending comparators. For example, -1 versus 0 gives 1, which puts the app without
     * data after the other one.
     */
    protected long getTotalUsage(int uid) {
        UidUsage usage = usageById.get(uid);
        return usage == null ? -1L : usage.getUsedBytes();
    }

    /**
     * Same convention as getTotalUsage: -1 means the snapshot holds no entry for the uid.
     */
    protected long getSavings(int uid) {
        UidUsage usage = usageById.get(uid);
        return usage == null ? -1L : usage.getSavedBytes();
    }

    /**
     * Orders apps by used bytes from high to low, then by name ignoring case, then by uid through
     * BitFlags.compare, so distinct apps never compare equal. For example, A with 500 bytes and B
     * with 2000 bytes gives 500 < 2000, so the result is 1 and B comes first.
     */
    protected final Comparator<Object> totalUsageComparator = new Comparator<Object>() {
        @Override
        public int compare(Object lhsObj, Object rhsObj) {
            return compareApps((AppInfo) lhsObj, (AppInfo) rhsObj);
        }

        public int compareApps(AppInfo lhs, AppInfo rhs) {
            int result;
            long lhsTotalUsage = getTotalUsage(lhs.getUid());
            long rhsTotalUsage = getTotalUsage(rhs.getUid());

            // Returns 1 when lhs uses less, which gives descending order; the values are not
            // subtracted, so huge byte counts cannot overflow an int.
            if (lhsTotalUsage != rhsTotalUsage) {
                result = (lhsTotalUsage < rhsTotalUsage) ? 1 : -1;
            } else {
                // The name comparison result is kept unless it is 0, and only then does the uid
                // break the tie.
                if (0 == (result = lhs.getName().compareToIgnoreCase(rhs.getName()))) {
                    result = BitFlags.compare((long)lhs.getUid(), (long)rhs.getUid());
                }
            }

            return result;
        }
    };

    /**
     * Like the usage comparator but ranks by saved bytes from high to low. An app with no entry
     * (-1) sorts after one with 0 saved bytes, and ties fall back to name and then uid.
     */
    protected final Comparator<Object> savingsComparator = new Comparator<Object>() {
        @Override
        public int compare(Object lhsObj, Object rhsObj) {
            return compareApps((AppInfo) lhsObj, (AppInfo) rhsObj);
        }

        public int compareApps(AppInfo lhs, AppInfo rhs) {
            int result;
            long lhsSavings = getSavings(lhs.getUid());
            long rhsSavings = getSavings(rhs.getUid());

            // A savings difference decides the order first; 1 when lhs saved less puts the bigger
            // saver first.
            if (lhsSavings != rhsSavings) {
                result = (lhsSavings < rhsSavings) ? 1 : -1;
            } else {
                if (0 == (result = lhs.getName().compareToIgnoreCase(rhs.getName()))) {
                    result = BitFlags.compare((long)lhs.getUid(), (long)rhs.getUid());
                }
            }

            return result;
        }
    };

    /**
     * Orders by name ignoring case and breaks equal names by uid, so two apps with the same label
     * still get a fixed order.
     */
    protected final Comparator<Object> alphabeticalComparator = new Comparator<Object>() {
        @Override
        public int compare(Object lhsObj, Object rhsObj) {
            return compareApps((AppInfo) lhsObj, (AppInfo) rhsObj);
        }

        public int compareApps(AppInfo lhs, AppInfo rhs) {
            int result = lhs.getName().compareToIgnoreCase(rhs.getName());
            if (result == 0) {
                result = BitFlags.compare((long)lhs.getUid(), (long)rhs.getUid());
            }
            return result;
        }
    };

    /**
     * The managers are fetched before reloadDataSource because it uses usageFactory. sortId is
     * resolved before it as well, because getUsageType reads sortId to pick the monitor filter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();
        applicationManager = ApplicationManager.getInstance(context);
        usageFactory = StatsManager.getInstance(context);
        appIconsCache = new AppIconCache(context, 48);

        // The preference stores a SortOrder ordinal; an ordinal outside the enum falls back to the
        // subclass's default sort id.
        BoostSettings.LongPref boostSettings = getBlockingSetting(getActivity());
        sortId = SortOrder.resolveSortId((int)boostSettings.get(), getDefaultSortId());

        // At this point started is still false and blockAppsLists is null, so the new monitor
        // stays inactive and the usage refresh is skipped until onStart.
        reloadDataSource();
        // Without this call the fragment's onCreateOptionsMenu would never run, so neither the
        // sort menu nor the block-all and unblock-all items would appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Builds the list view and wires it to the icon cache, this fragment as listener, and the
        // comparator for the current sort.
        View root = inflater.inflate(R.layout.v2_fragment_block_apps, container, false);
        blockAppsLists = (BlockAppsLists) root.findViewById(R.id.v2_block_apps);
        blockAppsLists.setAppIconsCache(appIconsCache);
        blockAppsLists.setBlockAppsListener(this);
        // The comparator is typed on Object, so it is passed through a raw Comparator cast.
        blockAppsLists.setAppsOrder((Comparator) getComparator());

        // Re-splits the lists whenever ApplicationManager reports a change, for example an install
        // or a change in blocked state. It is stopped and dropped in onDestroyView.
        appsChangeListener = new ManagerObserver(getActivity()) {
            @Override
            public void onManagerChanged(ApplicationManager appMgr) {
                refreshAppLists();
            }
        };

        appsChangeListener.startListening();

        // Fills the lists right away; until the first snapshot arrives every app reads as -1, so
        // the usage and savings sorts fall back to name order.
        refreshAppLists();

        return root;
    }

    /**
     * Does nothing without a view. Otherwise it takes the apps returned by getApps(3), filters
     * them with shouldListApp and sorts each into the blocked or unblocked list by isAppBlocked.
     * Passing true for both lists is harmless: the extra rule in shouldListApp only hides apps
     * that are not blocked, so no blocked app is lost.
     */
    protected void refreshAppLists() {
        if (blockAppsLists != null) {
            Set<AppInfo> apps = applicationManager.getApps(3);
            ArrayList<AppInfo> unblockedApps = new ArrayList<>();
            ArrayList<AppInfo> blockedApps = new ArrayList<>();

            for (AppInfo app : apps) {
                if (shouldListApp(app, true)) {
                    if (isAppBlocked(app)) {
                        blockedApps.add(app);
                    } else {
                        unblockedApps.add(app);
                    }
                }
            }

            blockAppsLists.setUnblockedApps(unblockedApps);
            blockAppsLists.setBlockedApps(blockedApps);
        }
    }

    /**
     * An app must be listable and not excluded. For the unblocked list, a system app that is
     * inactive, has no usage (0 or the -1 default) and is not blocked is also hidden; passing
     * false skips that extra check.
     */
    protected boolean shouldListApp(AppInfo app, boolean unblockedList) {
        if (app.isListable() && !app.isExcluded()) {
            if (unblockedList) {
                // Inactive system apps without usage are only shown once blocked
                if (app.isSystemApp() && app.isInactive() && getTotalUsage(app.getUid()) <= 0
                        && !isAppBlocked(app)) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Subclasses return the preference that stores this screen's sort order as a SortOrder
     * ordinal.
     */
    protected abstract BoostSettings.LongPref getBlockingSetting(Context context);

    /**
     * Adds the menu only when hosted by MainActivity and its drawer is closed. The sort menu is
     * created once per fragment and reused, so its removed items and listener persist across menu
     * rebuilds. Subclasses call this first and then remove further sort options.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            if (((MainActivity)activity).isDrawerOpen()) {
                return;
            }

            inflater.inflate(R.menu.v2_menu_block_apps, menu);

            View sortByView = menu.findItem(R.id.v2_sort_by).getActionView();

            if (sortMenu == null) {
                sortMenu = (SmartMenu)getActivity().getLayoutInflater()
                        .inflate(R.layout.v2_smart_menu_sort, null);

                // The wasted-data sort is removed for every screen; subclasses remove more items
                // after this.
                sortMenu.removeItem(R.id.v2_sort_wasted_data);
                sortMenu.setItemSelectedListener(this);
            }

            // The action view can be missing, in which case the sort icon is left unset and the
            // menu is not anchored.
            if (sortByView != null) {
                sortIcon = (ImageView) sortByView.findViewById(R.id.v2_smart_menu_action_view_icon);
                updateSortIcon();
                sortMenu.attachToAnchorView(sortByView);
            }

            // Marks the current sort as checked each time the menu is rebuilt, since sortId may
            // have changed since the last build.
            sortMenu.setChecked(sortId, true);
        }
    }

    /**
     * Handles the block-all and unblock-all items and passes every other item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.v2_block_all:
                blockAllApps();
                result = true;
                break;

            case R.id.v2_unblock_all:
                unblockAllApps();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Background and foreground sorts reuse the total-usage comparator. Their numbers differ
     * instead through the monitor filter chosen by getUsageType, so the same comparator ranks
     * whatever bytes that filter counted. Alphabetical and any unknown id sort by name.
     */
    protected Comparator<Object> getComparator() {
        Comparator<Object> result;
        switch (sortId) {
            case R.id.v2_sort_total_usage:
            case R.id.v2_sort_background_usage:
            case R.id.v2_sort_foreground_usage:
                result = totalUsageComparator;
                break;

            case R.id.v2_sort_savings:
                result = savingsComparator;
                break;

            default:
                result = alphabeticalComparator;
        }

        return result;
    }

    /**
     * Maps the sort to the traffic state the monitor should count; every sort other than
     * background and foreground counts any state.
     */
    private WebUsageMonitors.AppState getUsageType() {
        WebUsageMonitors.AppState result;
        switch (sortId) {
            case R.id.v2_sort_background_usage:
                result = WebUsageMonitors.AppState.BACKGROUND;
                break;
            case R.id.v2_sort_foreground_usage:
                result = WebUsageMonitors.AppState.FOREGROUND;
                break;
            default:
                result = WebUsageMonitors.AppState.ANY;
        }

        return result;
    }

    /**
     * Switching the sort may need a new monitor, a new comparator, or both. Switching from total
     * to background changes the state from ANY to BACKGROUND, so the monitor is rebuilt while the
     * comparator stays the same object. Switching from total to savings keeps ANY but swaps the
     * comparator. Selecting the current sort again does nothing.
     */
    @Override
    public void onSmartItemSelected(int menuItemId) {
        switch (menuItemId) {
            case R.id.v2_sort_total_usage:
            case R.id.v2_sort_lexicographically:
            case R.id.v2_sort_background_usage:
            case R.id.v2_sort_foreground_usage:
            case R.id.v2_sort_savings:
                if (sortId != menuItemId) {
                    // Set new sort value
                    WebUsageMonitors.AppState oldUsageType = getUsageType();
                    Comparator oldComparator = getComparator();
                    sortId = menuItemId;

                    if (oldUsageType != getUsageType()) {
                        // A rebuilt monitor triggers refreshUsageMap, which re-splits the lists
                        // with the new numbers once the monitor is active and started.
                        reloadDataSource();
                    }

                    // Compared by identity, which works because the comparators are final fields
                    // and getComparator returns one of them.
                    if (oldComparator != getComparator()) {
                        blockAppsLists.setAppsOrder((Comparator) getComparator());
                    }

                    // Save new value to preferences
                    BoostSettings.LongPref boostSettings = getBlockingSetting(getActivity());
                    // Stored as an ordinal; an id SortOrder does not know is saved as TOTAL_USAGE.
                    boostSettings.set(SortOrder.toOrdinal(sortId, SortOrder.TOTAL_USAGE));
                    updateSortIcon();
                }
                break;
        }
    }

    /**
     * No preparation is needed before the sort menu opens.
     */
    @Override
    public void onPrepareSmartMenu() {
        // Ignore
    }

    /**
     * Shows the icon of the current sort on the menu's action view; an id not listed here leaves
     * the icon as it was.
     */
    private void updateSortIcon() {
        if (sortIcon != null) {
            switch (sortId) {
                case R.id.v2_sort_total_usage:
                    sortIcon.setImageResource(R.drawable.v2_sort_total_usage_white_24);
                    break;

                case R.id.v2_sort_background_usage:
                    sortIcon.setImageResource(R.drawable.v2_sort_background_usage_white_24);
                    break;

                case R.id.v2_sort_foreground_usage:
                    sortIcon.setImageResource(R.drawable.v2_sort_foreground_usage_white_24);
                    break;

                case R.id.v2_sort_savings:
                    sortIcon.setImageResource(R.drawable.ic_leaf_white_24x24);
                    break;

                case R.id.v2_sort_lexicographically:
                    sortIcon.setImageResource(R.drawable.v2_sort_alphabetical_white_24);
                    break;
            }
        }
    }

    /**
     * Applies this screen's kind of blocking to one app.
     */
    protected abstract void blockApp(AppInfo app);

    /**
     * Removes this screen's kind of blocking from one app.
     */
    protected abstract void unblockApp(AppInfo app);

    /**
     * Decides which list an app belongs to in refreshAppLists and feeds the hidden-app rule in
     * shouldListApp.
     */
    protected abstract boolean isAppBlocked(AppInfo app);

    /**
     * Uses shouldListApp with false, so inactive system apps without usage that are hidden from
     * the unblocked list are blocked too, and then appear in the blocked list.
     */
    private void blockAllApps() {
        Set<AppInfo> apps = applicationManager.getApps(3);
        for (AppInfo app : apps) {
            if (shouldListApp(app, false)) {
                blockApp(app);
            }
        }

        // Re-splits the lists once after all apps are changed, instead of once per app.
        refreshAppLists();
    }

    /**
     * Unblocks every app returned by getApps(3), without the shouldListApp filter, so apps that
     * are never listed are unblocked as well.
     */
    private void unblockAllApps() {
        Set<AppInfo> apps = applicationManager.getApps(3);
        for (AppInfo app : apps) {
            unblockApp(app);
        }

        refreshAppLists();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Activates the monitor created in onCreate and pulls its current snapshot, so the lists
        // show fresh numbers when the screen becomes visible.
        started = true;
        appsDataSource.setActive(started);

        refreshUsageMap();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Deactivates the monitor while hidden; refreshUsageMap ignores an inactive monitor, so
        // the lists keep their last numbers.
        started = false;
        appsDataSource.setActive(started);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing the reference makes later monitor, observer and delayed callbacks skip all view
        // work.
        blockAppsLists = null;

        if (appsChangeListener != null) {
            appsChangeListener.stopListening();
            appsChangeListener = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The monitor lives from onCreate to onDestroy, longer than the view, so it is closed here
        // rather than in onDestroyView.
        closeDataSource();
        if (appIconsCache != null) {
            appIconsCache.release();
            appIconsCache = null;
        }
    }

    /**
     * Safe to call more than once; the field is nulled after closing so reloadDataSource and
     * onDestroy do not close the same monitor twice.
     */
    private void closeDataSource() {
        if (appsDataSource != null) {
            appsDataSource.close();
            appsDataSource = null;
        }
    }

    /**
     * Closes any previous monitor and builds a new one over the default time span, with the filter
     * for the current usage type. The new monitor refreshes the usage map on each update and
     * rebuilds itself completely when TimeManager reports a time change. It copies the current
     * started state and then tries an immediate refresh.
     */
    private void reloadDataSource() {
        closeDataSource();

        TimeSpan timeSpan = TimeSpan.getDefault();
        TrafficFilter dataFilter = createDataFilter(getUsageType());

        appsDataSource = usageFactory.createAppTrafficMonitor(timeSpan, dataFilter, new MonitorHandler() {
            @Override
            public void onUpdate(Monitor monitor) {
                refreshUsageMap();
            }
        });

        appsDataSource.schedule(new TimeManager.TimeManagerListener() {
            @Override
            public void onTimeChanged() {
                reloadDataSource();
            }
        });

        appsDataSource.setActive(started);

        refreshUsageMap();
    }

    protected abstract TrafficFilter createDataFilter(WebUsageMonitors.AppState usageType);

    /**
     * Updates only when a view exists and the monitor is both active and started; otherwise the
     * previous map stays. The snapshot replaces the whole map, and the lists are then re-split so
     * the comparators see the new values.
     */
    private void refreshUsageMap() {
        if (blockAppsLists != null && appsDataSource != null && appsDataSource.isActive()) {
            if (appsDataSource.isStarted()) {
                List<UidUsage> result = appsDataSource.snapshot(false);
                usageById.clear();
                for (UidUsage usage : result) {
                    usageById.put(usage.getUid(), usage);
                }

                refreshAppLists();
            }
        }
    }

    /**
     * Text shown under each app: its used bytes with a unit, or a formatted zero when usage is 0
     * or missing (-1).
     */
    @Override
    public CharSequence getDescription(AppInfo app) {
        long totalUsage = getTotalUsage(app.getUid());
        if (totalUsage <= 0) {
            return DataUsageUtils.formatWithSpan(true,
                    DataUsageUtils.formatSizeMaxPrecision(0L, 1048576L, 1));
        } else {
            return DataUsageUtils.formatWithSpan(true,
                    DataUsageUtils.formatSizeWithUnit(totalUsage));
        }
    }

    /**
     * Sends an analytics UI event carrying the app's name and package name as custom dimensions.
     */
    protected void trackAppEvent(AppInfo app, AnalyticsEvent event) {
        Map dimensions = new HashMap<>();

        dimensions.put(CustomDimension.APP_NAME, app.getName());
        dimensions.put(CustomDimension.APP_PACKAGE_NAME, app.getPackageName());

        AnalyticsTracker.trackUiEventWithMaps(getActivity(), event, dimensions, AnalyticsTracker.cache);
    }

    /**
     * The sort used when the stored ordinal does not match any SortOrder constant.
     */
    protected abstract int getDefaultSortId();

    /**
     * The constant order is the stored format: each preference holds an ordinal, so reordering
     * these constants would change what existing stored values mean. For example, a stored 1
     * resolves to BACKGROUND_USAGE and so to the background-usage sort.
     */
    private enum SortOrder {
        TOTAL_USAGE,
        BACKGROUND_USAGE,
        FOREGROUND_USAGE,
        ALPHABETICALLY,
        SAVINGS;

        /**
         * Converts a stored ordinal into a menu item id, falling back to defaultId for any other
         * number, such as a negative one.
         */
        public static int resolveSortId(int ordinal, int defaultId) {
            int result;
            if (ordinal == BACKGROUND_USAGE.ordinal()) {
                result = R.id.v2_sort_background_usage;
            } else if (ordinal == FOREGROUND_USAGE.ordinal()) {
                result = R.id.v2_sort_foreground_usage;
            } else if (ordinal == TOTAL_USAGE.ordinal()) {
                result = R.id.v2_sort_total_usage;
            } else if (ordinal == ALPHABETICALLY.ordinal()) {
                result = R.id.v2_sort_lexicographically;
            } else if (ordinal == SAVINGS.ordinal()) {
                result = R.id.v2_sort_savings;
            } else {
                result = defaultId;
            }

            return result;
        }

        /**
         * Inverse of resolveSortId; ids with no matching constant give the ordinal of
         * defaultSortOrder.
         */
        public static int toOrdinal(int id, SortOrder defaultSortOrder) {
            int result;
            switch (id) {
                case R.id.v2_sort_total_usage:
                    result = TOTAL_USAGE.ordinal();
                    break;

                case R.id.v2_sort_background_usage:
                    result = BACKGROUND_USAGE.ordinal();
                    break;

                case R.id.v2_sort_foreground_usage:
                    result = FOREGROUND_USAGE.ordinal();
                    break;

                case R.id.v2_sort_savings:
                    result = SAVINGS.ordinal();
                    break;

                case R.id.v2_sort_lexicographically:
                    result = ALPHABETICALLY.ordinal();
                    break;

                default:
                    result = defaultSortOrder.ordinal();
            }

            return result;
        }
    }

    /**
     * Wi-Fi screen. Blocking calls setBlocked and isBlocked with false as the second argument,
     * where the mobile screen passes true.
     */
    public static class WifiBlockAppsFragment extends BlockAppsFragment {
        @Override
        protected BoostSettings.LongPref getBlockingSetting(Context context) {
            return BoostSettings.getInstance(context).sortModeWifiBlocking;
        }

        @Override
        protected int getDefaultSortId() {
            return R.id.v2_sort_total_usage;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            // The two styles differ in color, icon and card; the second uses the disabled card
            // drawable.
            blockAppsLists.setItemStyles(new ItemStyle(
                            getResources().getColor(R.color.v2_material_teal_primary),
                            getResources().getDrawable(R.drawable.v2_wifi_data_small),
                            R.drawable.v2_card),
                    new ItemStyle(
                            getResources().getColor(R.color.v2_material_gray_primary),
                            getResources().getDrawable(R.drawable.v2_wireless_off_16),
                            R.drawable.v2_card_disabled));

            BlockAppsListHeader blockAppsListHeader = blockAppsLists.getHeader();
            // The info header appears until the user closes it through onOk, which sets the mute
            // preference.
            if (!BoostSettings.getInstance(getActivity()).muteAppBlockingWifiHeader.get()) {
                blockAppsListHeader.setImage(R.drawable.v2_wireless_off_white_56);
                blockAppsListHeader.setMessage(R.string.v2_app_blocking_wifi_info);
                blockAppsListHeader.setVisibility(View.VISIBLE);
                blockAppsListHeader.setOnHeaderActionListener(this);
            }

            return view;
        }

        @Override
        protected void blockApp(AppInfo app) {
            app.setBlocked(true, false);
        }

        @Override
        protected void unblockApp(AppInfo app) {
            app.setBlocked(false, false);
        }

        @Override
        protected boolean isAppBlocked(AppInfo app) {
            return app.isBlocked(false);
        }

        @Override
        protected TrafficFilter createDataFilter(AppState usageType) {
            // Counts only traffic on the Wi-Fi carriers, within the state the current sort
            // selects.
            return TrafficFilter.ofConnectionTypesAndMode(
                    TimelineDataMode.Wifi.getCarriers(), usageType);
        }

        /**
         * Performs the block itself, records the analytics event, marks the Wi-Fi app box slot as
         * used and always returns true.
         */
        @Override
        public boolean isBlockable(AppInfo app) {
            // Wifi apps are always blockable
            blockApp(app);
            trackAppEvent(app, AnalyticsEvent.APPLICATION_BLOCKED_WIFI_VIA_BLOCKED_PAGE);
            AppBoxSlot.AppWifiBlocking.markUsed(getContext());
            return true;
        }

        /**
         * Mirror of isBlockable: unblocks, records the event, marks the slot and returns true.
         */
        @Override
        public boolean isUnblockable(AppInfo app) {
            // Wifi apps are always unblockable
            unblockApp(app);
            trackAppEvent(app, AnalyticsEvent.APPLICATION_UNBLOCKED_WIFI);
            AppBoxSlot.AppWifiBlocking.markUsed(getContext());
            return true;
        }

        @Override
        public void onHelp() {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                AnalyticsTracker.trackUiEvent(activity,
                        AnalyticsEvent.APPLICATION_BLOCKING_WIFI_HEADER_FAQ_CLICKED);
                ShareHelper.openUrl(activity, "http://www.help.example/faq#appManagement", 0);
            }
        }

        @Override
        public void onOk() {
            blockAppsLists.getHeader().setVisibility(View.GONE);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                AnalyticsTracker.trackUiEvent(activity,
                        AnalyticsEvent.APPLICATION_BLOCKING_WIFI_HEADER_CLOSED);
                BoostSettings.getInstance(activity).muteAppBlockingWifiHeader.set(true);
            }
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);

            if (sortMenu != null) {
                sortMenu.removeItem(R.id.v2_sort_savings);
            }
        }
    }

    /**
     * Mobile screen. It mirrors the Wi-Fi screen but passes true as the second argument to
     * setBlocked and isBlocked and filters on the mobile carriers.
     */
    public static class MobileBlockAppsFragment extends BlockAppsFragment {
        @Override
        protected BoostSettings.LongPref getBlockingSetting(Context context) {
            return BoostSettings.getInstance(context).sortModeMobileBlocking;
        }

        @Override
        protected int getDefaultSortId() {
            return R.id.v2_sort_total_usage;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            blockAppsLists.setItemStyles(new ItemStyle(
                            getResources().getColor(R.color.v2_material_blue_primary),
                            getResources().getDrawable(R.drawable.v2_mobile_on_16),
                            R.drawable.v2_card),
                    new ItemStyle(
                            getResources().getColor(R.color.v2_material_gray_primary),
                            getResources().getDrawable(R.drawable.v2_mobile_off_16),
                            R.drawable.v2_card_disabled));

            BlockAppsListHeader blockAppsListHeader = blockAppsLists.getHeader();
            if (!BoostSettings.getInstance(getActivity())
                    .muteAppBlockingMobileHeader.get()) {
                blockAppsListHeader.setImage(R.drawable.v2_mobile_off_white_56);
                blockAppsListHeader.setMessage(R.string.v2_app_blocking_mobile_info);
                blockAppsListHeader.setVisibility(View.VISIBLE);
                blockAppsListHeader.setOnHeaderActionListener(this);
            }

            return view;
        }

        @Override
        protected void blockApp(AppInfo app) {
            app.setBlocked(true, true);
        }

        @Override
        protected void unblockApp(AppInfo app) {
            app.setBlocked(false, true);
        }

        @Override
        protected boolean isAppBlocked(AppInfo app) {
            return app.isBlocked(true);
        }

        @Override
        protected TrafficFilter createDataFilter(AppState usageType) {
            // Counts only traffic on the mobile carriers, within the state the current sort
            // selects.
            return TrafficFilter.ofConnectionTypesAndMode(
                    TimelineDataMode.Mobile.getCarriers(), usageType);
        }

        /**
         * Blocks the app, records the event and marks the mobile app box slot as used; it always
         * returns true.
         */
        @Override
        public boolean isBlockable(AppInfo app) {
            // Mobile apps are always blockable
            blockApp(app);
            trackAppEvent(app, AnalyticsEvent.APPLICATION_BLOCKED_MOBILE_VIA_BLOCKED_PAGE);
            AppBoxSlot.AppMobileBlocking.markUsed(getContext());
            return true;
        }

        /**
         * Unblocks the app, records the event and marks the mobile slot as used; it always returns
         * true.
         */
        @Override
        public boolean isUnblockable(AppInfo app) {
            // Mobile apps are always unblockable
            unblockApp(app);
            trackAppEvent(app, AnalyticsEvent.APPLICATION_UNBLOCKED_MOBILE);
            AppBoxSlot.AppMobileBlocking.markUsed(getContext());
            return true;
        }

        /**
         * Opens the help page if the fragment is still attached.
         */
        @Override
        public void onHelp() {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                AnalyticsTracker.trackUiEvent(activity,
                        AnalyticsEvent.APPLICATION_BLOCKING_MOBILE_HEADER_FAQ_CLICKED);
                ShareHelper.openUrl(activity, "http://www.help.example/faq#appManagement", 0);
            }
        }

        @Override
        public void onOk() {
            blockAppsLists.getHeader().setVisibility(View.GONE);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                AnalyticsTracker.trackUiEvent(activity,
                        AnalyticsEvent.APPLICATION_BLOCKING_MOBILE_HEADER_CLOSED);
                BoostSettings.getInstance(activity).muteAppBlockingMobileHeader.set(true);
            }
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);

            if (sortMenu != null) {
                sortMenu.removeItem(R.id.v2_sort_savings);
            }
        }
    }

    /**
     * Savings screen. Here blocking means turning savings off for an app, and each app is
     * described by its saved bytes rather than its used bytes.
     */
    public static class SavingsBlockAppsFragment extends BlockAppsFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Resolves the stored ordinal again with the savings sort as fallback; this runs after
            // the base onCreate has already built the monitor for the sort it resolved.
            BoostSettings.LongPref boostSettings = getBlockingSetting(getActivity());
            sortId = SortOrder.resolveSortId((int)boostSettings.get(), R.id.v2_sort_savings);
        }

        @Override
        protected BoostSettings.LongPref getBlockingSetting(Context context) {
            return BoostSettings.getInstance(context).sortModeSavingsBlocking;
        }

        @Override
        protected int getDefaultSortId() {
            return R.id.v2_sort_savings;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            blockAppsLists.setItemStyles(new ItemStyle(
                            getResources().getColor(R.color.v2_material_green_primary),
                            getResources().getDrawable(R.drawable.ic_leaf_green_16x16),
                            R.drawable.v2_card),
                    new ItemStyle(
                            getResources().getColor(R.color.v2_material_gray_primary),
                            getResources().getDrawable(R.drawable.ic_leaf_gray_off_16x16),
                            R.drawable.v2_card_disabled));

            BlockAppsListHeader blockAppsListHeader = blockAppsLists.getHeader();
            if (!BoostSettings.getInstance(getActivity()).muteAppBlockingSavingsHeader.get()) {
                blockAppsListHeader.setImage(R.drawable.ic_leaf_white_56x56);
                // The header appears until onOk sets the savings mute preference.
                blockAppsListHeader.setMessage(R.string.v2_app_blocking_savings);
                blockAppsListHeader.setVisibility(View.VISIBLE);
                blockAppsListHeader.setOnHeaderActionListener(this);
            }

            return view;
        }

        @Override
        protected void blockApp(AppInfo app) {
            // The blocked list on this screen holds the apps whose savings are disabled.
            app.setSavingsDisabled(true);
        }

        @Override
        protected void unblockApp(AppInfo app) {
            app.setSavingsDisabled(false);
        }

        @Override
        protected boolean isAppBlocked(AppInfo app) {
            return app.isSavingsDisabled();
        }

        @Override
        protected TrafficFilter createDataFilter(AppState usageType) {
            // Passes null as the connection types, unlike the Wi-Fi and mobile screens, together
            // with the state for the current sort.
            return TrafficFilter.ofConnectionTypesAndMode(null, usageType);
        }

        /**
         * Disables savings for the app, records the event and marks the savings app box slot as
         * used; it always returns true.
         */
        @Override
        public boolean isBlockable(AppInfo app) {
            // Savings apps are always blockable
            blockApp(app);
            trackAppEvent(app, AnalyticsEvent.APPLICATION_BLOCKED_SAVINGS_VIA_BLOCKED_PAGE);
            AppBoxSlot.AppSavingsBlocking.markUsed(getContext());
            return true;
        }

        /**
         * Re-enables savings, records the event and marks the slot as used; it always returns
         * true.
         */
        @Override
        public boolean isUnblockable(AppInfo app) {
            // Savings apps are always unblockable
            unblockApp(app);
            trackAppEvent(app, AnalyticsEvent.APPLICATION_UNBLOCKED_SAVINGS);
            AppBoxSlot.AppSavingsBlocking.markUsed(getContext());
            return true;
        }

        /**
         * Opens the help page if the fragment is still attached.
         */
        @Override
        public void onHelp() {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                AnalyticsTracker.trackUiEvent(activity,
                        AnalyticsEvent.APPLICATION_BLOCKING_SAVINGS_HEADER_FAQ_CLICKED);
                ShareHelper.openUrl(activity, "http://www.help.example/faq#appManagement", 0);
            }
        }

        @Override
        public void onOk() {
            blockAppsLists.getHeader().setVisibility(View.GONE);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                AnalyticsTracker.trackUiEvent(activity,
                        AnalyticsEvent.APPLICATION_BLOCKING_SAVINGS_HEADER_CLOSED);
                BoostSettings.getInstance(activity).muteAppBlockingSavingsHeader.set(true);
            }
        }

        /**
         * Shows saved bytes with a unit, or a formatted zero when savings are 0 or missing (-1).
         */
        @Override
        public CharSequence getDescription(AppInfo app) {
            long savings = getSavings(app.getUid());
            if (savings <= 0) {
                return DataUsageUtils.formatWithSpan(true,
                        DataUsageUtils.formatSizeMaxPrecision(0L, 1048576L, 1));
            } else {
                return DataUsageUtils.formatWithSpan(true,
                        DataUsageUtils.formatSizeWithUnit(savings));
            }
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);

            if (sortMenu != null) {
                sortMenu.removeItem(R.id.v2_sort_total_usage);
                sortMenu.removeItem(R.id.v2_sort_background_usage);
                sortMenu.removeItem(R.id.v2_sort_foreground_usage);
            }
        }
    }

    /**
     * Background screen. Blocking sets background blocking for both flag values. The header
     * toggles between an alert card that lists top background users and a hint card. Apps can also
     * be blocked with an animation, taken from the launching Intent, from MainActivity extras, or
     * from the dialog result.
     */
    public static class BackgroundBlockAppsFragment extends BlockAppsFragment {

        /**
         * The Intent last read by readIntent; only a different Intent object is parsed again.
         */
        private Intent lastIntent;
        /**
         * True when the launching Intent asked for the animated flow. It lets refreshAlert skip
         * both the ignore limit and the due time, and clearFromAnimation resets it.
         */
        private boolean fromAnimation;
        /**
         * Uids from the launching Intent that should be blocked with animation.
         */
        private int[] animApps;
        /**
         * Uids taken from MainActivity extras; when both arrays are set, animApps is used first.
         */
        private int[] savedAnimApps;
        /**
         * Guards against adding or removing usageListener twice.
         */
        private boolean usageListening;
        /**
         * True while the alert card, not the hint card, occupies the header.
         */
        private boolean alertShown;
        /**
         * Makes the shown analytics event fire at most once per fragment instance.
         */
        private boolean alertEverShown;

        /**
         * Ranks background usage over both carrier kinds and passes 5 to topApps as the limit.
         */
        private List getAlertApps() {
            return BackgroundUsageMonitor.Ranking.topApps(
                    BackgroundUsageMonitor.getInstance(getActivity()).getUsage(TimelineDataMode.Both),
                    5);
        }

        /**
         * Does nothing unless the alert is showing and the view exists. With fewer than two apps,
         * or when the formatted text is null, it falls back to the hint. Otherwise it sets the
         * styled text and a listener: onOk opens BadAppsToBlockDialog with request code 1, which
         * onActivityResult handles, and onHelp dismisses the card and counts it as ignored.
         */
        private void updateAlert(final List alertMessages) {
            final Context context = getActivity();
            if (alertShown && context != null && blockAppsLists != null) {
                if (alertMessages.size() < 2) {
                    resetAlert();
                } else {
                    CharSequence alertText = BackgroundUsageMonitor.AlertMessages.format(
                            context, alertMessages, TimelineDataMode.Both, true);
                    if (alertText == null) {
                        resetAlert();
                    } else {
                        BlockAppsListHeader blockAppsListHeader = blockAppsLists.getHeader();
                        blockAppsListHeader.setStyledMessage(alertText);
                        blockAppsListHeader.setOnHeaderActionListener(
                                new OnHeaderActionListener() {
                            @Override
                            public void onOk() {
                                BadAppsToBlockDialog.show(getActivity(),
                                        BackgroundBlockAppsFragment.this, 1,
                                        alertMessages.size(), TimelineDataMode.Both);
                                AnalyticsTracker.trackUiEvent(context,
                                        AnalyticsEvent.APP_MANAGEMENT_DATA_ALERT_CARD_CLICKED);
                            }

                            @Override
                            public void onHelp() {
                                //Dismiss button
                                hideAlert();
                                // The ignore count and the new last-alert time together delay the
                                // next alert and, after three ignores, stop automatic alerts in
                                // refreshAlert.
                                incrementIgnoredCount();
                                setLastAlertTime(System.currentTimeMillis());
                                AnalyticsTracker.trackUiEvent(context,
                                        AnalyticsEvent.APP_MANAGEMENT_DATA_ALERT_CARD_IGNORED);
                            }
                        });
                    }
                }
            }
        }

        /**
         * Raises the stored ignore count by one and lifts the daily value to at least the new
         * count. For example, a stored 2 becomes 3, and a daily value of 1 becomes 3, while a
         * daily value of 5 stays 5.
         */
        private void incrementIgnoredCount(){
            long dailyCount = getIgnoredCount()+1;
            BoostSettings.getInstance(getActivity()).appBlockingIgnoredBgUsageTimes.set(dailyCount);
            BoostSettings.LongPref dailyPref = BoostSettings.getInstance(getActivity()).dailyIgnoredBgUsageTimes;
            if(dailyPref.get()<dailyCount){
                dailyPref.set(dailyCount);
            }
        }

        private long getIgnoredCount(){
            return BoostSettings.getInstance(getActivity()).appBlockingIgnoredBgUsageTimes.get();
        }

        /**
         * Registers the usage listener first so the card follows later usage changes. It then sets
         * the image and button labels, marks the alert as shown and lets updateAlert fill in the
         * text, which may still fall back to the hint.
         */
        private void showAlert() {
            if (blockAppsLists != null) {
                registerUsageListener();
                BlockAppsListHeader blockAppsListHeader = blockAppsLists.getHeader();
                List alertMessages = getAlertApps();
                blockAppsListHeader.setImage(R.drawable.v2_background_off_white_56);
                blockAppsListHeader.setPrimaryButtonText(
                        getResources().getString(R.string.v2_label_manage));
                blockAppsListHeader.setSecondaryButtonText(
                        getResources().getString(R.string.v2_ok_got_it));
                blockAppsListHeader.setVisibility(View.VISIBLE);
                alertShown = true;

                updateAlert(alertMessages);
                if (!alertEverShown) {
                    alertEverShown = true;
                    AnalyticsTracker.trackUiEvent(getContext(),
                            AnalyticsEvent.APP_MANAGEMENT_DATA_ALERT_CARD_SHOWN);
                }
            }
        }

        /**
         * Hides the header and stops listening for usage only if the alert was the card being
         * shown, so it never hides the hint.
         */
        private void hideAlert() {
            if (alertShown) {
                blockAppsLists.getHeader().setVisibility(View.GONE);
                alertShown = false;
                unregisterUsageListener();
            }
        }

        /**
         * Replaces the alert with the hint unless the hint has already been muted.
         */
        private void resetAlert() {
            hideAlert();
            if (!isHintShown()) {
                showHint();
            }
        }

        /**
         * Once the card has been ignored three or more times, only an animated launch can bring it
         * back. The alert needs at least two top apps. A showing card is then updated, or replaced
         * by the hint when fewer than two apps remain. A hidden card is shown when the launch was
         * animated or the interval has passed. In every other case the hint is shown unless it is
         * muted.
         */
        private void refreshAlert() {
            if((getIgnoredCount())>=3 && !fromAnimation){
                return;
            }
            List alertMessages = getAlertApps();
            boolean alertCondition = alertMessages.size() >= 2;

            if (alertShown) {
                if (!alertCondition) {
                    resetAlert();
                } else {
                    updateAlert(alertMessages);
                    if (fromAnimation) {
                        clearFromAnimation();
                    }
                }
            } else if (alertCondition && (fromAnimation || isAlertDue())) {
                showAlert();
                if (fromAnimation) {
                    clearFromAnimation();
                }
            } else if (!isHintShown()) {
                showHint();
            }
        }

        /**
         * Sets the last alert time to now minus one interval, so isAlertDue is already true at the
         * next check: now minus (now minus interval) equals the interval.
         */
        private void clearFromAnimation() {
            fromAnimation = false;
            setLastAlertTime(System.currentTimeMillis() - getAlertInterval());
        }

        /**
         * Called after the dialog blocks apps. It hides the card, restarts the interval from now
         * and mutes the hint so it does not replace the card.
         */
        private void dismissAlert() {
            if (blockAppsLists != null) {
                hideAlert();
                setLastAlertTime(System.currentTimeMillis());
                setHintShown();
            }
        }

        /**
         * False when detached. With the regular interval of 86400000, an alert recorded at time T
         * is due from T + 86400000 onward.
         */
        private boolean isAlertDue() {
            if ((getActivity() != null) &&
                    (System.currentTimeMillis() - getLastAlertTime() >= getAlertInterval())) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * The debug preference selects the shorter interval of 120000 instead of 86400000.
         */
        private long getAlertInterval() {
            Context context = getActivity();
            if ((context != null) &&
                    BoostSettings.getInstance(context).bgUsageAlertsDebug.get()) {
                return 120000L;
            } else {
                return 86400000L;
            }
        }

        private long getLastAlertTime() {
            return BoostSettings.getInstance(getActivity()).appBlockingBackgroundAlertUsed.get();
        }

        private void setLastAlertTime(long value) {
            BoostSettings.getInstance(getActivity()).appBlockingBackgroundAlertUsed.set(value);
        }

        private  boolean isHintShown() {
            return BoostSettings.getInstance(getActivity()).muteAppBlockingBackgroundTutorialHeader.get();
        }

        private void setHintShown() {
            BoostSettings.getInstance(getActivity()).muteAppBlockingBackgroundTutorialHeader.set(true);
        }

        /**
         * Hides any alert and shows the tutorial hint. The fragment itself is the listener, so its
         * onOk mutes the hint and its onHelp opens the help page.
         */
        private void showHint() {
            if (blockAppsLists != null) {
                hideAlert();
                BlockAppsListHeader blockAppsListHeader = blockAppsLists.getHeader();
                blockAppsListHeader.setImage(R.drawable.v2_background_off_white_56);
                blockAppsListHeader.setMessage(R.string.v2_data_background_blocking_hint);
                blockAppsListHeader.setSecondaryButtonText(
                        getResources().getString(R.string.v2_pref_help_header));
                blockAppsListHeader.setPrimaryButtonText(
                        getResources().getString(R.string.v2_ok_got_it));
                blockAppsListHeader.setVisibility(View.VISIBLE);
                blockAppsListHeader.setOnHeaderActionListener(this);
            }
        }

        @Override
        protected BoostSettings.LongPref getBlockingSetting(Context context) {
            return BoostSettings.getInstance(context).sortModeBackgroundMobileBlocking;
        }

        @Override
        protected int getDefaultSortId() {
            return R.id.v2_sort_background_usage;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            blockAppsLists.setItemStyles(new ItemStyle(
                            getResources().getColor(R.color.v2_material_gray_primary),
                            getResources().getDrawable(R.drawable.v2_background_on_16),
                            R.drawable.v2_card),
                    new ItemStyle(
                            getResources().getColor(R.color.v2_material_gray_primary),
                            getResources().getDrawable(R.drawable.v2_background_off_16),
                            R.drawable.v2_card_disabled));

            // A negative stored time while the hint is still unmuted is replaced by now, so the
            // first automatic alert waits one full interval.
            if(getLastAlertTime()<0 && !isHintShown()){
                setLastAlertTime(System.currentTimeMillis());
            }

            // If either source supplies animation uids, refreshAlert is skipped here; onResume
            // then runs applyAnimApps, which refreshes the alert after the animation.
            readIntent();
            readBundleExtras();

            if (savedAnimApps == null && animApps == null) {
                refreshAlert();
            }

            return view;
        }

        @Override
        public void onDestroyView() {
            // The base method has nulled the lists. Resetting the flag lets the next view start
            // without a card, and the usage listener is removed because updateAlert needs a view.
            super.onDestroyView();
            alertShown = false;
            unregisterUsageListener();
        }

        @Override
        public void onResume() {
            super.onResume();
            readIntent();
            readBundleExtras();

            if (savedAnimApps == null && animApps == null) {
                refreshAlert();
            } else {
                applyAnimApps();
            }
        }

        /**
         * Request code 1 is the one BadAppsToBlockDialog was opened with. The returned uids are
         * blocked and the card is dismissed. After 500 ms the lists are re-split and the blocked
         * animation starts, if the view still exists.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                // Block app(s) and remove resolved alert
                int[] uids = data.getIntArrayExtra("EXTRA_BAD_APPS_TO_BLOCK");
                if (uids != null && uids.length > 0) {
                    blockApps(uids);
                    dismissAlert();

                    MainHandler.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BackgroundBlockAppsFragment.this.refreshAppLists();
                            if (BackgroundBlockAppsFragment.this.blockAppsLists != null) {
                                BackgroundBlockAppsFragment.this.blockAppsLists.startBlockedAnimation();
                            }
                        }
                    }, 500L);
                }
            }
        }

        /**
         * Blocks all given uids in one call per flag value, matching what blockApp does for a
         * single app.
         */
        private void blockApps(int[] uids) {
            if (uids.length != 0) {
                Set<Integer> uidSet = new HashSet<>(uids.length);
                for (int uid : uids) {
                    uidSet.add(uid);
                }

                ApplicationManager.getInstance().setAppsBackgroundBlocked(uidSet, true, true);
                ApplicationManager.getInstance().setAppsBackgroundBlocked(uidSet, true, false);
            }
        }

        /**
         * Parses only an Intent object different from the last one, so the same launch is not
         * replayed on every resume. animApps is read only when the mode extra equals 15, and stays
         * unchanged otherwise.
         */
        private void readIntent() {
            Activity activity = getActivity();
            if (activity != null && lastIntent != activity.getIntent()) {
                lastIntent = activity.getIntent();
                fromAnimation =
                        lastIntent.getIntExtra("com.opera.max.mad",-1)==15;
                if (fromAnimation) {
                    animApps = lastIntent.getIntArrayExtra(
                            "com.opera.max.ui.v2.BlockAppsFragment.BlockBackgroundFragment.anim.apps");
                }
            }
        }

        /**
         * Reads the animation uids from the extras MainActivity returns for maskFlags(11); no
         * activity, a different activity class or null extras leave savedAnimApps unchanged.
         */
        private void readBundleExtras() {
            FragmentActivity activity = getActivity();
            MainActivity mainActivity =
                    (activity != null && activity instanceof MainActivity)
                            ? ((MainActivity)activity) : null;

            if (mainActivity != null) {
                Bundle extras = mainActivity.maskFlags(11);
                if (extras != null) {
                    savedAnimApps = extras.getIntArray(
                            "com.opera.max.ui.v2.BlockAppsFragment.BlockBackgroundFragment.anim.apps");
                }
            }
        }

        /**
         * After 500 ms it blocks the uids from animApps, or else from savedAnimApps, clears both
         * so the flow does not repeat, re-splits the lists and starts the blocked animation. After
         * another 500 ms it refreshes the alert.
         */
        private void applyAnimApps() {
            // Call blockApp after animation
            MainHandler.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Block app(s)
                    int[] uids = animApps != null ? animApps : savedAnimApps;
                    blockApps(uids);

                    // Show blocked animation
                    savedAnimApps = null;
                    animApps = null;

                    BackgroundBlockAppsFragment.this.refreshAppLists();
                    if (BackgroundBlockAppsFragment.this.blockAppsLists != null) {
                        BackgroundBlockAppsFragment.this.blockAppsLists.startBlockedAnimation();
                    }

                    // Call refreshAlert after blocked animation
                    MainHandler.getInstance().getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BackgroundBlockAppsFragment.this.refreshAlert();
                        }
                    }, 500L);
                }
            }, 500L);
        }

        /**
         * Adds the listener at most once and only while attached.
         */
        private void registerUsageListener() {
            FragmentActivity activity = getActivity();
            if (activity != null && !usageListening) {
                BackgroundUsageMonitor.getInstance(activity).addListener(usageListener);
                usageListening = true;
            }
        }

        /**
         * Removes the listener only when it was added and the fragment is still attached.
         */
        private void unregisterUsageListener() {
            FragmentActivity activity = getActivity();
            if (activity != null && usageListening) {
                BackgroundUsageMonitor.getInstance(activity).removeListener(usageListener);
                usageListening = false;
            }
        }

        /**
         * Keeps the alert text current while the card is shown; updateAlert itself returns early
         * if the card or the view has gone.
         */
        private BackgroundUsageMonitor.UsageListener usageListener =
                new BackgroundUsageMonitor.UsageListener() {
            @Override
            public void onUsageChanged() {
                if (usageListening && getActivity() != null) {
                    List alertMessages = getAlertApps();
                    // Update alert to keep data up-to-date
                    updateAlert(alertMessages);
                }
            }
        };

        /**
         * Ignores the requested state and always counts background traffic on both carrier kinds,
         * so every sort on this screen ranks by background bytes.
         */
        @Override
        protected TrafficFilter createDataFilter(AppState usageType) {
            return TrafficFilter.ofConnectionTypesAndMode(TimelineDataMode.Both.getCarriers(),
                    AppState.BACKGROUND);
        }

        /**
         * An app must also pass BlockedAppsManager.isAppEligible before the base rules apply.
         */
        @Override
        protected boolean shouldListApp(AppInfo app, boolean unblockedList) {
            if (!BlockedAppsManager.isAppEligible(app)) {
                return false;
            }

            return super.shouldListApp(app, unblockedList);
        }

        /**
         * Blocks the app and records the event; unlike the other screens it marks no app box slot.
         * It always returns true.
         */
        @Override
        public boolean isBlockable(AppInfo app) {
            // Background apps are always blockable
            blockApp(app);
            trackAppEvent(app, AnalyticsEvent.APPLICATION_BLOCKED_BACKGROUND_VIA_BLOCKED_PAGE);
            return true;
        }

        /**
         * Unblocks the app and records the event; it always returns true.
         */
        @Override
        public boolean isUnblockable(AppInfo app) {
            // Background apps are always unblockable
            unblockApp(app);
            trackAppEvent(app, AnalyticsEvent.APPLICATION_UNBLOCKED_BACKGROUND);
            return true;
        }

        /**
         * Opens the help page if still attached; this runs from the hint card's help button.
         */
        @Override
        public void onHelp() {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                AnalyticsTracker.trackUiEvent(activity,
                        AnalyticsEvent.APPLICATION_BLOCKING_BACKGROUND_FAQ_CLICKED);
                ShareHelper.openUrl(activity, "http://www.help.example/faq#appManagement", 0);
            }
        }

        @Override
        public void onOk() {
            blockAppsLists.getHeader().setVisibility(View.GONE);
            FragmentActivity activity = getActivity();
            if (activity != null) {
                AnalyticsTracker.trackUiEvent(activity,
                        AnalyticsEvent.APPLICATION_BLOCKING_BACKGROUND_HEADER_CLOSED);
                BoostSettings.getInstance(activity).muteAppBlockingBackgroundTutorialHeader.set(true);
            }
        }

        /**
         * Sets background blocking for both flag values, so the app counts as blocked by
         * isAppBlocked.
         */
        @Override
        protected void blockApp(AppInfo app) {
            app.setBackgroundBlocked(true, true);
            app.setBackgroundBlocked(true, false);
        }

        @Override
        protected void unblockApp(AppInfo app) {
            app.setBackgroundBlocked(false, true);
            app.setBackgroundBlocked(false, false);
        }

        @Override
        protected boolean isAppBlocked(AppInfo app) {
            // Requires both flags, so an app blocked for only one of them appears in the unblocked
            // list.
            return app.isBackgroundBlocked(true) && app.isBackgroundBlocked(false);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);

            if (sortMenu != null) {
                sortMenu.removeItem(R.id.v2_sort_savings);
                sortMenu.removeItem(R.id.v2_sort_total_usage);
                sortMenu.removeItem(R.id.v2_sort_foreground_usage);
            }
        }
    }
}
