/*
 * Builds a list of per-app traffic entries with AppDetailsDialog and writes them to StatsManager
 * as synthetic usage records. Menu items add an entry or generate records forward or backward in
 * time from now. Tapping a row reopens it prefilled, and onDetailsChosen either replaces the row
 * in selectedIndex or appends a new one. Generation schedules all entries on cellular from now and
 * again on Wi-Fi shifted by the total duration, then closes the activity.
 */
package com.opera.max.ui.v2.debug;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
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
import com.opera.max.pass.CoBrandingManager;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.StatsManager;
import com.opera.max.web.CarrierTypes;
import com.opera.max.web.WebUsageMonitors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

public class TrafficGeneratorFragment extends ListFragment implements AppDetailsDialog.OnDetailsChangedListener {

    private GeneratorAdapter adapter;
    private AppIconCache iconLoader;
    /**
     * Row being edited, or -1 when the open dialog is adding a new entry; onDetailsChosen reads
     * it.
     */
    private int selectedIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        iconLoader = new AppIconCache(getActivity(), 24);
        adapter = new GeneratorAdapter();
        setListAdapter(adapter);

        ((TrafficGeneratorActivity) getActivity()).setDetailsListener(this);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.v2_traffic_generator, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ((TrafficGeneratorActivity) getActivity()).setDetailsListener(null);
        iconLoader.release();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.v2_menu_traffic_generator, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem != null) {
            switch (menuItem.getItemId()) {
                case R.id.v2_menu_debug_traffic_generator_add:
                    showAddDialog();
                    return true;
                case R.id.v2_menu_debug_traffic_generator_generate_backward:
                    startGeneration(false);
                    return true;
                case R.id.v2_menu_debug_traffic_generator_generate_forward:
                    startGeneration(true);
                    return true;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The list item is the AppDetailsParams itself, and it prefills the dialog.
        AppDetailsDialog
                .newInstance((AppDetailsDialog.AppDetailsParams) listView.getItemAtPosition(position))
                .show(getFragmentManager(), null);
        selectedIndex = position;
    }

    @Override
    public void onDetailsChosen(AppDetailsDialog.AppDetailsParams params) {
        // Removes the old row first; addEntry then re-sorts by delay, so an edited entry may move
        // to a new position.
        if (selectedIndex != -1) {
            adapter.removeEntry(selectedIndex);
        }
        adapter.addEntry(params);
    }

    private void showAddDialog() {
        // The default delay is the current total duration, so the new entry starts after every
        // existing one ends. With entries of 60 s at delay 0 and 90 s at delay 20 s, it starts at
        // 110 s.
        AppDetailsDialog.newInstance(adapter.getTotalDuration()).show(getFragmentManager(), null);
        selectedIndex = -1;
    }

    private void startGeneration(boolean generateForward) {
        // With no entries nothing happens and the screen stays open.
        if (adapter.getCount() != 0) {
            generateTraffic(generateForward);
            getActivity().finish();
        }
    }

    private void generateTraffic(boolean generateForward) {
        long start = TimeSpan.now();

        scheduleTraffic(generateForward, CarrierTypes.CarrierType.CARRIER_CELLULAR, start);
        // Wi-Fi records start one total duration after cellular, going forward, or before it,
        // going backward. With a total of 110 s going forward, cellular spans now to now+110 s and
        // Wi-Fi spans now+110 s to now+220 s.
        long wifiGap = generateForward ?
                adapter.getTotalDuration() :
                -adapter.getTotalDuration();
        scheduleTraffic(generateForward, CarrierTypes.CarrierType.CARRIER_WIFI, start + wifiGap);
    }

    private void scheduleTraffic(boolean generateForward, CarrierTypes.CarrierType carrierType, long start) {
        // Going backward, every key lies before start, so the policy begins one total duration
        // earlier to cover the earliest key.
        long policyStart = generateForward
                ? start
                : start - adapter.getTotalDuration();
        CarrierTypes.TrafficPolicy policy = new CarrierTypes.TrafficPolicy(
                policyStart, carrierType, CarrierTypes.Category.ROAMING_HOME, CoBrandingManager.getOperatorInfo(getActivity()),
                true, true);

        SortedMap<Long, List<WebUsageMonitors.AppTrafficRecord>> map = new TreeMap<>();
        ArrayList entries = adapter.getEntries();
        long chunkSize = 30 * 1000;
        long direction = generateForward ? 1 : -1;
        for (Object e : entries) {
            AppDetailsDialog.AppDetailsParams entry = (AppDetailsDialog.AppDetailsParams) e;
            long duration = entry.duration;
            // The +1 puts a record at both ends of the run. A 60 s run gives 3 chunks at offsets
            // 0, 30 and 60 s, and a 75 s run gives 4 chunks at 0, 30, 60 and 75 s, because of the
            // min below. Usage and savings are split by integer division, so any remainder is
            // dropped.
            int chunks = (int) Math.ceil((double) duration / chunkSize) + 1;
            long usage = entry.usage / chunks;
            long savings = entry.savings / chunks;
            for (int chunk = 0 ; chunk < chunks ; chunk++) {
                // The entry's delay shifts all of its chunks, and direction puts the keys in the
                // future or the past.
                long dt = Math.min(chunk * chunkSize, duration) + entry.delay;
                long key = start + (direction * dt);
                WebUsageMonitors.AppTrafficRecord record = new WebUsageMonitors.AppTrafficRecord(entry.appId, carrierType,
                        CarrierTypes.Category.ROAMING_HOME, true, 3, usage, usage + savings, 0L);
                // Records from different entries at the same timestamp share one list under that
                // key.
                if (!map.containsKey(key)) {
                    map.put(key, new ArrayList<WebUsageMonitors.AppTrafficRecord>());
                }
                map.get(key).add(record);
            }
        }
        StatsManager.getInstance().addRecords(policy, map);
    }

    /**
     * Entries kept sorted by ascending delay, with the position used as item id.
     */
    private class GeneratorAdapter extends BaseAdapter {

        private final ArrayList entries = new ArrayList();
        private final LayoutInflater inflater = getActivity().getLayoutInflater();
        private final ApplicationManager appManager = ApplicationManager.getInstance();

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        public GeneratorAdapter() { }

        @Override
        public int getCount() {
            return entries.size();
        }

        public AppDetailsDialog.AppDetailsParams getEntry(int position) {
            return (AppDetailsDialog.AppDetailsParams) entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Views are recycled, so holder.position is rewritten on each bind below. The remove
            // button then removes the row currently shown rather than the row the view was created
            // for.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.v2_traffic_generator_item, parent, false);
                final GeneratorViewHolder holder = new GeneratorViewHolder();
                holder.position = position;
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.infoView = (TextView) convertView.findViewById(R.id.info);

                convertView.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeEntry(holder.position);
                    }
                });

                convertView.setTag(holder);
            }
            AppDetailsDialog.AppDetailsParams params = getEntry(position);
            ApplicationManager.AppInfo appInfo = appManager.getAppInfo(params.appId);

            GeneratorViewHolder holder = (GeneratorViewHolder) convertView.getTag();
            holder.position = position;
            holder.iconView.setImageDrawable(iconLoader.getIcon(params.appId));
            // An app id the manager no longer resolves shows an empty name.
            holder.nameView.setText(appInfo == null ? "" : appInfo.getName());

            String info = String.format("Used: %s Saved:%s Time:%s Delay:%s",
                    DataUsageUtils.formatSizeWithUnit(params.usage),
                    DataUsageUtils.formatSizeWithUnit(params.savings),
                    formatDuration(params.duration),
                    formatDuration(params.delay)
            );
            holder.infoView.setText(info);

            return convertView;
        }

        /**
         * Re-sorting after each add shifts indices, so a stored position holds only until the next
         * change.
         */
        public void addEntry(AppDetailsDialog.AppDetailsParams params) {
            entries.add(params);
            sortEntries();
            notifyDataSetChanged();
        }

        private void sortEntries() {
            Collections.sort(entries, new Comparator() {
                @Override
                public int compare(Object object1, Object object2) {
                    return compareEntries((AppDetailsDialog.AppDetailsParams) object1, (AppDetailsDialog.AppDetailsParams) object2);
                }

                public int compareEntries(AppDetailsDialog.AppDetailsParams p1, AppDetailsDialog.AppDetailsParams p2) {
                    // sort ascending by delay
                    return (p1.delay < p2.delay) ? -1 : (p1.delay == p2.delay) ? 0 : 1;
                }
            });
        }

        public void removeEntry(int position) {
            entries.remove(position);
            notifyDataSetChanged();
        }

        /**
         * Returns the live list, not a copy.
         */
        public ArrayList getEntries() {
            return entries;
        }

        /**
         * Latest end time, taken as the maximum of delay plus duration, and 0 for an empty list.
         * Entries of 60 s at delay 0 and 90 s at delay 20 s give 110,000 ms.
         */
        public long getTotalDuration() {
            long total = 0;
            for (Object e : entries) {
                AppDetailsDialog.AppDetailsParams entry = (AppDetailsDialog.AppDetailsParams) e;
                total = Math.max(total, entry.duration + entry.delay);
            }
            return total;
        }

        private class GeneratorViewHolder {

            public int position;
            public ImageView iconView;
            public TextView nameView;
            public TextView infoView;
        }
    }

    /**
     * Hours are not wrapped; 90,000 ms formats as "0:01:30".
     */
    private static String formatDuration(long duration) {
        int totalSeconds = (int) (duration / 1000);
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds % 3600 / 60;
        int hours   = totalSeconds / 3600;

        return String.format(Locale.getDefault(), "%1$d:%2$02d:%3$02d", hours, minutes, seconds);
    }
}
