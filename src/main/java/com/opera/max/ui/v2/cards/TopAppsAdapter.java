/*
 * Turns a list of per-app usage records into rows: setItems replaces the list and notifies the
 * list view, which then calls getCount and getView. Each row shows the cached icon, the app name
 * from ApplicationManager and a byte figure whose source and color depend on the mode and data
 * mode fixed at construction.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.WebUsageMonitors;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the top-apps cards: icon, app name and the app's savings or usage.
 */
public class TopAppsAdapter extends BaseAdapter {

    /**
     * Savings shows each app's saved bytes, Usage its used bytes.
     */
    public enum Mode {Usage, Savings}

    private final Context context;
    private final AppIconCache iconCache;
    private final Mode mode;
    private final TimelineDataMode dataMode;
    private final LayoutInflater inflater;
    private List<WebUsageMonitors.UidUsage> items = new ArrayList<>();

    public TopAppsAdapter(Context context, AppIconCache iconCache, Mode mode, TimelineDataMode dataMode) {
        this.context = context;
        this.iconCache = iconCache;
        this.mode = mode;
        this.dataMode = dataMode;
        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(List<WebUsageMonitors.UidUsage> items) {
        // A copy, so later changes to the caller's list reach the rows only through another
        // setItems.
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public WebUsageMonitors.UidUsage getAppUsage(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The app's uid serves as the row id.
        return items.get(position).getUid();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; every field is set again below, so no values from its
        // earlier position remain.
        View view = convertView != null ? convertView
                : inflater.inflate(R.layout.v2_card_top_savers_item, parent, false);
        WebUsageMonitors.UidUsage usage = items.get(position);

        ((ImageView) view.findViewById(R.id.v2_top_app_icon)).setImageDrawable(iconCache.getIcon(usage.getUid()));
        ((TextView) view.findViewById(R.id.v2_top_app_name)).setText(
                ApplicationManager.getInstance(context).getAppName(usage.getUid()));

        TextView valueView = (TextView) view.findViewById(R.id.v2_top_app_value);
        long bytes = mode == Mode.Savings ? usage.getSavedBytes() : usage.getUsedBytes();
        valueView.setText(DataUsageUtils.formatSizeWithUnit(bytes));
        // Savings is always green; Usage is blue for the Mobile data mode and teal for any other.
        int color = mode == Mode.Savings ? R.color.v2_material_green_primary
                : dataMode == TimelineDataMode.Mobile ? R.color.v2_material_blue_primary : R.color.v2_material_teal_primary;
        valueView.setTextColor(context.getResources().getColor(color));
        return view;
    }
}
