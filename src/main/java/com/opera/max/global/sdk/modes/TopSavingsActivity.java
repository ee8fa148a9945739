/*
 * Shows a list of apps ranked by the data saved for each one, over a time range and network types
 * read from intent extras. onCreate builds the header, footer and empty view and the list, and
 * opens an app traffic monitor from StatsManager. The monitor is active only between onResume and
 * onPause. Each monitor update, and each resume, calls updateSavings. updateSavings loads a
 * snapshot into SavingsAdapter, switches between the empty view and the footer, and shows the
 * total in the header. Tapping the header or a row flips every row between a byte display and a
 * percent display.
 */
package com.opera.max.global.sdk.modes;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.BoostBaseActivity;
import com.opera.max.ui.v2.StripChart;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.DataUsageUtils.DisplayFormat;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppComparator;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.CarrierTypes;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.StatsManager;
import com.opera.max.web.WebUsageMonitors;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TopSavingsActivity extends BoostBaseActivity {
    /**
     * Used as the capacity of the app icon cache.
     */
    private static int pageSize = 25;

    private WebUsageMonitors.AppTrafficMonitor dataSession;
    private SavingsAdapter adapter;
    private ListView listView;
    private TextView emptyView;
    private TextView footerView;
    /**
     * Records whether emptyView is attached as a list footer, so it is never added or removed
     * twice.
     */
    private boolean emptyViewShown;
    private TextView savingsView;
    private AppIconCache iconCache;
    /**
     * Read by getView on every bind; only toggleUnit changes it.
     */
    private DisplayFormat unit = DisplayFormat.BYTES;
    private boolean backEnabled;
    /**
     * True only when the branding footer text is non-empty and the back button is off;
     * updateSavings also hides the footer whenever the list is empty.
     */
    private boolean footerVisible;

    /**
     * Its name is sent as the launch-context analytics dimension.
     */
    public enum LaunchContext {
        CONTEXT_DEFAULT,
        CONTEXT_BACK_BUTTON_ENABLED
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_top_savings);

        // With no extras, mobile defaults to true and Wi-Fi to false, so a bare intent yields
        // Mobile mode.
        boolean includeWifi = TopSavingsActivity.includesWifi(getIntent());
        boolean includeMobile = TopSavingsActivity.includesMobile(getIntent());
        // Fall back to mobile when neither network type is requested.
        if (!includeMobile && !includeWifi)
            includeMobile = true;

        // Example: include.wifi=true with include.mobile=false gives Wifi; both true gives Both.
        TimelineDataMode mode;
        if (includeMobile && includeWifi)
            mode = TimelineDataMode.Both;
        else if (includeMobile)
            mode = TimelineDataMode.Mobile;
        else
            mode = TimelineDataMode.Wifi;

        // Uses the intent's start and duration if it has both, otherwise the all-time range.
        TimeSpan interval = rangeFromIntent(getIntent());

        backEnabled = TopSavingsActivity.isBackEnabled(getIntent());

        PreinstallHandler.BrandingConfig brandingConfig = PreinstallHandler.getInstance(this).getBrandingConfig();
        // The title falls back to R.string.v2_savings when branding provides none.
        String title = brandingConfig.getString(this, "oem_branding_top_savings_title", R.string.v2_savings);
        String footer = brandingConfig.getString("oem_branding_top_savings_footer");
        String emptyText = brandingConfig.getString("oem_branding_top_savings_empty");

        Toolbar toolbar = (Toolbar) findViewById(R.id.v2_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // With back enabled the toolbar shows an up arrow, handled in onOptionsItemSelected;
        // otherwise it shows the logo.
        if (backEnabled)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        else
            getSupportActionBar().setLogo(R.drawable.v2_toolbar_zipper);
        getSupportActionBar().setTitle(title);

        UiUtils.applyTimelineColors(this, mode);

        iconCache = new AppIconCache(this, pageSize);

        // The monitor counts only the carriers of the chosen mode while the screen is on; every
        // update it reports refreshes the list through updateSavings.
        dataSession = StatsManager.getInstance(this).createAppTrafficMonitor(interval, WebUsageMonitors.TrafficFilter.ofConnectionTypesAndUsage(mode.getCarriers(), CarrierTypes.ScreenState.ON), new WebUsageMonitors.MonitorHandler() {
            @Override
            public void onUpdate(WebUsageMonitors.Monitor monitor) {
                updateSavings();
            }
        });

        listView = (ListView) findViewById(R.id.v2_list);

        footerView = (TextView) findViewById(R.id.v2_footer);
        // When the footer text is empty, footerVisible stays false and the footer is never made
        // visible.
        if (!StringUtils.isNullOrEmpty(footer)) {
            footerVisible = !backEnabled;
            footerView.setText(footer);
        }

        View header = LayoutInflater.from(this).inflate(R.layout.v2_activity_top_savings_header, listView, false);
        // A header passed as not selectable still takes clicks through its own listener, set just
        // below.
        listView.addHeaderView(header, null, false);
        savingsView = (TextView) header.findViewById(R.id.v2_header_savings);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleUnit();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggleUnit();
            }
        });

        TextView dateView = (TextView) header.findViewById(R.id.v2_header_date);
        // An end of Long.MAX_VALUE is treated as open-ended and labelled as all time.
        if (interval.getEnd() < Long.MAX_VALUE) {
            long start = interval.getStart();
            long end = interval.getEnd();
            // Years differ: month and year only. Example: a range from December into January is
            // shown as a month-year range.
            if (TimeSpan.startOfYear(start) != TimeSpan.startOfYear(end)) {
                dateView.setText(DateUtils.formatDateRange(this, start, end, DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
            } else if (TimeSpan.startOfDay(start) != TimeSpan.startOfDay(end) && end != TimeSpan.startOfDay(start) + DateUtils.DAY_IN_MILLIS) {
                dateView.setText(DateUtils.formatDateRange(this, start, end, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
            } else if (TimeSpan.isToday(start)) {
                dateView.setText(R.string.v2_label_today);
            } else if (TimeSpan.isYesterday(start)) {
                dateView.setText(R.string.v2_label_yesterday);
            } else {
                dateView.setText(DateUtils.formatDateTime(this, start, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
            }
        } else {
            dateView.setText(R.string.v2_tab_title_all_time);
        }

        // Inflate the empty view.
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated now, but attached to the list as a footer only while the adapter is empty.
        emptyView = (TextView) inflater.inflate(R.layout.v2_topsavings_empty_view, listView, false);
        if (!StringUtils.isNullOrEmpty(emptyText))
            emptyView.setText(emptyText);

        // Make sure the footer item can not be pressed.
        emptyView.setOnClickListener(null);
        emptyView.setEnabled(false);

        // The adapter is set after addHeaderView, the order older ListView versions require.
        adapter = new SavingsAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected Map buildStartParams() {
        Map result = new HashMap();

        result.put(AnalyticsTracker.CustomDimension.LAUNCH_CONTEXT,
                backEnabled
                        ? LaunchContext.CONTEXT_BACK_BUTTON_ENABLED.name()
                        : LaunchContext.CONTEXT_DEFAULT.name()
        );

        return result;
    }

    private static TimeSpan rangeFromIntent(Intent intent) {
        // Both extras must be present; if only one is given, the range is all time.
        if (intent != null && intent.hasExtra("extra.start") && intent.hasExtra("extra.duration")) {
            long start = intent.getLongExtra("extra.start", 0);
            long duration = intent.getLongExtra("extra.duration", 0);
            return TimeSpan.fromStartAndDuration(start, duration);
        }
        return TimeSpan.allTime();
    }

    private static boolean includesMobile(Intent intent) {
        // A null intent gets the same defaults as missing extras.
        return (intent != null) ? intent.getBooleanExtra("extra.include.mobile", true) : true;
    }

    private static boolean includesWifi(Intent intent) {
        return (intent != null) ? intent.getBooleanExtra("extra.include.wifi", false) : false;
    }

    private static boolean isBackEnabled(Intent intent) {
        return (intent != null) ? intent.getBooleanExtra("extra.enable.back", false) : false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops monitor updates; onResume turns them back on and refreshes at once instead
        // of waiting for the next callback.
        dataSession.setActive(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        dataSession.setActive(true);
        updateSavings();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing adapter makes any later updateSavings call a no-op through its null check.
        adapter = null;
        emptyView = null;
        listView = null;
        savingsView = null;
        footerView = null;
        if (dataSession != null) {
            // Closing the monitor and releasing the icon cache frees resources that onCreate set
            // up.
            dataSession.close();
            dataSession = null;
        }
        if (iconCache != null) {
            iconCache.release();
            iconCache = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            int id = item.getItemId();
            switch (id) {
                // The up arrow, shown only when back is enabled, closes this screen.
                case android.R.id.home:
                    finish();
                    return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Attaches the empty view as a list footer, at most once, as tracked by emptyViewShown.
     */
    private void getActivityName() {
        if (!emptyViewShown) {
            listView.addFooterView(emptyView);
            emptyViewShown = true;
        }
    }

    private void hideEmptyView() {
        if (emptyViewShown) {
            listView.removeFooterView(emptyView);
            emptyViewShown = false;
        }
    }

    private void updateSavings() {
        // Skips the update after onDestroy, when adapter is null, and before the monitor has
        // started.
        if (adapter != null && dataSession.isStarted()) {
            adapter.setItems(dataSession.snapshot(false));
            // An empty list shows the empty-view footer and hides the branding footer; a non-empty
            // list reverses that, showing the footer only if footerVisible.
            if (adapter.isEmpty()) {
                getActivityName();
                footerView.setVisibility(View.GONE);
            }
            else {
                hideEmptyView();
                if (footerVisible)
                    footerView.setVisibility(View.VISIBLE);
            }

            // The total is the sum of clamped sizes from setItems; if formatWithSpan returns null,
            // the plain string is shown.
            String result = DataUsageUtils.formatSizeWithUnit(adapter.getTotalBytes());
            CharSequence formatted = DataUsageUtils.formatWithSpan(true, result);
            if (formatted != null)
                savingsView.setText(formatted, TextView.BufferType.SPANNABLE);
            else
                savingsView.setText(result);
        }
    }

    private void toggleUnit() {
        // Any unit other than BYTES switches back to BYTES, so repeated taps alternate between the
        // two.
        switch (unit) {
            case BYTES:
                unit = DisplayFormat.PERCENTS;
                break;
            default:
                unit = DisplayFormat.BYTES;
                break;
        }
        // Rebinds the visible rows so they pick up the new unit.
        adapter.notifyDataSetChanged();
    }

    private class SavingsAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final ApplicationManager appManager;
        /**
         * Starts as an empty list so getCount works before the first snapshot arrives.
         */
        private List items = Collections.emptyList();
        /**
         * Index 0 colors the saved segment of each strip, and index 1 colors the rest up to
         * maxBytes.
         */
        private final int[] stripColors = {
                getResources().getColor(R.color.v2_material_green_primary),
                getResources().getColor(R.color.v2_card_apps_usage_item_strip_empty),
        };
        private long maxBytes;
        private long totalBytes;

        public SavingsAdapter() {
            inflater = LayoutInflater.from(TopSavingsActivity.this);
            appManager = ApplicationManager.getInstance(TopSavingsActivity.this);
        }

        /**
         * Sorts the snapshot in place, so the list passed in must be mutable, then sums and tracks
         * the maximum clamped size. It keeps only the items before the first zero. Example:
         * clamped sizes 500, 200, 0, 0 give maxBytes 500, totalBytes 700 and two rows.
         */
        public void setItems(List items) {
            this.items = items;
            maxBytes = 0;
            totalBytes = 0;
            Collections.sort(this.items, new AppComparator(TopSavingsActivity.this, AppComparator.SortOrder.BY_FREE));
            for (int i = 0; i < this.items.size(); i++) {
                long bytes = DataUsageUtils.clampBillableSize((WebUsageMonitors.ByteCounts) this.items.get(i));
                if (bytes > maxBytes)
                    maxBytes = bytes;
                totalBytes += bytes;
                if (bytes == 0) {
                    // subList is a view of the sorted list, ending before the first zero-size
                    // item.
                    this.items = this.items.subList(0, i);
                    break;
                }
            }

            notifyDataSetChanged();
        }

        public long getTotalBytes() {
            return totalBytes;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return itemAt(position);
        }

        public WebUsageMonitors.UidUsage itemAt(int position) {
            return (WebUsageMonitors.UidUsage) items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The uid serves as the row id.
            WebUsageMonitors.UidUsage item = itemAt(position);
            return item.getUid();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row keeps its ViewHolder in the view's tag, so only new rows are inflated
            // and looked up.
            if (view == null)
                view = inflater.inflate(R.layout.v2_activity_top_savings_item, parent, false);

            ViewHolder holder = holderFor(view);
            WebUsageMonitors.UidUsage item = itemAt(position);

            holder.icon.setImageDrawable(iconCache.getIcon(item.getUid()));
            holder.name.setText(appManager.getAppName(item.getUid()));
            // Segment 0 is this app's saved bytes and segment 1 fills up to maxBytes. Example: max
            // 500 and saved 200 give 200 green and 300 empty.
            holder.strip.setStripValue(0, item.getSavedBytes());
            holder.strip.setStripValue(1, maxBytes - item.getSavedBytes());

            switch (unit) {
                case PERCENTS:
                    holder.savings.setText(StringUtils.formatPercentage(item.getSurplusPercent()));
                    break;
                default:
                    // maxBytes is passed with the value, presumably so all rows are formatted
                    // against the largest item.
                    String result = DataUsageUtils.formatSize(item.getSavedBytes(), maxBytes);
                    CharSequence formatted = DataUsageUtils.formatWithSpan(true, result);
                    if (formatted != null)
                        holder.savings.setText(formatted, TextView.BufferType.SPANNABLE);
                    else
                        holder.savings.setText(result);
                    break;
            }

            return view;
        }

        /**
         * A view without a tag gets a new holder, and its constructor stores itself in the tag.
         */
        private ViewHolder holderFor(View view) {
            if (view.getTag() != null)
                return (ViewHolder) view.getTag();
            else
                return new ViewHolder(view);
        }

        private class ViewHolder {
            public final ImageView icon;
            public final TextView name;
            public final StripChart strip;
            public final TextView savings;

            public ViewHolder(View view) {
                icon = (ImageView) view.findViewById(R.id.v2_item_image);
                name = (TextView) view.findViewById(R.id.v2_item_name);
                strip = (StripChart) view.findViewById(R.id.v2_item_strips);
                // Strip colors and gap width are set once per row, when its holder is created.
                strip.initStrips(stripColors);
                strip.setGapWidth(0);
                savings = (TextView) view.findViewById(R.id.v2_item_savings);
                view.setTag(this);
            }
        }
    }
}
