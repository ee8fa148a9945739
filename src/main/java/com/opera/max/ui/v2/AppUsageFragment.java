/*
 * Shows a list of apps and their data use for one network type and time range, sorted and drawn
 * according to a sort mode picked from a SmartMenu. Four traffic monitors (foreground and
 * background, each with a screen-off variant) call refreshList whenever they update. refreshList
 * merges their snapshots into one CounterRecord per uid, and UsageAdapter sorts these and draws
 * each row as a strip chart with two labels. The sort mode id decides both the comparator order
 * and the display variant, which chooses the strip colors, icons and label contents. Monitors are
 * created lazily on resume, switched off on pause and closed only in onDestroy; the icon cache and
 * whitelist listener live only as long as the view.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.TextViewCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.menu.SmartMenu;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v2.timeline.TimelineResources;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppComparator2;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.CarrierTypes;
import com.opera.max.web.ForegroundAppMonitor;
import com.opera.max.web.StatsManager;
import com.opera.max.web.UidWhitelist;
import com.opera.max.web.WebUsageMonitors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppUsageFragment extends Fragment implements SmartMenu.ItemSelectedListener {
    /**
     * onCreate replaces this with Mobile before reading arguments, so Mobile is the effective
     * default.
     */
    private TimelineDataMode timelineType = TimelineDataMode.Both;
    /**
     * Built as (start, duration), matching the keys newInstance writes; onCreate's default spans
     * from 0 for Long.MAX_VALUE.
     */
    private TimeSpan timestampRange = null;
    private UsageAdapter adapter;
    /**
     * All four monitors are created together by createSubscriptions, toggled by setListening and
     * closed by releaseSubscriptions.
     */
    private WebUsageMonitors.AppTrafficMonitor foregroundSub;
    private WebUsageMonitors.AppTrafficMonitor backgroundSub;
    private WebUsageMonitors.AppTrafficMonitor foregroundOffSub;
    private WebUsageMonitors.AppTrafficMonitor backgroundOffSub;
    private ListView listView;
    /**
     * Passed as the second AppIconCache constructor argument in onCreateView.
     */
    private static int maxApps = 25;
    /**
     * Created in onCreateView, released and nulled in onDestroyView, so it is only usable while
     * the view exists.
     */
    private AppIconCache usageData;
    /**
     * Holds a menu item resource id rather than a comparator mode; setters run it through
     * sanitizeSortMode so it stays one of six known ids.
     */
    private int sortMode = R.id.v2_sort_total_usage;
    private SmartMenu sortMenu;
    private ImageView sortIcon;

    /**
     * Redraws existing rows without fetching new data; registered in onCreateView after the
     * adapter exists and removed in onDestroyView.
     */
    private final UidWhitelist.ChangeListener usageListener = new UidWhitelist.ChangeListener() {
        @Override
        public void onChanged() {
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults are set first; arguments then override them, and saved state is read last so a
        // sort mode saved on rotation wins over the initial one.
        timelineType = TimelineDataMode.Mobile;
        timestampRange = new TimeSpan(0, Long.MAX_VALUE);
        sortMode = R.id.v2_sort_total_usage;

        restoreArguments(getArguments());
        restoreArguments(savedInstanceState);
    }

    private void restoreArguments(Bundle bn) {
        if (bn != null) {
            // The current value is handed to readFromBundle as the fallback for this bundle.
            timelineType = TimelineDataMode.readFromBundle(bn, timelineType);
            // Both keys must be present; otherwise the range set earlier is kept.
            if (bn.containsKey("TIMESTAMP.START") && bn.containsKey("TIMESTAMP.DURATION")) {
                long start = bn.getLong("TIMESTAMP.START");
                long duration = bn.getLong("TIMESTAMP.DURATION");
                timestampRange = new TimeSpan(start, duration);
            }
            // A missing key yields total usage, and an unknown id is reset to it by
            // sanitizeSortMode.
            sortMode = sanitizeSortMode(bn.getInt("SORT_MODE_ID", R.id.v2_sort_total_usage));
            // The arguments always decide whether the menu is shown, defaulting to true; a
            // saved-state bundle only does so if it carries the key, and onSaveInstanceState here
            // writes only the sort mode.
            if (bn == getArguments() || bn.containsKey("ENABLE_SORT_OPTIONS")) {
                setHasOptionsMenu(bn.getBoolean("ENABLE_SORT_OPTIONS", true));
            }
        }
    }

    /**
     * Packs the options into the arguments read back by restoreArguments; a null timeline or
     * timespan leaves its keys out, and a sort mode of -1 omits SORT_MODE_ID so the fragment
     * starts sorted by total usage.
     */
    public static AppUsageFragment newInstance(TimelineDataMode timeline, TimeSpan timespan, int initialSortMode, boolean enableSortOptions) {
        Bundle args = new Bundle();
        if (timeline != null) {
            timeline.writeToBundle(args);
        }

        if (timespan != null) {
            args.putLong("TIMESTAMP.START", timespan.getStart());
            args.putLong("TIMESTAMP.DURATION", timespan.getDuration());
        }

        if (initialSortMode != -1) {
            args.putInt("SORT_MODE_ID", initialSortMode);
        }

        args.putBoolean("ENABLE_SORT_OPTIONS", enableSortOptions);

        AppUsageFragment fragment = new AppUsageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the id unchanged when it is one of the six sort items, otherwise total usage; for
     * example a stale id from an old saved state becomes v2_sort_total_usage.
     */
    private int sanitizeSortMode(int sortMode) {
        switch (sortMode) {
            case R.id.v2_sort_total_usage:
            case R.id.v2_sort_background_usage:
            case R.id.v2_sort_foreground_usage:
            case R.id.v2_sort_savings:
            case R.id.v2_sort_wasted_data:
            case R.id.v2_sort_lexicographically:
                break;
            default:
                sortMode = R.id.v2_sort_total_usage;
                break;
        }
        return sortMode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh icon cache per view, since onDestroyView releases the previous one.
        usageData = new AppIconCache(getActivity(), maxApps);
        View view = inflater.inflate(R.layout.v2_app_usage_fragment, container, false);

        listView = (ListView) view.findViewById(R.id.list);

        // Display mode is set right after construction because the adapter's constructor only
        // takes the sort order.
        adapter = new UsageAdapter(getActivity(), usageData, toSortOrder(sortMode), timelineType);
        adapter.setDisplayMode(toDisplayMode(toSortOrder(sortMode)));
        listView.setAdapter(adapter);

        UidWhitelist.getInstance().addListener(usageListener);

        TextView emptyView = (TextView) view.findViewById(R.id.empty);
        // The empty view's icon and prompt depend only on whether the timeline is Mobile; every
        // other mode gets the wireless variants.
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, timelineType == TimelineDataMode.Mobile ? R.drawable.v2_icon_mobile_off_40 : R.drawable.v2_icon_wireless_off_40, 0, 0);
        emptyView.setText(timelineType == TimelineDataMode.Mobile ? R.string.v2_summary_view_usage_empty_prompt : R.string.v2_summary_view_usage_empty_prompt_wifi);
        listView.setEmptyView(emptyView);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.v2_menu_app_usage, menu);

        MenuItem item = menu.findItem(R.id.v2_sort_by);

        View actionView = item.getActionView();

        // The SmartMenu is inflated once and reused when the options menu is rebuilt, so its
        // checked and hidden items carry over.
        if (sortMenu == null) {
            sortMenu = (SmartMenu) getActivity().getLayoutInflater().inflate(R.layout.v2_smart_menu_sort, null);
            sortMenu.setItemSelectedListener(this);
        }

        // Foreground and background sorting need usage access; onResume shows or hides these items
        // again as permission changes.
        if (!ForegroundAppMonitor.getInstance().hasUsageAccess()) {
            sortMenu.showItem(R.id.v2_sort_foreground_usage, false);
            sortMenu.showItem(R.id.v2_sort_background_usage, false);
        }

        // Without an action view the icon stays null and updateSortIcon does nothing.
        if (actionView != null) {
            sortIcon = (ImageView) actionView.findViewById(R.id.v2_smart_menu_action_view_icon);
            updateSortIcon();
            sortMenu.attachToAnchorView(actionView);
        }

        // Syncs the check mark with the mode restored from arguments or saved state.
        sortMenu.setChecked(sortMode, true);
    }

    @Override
    public void onPrepareSmartMenu() {

    }

    @Override
    public void onSmartItemSelected(int id) {
        // Reselecting the current mode does nothing, which avoids a needless refetch and re-sort.
        if (id != sortMode) {
            setSortMode(id);
            updateSortIcon();
        }
    }

    /**
     * Display mode is set before the sort order, and refreshList pulls fresh snapshots so setItems
     * re-sorts with the new comparator; setSortOrder alone would not reorder the rows.
     */
    private void setSortMode(int sortMode) {

        int oldSortMode = this.sortMode;

        this.sortMode = sanitizeSortMode(sortMode);

        if (oldSortMode != this.sortMode) {

            AppComparator2.SortMode sortOrder = toSortOrder(this.sortMode);

            adapter.setDisplayMode(toDisplayMode(sortOrder));

            adapter.setSortOrder(sortOrder);
            refreshList();
        }
    }

    /**
     * Picks the action bar icon matching sortMode; does nothing before the options menu has
     * supplied sortIcon.
     */
    private void updateSortIcon() {
        if (sortIcon != null) {
            switch (sortMode) {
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
                case R.id.v2_sort_wasted_data:
                    sortIcon.setImageResource(R.drawable.v2_sort_wasted_white_24);
                    break;
                case R.id.v2_sort_lexicographically:
                    sortIcon.setImageResource(R.drawable.v2_sort_alphabetical_white_24);
                    break;
            }
        }
    }

    /**
     * Maps a menu id to a comparator order; any id outside the five explicit cases, including
     * unknown ones, falls through to BY_NAME.
     */
    AppComparator2.SortMode toSortOrder(int sortMode) {
        AppComparator2.SortMode sortOrder;
        switch (sortMode) {
            case R.id.v2_sort_total_usage:
                sortOrder = AppComparator2.SortMode.BY_USED;
                break;
            case R.id.v2_sort_background_usage:
                sortOrder = AppComparator2.SortMode.BY_BACKGROUND;
                break;
            case R.id.v2_sort_foreground_usage:
                sortOrder = AppComparator2.SortMode.BY_FOREGROUND;
                break;
            case R.id.v2_sort_savings:
                sortOrder = AppComparator2.SortMode.BY_FREE;
                break;
            case R.id.v2_sort_wasted_data:
                sortOrder = AppComparator2.SortMode.BY_WASTED;
                break;
            default:
            case R.id.v2_sort_lexicographically:
                sortOrder = AppComparator2.SortMode.BY_NAME;
                break;
        }
        return sortOrder;
    }

    /**
     * BY_FOREGROUND and BY_BACKGROUND show the foreground/background split, BY_WASTED shows wasted
     * data, and BY_USED, BY_FREE and BY_NAME all show usage with savings.
     */
    private DataUsageUtils.DisplayVariant toDisplayMode(AppComparator2.SortMode sortOrder) {
        switch (sortOrder) {
            case BY_BACKGROUND:
            case BY_FOREGROUND:
                return DataUsageUtils.DisplayVariant.FG_AND_BG;
            case BY_WASTED:
                return DataUsageUtils.DisplayVariant.WASTED_DATA;
            default:
                return DataUsageUtils.DisplayVariant.USAGE_AND_SAVINGS;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // sortMenu is null until the options menu has been created once, so this check is skipped
        // on the first resume.
        if (sortMenu != null) {
            boolean usagePermissionGranted = ForegroundAppMonitor.getInstance().hasUsageAccess();
            // If usage access was revoked while a foreground or background sort was active, the
            // mode falls back to total usage through the same path a user selection takes, which
            // also refreshes the list.
            if (!usagePermissionGranted && (sortMode == R.id.v2_sort_foreground_usage || sortMode == R.id.v2_sort_background_usage)) {
                sortMenu.setChecked(R.id.v2_sort_total_usage, true);
                onSmartItemSelected(R.id.v2_sort_total_usage);
            }

            sortMenu.showItem(R.id.v2_sort_foreground_usage, usagePermissionGranted);
            sortMenu.showItem(R.id.v2_sort_background_usage, usagePermissionGranted);
        }

        // Activates the monitors and, if any collected changes while inactive, rebuilds the list.
        setListening(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Monitors are only deactivated here, not closed, so the next resume reuses them and their
        // dirty flags reveal updates missed meanwhile.
        setListening(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the sort mode is saved; timeline, range and menu visibility come back from the
        // arguments.
        outState.putInt("SORT_MODE_ID", sortMode);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removed before the view goes away so whitelist changes no longer notify an adapter whose
        // list view is gone.
        UidWhitelist.getInstance().removeListener(usageListener);
        usageData.release();
        usageData = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Monitors outlive the view and are closed only when the fragment itself is destroyed;
        // refreshList's getView check covers updates arriving in between.
        releaseSubscriptions();
    }

    /**
     * Builds four monitors over the same time range and carriers: foreground and background
     * traffic, plus foreground and background restricted to screen-off usage. Every handler calls
     * refreshList, which rebuilds the whole list from all four snapshots, so an update from any
     * one monitor refreshes every row.
     */
    private void createSubscriptions() {
        WebUsageMonitors.TrafficFilter foregroundFilter = WebUsageMonitors.TrafficFilter.ofConnectionTypesAndMode(timelineType.getCarriers(), WebUsageMonitors.AppState.FOREGROUND);
        foregroundSub = StatsManager.getInstance(getContext()).createAppTrafficMonitor(timestampRange, foregroundFilter, new WebUsageMonitors.MonitorHandler() {
            @Override
            public void onUpdate(WebUsageMonitors.Monitor monitor) {
                refreshList();
            }
        });

        WebUsageMonitors.TrafficFilter foregroundOffFilter = new WebUsageMonitors.TrafficFilter.Builder(timelineType.getCarriers()).mode(WebUsageMonitors.AppState.FOREGROUND).usage(CarrierTypes.ScreenState.OFF).build();
        foregroundOffSub = StatsManager.getInstance(getContext()).createAppTrafficMonitor(timestampRange, foregroundOffFilter, new WebUsageMonitors.MonitorHandler() {
            @Override
            public void onUpdate(WebUsageMonitors.Monitor monitor) {
                refreshList();
            }
        });

        WebUsageMonitors.TrafficFilter backgroundFilter = WebUsageMonitors.TrafficFilter.ofConnectionTypesAndMode(timelineType.getCarriers(), WebUsageMonitors.AppState.BACKGROUND);
        backgroundSub = StatsManager.getInstance(getContext()).createAppTrafficMonitor(timestampRange, backgroundFilter, new WebUsageMonitors.MonitorHandler() {
            @Override
            public void onUpdate(WebUsageMonitors.Monitor monitor) {
                refreshList();
            }
        });

        WebUsageMonitors.TrafficFilter backgroundOffFilter = new WebUsageMonitors.TrafficFilter.Builder(timelineType.getCarriers()).mode(WebUsageMonitors.AppState.BACKGROUND).usage(CarrierTypes.ScreenState.OFF).build();
        backgroundOffSub = StatsManager.getInstance(getContext()).createAppTrafficMonitor(timestampRange, backgroundOffFilter, new WebUsageMonitors.MonitorHandler() {
            @Override
            public void onUpdate(WebUsageMonitors.Monitor monitor) {
                refreshList();
            }
        });
    }

    /**
     * Closes each monitor that exists and nulls it, so a later setListening would create a fresh
     * set.
     */
    private void releaseSubscriptions() {
        if (foregroundSub != null) {
            foregroundSub.close();
            foregroundSub = null;
        }

        if (foregroundOffSub != null) {
            foregroundOffSub.close();
            foregroundOffSub = null;
        }

        if (backgroundSub != null) {
            backgroundSub.close();
            backgroundSub = null;
        }

        if (backgroundOffSub != null) {
            backgroundOffSub.close();
            backgroundOffSub = null;
        }
    }

    /**
     * Must run before any refreshList, since refreshList dereferences all four monitors.
     */
    private void setListening(boolean on) {

        // If any monitor is missing, createSubscriptions builds all four afresh.
        if (backgroundSub == null || foregroundSub == null || backgroundOffSub == null || foregroundOffSub == null) {
            createSubscriptions();
        }

        foregroundSub.setActive(on);
        foregroundOffSub.setActive(on);
        backgroundSub.setActive(on);
        backgroundOffSub.setActive(on);

        // Refreshes only when switching on and at least one monitor reports pending changes;
        // switching off never refreshes.
        if (on && (foregroundSub.isDirty() || backgroundSub.isDirty() || foregroundOffSub.isDirty() || backgroundOffSub.isDirty())) {
            refreshList();
        }
    }

    /**
     * Sorts and draws merged per-uid records; rows share a scale through maxTotal, and each
     * ViewHolder caches its last texts and display mode so repeated binds skip unchanged work.
     */
    private class UsageAdapter extends BaseAdapter {
        /**
         * Holds WebUsageMonitors.CounterRecord instances, replaced wholesale by setItems; starts
         * as an empty list so getCount is 0 before the first refresh.
         */
        private List items = Collections.emptyList();
        /**
         * Largest getTotal in items, used to pad each row's third strip so all bars share one
         * length scale.
         */
        private long maxTotal;
        private long maxWasted;
        private final AppIconCache iconCache;
        private final LayoutInflater inflater;
        private final Context context;
        private AppComparator2.SortMode sortOrder = AppComparator2.SortMode.BY_USED;
        private DataUsageUtils.DisplayVariant displayMode = DataUsageUtils.DisplayVariant.USAGE_AND_SAVINGS;
        private final ApplicationManager applicationManager;
        private final TimelineDataMode timelineType;
        private final TimelineResources timelineResources;
        private final AvgSavingsManager savingsManager;
        /**
         * Each color array gives strip 0, strip 1 and the trailing empty padding strip; the first
         * color is blue for Mobile and teal otherwise.
         */
        private int[] savingsColors;
        private int[] mobileColors;
        private int[] wastedColors;
        /**
         * Pixel size passed to formatAbsoluteSize for the bytes suffix of every label.
         */
        private final int bytesSuffixSize;

        UsageAdapter(Context context, AppIconCache iconCache, AppComparator2.SortMode sortMode, TimelineDataMode timelineType) {
            savingsManager = AvgSavingsManager.getInstance(getContext());
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            applicationManager = ApplicationManager.getInstance(context);
            this.iconCache = iconCache;
            this.sortOrder = sortMode;
            this.timelineType = timelineType;
            this.timelineResources = TimelineResources.getInstance(context);

            Resources res = context.getResources();
            savingsColors = new int[] {
                    res.getColor(isMobile() ? R.color.v2_material_blue_primary : R.color.v2_material_teal_primary),
                    res.getColor(R.color.v2_material_green_primary),
                    res.getColor(R.color.v2_card_apps_usage_item_strip_empty)
            };

            mobileColors = new int[] {
                    res.getColor(isMobile() ? R.color.v2_material_blue_primary : R.color.v2_material_teal_primary),
                    res.getColor(isMobile() ? R.color.v2_material_blue_primary_extra_dark : R.color.v2_material_teal_primary_extra_dark),
                    res.getColor(R.color.v2_card_apps_usage_item_strip_empty)
            };

            wastedColors = new int[] {
                    res.getColor(isMobile() ? R.color.v2_material_blue_primary : R.color.v2_material_teal_primary),
                    res.getColor(R.color.v2_boost_red),
                    res.getColor(R.color.v2_card_apps_usage_item_strip_empty)
            };

            bytesSuffixSize = res.getDimensionPixelSize(R.dimen.v2_size_timeline_item_app_bytes_suffix);
        }

        private boolean isMobile() {
            return timelineType == TimelineDataMode.Mobile;
        }

        /**
         * Sorts the caller's list in place with the current sortOrder, then stores it, so the
         * caller should pass a list it no longer needs, as refreshList does with a freshly merged
         * one.
         */
        public void setItems(List<WebUsageMonitors.CounterRecord> items) {
            Collections.sort(items, new AppComparator2(context, sortOrder, DataUsageUtils.DisplayFormat.BYTES));
            this.items = items;
            computeMaxima();
            notifyDataSetChanged();
        }

        /**
         * Only stores the order; it takes effect on the next setItems.
         */
        public void setSortOrder(AppComparator2.SortMode sortOrder) {
            this.sortOrder = sortOrder;
        }

        /**
         * Recomputed on every setItems; an empty list leaves both maxima at 0.
         */
        private void computeMaxima() {
            maxTotal = 0;
            maxWasted = 0;
            for (WebUsageMonitors.CounterRecord counter : (List<WebUsageMonitors.CounterRecord>) items) {
                maxTotal = Math.max(counter.getTotal(), maxTotal);
                maxWasted = Math.max(counter.getExtraOther(), maxWasted);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }

        public WebUsageMonitors.CounterRecord getItemAt(int i) {
            return (WebUsageMonitors.CounterRecord) items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the app uid as the stable row id.
            return ((WebUsageMonitors.CounterRecord) items.get(i)).getUid();
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {

            WebUsageMonitors.CounterRecord counter = getItemAt(i);

            ViewHolder holder;
            // New rows get a ViewHolder and a forced strip setup; recycled rows reuse the tagged
            // holder and reconfigure strips only if the display mode changed since it was last
            // bound.
            if (view == null) {
                view = inflater.inflate(R.layout.v2_card_apps_usage_item, parent, false);
                holder = new ViewHolder(view);
                bindStrips(holder, true);
            } else {
                holder = (ViewHolder) view.getTag();
                bindStrips(holder, false);
            }

            bindItem(holder, counter);

            String name = applicationManager.getAppName(counter.getUid());
            holder.nameView.setText(name);

            Drawable icon = iconCache.getIcon(counter.getUid());
            holder.iconView.setImageDrawable(icon);

            return view;
        }

        public void setDisplayMode(DataUsageUtils.DisplayVariant displayMode) {
            this.displayMode = displayMode;
        }

        /**
         * Applies the per-variant strip colors, label icons and text colors, which only change
         * with the display mode, so per-item binding can skip them.
         */
        private void bindStrips(ViewHolder holder, boolean force) {
            if (holder.lastDisplayMode != displayMode || force) {
                holder.lastDisplayMode = displayMode;
                Resources res = getResources();
                // Foreground/background variant: the left label gets the foreground icon and the
                // right label the background icon with a darker primary color.
                if (holder.lastDisplayMode.isFgAndBg()) {
                    holder.strips.initStrips(mobileColors);
                    int leftFrg = isMobile() ? R.drawable.v2_foreground_usage_mobile_16 : R.drawable.v2_foreground_usage_wifi_16;
                    holder.leftText.setCompoundDrawablesWithIntrinsicBounds(leftFrg, 0, 0, 0);

                    int rightFrg = isMobile() ? R.drawable.v2_background_usage_mobile_16 : R.drawable.v2_background_usage_wifi_16;
                    holder.rightText.setCompoundDrawablesWithIntrinsicBounds(rightFrg, 0, 0, 0);

                    int color = isMobile() ? res.getColor(R.color.v2_material_blue_primary_dark) : res.getColor(R.color.v2_material_teal_primary_dark);
                    holder.rightText.setTextColor(color);
                } else if (holder.lastDisplayMode.isUsageAndSavings()) {
                    int iconID = isMobile() ? R.drawable.v2_mobile_data_small : R.drawable.v2_wifi_data_small;

                    holder.strips.initStrips(savingsColors);
                    holder.infoIcon.setVisibility(View.GONE);
                    holder.leftText.setCompoundDrawablesWithIntrinsicBounds(iconID, 0, 0, 0);
                    holder.leftText.setVisibility(View.VISIBLE);
                    holder.rightText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_leaf_green_16x16, 0, 0, 0);
                    int color = res.getColor(R.color.v2_material_green_primary);
                    holder.rightText.setTextColor(color);
                } else {
                    // Wasted-data variant uses relative drawables, so the waste icon sits at the
                    // end of the right label.
                    int iconID = isMobile() ? R.drawable.v2_mobile_data_small : R.drawable.v2_wifi_data_small;

                    holder.strips.initStrips(wastedColors);
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.leftText, iconID, 0, 0, 0);
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.rightText, 0, 0, R.drawable.ic_waste_16x16, 0);
                    int color = res.getColor(R.color.v2_boost_red);
                    holder.rightText.setTextColor(color);
                }
            }
        }

        /**
         * FG_AND_BG rows go to bindMobileItem, usage-and-savings rows to bindWifiItem, and
         * wasted-data rows to bindOtherItem.
         */
        private void bindItem(ViewHolder holder, WebUsageMonitors.CounterRecord counter) {
            if (displayMode.isFgAndBg()) {
                bindMobileItem(holder, counter);
            } else if (displayMode.isUsageAndSavings()) {
                bindWifiItem(holder, counter);
            } else {
                bindOtherItem(holder, counter);
            }
        }

        private void bindMobileItem(ViewHolder holder, WebUsageMonitors.CounterRecord counter) {
            // The left label, which bindStrips marks with the foreground icon, shows getExtraRx;
            // the right one shows getExtraTx.
            holder.strips.setStripValue(0, counter.getExtraRx());
            holder.strips.setStripValue(1, counter.getExtraTx());
            // Third strip pads to the largest total across the list.
            holder.strips.setStripValue(2, maxTotal - counter.getTotal());

            // Both labels are formatted against the same reference, the larger of the two values.
            long maxFgBg = Math.max(counter.getExtraRx(), counter.getExtraTx());

            // A zero value hides its label altogether.
            if (counter.getExtraRx() > 0) {
                holder.leftText.setVisibility(View.VISIBLE);

                String text = DataUsageUtils.formatSize(counter.getExtraRx(), maxFgBg);
                // setText is skipped when the formatted string equals the holder's last one;
                // formatAbsoluteSize may return null, in which case the plain text is shown.
                if (!StringUtils.equals(holder.lastLeftText, text)) {
                    CharSequence leftText = DataUsageUtils.formatAbsoluteSize(true, text, bytesSuffixSize);
                    if (leftText != null) {
                        holder.leftText.setText(leftText, TextView.BufferType.SPANNABLE);
                    } else {
                        holder.leftText.setText(text);
                    }
                    holder.lastLeftText = text;
                }
            } else {
                holder.leftText.setVisibility(View.GONE);
            }

            if (counter.getExtraTx() > 0) {
                holder.rightText.setVisibility(View.VISIBLE);
                holder.infoIcon.setVisibility(View.GONE);
                String text = DataUsageUtils.formatSize(counter.getExtraTx(), maxFgBg);
                if (!StringUtils.equals(holder.lastRightText, text)) {
                    CharSequence rightText = DataUsageUtils.formatAbsoluteSize(true, text, bytesSuffixSize);
                    if (rightText != null) {
                        holder.rightText.setText(rightText, TextView.BufferType.SPANNABLE);
                    } else {
                        holder.rightText.setText(text);
                    }
                    holder.lastRightText = text;
                }
            } else {
                holder.rightText.setVisibility(View.GONE);
                // When the right value is zero and the uid is background-restricted on this
                // network type, a background-off icon replaces the label; infoIconRes records the
                // drawable so it is only set once per holder.
                if (ApplicationManager.getInstance(context).isBackgroundRestricted(counter.getUid(), isMobile())) {
                    holder.infoIcon.setVisibility(View.VISIBLE);
                    if (R.drawable.v2_background_off_16 != holder.infoIconRes) {
                        holder.infoIcon.setClickable(false);
                        holder.infoIcon.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.v2_background_off_16, 0);
                        holder.infoIconRes = R.drawable.v2_background_off_16;
                    }
                } else {
                    holder.infoIcon.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Strip 0 is getExtraOther, strip 1 getSavedBytes and strip 2 the padding up to maxTotal.
         */
        private void bindWifiItem(ViewHolder holder, WebUsageMonitors.CounterRecord counter) {
            holder.strips.setStripValue(0, counter.getExtraOther());
            holder.strips.setStripValue(1, counter.getSavedBytes());
            holder.strips.setStripValue(2, maxTotal - counter.getTotal());

            String primary = timelineResources.formatPrimary(counter, maxTotal);

            if (!StringUtils.equals(holder.lastLeftText, primary)) {
                CharSequence leftText = DataUsageUtils.formatAbsoluteSize(true, primary, bytesSuffixSize);
                if (leftText != null) {
                    holder.leftText.setText(leftText, TextView.BufferType.SPANNABLE);
                } else {
                    holder.leftText.setText(primary);
                }
                holder.lastLeftText = primary;
            }

            // With no billable size the right label turns INVISIBLE, keeping its layout space, and
            // the savings strip is zeroed so no green segment shows.
            if (DataUsageUtils.clampBillableSize(counter) > 0) {
                holder.rightText.setVisibility(View.VISIBLE);

                // The secondary text goes through UiUtils.prefixApproximate with the uid before
                // display.
                String text = UiUtils.prefixApproximate(counter.getUid(), timelineResources.formatSecondary(counter, maxTotal));
                if (!StringUtils.equals(holder.lastRightText, text)) {
                    CharSequence rightText = DataUsageUtils.formatAbsoluteSize(true, text, bytesSuffixSize);
                    if (rightText != null) {
                        holder.rightText.setText(rightText, TextView.BufferType.SPANNABLE);
                    } else {
                        holder.rightText.setText(text);
                    }
                    holder.lastRightText = text;
                }

            } else {
                holder.rightText.setVisibility(View.INVISIBLE);
                holder.strips.setStripValue(1, 0.0F);
            }
        }

        private void bindOtherItem(ViewHolder holder, WebUsageMonitors.CounterRecord counter) {
            // Splits getExtraOther into estimated savings and waste using the uid's average
            // savings factor, truncated to a long; for example 1000 bytes at 0.25 gives savings
            // 250 and waste 750.
            long savings = (long) (counter.getExtraOther() * savingsManager.getAverageSavings(counter.getUid()));
            long waste = counter.getExtraOther() - savings;
            long totalSavings = counter.getSavedBytes();
            long all = counter.getTotal();

            holder.strips.setStripValue(0, waste);
            holder.strips.setStripValue(1, savings);
            // Padding here adds back getSavedBytes; e.g. maxTotal 5000, total 3000, saved 400
            // gives a padding strip of 2400.
            holder.strips.setStripValue(2, (maxTotal - all + totalSavings));

            holder.leftText.setVisibility(View.VISIBLE);

            String text = DataUsageUtils.formatSizeWithUnit(counter.getExtraOther());
            if (!StringUtils.equals(holder.lastLeftText, text)) {
                CharSequence leftText = DataUsageUtils.formatAbsoluteSize(true, text, bytesSuffixSize);
                if (leftText != null) {
                    holder.leftText.setText(leftText, TextView.BufferType.SPANNABLE);
                } else {
                    holder.leftText.setText(text);
                }
                holder.lastLeftText = text;
            }

            // No estimated savings hides both the right label and the info icon.
            if (savings == 0) {
                holder.infoIcon.setVisibility(View.GONE);
                holder.rightText.setVisibility(View.GONE);
            } else {
                holder.infoIcon.setVisibility(View.GONE);
                holder.rightText.setVisibility(View.VISIBLE);

                // Savings are formatted relative to getExtraOther.
                String saved = DataUsageUtils.formatSizeMax(savings, counter.getExtraOther());
                if (!StringUtils.equals(holder.lastRightText, saved)) {
                    CharSequence rightText = DataUsageUtils.formatAbsoluteSize(true, saved, bytesSuffixSize);
                    holder.rightText.setText(rightText, TextView.BufferType.SPANNABLE);
                }
                holder.lastRightText = saved;
            }
        }

        /**
         * Caches the row's views plus the last texts, info icon drawable and display mode bound,
         * so rebinding a recycled row can skip unchanged work.
         */
        private class ViewHolder {
            public TextView nameView;
            public ImageView iconView;
            public StripChart strips;
            public TextView leftText;
            public TextView rightText;
            public TextView infoIcon;
            /**
             * Starts as the info icon so the first background-off binding always sets its
             * drawable.
             */
            public int infoIconRes = R.drawable.v2_icon_info;
            public String lastLeftText;
            public String lastRightText;
            /**
             * Null until bindStrips runs; new rows call it with force, so the null is never
             * compared.
             */
            public DataUsageUtils.DisplayVariant lastDisplayMode;

            ViewHolder(View view) {
                strips = (StripChart) view.findViewById(R.id.v2_card_apps_usage_item_strips);
                nameView = (TextView) view.findViewById(R.id.v2_card_apps_usage_item_name);
                iconView = (ImageView) view.findViewById(R.id.v2_card_apps_usage_item_image);
                leftText = (TextView) view.findViewById(R.id.v2_card_apps_usage_item_left_text);
                rightText = (TextView) view.findViewById(R.id.v2_card_apps_usage_item_right_text);
                infoIcon = (TextView) view.findViewById(R.id.v2_card_apps_usage_item_info_icon);
                strips.setGapColor(getResources().getColor(R.color.v2_card_apps_usage_item_strip_empty));
                strips.setGapWidth(getResources().getDimensionPixelSize(R.dimen.v2_width_timeline_item_app_strips_gap));

                // Left label color is fixed once to the primary color and not changed by
                // bindStrips.
                leftText.setTextColor(mobileColors[0]);
                view.findViewById(R.id.v2_card_apps_usage_item_no_data_used).setVisibility(View.GONE);

                view.setBackgroundDrawable(null);

                // Tagging the holder on the row is what lets getView recover it for recycled
                // views.
                view.setTag(this);
            }
        }
    }

    /**
     * Linear search by uid; returns null when no record matches.
     */
    private WebUsageMonitors.CounterRecord findItemById(List items, int uid) {
        for (Object obj : items) {
            WebUsageMonitors.CounterRecord item = (WebUsageMonitors.CounterRecord) obj;
            if (item.getUid() == uid) {
                return item;
            }
        }
        return null;
    }

    /**
     * Merges the four snapshots into one CounterRecord per uid, taking foreground screen-on first,
     * then foreground screen-off, background, and background screen-off. The first loop adds
     * without lookup, so each entry in the foreground list becomes its own record; later lists add
     * to a record with the same uid or create one. Only the screen-off lists contribute
     * other-bytes counters. For example, uid 10 with foreground 500, foreground-off 100 (other 20)
     * and background 300 becomes a record created with (500, 0, true), then given (100, 0, 20),
     * then (0, 300, 0).
     */
    private List mergeUsage(List foreground, List foregroundOff, List backgroundOn, List backgroundOff) {
        List result = new ArrayList();

        for (Object obj : foreground) {
            WebUsageMonitors.UidUsage item = (WebUsageMonitors.UidUsage) obj;
            result.add(new WebUsageMonitors.CounterRecord(item, item.getTotal(), 0, true));
        }

        for (Object obj : foregroundOff) {
            WebUsageMonitors.UidUsage item = (WebUsageMonitors.UidUsage) obj;
            WebUsageMonitors.CounterRecord existing = findItemById(result, item.getUid());
            if (existing != null) {
                existing.addCounters(item, item.getTotal(), 0, item.getOtherBytes());
            } else {
                // A record first created from a screen-off list gets false as its last constructor
                // argument, unlike the screen-on lists.
                result.add(new WebUsageMonitors.CounterRecord(item, item.getTotal(), 0, false));
            }
        }

        for (Object obj : backgroundOn) {
            WebUsageMonitors.UidUsage item = (WebUsageMonitors.UidUsage) obj;
            WebUsageMonitors.CounterRecord existing = findItemById(result, item.getUid());
            if (existing != null) {
                existing.addCounters(item, 0, item.getTotal(), 0);
            } else {
                result.add(new WebUsageMonitors.CounterRecord(item, 0, item.getTotal(), true));
            }
        }

        for (Object obj : backgroundOff) {
            WebUsageMonitors.UidUsage item = (WebUsageMonitors.UidUsage) obj;
            WebUsageMonitors.CounterRecord existing = findItemById(result, item.getUid());
            if (existing != null) {
                existing.addCounters(item, 0, item.getTotal(), item.getOtherBytes());
            } else {
                result.add(new WebUsageMonitors.CounterRecord(item, 0, item.getTotal(), false));
            }
        }

        return result;
    }

    /**
     * Does nothing while there is no view, before onCreateView or after onDestroyView, so late
     * monitor updates are ignored; otherwise it merges fresh snapshots of all four monitors and
     * hands the result to the adapter to sort.
     */
    private void refreshList() {
        if (getView() != null) {
            List merged = mergeUsage(
                    foregroundSub.snapshot(false),
                    foregroundOffSub.snapshot(false),
                    backgroundSub.snapshot(false),
                    backgroundOffSub.snapshot(false));
            adapter.setItems(merged);
        }
    }
}
