/*
 * Ties a tab view to a dialog grid of time spans. PickerBase.setDataMode builds an adapter through
 * createAdapter and links it back as adapter.picker. A tap on the tab calls showDialog. A tapped
 * grid item runs pick, then host.onItemPicked, then selectPosition, and finally
 * PickerBase.onItemSelected, which closes the dialog, updates the label and tells the listener.
 * The adapter's selectedTime is the state both sides read. init or setDataMode must run before
 * display or onVisibilityEvent, because the adapter is null until then.
 */
package com.opera.max.ui.v2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.TimeSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts the day and month pickers share: a tab view showing the chosen span (PickerBase), the
 * dialog grid of spans to choose from (PickerAdapter with PickerItems) and the listener told about
 * a new choice.
 */
public class PickerUtils {

    public interface PickerListener {
        void onTimeSpanPicked(TimeSpan timeSpan);
    }

    /**
     * What a picker item reports to: its context and the tap that picks it.
     */
    public interface PickerHost {
        Context getContext();

        void onItemPicked(int dialogId, PickerItem item);
    }

    /**
     * One choosable span with its label. An item is enabled unless its span starts in the future.
     */
    public static class PickerItem {
        protected final PickerHost host;
        /**
         * Passed back unchanged to the host with each pick. PickerBase supplies its own view id
         * here.
         */
        private final int dialogId;
        private TimeSpan timeSpan;
        private String label;
        /**
         * Stays true only until updateItem recomputes it from the span's start.
         */
        private boolean enabled = true;
        private boolean selected;

        public PickerItem(PickerHost host, int dialogId) {
            this.host = host;
            this.dialogId = dialogId;
        }

        public void setTimeSpan(TimeSpan timeSpan) {
            this.timeSpan = timeSpan;
        }

        public TimeSpan getTimeSpan() {
            return timeSpan;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        void pick() {
            host.onItemPicked(dialogId, this);
        }
    }

    public static abstract class PickerAdapter extends BaseAdapter {
        protected final LayoutInflater inflater;
        protected final List<PickerItem> items = new ArrayList<>();
        protected View headerView;
        /**
         * Any time in milliseconds inside the chosen span. An item counts as selected when its
         * span contains this time.
         */
        protected long selectedTime;
        protected final PickerHost host;
        private final TimelineDataMode mode;
        /**
         * Set by PickerBase.setDataMode. While it is null, selectPosition still updates the items
         * but tells no picker.
         */
        private PickerBase picker;

        public PickerAdapter(final Context context, TimelineDataMode mode) {
            this.inflater = LayoutInflater.from(context);
            this.mode = mode;
            this.host = new PickerHost() {
                @Override
                public Context getContext() {
                    return context;
                }

                @Override
                public void onItemPicked(int dialogId, PickerItem item) {
                    // indexOf falls back on identity, since PickerItem does not override equals.
                    // Items that are not in this adapter's list, or are disabled, are ignored.
                    int position = items.indexOf(item);
                    if (position >= 0 && isEnabled(position)) {
                        selectPosition(position);
                    }
                }
            };
        }

        /**
         * Brings the items (for example the shown year or week) in line with selectedTime.
         */
        public abstract void updateFromSelectedTime();

        public boolean isMobile() {
            return mode.includesMobile();
        }

        /**
         * Makes the item at the position the chosen one and hands its span to the picker.
         */
        public void selectPosition(int position) {
            PickerItem item = items.get(position);
            // Only the span's start is kept. updateItem then marks as selected every item whose
            // span contains that start.
            selectedTime = item.getTimeSpan().getStart();
            // Refreshes the item states before the picker is told, so the grid already shows the
            // new choice when the dialog closes.
            refreshItems();
            if (picker != null) {
                picker.onItemSelected(item.getTimeSpan());
            }
        }

        /**
         * Recomputes the item's enabled and selected state; notify redraws the grid at once.
         */
        public void updateItem(PickerItem item, boolean notify) {
            TimeSpan span = item.getTimeSpan();
            // A span that starts after now is disabled, e.g. a later day or month.
            item.enabled = span.getStart() <= TimeSpan.now();
            item.selected = span.contains(selectedTime);
            if (notify) {
                notifyDataSetChanged();
            }
        }

        /**
         * Lets the subclass rebuild its items around the new time first, so that refreshItems
         * judges the items that are actually shown.
         */
        void setSelectedTime(long time) {
            selectedTime = time;
            updateFromSelectedTime();
            refreshItems();
        }

