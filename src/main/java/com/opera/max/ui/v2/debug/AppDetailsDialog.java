/*
 * Lets the user pick an installed app and set its used bytes, saved bytes, run duration and start
 * delay with four seek bars, then hands the result to the listener held by the hosting
 * TrafficGeneratorActivity. Starting values arrive as Bundle arguments from one of the two
 * newInstance factories. restoreArguments pushes them into the bars once every view is bound, and
 * each bar's listener keeps its label in step. Byte bars use a squared 0 to 100 MB scale. The
 * duration bar adds one second per step to a one-minute base, and the delay bar counts ten seconds
 * per step.
 */
package com.opera.max.ui.v2.debug;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.AppIconCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AppDetailsDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Binary megabyte of 1,048,576 bytes, used both for the seek bar scale and for the MB label.
     */
    private final int bytesPerMb = 1024 * 1024;
    /**
     * One minute in milliseconds. It is the default duration and also the base of the duration
     * bar, so progress 0 means 60,000 ms.
     */
    private final int defaultDurationMs = 60 * 1000;

    private SeekBar usedSeek;
    private TextView usedValue;
    private SeekBar savingsSeek;
    private TextView savingsValue;
    private SeekBar durationSeek;
    private TextView durationValue;
    private TextView delayValue;
    private SeekBar delaySeek;
    private Spinner appSpinner;
    private Button okButton;
    private AppIconCache iconLoader;

    /**
     * Immutable value carried from the dialog to the list of traffic entries; times are in
     * milliseconds and sizes in bytes.
     */
    public static class AppDetailsParams {

        public final int appId;
        public final long usage;
        public final long savings;
        public final long delay;
        public final long duration;

        /**
         * The constructor takes duration before delay, the reverse of the field order, so callers
         * must pass arguments in that order.
         */
        public AppDetailsParams(int appId, long usage, long savings, long duration, long delay) {
            this.appId = appId;
            this.usage = usage;
            this.savings = savings;
            this.delay = delay;
            this.duration = duration;

        }
    }

    /**
     * Prefills every control, as used when an existing list entry is reopened for editing.
     */
    public static AppDetailsDialog newInstance(AppDetailsParams params) {
        AppDetailsDialog dialog = new AppDetailsDialog();
        Bundle args = new Bundle();
        args.putInt(TG_ARG_APP_ID, params.appId);
        args.putLong(TG_ARG_APP_USAGE, params.usage);
        args.putLong(TG_ARG_APP_SAVINGS, params.savings);
        args.putLong(TG_ARG_APP_DELAY, params.delay);
        args.putLong(TG_ARG_APP_DURATION, params.duration);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Sets only the delay. restoreArguments then falls back to app id -1, zero usage, zero savings
     * and a one-minute duration.
     */
    public static AppDetailsDialog newInstance(long startDelay) {
        AppDetailsDialog dialog = new AppDetailsDialog();
        Bundle args = new Bundle();
        args.putLong(TG_ARG_APP_DELAY, startDelay);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.v2_theme_modal_dialog);

        // Icons for the spinner rows come from this cache, which onDestroy releases.
        iconLoader = new AppIconCache(getActivity(), 24);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_dialog_traffic_generator_app_details, container, false);

        appSpinner = (Spinner) view.findViewById(R.id.spinner);
        // The adapter builds its sorted app list here, and it must exist before restoreArguments
        // runs, because selectAppById searches its items.
        appSpinner.setAdapter(new AppListAdapter());

        usedValue = (TextView) view.findViewById(R.id.used_value);
        usedSeek = (SeekBar) view.findViewById(R.id.used_seek);
        // Every progress change refreshes the label, including the programmatic setProgress calls
        // made by restoreArguments.
        usedSeek.setOnSeekBarChangeListener(new SeekBarChangeListener() {
            @Override
            public void onSeekChanged() {
                updateUsedLabel();
            }
        });

        savingsValue = (TextView) view.findViewById(R.id.savings_value);
        savingsSeek = (SeekBar) view.findViewById(R.id.savings_seek);
        savingsSeek.setOnSeekBarChangeListener(new SeekBarChangeListener() {
            @Override
            public void onSeekChanged() {
                updateSavingsLabel();
            }
        });

        durationValue = (TextView) view.findViewById(R.id.duration_value);
        durationSeek = (SeekBar) view.findViewById(R.id.duration_seek);
        durationSeek.setOnSeekBarChangeListener(new SeekBarChangeListener() {
            @Override
            public void onSeekChanged() {
                updateDurationLabel();
            }
        });

        delayValue = (TextView) view.findViewById(R.id.delay_value);
        delaySeek = (SeekBar) view.findViewById(R.id.delay_seek);
        delaySeek.setOnSeekBarChangeListener(new SeekBarChangeListener() {
            @Override
            public void onSeekChanged() {
                updateDelayLabel();
            }
        });

        okButton = (Button) view.findViewById(R.id.ok);
        okButton.setOnClickListener(this);

        // Runs last because the setters and label updates touch every bar and text view bound
        // above.
        restoreArguments();

        return view;
    }

    /**
     * Forwards every progress change to onSeekChanged, whether or not the user made it, and
     * ignores touch start and stop.
     */
    private abstract static class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            onSeekChanged();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}

        public abstract void onSeekChanged();
    }

    private void restoreArguments() {
        Bundle args = getArguments();
        // A missing Bundle is replaced with an empty one so that every getter below falls back to
        // its default.
        if (args == null) {
            args = new Bundle();
        }

        selectAppById(args.getInt(TG_ARG_APP_ID, -1));

        setUsedBytes(args.getLong(TG_ARG_APP_USAGE, 0));
        // The label is also refreshed directly, because setting a progress equal to the current
        // one does not call the change listener.
        updateUsedLabel();

        setSavingsBytes(args.getLong(TG_ARG_APP_SAVINGS, 0));
        updateSavingsLabel();

        setDelayMs(args.getLong(TG_ARG_APP_DELAY, 0));
        updateDelayLabel();

        setDurationMs(args.getLong(TG_ARG_APP_DURATION, defaultDurationMs));
        updateDurationLabel();
    }

    /**
     * Linear search comparing each row's item id, which is the app uid, with appId. The first
     * match is selected, and with no match (as for -1) the spinner keeps its current selection.
     */
    private void selectAppById(int appId) {
        for (int i = 0, n = appSpinner.getCount(); i < n; ++i) {
            if (appSpinner.getItemIdAtPosition(i) == appId) {
                appSpinner.setSelection(i);
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ok) {
            // The cast requires the dialog to be shown from TrafficGeneratorActivity. If no
            // listener is registered, the values are dropped but the dialog still closes.
            TrafficGeneratorActivity activity = ((TrafficGeneratorActivity) getActivity());
            OnDetailsChangedListener listener = activity.getDetailsListener();
            if (listener != null) {
                listener.onDetailsChosen(collectParams());
            }
            dismiss();
        }
    }

    private AppDetailsParams collectParams() {
        ApplicationManager.AppInfo selectedApp = (ApplicationManager.AppInfo) appSpinner.getSelectedItem();
        long used = getUsedBytes();
        long savings = getSavingsBytes();
        long duration = getDurationMs();
        long delay = getDelayMs();

        // The uid of the selected app becomes appId. Duration is passed before delay to match the
        // constructor.
        return new AppDetailsParams(selectedApp.getUid(), used, savings, duration, delay);
    }

    private long getUsedBytes() {
        return seekToBytes(usedSeek);
    }

    private void setUsedBytes(long bytes) {
        bytesToSeek(usedSeek, bytes);
    }

    private void updateUsedLabel() {
        setMbText(usedValue, getUsedBytes());
    }

    private long getSavingsBytes() {
        return seekToBytes(savingsSeek);
    }

    private void setSavingsBytes(long bytes) {
        bytesToSeek(savingsSeek, bytes);
    }

    private void updateSavingsLabel() {
        setMbText(savingsValue, getSavingsBytes());
    }

    /**
     * The fraction of the bar is squared and scaled to 100 MB. With max 100 and progress 50, point
     * is 0.5 and 0.5 × 50 = 25 MB = 26,214,400 bytes, while a full bar gives 100 MB.
     */
    private long seekToBytes(SeekBar seekBar) {
        // Quadratic (squared) scale, not linear
        float point = (float) seekBar.getProgress() / seekBar.getMax();
        return (long) (point * (100 * point) * bytesPerMb);
    }

    private void bytesToSeek(SeekBar seekBar, long bytes) {
        // Inverse of seekToBytes: 25 MB gives sqrt(0.25) = 0.5, which is half the max. The int
        // cast rounds down. The scale is taken from usedSeek's max for either bar, so the savings
        // bar round-trips only while both bars share that max.
        seekBar.setProgress((int) ((float) Math.sqrt((float) bytes / bytesPerMb / 100) * usedSeek.getMax()));
    }

    private void setMbText(TextView textView, long bytes) {
        // One decimal in the default locale, so 26,214,400 bytes shows as "25.0 MB".
        textView.setText(String.format("%.1f MB", (float) bytes / bytesPerMb));
    }

    private long getDurationMs() {
        // Progress 30 gives 60,000 + 30,000 = 90,000 ms, shown as "0:01:30".
        return defaultDurationMs + (1000 * durationSeek.getProgress());
    }

    private void setDurationMs(long ms) {
        // Anything at or below one minute clamps to progress 0, and the remainder is truncated to
        // whole seconds.
        durationSeek.setProgress((int) (Math.max(0, ms - defaultDurationMs) / 1000));
    }

    private void updateDurationLabel() {
        durationValue.setText(formatDuration(getDurationMs()));
    }

    private long getDelayMs() {
        // Ten seconds per step, so progress 6 gives 60,000 ms.
        return 10 * 1000 * delaySeek.getProgress();
    }

    private void setDelayMs(long ms) {
        // Integer division truncates, so 25,000 ms becomes progress 2, which reads back as 20,000
        // ms.
        delaySeek.setProgress((int) (ms / 10000));
    }

    private void updateDelayLabel() {
        delayValue.setText(formatDuration(getDelayMs()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        iconLoader.release();
    }

    /**
     * Hours are not wrapped. 3,725,000 ms is 3725 s, which formats as "1:02:05".
     */
    private static String formatDuration(long duration) {
        int totalSeconds = (int) (duration / 1000);
        int seconds = totalSeconds % 60;
        int minutes = totalSeconds % 3600 / 60;
        int hours   = totalSeconds / 3600;

        return String.format(Locale.getDefault(), "%1$d:%2$02d:%3$02d", hours, minutes, seconds);
    }

    /**
     * Spinner rows: a copy of the app manager's app list sorted by name, with the uid as item id,
     * which selectAppById relies on.
     */
    private class AppListAdapter extends BaseAdapter {

        private final List apps;
        private final LayoutInflater inflater;

        @Override
        public Object getItem(int position) {
            return getApp(position);
        }

        public AppListAdapter() {
            ApplicationManager appManager = ApplicationManager.getInstance(AppDetailsDialog.this.getActivity());
            inflater = AppDetailsDialog.this.getActivity().getLayoutInflater();
            // Copied into a new list so the sort below does not reorder the manager's collection.
            apps = new ArrayList(appManager.getApps(0));
            sortApps();
        }

        private void sortApps() {
            Collections.sort(apps, new Comparator() {
                @Override
                public int compare(Object object1, Object object2) {
                    return compareApps((ApplicationManager.AppInfo) object1, (ApplicationManager.AppInfo) object2);
                }

                public int compareApps(ApplicationManager.AppInfo appInfo1, ApplicationManager.AppInfo appInfo2) {
                    // String.compareTo is case-sensitive, so names starting with capitals sort
                    // before lowercase ones.
                    return appInfo1.getName().compareTo(appInfo2.getName());
                }
            });
        }

        @Override
        public int getCount() {
            return apps.size();
        }

        public ApplicationManager.AppInfo getApp(int position) {
            return (ApplicationManager.AppInfo) apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getApp(position).getUid();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row view is inflated only when none is recycled. Its holder caches the child views
            // so rebinding skips findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.v2_dialog_traffic_generator_app_details_item, parent, false);

                AppViewHolder holder = new AppViewHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.name);
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            }

            AppViewHolder holder = (AppViewHolder) convertView.getTag();
            ApplicationManager.AppInfo appInfo = getApp(position);

            holder.nameView.setText(appInfo.getName());
            holder.iconView.setImageDrawable(iconLoader.getIcon(appInfo.getUid()));

            return convertView;
        }

        private class AppViewHolder {
            public TextView nameView;
            public ImageView iconView;
        }
    }

    /**
     * Bundle keys shared by the newInstance factories and restoreArguments.
     */
    private static final String TG_ARG_APP_ID = "TrafficGeneratorAppDetails.appId";
    private static final String TG_ARG_APP_USAGE = "TrafficGeneratorAppDetails.usage";
    private static final String TG_ARG_APP_SAVINGS = "TrafficGeneratorAppDetails.savings";
    private static final String TG_ARG_APP_DELAY = "TrafficGeneratorAppDetails.delay";
    private static final String TG_ARG_APP_DURATION = "TrafficGeneratorAppDetails.duration";

    /**
     * Implemented by TrafficGeneratorFragment and looked up through the host activity when OK is
     * pressed.
     */
    public interface OnDetailsChangedListener {
        public void onDetailsChosen(AppDetailsDialog.AppDetailsParams params);
    }
}
