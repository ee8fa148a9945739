/*
 * Shows a card that lists per-app data usage for a time span. The list is merged from four traffic
 * monitors, which split usage into foreground or background and screen on or off. setTimeSpan
 * creates and schedules the monitors, and visibility events switch them on and off. Every monitor
 * update, and every outside change (locale, whitelist, apps, display props, sort choice), ends in
 * refreshList: it merges the four snapshots, folds system uids into one row, sorts, may group the
 * tail into one row, and hands the result to the list view. Calls need this order: inflation, then
 * initDataMode, then setTimeSpan, before the first SHOW.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.interop.ListenerHub.Listener;
import com.opera.max.ui.menu.SmartMenu;
import com.opera.max.ui.menu.SmartMenu.ItemSelectedListener;
import com.opera.max.ui.v2.AppsUsageCardList.OnItemClickListener;
import com.opera.max.ui.v2.AppsUsageCardList.OnItemLongClickListener;
import com.opera.max.ui.v2.VisibilityAware.VisibilityState;
import com.opera.max.ui.v2.cards.SummaryCard;
import com.opera.max.ui.v2.cards.SummaryCard.DisplayPropsListener;
import com.opera.max.ui.v2.cards.SummaryCardPresenter;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.AnalyticsTracker.AnalyticsEvent;
import com.opera.max.util.AnalyticsTracker.CustomDimension;
import com.opera.max.util.DataUsageUtils.DisplayFormat;
import com.opera.max.util.DataUsageUtils.DisplayVariant;
import com.opera.max.util.ShareHelper;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppComparator2;
import com.opera.max.web.AppComparator2.SortMode;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ApplicationEvents.ApplicationsListener;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ApplicationManager.AppInfo;
import com.opera.max.web.CarrierTypes.ScreenState;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.LocaleUtils.LocaleListener;
import com.opera.max.web.ManagerObserver;
import com.opera.max.web.ManagerValueWatcher;
import com.opera.max.web.StatsManager;
import com.opera.max.web.TimeManager.TimeManagerListener;
import com.opera.max.web.UidWhitelist;
import com.opera.max.web.UidWhitelist.ChangeListener;
import com.opera.max.web.WebUsageMonitors.AppState;
import com.opera.max.web.WebUsageMonitors.AppTrafficMonitor;
import com.opera.max.web.WebUsageMonitors.CounterRecord;
import com.opera.max.web.WebUsageMonitors.Monitor;
import com.opera.max.web.WebUsageMonitors.MonitorHandler;
import com.opera.max.web.WebUsageMonitors.TrafficFilter;
import com.opera.max.web.WebUsageMonitors.UidUsage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppsUsageCard extends FrameLayout implements ItemSelectedListener, DisplayPropsListener, VisibilityAware {

    /**
     * This overflow-menu id is not a sort item; onSmartItemSelected checks for it before treating
     * an id as a sort choice.
     */
    private static final int SHOW_ALL_MENU_ITEM_ID = R.id.v2_menu_item_apps_usage_card_show_all;

    // Uid of the row that aggregates the small items
    private static final int GROUPED_ITEMS_UID = -3;
    // Uid of the row that aggregates the system apps
    private static final int SYSTEM_APPS_UID = -4;

    private AppsUsageCardList appsList;
    private TextView infoText;
    private TextView sortModeText;
    private ImageView sortIconView;

    /**
     * Four monitors over the same span and carriers, one for each app state and screen state pair.
     * setTimeSpan replaces all four together, SHOW and HIDE toggle them together, and REMOVE
     * closes and nulls them.
     */
    private AppTrafficMonitor foregroundOnFetcher;
    private AppTrafficMonitor foregroundOffFetcher;
    private AppTrafficMonitor backgroundOnFetcher;
    private AppTrafficMonitor backgroundOffFetcher;

    /**
     * The last merged list handed to appsList; each refreshList that passes its guard rebuilds it
     * from scratch.
     */
    private List<CounterRecord> displayedItems;
    private TimeSpan timeSpan;
    private TimelineDataMode dataMode;
    private SummaryCardPresenter cardHelper;
    private SummaryCard summaryCard;
    /**
     * True between SHOW and HIDE; setTimeSpan uses it to decide whether new monitors start active
     * and whether to rebuild at once.
     */
    private boolean visible;
    /**
     * Passed to appsList.setApps and cleared after each rebuild; set on SHOW, on a new span and on
     * sort changes.
     */
    private boolean needsRefresh;
    /**
     * Forces refreshList to rebuild even when no monitor reports dirty; requestRefresh sets it and
     * each rebuild clears it.
     */
    private boolean dataChanged;
    private SmartMenu sortMenu;
    /**
     * Listens only while showAll is on: toggleShowAll starts and stops it, and REMOVE stops it
     * only when showAll is set.
     */
    private ManagerObserver installWatcher;
    /**
     * Listens from onFinishInflate until REMOVE, whatever showAll is.
     */
    private ManagerValueWatcher uninstallWatcher;

    private SortMode sortMode = SortMode.BY_USED;
    private boolean showAll = false;
    /**
     * When true, refreshList folds the tail of the sorted list into one grouped row. Every sort
     * change, every show-all switch and each tap on the grouped row turns it off.
     */
    private boolean groupSmallItems = false;
    private DisplayVariant usageMode = DisplayVariant.USAGE_AND_SAVINGS;
    private DisplayFormat displayFormat = DisplayFormat.BYTES;
    /**
     * Menu item id of the current sort, kept in step with sortMode; updateMenuItems resets it to
     * total usage when the current item is hidden.
     */
    private int sortItemId = R.id.v2_sort_total_usage;

    /**
     * Per display variant, which sort items the menu shows (true) or hides (false); the capacity
     * of 6 matches the six ids each table holds.
     */
    private final SparseBooleanArray defaultSortItems = new SparseBooleanArray(6);
    private final SparseBooleanArray foregroundSortItems = new SparseBooleanArray(6);
    private final SparseBooleanArray wastedSortItems = new SparseBooleanArray(6);

    /**
     * FG_AND_BG and WASTED_DATA have their own tables; any other variant uses the default table.
     */
    private SparseBooleanArray getAllowedMenuItems() {
        switch (usageMode) {
            case FG_AND_BG:
                return foregroundSortItems;
            case WASTED_DATA:
                return wastedSortItems;
        }
        return defaultSortItems;
    }

    /**
     * Monitor updates go straight to refreshList without setting dataChanged, so a rebuild only
     * happens when one of the monitors reports dirty.
     */
    private final MonitorHandler fetchListener = new MonitorHandler() {
        @Override
        public void onUpdate(Monitor monitor) {
            refreshList();
        }
    };

    /**
     * Locale, whitelist and application changes don't mark any monitor dirty, so these listeners
     * go through requestRefresh to force a rebuild.
     */
    private final LocaleListener localeListener = new LocaleListener() {
        @Override
        public void onLocaleChanged() {
            requestRefresh();
        }
    };

    private final ChangeListener smartListener = new ChangeListener() {
        @Override
        public void onChanged() {
            requestRefresh();
        }
    };

    private final ApplicationsListener applicationListener = new ApplicationsListener() {
        @Override
        public void onApplicationsChanged() {
            requestRefresh();
        }
    };

    /**
     * A second ApplicationManager registration of a different listener type; onFinishInflate
     * registers both and REMOVE removes both.
     */
    private final Listener applicationsListener = new Listener() {
        @Override
        public void onEvent() {
            requestRefresh();
        }
    };

    /**
     * Drives the footer text through setState.
     */
    private enum CardState {
        FETCHING_DATA,
        NO_DATA_USAGE,
        DISPLAY_USAGE
    }

    /**
     * Row standing for the grouped tail of the list; its GROUPED_ITEMS_UID uid lets the click
     * handlers and refreshList tell it apart from app rows.
     */
    private static class AggregatedAppItem extends CounterRecord {
        private long maxTotal = 0;

        public AggregatedAppItem() {
            super(GROUPED_ITEMS_UID, 0, 0, 0, 0, 0, false);
        }

        /**
         * Sums through the base class and also tracks the largest single add, counted as max(rx,
         * tx) plus other: rx 100, tx 150, other 20 gives 100 + 50 + 20 = 170. A call the base
         * class reports as false leaves maxTotal as it was.
         */
        @Override
        public boolean add2(long rx, long tx, long other) {
            boolean result = super.add2(rx, tx, other);
            if (result) {
                maxTotal = Math.max(maxTotal, rx + (tx > rx ? tx - rx : 0) + other);
            }
            return result;
        }

        public long getMaxTotal() {
            return maxTotal;
        }
    }

    private CardState state;

    public AppsUsageCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    public AppsUsageCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public AppsUsageCard(Context context) {
        super(context);
        initialize();
    }

    /**
     * Runs from every constructor, before any child view exists, so it only builds the watchers
     * and fills the sort tables. Watching starts later, in onFinishInflate or toggleShowAll.
     */
    private void initialize() {

        installWatcher = new ManagerObserver(getContext()) {
            @Override
            public void onManagerChanged(ApplicationManager manager) {
                requestRefresh();
            }
        };

        uninstallWatcher = new ManagerValueWatcher(getContext()) {

            @Override
            public void onValueChanged(ApplicationManager manager) {
                requestRefresh();
            }
        };

        // Default variant: total usage, savings and name sorts only.
        defaultSortItems.append(R.id.v2_sort_total_usage, true);
        defaultSortItems.append(R.id.v2_sort_savings, true);
        defaultSortItems.append(R.id.v2_sort_foreground_usage, false);
        defaultSortItems.append(R.id.v2_sort_background_usage, false);
        defaultSortItems.append(R.id.v2_sort_wasted_data, false);
        defaultSortItems.append(R.id.v2_sort_lexicographically, true);

        // FG_AND_BG variant: total, foreground, background and name sorts.
        foregroundSortItems.append(R.id.v2_sort_total_usage, true);
        foregroundSortItems.append(R.id.v2_sort_savings, false);
        foregroundSortItems.append(R.id.v2_sort_foreground_usage, true);
        foregroundSortItems.append(R.id.v2_sort_background_usage, true);
        foregroundSortItems.append(R.id.v2_sort_wasted_data, false);
        foregroundSortItems.append(R.id.v2_sort_lexicographically, true);

        // WASTED_DATA variant: total, wasted and name sorts.
        wastedSortItems.append(R.id.v2_sort_total_usage, true);
        wastedSortItems.append(R.id.v2_sort_savings, false);
        wastedSortItems.append(R.id.v2_sort_foreground_usage, false);
        wastedSortItems.append(R.id.v2_sort_background_usage, false);
        wastedSortItems.append(R.id.v2_sort_wasted_data, true);
        wastedSortItems.append(R.id.v2_sort_lexicographically, true);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Child views exist only once inflation is done, so all view lookups, list listeners and
        // menu setup live here.
        appsList = (AppsUsageCardList) findViewById(R.id.v2_card_apps_usage_list);
        appsList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(CounterRecord item) {
                final int uid = item.getUid();
                // A tap on the grouped row expands it by turning grouping off and rebuilding. A
                // tap on the system row does nothing. Any other row opens details with the card's
                // current variant and format, using 0 as the start time when no span has been set.
                if (item.getUid() == GROUPED_ITEMS_UID) {
                    groupSmallItems = false;
                    onSortChanged();
                } else if (item.getUid() != SYSTEM_APPS_UID) {
                    AppDetailsActivity.launch(getContext(), dataMode, usageMode, displayFormat, uid,
                            timeSpan != null ? timeSpan.getStartTime() : 0, false);
                }
            }
        });
        appsList.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(CounterRecord item, View view) {
                // Returns true only when a popup is shown. The grouped row is expanded as on a tap
                // but still returns false, and the system row returns false.
                final int uid = item.getUid();

                if (uid == GROUPED_ITEMS_UID) {
                    groupSmallItems = false;
                    onSortChanged();
                } else if (item.getUid() != SYSTEM_APPS_UID) {

                    final Context context = getContext();
                    AppInfo appInfo = ApplicationManager.getInstance(context).getAppInfo(uid);

                    final PopupMenu popupMenu = new PopupMenu(context,
                            view.findViewById(R.id.v2_card_apps_usage_item_name));

                    // The open-app entry is offered only for known, non-system apps whose package
                    // yields a launch intent.
                    if (appInfo != null && !appInfo.isSystemApp()) {
                        final Intent intent = ShareHelper.getLaunchIntent(context, appInfo.getPackageName());
                        if (intent != null) {
                            popupMenu.getMenu().add(context.getString(R.string.v2_app_pass_open_app))
                                    .setOnMenuItemClickListener(new OnMenuItemClickListener() {
                                        @Override
                                        public boolean onMenuItemClick(MenuItem menuItem) {
                                            context.startActivity(intent);
                                            return true;
                                        }
                                    });
                        }
                    }

                    // Details from the popup always open with usage and savings in bytes, unlike a
                    // plain tap, which passes the card's current variant and format.
                    popupMenu.getMenu().add(context.getString(R.string.v2_see_details))
                            .setOnMenuItemClickListener(new OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    AppDetailsActivity.launch(context, dataMode,
                                            DisplayVariant.USAGE_AND_SAVINGS, DisplayFormat.BYTES, uid,
                                            timeSpan != null ? timeSpan.getStartTime() : 0, false);
                                    return true;
                                }
                            });
                    popupMenu.show();

                    return true;

                }
                return false;
            }
        });

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The footer holds infoText, the only view setState changes.
        View footerLayout = inflater.inflate(R.layout.v2_card_apps_usage_footer, appsList, false);
        // disable click behaviour on the footer
        footerLayout.setOnClickListener(null);
        footerLayout.setEnabled(false);
        appsList.addFooterView(footerLayout);
        infoText = (TextView) footerLayout.findViewById(R.id.v2_card_apps_usage_info);

        View headerLayout = inflater.inflate(R.layout.v2_card_apps_usage_header, appsList, false);
        // disable click behaviour on the header
        headerLayout.setOnClickListener(null);
        headerLayout.setEnabled(false);

        summaryCard = (SummaryCard) headerLayout.findViewById(R.id.v2_card_summary);
        summaryCard.setListener(this);

        // The presenter is only created here; it receives the summary card on SHOW and gives it
        // back on HIDE.
        cardHelper = new SummaryCardPresenter();
        cardHelper.setTimeSlot(ApplicationManager.UID_NONE);

        appsList.addHeaderView(headerLayout);
        sortModeText = (TextView) headerLayout.findViewById(R.id.v2_card_apps_usage_sort_mode);

        // The overflow menu carries the show-all item, which this card handles in
        // onSmartItemSelected.
        SmartMenu overflowMenu = (SmartMenu) inflater.inflate(
                R.layout.v2_smart_menu_apps_usage_card_overflow, null);
        overflowMenu.setItemSelectedListener(this);
        overflowMenu.attachToAnchorView((ImageView) headerLayout
                .findViewById(R.id.v2_card_apps_usage_menu_button));

        sortMenu = (SmartMenu) inflater.inflate(R.layout.v2_smart_menu_sort, null);
        sortMenu.setItemSelectedListener(this);
        View sortView = headerLayout.findViewById(R.id.v2_smart_menu_action_view);
        sortIconView = (ImageView) sortView.findViewById(R.id.v2_smart_menu_action_view_icon);
        // The icon is set before attaching, so the anchor shows the current sort from the start.
        updateSortIcon();
        sortMenu.attachToAnchorView(sortView);
        sortMenu.setChecked(sortItemId, true);

        // Hides the sort items the current variant disallows and, if the checked item is among
        // them, falls back to total usage.
        updateMenuItems();

        // Only the uninstall watcher starts here; the install watcher waits for show-all.
        uninstallWatcher.startListening();

        // Each listener registered here is removed in the REMOVE branch of onVisibilityEvent.
        LocaleUtils.getInstance().addListener(localeListener);
        UidWhitelist.getInstance().addListener(smartListener);
        ApplicationManager.getInstance(getContext()).addListener(applicationListener);
        ApplicationManager.getInstance(getContext()).addListener(applicationsListener);

    }

    @Override
    public void onSmartItemSelected(int itemId) {
        // sortItemId and the icon change even when the chosen item maps to the current sortMode;
        // only a real change of mode rebuilds the list.
        if (itemId == SHOW_ALL_MENU_ITEM_ID) {
            toggleShowAll();
        } else {
            sortItemId = itemId;
            updateSortIcon();
            switch (itemId) {
                // Each case follows the same steps: switch mode, drop grouping, relabel the
                // header, then log and rebuild through onSortChanged.
                case R.id.v2_sort_total_usage:
                    if (sortMode != SortMode.BY_USED) {
                        sortMode = SortMode.BY_USED;
                        if (!showAll) {
                        }
                        groupSmallItems = false;
                        sortModeText.setText(R.string.v2_card_apps_usage_sort_mode_by_used);
                        onSortChanged();
                    }
                    break;
                case R.id.v2_sort_foreground_usage:
                    if (sortMode != SortMode.BY_FOREGROUND) {
                        sortMode = SortMode.BY_FOREGROUND;
                        if (!showAll) {
                        }
                        groupSmallItems = false;
                        sortModeText.setText(R.string.v2_sort_mode_by_foreground);
                        onSortChanged();
                    }
                    break;
                case R.id.v2_sort_background_usage:
                    if (sortMode != SortMode.BY_BACKGROUND) {
                        sortMode = SortMode.BY_BACKGROUND;
                        if (!showAll) {
                        }
                        groupSmallItems = false;
                        sortModeText.setText(R.string.v2_sort_mode_by_background);
                        onSortChanged();
                    }
                    break;
                case R.id.v2_sort_savings:
                    if (sortMode != SortMode.BY_FREE) {
                        sortMode = SortMode.BY_FREE;
                        if (!showAll) {
                        }
                        groupSmallItems = false;
                        sortModeText.setText(R.string.v2_card_apps_usage_sort_mode_by_free);
                        onSortChanged();
                    }
                    break;
                case R.id.v2_sort_lexicographically:
                    if (sortMode != SortMode.BY_NAME) {
                        sortMode = SortMode.BY_NAME;
                        groupSmallItems = false;
                        sortModeText.setText(R.string.v2_card_apps_usage_sort_mode_by_name);
                        onSortChanged();
                    }
                    break;
                case R.id.v2_sort_wasted_data:
                    if (sortMode != SortMode.BY_WASTED) {
                        sortMode = SortMode.BY_WASTED;
                        if (!showAll) {
                        }
                        groupSmallItems = false;
                        sortModeText.setText(R.string.v2_card_apps_usage_sort_mode_by_wasted);
                        onSortChanged();
                    }
                    break;
            }
        }
    }

    @Override
    public void onPrepareSmartMenu() {
    }

    /**
     * Turning show-all on drops grouping and starts watching installs; turning it off stops that
     * watching. refreshList also reads showAll: with it on, an empty list shows DISPLAY_USAGE
     * rather than the no-data text.
     */
    private void toggleShowAll() {
        showAll = !showAll;

        if (showAll) {
            groupSmallItems = false;
            installWatcher.startListening();
        } else {
            installWatcher.stopListening();
        }

        onSortChanged();
    }

    private void updateSortIcon() {
        // Does nothing before onFinishInflate has found the icon view; an id outside the six sort
        // items leaves the icon as it is.
        if (sortIconView != null)
            switch (sortItemId) {
                case (R.id.v2_sort_total_usage): {
                    sortIconView.setImageResource(R.drawable.v2_sort_total_usage_24);
                    break;
                }
                case (R.id.v2_sort_background_usage): {
                    sortIconView.setImageResource(R.drawable.v2_sort_background_usage_24);
                    break;
                }
                case (R.id.v2_sort_foreground_usage): {
                    sortIconView.setImageResource(R.drawable.v2_sort_foreground_usage_24);
                    break;
                }
                case (R.id.v2_sort_savings): {
                    sortIconView.setImageResource(R.drawable.ic_leaf_gray_24x24);
                    break;
                }
                case (R.id.v2_sort_wasted_data): {
                    sortIconView.setImageResource(R.drawable.v2_sort_wasted_24);
                    break;
                }
                case (R.id.v2_sort_lexicographically): {
                    sortIconView.setImageResource(R.drawable.v2_sort_alphabetical_24);
                    break;
                }
            }
    }

    /**
     * Must run after inflation, since it uses cardHelper and appsList, and before setTimeSpan,
     * which reads the carriers from dataMode.
     */
    public void initDataMode(TimelineDataMode dataMode) {
        this.dataMode = dataMode;
        cardHelper.setDataMode(dataMode);
        appsList.setDataMode(dataMode);
    }

    public void setIconsCache(AppIconCache iconsCache) {
        appsList.setIconsCache(iconsCache);
    }

    public void scrollToTop() {
        appsList.scrollToTop();
    }

    @Override
    public void onVisibilityEvent(VisibilityState event) {
        appsList.onVisibilityEvent(event);
        switch (event) {
            case SHOW:
                visible = true;
                // Assumes setTimeSpan has already built the monitors; after REMOVE they stay null
                // until setTimeSpan runs again.
                foregroundOnFetcher.setActive(true);
                foregroundOffFetcher.setActive(true);
                backgroundOnFetcher.setActive(true);
                backgroundOffFetcher.setActive(true);
                cardHelper.setVisible(true);
                cardHelper.setCard(summaryCard);
                needsRefresh = true;
                // In a variant where isFgAndBgActive holds, the display resets to usage and
                // savings in bytes, and setDisplayProps does the refresh. Otherwise refreshList
                // runs directly and rebuilds only if something is dirty or changed.
                if (usageMode.isFgAndBgActive()) {
                    setDisplayProps(DisplayVariant.USAGE_AND_SAVINGS, DisplayFormat.BYTES);
                } else {
                    refreshList();
                }
                break;
            case HIDE:
                visible = false;
                foregroundOnFetcher.setActive(false);
                foregroundOffFetcher.setActive(false);
                backgroundOnFetcher.setActive(false);
                backgroundOffFetcher.setActive(false);
                // The card is taken from the presenter before it goes invisible, the reverse of
                // the SHOW order.
                cardHelper.removeCard(summaryCard);
                cardHelper.setVisible(false);
                break;
            case REMOVE:
                // Undoes every registration made in onFinishInflate and closes the monitors; the
                // card needs a new setTimeSpan before it can be shown again.
                ApplicationManager.getInstance(getContext()).removeListener(applicationsListener);
                ApplicationManager.getInstance(getContext()).removeListener(applicationListener);
                UidWhitelist.getInstance().removeListener(smartListener);
                LocaleUtils.getInstance().removeListener(localeListener);
                // The install watcher runs only while showAll is set, so it is stopped only then.
                if (showAll)
                    installWatcher.stopListening();
                uninstallWatcher.stopListening();
                foregroundOnFetcher.close();
                foregroundOffFetcher.close();
                backgroundOnFetcher.close();
                backgroundOffFetcher.close();
                cardHelper.reset();
                foregroundOnFetcher = null;
                foregroundOffFetcher = null;
                backgroundOnFetcher = null;
                backgroundOffFetcher = null;
                break;
        }
    }

    public void setTimeSpan(TimeSpan span, TimeManagerListener listener) {
        timeSpan = span;
        cardHelper.setTimeSpan(span, null);
        // Old monitors are closed before new ones are made, so no stale span keeps reporting into
        // fetchListener.
        if (foregroundOnFetcher != null) {
            foregroundOnFetcher.close();
            foregroundOnFetcher = null;
        }
        if (foregroundOffFetcher != null) {
            foregroundOffFetcher.close();
            foregroundOffFetcher = null;
        }
        if (backgroundOnFetcher != null) {
            backgroundOnFetcher.close();
            backgroundOnFetcher = null;
        }
        if (backgroundOffFetcher != null) {
            backgroundOffFetcher.close();
            backgroundOffFetcher = null;
        }
        // Clears the list so rows from the old span don't stay on screen while the new monitors
        // fetch.
        appsList.clearApps();

        // The four filters share the same carriers and differ only in app state and screen state;
        // all four monitors report to fetchListener and are scheduled with the caller's listener.
        TrafficFilter filter = new TrafficFilter.Builder(dataMode.getCarriers())
                .mode(AppState.FOREGROUND).usage(ScreenState.ON).build();
        foregroundOnFetcher = StatsManager.getInstance(getContext()).createAppTrafficMonitor(
                timeSpan, filter, fetchListener);
        foregroundOnFetcher.schedule(listener);

        filter = new TrafficFilter.Builder(dataMode.getCarriers()).mode(AppState.FOREGROUND)
                .usage(ScreenState.OFF).build();
        foregroundOffFetcher = StatsManager.getInstance(getContext()).createAppTrafficMonitor(
                timeSpan, filter, fetchListener);
        foregroundOffFetcher.schedule(listener);

        filter = new TrafficFilter.Builder(dataMode.getCarriers()).mode(AppState.BACKGROUND)
                .usage(ScreenState.ON).build();
        backgroundOnFetcher = StatsManager.getInstance(getContext()).createAppTrafficMonitor(
                timeSpan, filter, fetchListener);
        backgroundOnFetcher.schedule(listener);

        filter = new TrafficFilter.Builder(dataMode.getCarriers()).mode(AppState.BACKGROUND)
                .usage(ScreenState.OFF).build();
        backgroundOffFetcher = StatsManager.getInstance(getContext()).createAppTrafficMonitor(
                timeSpan, filter, fetchListener);
        backgroundOffFetcher.schedule(listener);

        // New monitors start inactive unless the card is on screen; SHOW activates them later
        // otherwise.
        if (visible) {
            foregroundOnFetcher.setActive(true);
            foregroundOffFetcher.setActive(true);
            backgroundOnFetcher.setActive(true);
            backgroundOffFetcher.setActive(true);
        }
        needsRefresh = true;
        // The footer shows the fetching text until a rebuild switches it to no data or display
        // usage.
        setState(CardState.FETCHING_DATA);
        if (visible)
            refreshList();
    }

    private void setState(CardState state) {
        // A repeated state leaves the footer alone; state starts out null, so the first call
        // always applies.
        if (this.state != state) {
            this.state = state;
            switch (state) {
                case FETCHING_DATA: {
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setText(R.string.v2_card_apps_usage_label_fetching_data);
                    break;
                }
                case NO_DATA_USAGE: {
                    infoText.setVisibility(View.VISIBLE);
                    infoText.setText(R.string.v2_card_apps_usage_label_no_data_used);
                    break;
                }
                case DISPLAY_USAGE: {
                    infoText.setVisibility(View.GONE);
                    break;
                }
            }
        }
    }

    private void onSortChanged() {
        // Logs the new sort mode by name, then forces a full rebuild with needsRefresh and
        // dataChanged both set.
        AnalyticsTracker.trackUiEventWithDimension(getContext(),
                AnalyticsEvent.APPLICATIONS_LIST_USAGE_MODE_CHANGED, CustomDimension.MODE,
                sortMode.name());
        needsRefresh = true;
        requestRefresh();
    }

    private void requestRefresh() {
        // Sets dataChanged so refreshList rebuilds even if no monitor is dirty; the rebuild still
        // needs active monitors.
        dataChanged = true;
        refreshList();
    }

    private CounterRecord findItemById(List<CounterRecord> list, int id) {
        // Linear scan that returns the first record with that uid, or null.
        for (CounterRecord item : list) {
            if (item.getUid() == id)
                return item;
        }
        return null;
    }

    private List<CounterRecord> mergeItems(List<UidUsage> fgOnList, List<UidUsage> fgOffList,
            List<UidUsage> bgOnList, List<UidUsage> bgOffList) {
        List<CounterRecord> list = new ArrayList<CounterRecord>();
        // Screen-on foreground items seed the list without their other bytes. The foreground total
        // sits in the slot before the background one, which is 0 here.
        for (UidUsage item : fgOnList) {
            list.add(new CounterRecord(item, item.getTotal(), 0, true));
        }
        // Each later list merges by uid into an existing record or adds a new one, and only the
        // screen-off lists pass their other bytes. A uid with a foreground screen-on total of 300
        // and a background screen-off total of 40 ends as one record: it is built with 300, then
        // given 0, 40 and the screen-off other bytes. Each lookup scans the whole list built so
        // far.
        for (UidUsage item : fgOffList) {
            CounterRecord record = findItemById(list, item.getUid());
            if (record != null) {
                record.addCounters(item, item.getTotal(), 0, item.getOtherBytes());
            } else {
                list.add(new CounterRecord(item, item.getTotal(), 0, false));
            }
        }
        for (UidUsage item : bgOnList) {
            CounterRecord record = findItemById(list, item.getUid());
            if (record != null) {
                record.addCounters(item, 0, item.getTotal(), 0);
            } else {
                list.add(new CounterRecord(item, 0, item.getTotal(), true));
            }
        }
        for (UidUsage item : bgOffList) {
            CounterRecord record = findItemById(list, item.getUid());
            if (record != null) {
                record.addCounters(item, 0, item.getTotal(), item.getOtherBytes());
            } else {
                list.add(new CounterRecord(item, 0, item.getTotal(), false));
            }
        }
        return list;
    }

    private void refreshList() {
        // Rebuilds only when the monitors exist, the first one is active, and either some monitor
        // is dirty or dataChanged is set.
        if (foregroundOnFetcher != null && foregroundOnFetcher.isActive()
                && (foregroundOnFetcher.isDirty() || foregroundOffFetcher.isDirty()
                        || backgroundOnFetcher.isDirty() || backgroundOffFetcher.isDirty() || dataChanged)) {
            displayedItems = mergeItems(
                    foregroundOnFetcher.snapshot(true),
                    foregroundOffFetcher.snapshot(true),
                    backgroundOnFetcher.snapshot(true),
                    backgroundOffFetcher.snapshot(true));

            // The empty check runs before system uids are pulled out, so a list holding only
            // system uids still counts as having data.
            setState(!showAll && displayedItems.isEmpty() ? CardState.NO_DATA_USAGE : CardState.DISPLAY_USAGE);

            // Sums every system uid into one row with SYSTEM_APPS_UID, which both click handlers
            // ignore.
            final CounterRecord sysUsage = new CounterRecord(SYSTEM_APPS_UID, 0, 0, 0, 0,
                    0, false);
            for (int i = 0; i < displayedItems.size(); i++) {
                CounterRecord item = displayedItems.get(i);
                if (ApplicationManager.isSystemUid(item.getUid())) {
                    sysUsage.addFrom(item);
                    displayedItems.remove(i);
                    // Stepping i back after a removal keeps the element that shifted into slot i
                    // from being skipped.
                    i--;
                }
            }
            Collections.sort(displayedItems, new AppComparator2(getContext(), sortMode, displayFormat));

            if (groupSmallItems) {
                groupSmallItems(displayedItems);
            }

            // The system row is added after sorting, so it always comes last; it is left out when
            // the list ends with the grouped row.
            if (!sysUsage.isEmpty() && (displayedItems.isEmpty() ||
                    displayedItems.get(displayedItems.size() - 1).getUid() != GROUPED_ITEMS_UID)) {
                displayedItems.add(sysUsage);
            }

            // Both flags are cleared only after a rebuild, so a refresh blocked by the guard keeps
            // them set for the next pass.
            appsList.setApps(displayedItems, showAll, needsRefresh, usageMode, displayFormat);
            needsRefresh = false;
            dataChanged = false;
        }
    }

    /**
     * Picks the field the given sort orders by; BY_NAME and any other mode fall back to the total.
     */
    private long getSortValue(CounterRecord item, SortMode sortMode) {
        switch (sortMode) {
            case BY_USED:
                return item.getTotal();
            case BY_FREE:
                return item.getOtherBytes();
            case BY_FOREGROUND:
                return item.getExtraRx();
            case BY_BACKGROUND:
                return item.getExtraTx();
            case BY_WASTED:
                return item.getExtraOther();
            default:
                return item.getTotal();
        }
    }

    /**
     * Sums over the whole list the same field that getSortValue returns for this mode.
     */
    private long totalForSort(List<CounterRecord> list, SortMode sortMode) {
        switch (sortMode) {
            case BY_USED:
                long total = 0;
                for (CounterRecord item : list) {
                    total += item.getTotal();
                }
                return total;
            case BY_FREE:
                total = 0;
                for (CounterRecord item : list) {
                    total += item.getOtherBytes();
                }
                return total;
            case BY_FOREGROUND:
                total = 0;
                for (CounterRecord item : list) {
                    total += item.getExtraRx();
                }
                return total;
            case BY_BACKGROUND:
                total = 0;
                for (CounterRecord item : list) {
                    total += item.getExtraTx();
                }
                return total;
            case BY_WASTED:
                total = 0;
                for (CounterRecord item : list) {
                    total += item.getExtraOther();
                }
                return total;
            default:
                total = 0;
                for (CounterRecord item : list) {
                    total += item.getTotal();
                }
                return total;
        }
    }

    private void groupSmallItems(List<CounterRecord> list) {
        // BY_NAME is never grouped, since a name order has no small tail to fold.
        if (groupSmallItems && (sortMode == SortMode.BY_FREE || sortMode == SortMode.BY_USED
                || sortMode == SortMode.BY_BACKGROUND || sortMode == SortMode.BY_FOREGROUND
                || sortMode == SortMode.BY_WASTED)) {

            // items covering 90% of the total stay, the rest is grouped into one row
            long totalValue = (long) (totalForSort(list, sortMode) * 0.9f);

            // Walks the sorted list until the running sum reaches 90% of the total. Values 50, 30,
            // 10, 4, 3, 2, 1 (total 100, limit 90) stop after the third item, so pos is 3.
            long topValue = 0;
            int pos = 0;
            for (CounterRecord item : list) {
                topValue += getSortValue(item, sortMode);
                pos++;
                if (topValue >= totalValue)
                    break;
            }

            // At least four leftover rows are needed to group: in that example 7 - 3 = 4, so four
            // rows become one. With fewer left over, or an empty list, nothing changes.
            if (list.size() - pos >= 4) {
                AggregatedAppItem aggregatedItem = new AggregatedAppItem();
                // Removing at pos shifts the next item into pos, so the loop drains the tail with
                // pos fixed.
                while (pos < list.size()) {
                    CounterRecord item = list.get(pos);
                    aggregatedItem.addBytes(item.getRxBytes(), item.getTxBytes(), item.getOtherBytes(),
                            item.getExtraRx(), item.getExtraTx(), item.getExtraOther());
                    list.remove(pos);
                }
                list.add(aggregatedItem);
            }
        }
    }

    @Override
    public void onDisplayPropsChanged(DisplayVariant active, DisplayFormat format) {
        cardHelper.applyDisplayChange(true);
        setDisplayProps(active, format);
    }

    /**
     * displayFormat always updates, but the sort menu is rebuilt only when the variant changes; a
     * refresh is always forced.
     */
    public void setDisplayProps(DisplayVariant active, DisplayFormat format) {
        summaryCard.setDisplayProps(active, format);
        displayFormat = format;
        if (usageMode != active) {
            usageMode = active;
            updateMenuItems();
        }
        requestRefresh();
    }

    public DisplayFormat getDisplayFormat() {
        return displayFormat;
    }

    /**
     * Applies the current variant's table to the sort menu, then checks that the checked item is
     * still shown.
     */
    private void updateMenuItems() {
        final SparseBooleanArray items = getAllowedMenuItems();
        for (int i = 0; i < items.size(); i++) {
            sortMenu.showItem(items.keyAt(i), items.valueAt(i));
        }
        // SparseBooleanArray.get returns false for a missing key, so an unknown id also falls
        // back. For example, a card sorted by wasted data that leaves WASTED_DATA drops to total
        // usage with grouping off.
        if (!items.get(sortItemId)) {
            sortItemId = R.id.v2_sort_total_usage;
            sortMode = SortMode.BY_USED;
            if (!showAll) {
            }
            groupSmallItems = false;
            sortModeText.setText(R.string.v2_card_apps_usage_sort_mode_by_used);
            sortMenu.setChecked(sortItemId, true);
            updateSortIcon();
        }
    }

}