        void refreshItems() {
            for (PickerItem item : items) {
                updateItem(item, false);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public PickerItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the grid ask isEnabled for each position, so disabled items
            // cannot be clicked.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return items.get(position).enabled;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled view when there is one. The inflated layout's root must be a
            // TextView, or the cast fails.
            TextView view = (TextView) (convertView != null ? convertView
                    : inflater.inflate(R.layout.v2_picker_item, parent, false));
            PickerItem item = items.get(position);
            view.setText(item.getLabel());
            view.setEnabled(item.enabled);
            view.setSelected(item.selected);
            return view;
        }
    }

    /**
     * The picker's tab view. A tap opens the grid of spans; picking one shows it here and tells
     * the listener.
     */
    public static abstract class PickerBase extends LinearLayout {
        protected TextView valueText;
        private PickerListener listener;
        private PickerAdapter adapter;
        private TimelineDataMode dataMode;
        private Dialog dialog;

        public PickerBase(Context context) {
            super(context);
        }

        public PickerBase(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public PickerBase(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        protected abstract PickerAdapter createAdapter(int dialogId, TimelineDataMode mode);

        /**
         * Shows the given time (the start of the chosen span) in valueText.
         */
        protected abstract void handleTimeUpdated(long time);

        @Override
        protected void onFinishInflate() {
            super.onFinishInflate();
            valueText = (TextView) findViewById(R.id.v2_picker_value);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog();
                }
            });
        }

        public void setListener(PickerListener listener) {
            this.listener = listener;
        }

        public void init(TimelineDataMode mode) {
            setDataMode(mode);
            display(TimeSpan.now());
        }

        /**
         * appId is not used here. It only forwards to init(mode).
         */
        public void init(int appId, TimelineDataMode mode) {
            init(mode);
        }

        public void setDataMode(TimelineDataMode mode) {
            // Calling again with the same mode keeps the current adapter and its selection.
            if (mode != dataMode) {
                // Carries the current selection over to the new adapter. On the first call there
                // is no adapter, so the current time is used.
                long time = adapter != null ? adapter.selectedTime : TimeSpan.now();
                dataMode = mode;
                adapter = createAdapter(getId(), mode);
                // This link must be set before setSelectedTime, so that later picks reach
                // onItemSelected.
                adapter.picker = this;
                adapter.setSelectedTime(time);
            }
        }

        /**
         * Shows the span that starts at the given time, without telling the listener.
         */
        public void display(long time) {
            adapter.setSelectedTime(time);
            handleTimeUpdated(time);
        }

        /**
         * SHOW refreshes the label (a new day or month may have begun); HIDE and REMOVE close an
         * open grid.
         */
        public void onVisibilityEvent(VisibilityAware.VisibilityState state) {
            if (state == VisibilityAware.VisibilityState.SHOW) {
                // Time may have passed while the picker was hidden. Refreshing the items
                // re-enables any span that has started since then.
                handleTimeUpdated(adapter.selectedTime);
                adapter.refreshItems();
            } else if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }

        private void showDialog() {
            // A tap before setDataMode has run, or while the view is disabled, opens nothing.
            if (!isEnabled() || adapter == null) {
                return;
            }
            GridView grid = new GridView(getContext());
            // More than 7 items get 4 columns, e.g. 12 items make 3 rows of 4. Up to 7 items fit
            // in one row of 7.
            grid.setNumColumns(adapter.getCount() > 7 ? 4 : 7);
            grid.setAdapter(adapter);
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Goes through the item's host, so selectPosition decides whether the pick
                    // counts.
                    adapter.getItem(position).pick();
                }
            });
            // The same header view is reused for every dialog. It is detached from the previous
            // dialog's parent first, because Android refuses to add a view that already has a
            // parent.
            if (adapter.headerView != null && adapter.headerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) adapter.headerView.getParent()).removeView(adapter.headerView);
            }
            dialog = new AlertDialog.Builder(getContext())
                    .setCustomTitle(adapter.headerView)
                    .setView(grid)
                    .create();
            dialog.show();
        }

        /**
         * Reached from selectPosition. The label is updated before the listener runs, so the
         * listener sees the new value already shown.
         */
        void onItemSelected(TimeSpan timeSpan) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            handleTimeUpdated(timeSpan.getStart());
            if (listener != null) {
                listener.onTimeSpanPicked(timeSpan);
            }
        }
    }
}
