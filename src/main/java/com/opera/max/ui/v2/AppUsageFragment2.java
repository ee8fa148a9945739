/*
 * Shows a list of apps ranked by saved data for one time range and connection mode, both read from
 * the fragment arguments. onCreate sets the mode and range. onCreateView builds the icon cache,
 * the adapter and the whitelist listener. onResume and onPause switch a traffic monitor on and
 * off, creating it on first use. Each monitor update, and each resume once the monitor has
 * started, copies a snapshot into the adapter, which sorts it and keeps the entries with savings.
 * The monitor lives until onDestroy, while the view, cache and listener end in onDestroyView.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppComparator;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.StatsManager;
import com.opera.max.web.UidWhitelist;
import com.opera.max.web.WebUsageMonitors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppUsageFragment2 extends Fragment {
    /**
     * Passed to every AppIconCache the fragment creates in onCreateView.
     */
    private static int maxApps = 25;

    private AppIconCache usageLoader;
    private ListView appList;

    /**
     * Replaced in onCreate by Mobile before the arguments are read, so Mobile, not this
     * initializer, is the default handed to readFromBundle.
     */
    private TimelineDataMode timelineMode = TimelineDataMode.Both;
    private AppUsageAdapter adapter;

    private TimeSpan timeRange;

    /**
     * Created lazily by setActive and closed in onDestroy; it is null before the first resume and
     * after destroy.
     */
    private WebUsageMonitors.AppTrafficMonitor usageQuery;
    /**
     * Whitelist changes only redraw the rows from the current items; no new snapshot is taken.
     */
    private final UidWhitelist.ChangeListener usageListener = new UidWhitelist.ChangeListener() {
        @Override
        public void onChanged() {
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * A null mode or range leaves its keys out of the bundle, so onCreate falls back to Mobile and
     * the open-ended range.
     */
    public static AppUsageFragment2 newInstance(TimelineDataMode timelineMode, TimeSpan timeRange) {
        Bundle bundle = new Bundle();

        if (timelineMode != null) {
            timelineMode.writeToBundle(bundle);
        }

        if (timeRange != null) {
            // Start and duration are stored as two longs; restoreArguments rebuilds the span only
            // if both are present.
            bundle.putLong(ARG_TIMESTAMP_START, timeRange.getStart());
            bundle.putLong(ARG_TIMESTAMP_DURATION, timeRange.getDuration());
        }

        AppUsageFragment2 fragment = new AppUsageFragment2();
        fragment.setArguments(bundle);
        return fragment;
    }

    private static final String ARG_TIMESTAMP_START = "TIMESTAMP.START";
    private static final String ARG_TIMESTAMP_DURATION = "TIMESTAMP.DURATION";

    public AppUsageFragment2() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        timelineMode = TimelineDataMode.Mobile;
        // The default span starts at 0 with a duration of Long.MAX_VALUE and is used when the
        // arguments give no range.
        timeRange = new TimeSpan(0L, Long.MAX_VALUE);

        Bundle args = getArguments();
        restoreArguments(args);
    }

    private void restoreArguments(Bundle args) {
        if (args != null) {
            timelineMode = TimelineDataMode.readFromBundle(args, timelineMode);

            // A bundle holding just one of the two keys keeps the default range rather than mixing
            // values.
            if (args.containsKey(ARG_TIMESTAMP_START) && args.containsKey(ARG_TIMESTAMP_DURATION)) {
                long start = args.getLong(ARG_TIMESTAMP_START);
                long duration = args.getLong(ARG_TIMESTAMP_DURATION);
                timeRange = new TimeSpan(start, duration);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Each view gets a new cache; onDestroyView releases it and clears the field.
        usageLoader = new AppIconCache(getActivity(), maxApps);

        View view = inflater.inflate(R.layout.v2_app_usage_fragment, container, false);
        appList = (ListView) view.findViewById(R.id.list);

        adapter = new AppUsageAdapter(getActivity(), usageLoader);
        appList.setAdapter(adapter);

        // Registered here and removed in onDestroyView, so the listener lives exactly as long as
        // the adapter it notifies.
        UidWhitelist.getInstance().addListener(usageListener);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActive(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        setActive(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        UidWhitelist.getInstance().removeListener(usageListener);
        usageLoader.release();
        usageLoader = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The monitor outlives the view, so it is closed here and not in onDestroyView; a fragment
        // whose view is recreated keeps the same monitor.
        stopUsageQuery();

    }

    private void startUsageQuery() {
        StatsManager statsManager = StatsManager.getInstance(getActivity());
        // Mode and range are read only once, when the monitor is built.
        WebUsageMonitors.TrafficFilter trafficFilter = WebUsageMonitors.TrafficFilter.ofConnectionTypes(timelineMode.getCarriers());

        usageQuery = statsManager.createAppTrafficMonitor(timeRange, trafficFilter, new WebUsageMonitors.MonitorHandler() {
            @Override
            public void onUpdate(WebUsageMonitors.Monitor monitor) {
                // Updates may arrive after the view is destroyed, since the monitor lives until
                // onDestroy; refreshList guards against that.
                refreshList();
            }
        });
    }

    private void stopUsageQuery() {
        if (usageQuery != null) {
            usageQuery.close();
            usageQuery = null;
        }
    }

    private void setActive(boolean active) {
        // The first call, from onResume, builds the monitor, so the later onPause finds one to
        // deactivate.
        if (usageQuery == null) {
            startUsageQuery();
        }

        usageQuery.setActive(active);
        // Refresh here only once the monitor reports it has started; until then the list is filled
        // from onUpdate.
        if (active && usageQuery.isStarted()) {
            refreshList();
        }
    }

    private void refreshList() {
        if (getView() != null) {
            // getView() is null between onDestroyView and onDestroy, when the adapter no longer
            // backs a shown list.
            List<WebUsageMonitors.UidUsage> usages = usageQuery.snapshot(false);
            adapter.setItems(usages);
        }
    }

    private static class AppUsageAdapter extends BaseAdapter {
        private final Context context;
        private final LayoutInflater inflater;
        private final ApplicationManager appManager;
        private final AppIconCache usageLoader;

        private final String savingsSuffix;

        /**
         * Stays empty until the first snapshot arrives, so getCount returns 0 and the list shows
         * nothing.
         */
        private List<WebUsageMonitors.UidUsage> items = Collections.emptyList();

        AppUsageAdapter(Context context, AppIconCache usageLoader) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.appManager = ApplicationManager.getInstance(context);
            this.usageLoader = usageLoader;

            savingsSuffix = context.getString(R.string.v2_savings_lower_case);
        }

        public void setItems(List<WebUsageMonitors.UidUsage> items) {
            // Copied so that sorting and cutting work on this adapter's own list, not the
            // monitor's snapshot.
            this.items = new ArrayList<>(items);
            Collections.sort(this.items, new AppComparator(context, AppComparator.SortOrder.BY_FREE));
            // Cut the sorted list at the first entry without savings
            for (int i = 0; i < this.items.size(); ++i) {
                // A value below 1 means zero or negative saved bytes. For example, sorted savings
                // of 900, 40, 0, 0 stop at index 2 and leave two rows; a list with no such entry
                // stays whole.
                if (this.items.get(i).getSavedBytes() < 1L) {
                    this.items = this.items.subList(0, i);
                    break;
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getAppAt(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the app's uid, taken from the item at that position.
            return getAppAt(position).getUid();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.v2_widget_high_savings_card_item, parent, false);
            }
            // Recycled rows carry their ViewHolder as the tag; a fresh row gets a new holder,
            // which tags the row itself.
            ViewHolder holder = getHolder(convertView);

            WebUsageMonitors.UidUsage usage = getAppAt(position);

            holder.appNameView.setText(appManager.getAppName(usage.getUid()));
            holder.savingsView.setText(buildSavingsText(usage.getUid(), usage.getSavedBytes()));
            holder.iconView.setImageDrawable(usageLoader.getIcon(usage.getUid()));

            return convertView;
        }

        public WebUsageMonitors.UidUsage getAppAt(int position) {
            return items.get(position);
        }

        private ViewHolder getHolder(View convertView) {
            if (convertView.getTag() != null) {
                return (ViewHolder) convertView.getTag();
            } else {
                return new ViewHolder(convertView);
            }
        }

        private CharSequence buildSavingsText(int uid, long savings) {
            // The amount is formatted with its unit and prefixed through prefixApproximate for
            // this uid. It then gets the v2_bold_green appearance over its whole length, measured
            // before a space and the savings word are appended.
            SpannableStringBuilder sb = new SpannableStringBuilder(
                    DataUsageUtils.formatWithSpan(
                            true,
                            UiUtils.prefixApproximate(uid, DataUsageUtils.formatSizeWithUnit(savings))
                    ));
            sb.setSpan(
                    new TextAppearanceSpan(context, R.style.v2_bold_green),
                    0,
                    sb.length(),
                    33
            );
            sb.append(" ").append(savingsSuffix);
            return sb;
        }

        private class ViewHolder {
            public TextView appNameView;
            public TextView savingsView;
            public ImageView iconView;

            public ViewHolder(View view) {
                appNameView = (TextView) view.findViewById(R.id.v2_widget_item_app_name);
                savingsView = (TextView) view.findViewById(R.id.v2_widget_item_savings);
                iconView = (ImageView) view.findViewById(R.id.v2_widget_item_icon);

                // Storing the holder as the tag lets getHolder reuse it and skip the findViewById
                // lookups.
                view.setTag(this);
            }

        }
    }
}
