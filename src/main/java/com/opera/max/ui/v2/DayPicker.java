/*
 * Lets the user pick one day from a grid of seven items covering one week, each item spanning
 * exactly one day. The base picker reports the chosen time through handleTimeUpdated, which writes
 * the value label. The adapter follows the selected time in updateFromSelectedTime and lets the
 * header buttons move a week at a time. In both cases, setWeek relabels the existing items in
 * place instead of creating new ones.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.TimeSpan;

import java.util.Calendar;

/**
 * Shows the chosen day as "today", "yesterday" or its date. The grid lists the seven days of one
 * week; the header shows the week and moves to the previous or next one.
 */
public class DayPicker extends PickerUtils.PickerBase {

    public DayPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DayPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DayPicker(Context context) {
        super(context);
    }

    @Override
    protected PickerUtils.PickerAdapter createAdapter(int dialogId, TimelineDataMode mode) {
        return new DayPickerAdapter(this, dialogId, mode);
    }

    @Override
    protected void handleTimeUpdated(long time) {
        String value;
        // Today and yesterday are tested first; any other day falls back to a date with an
        // abbreviated month.
        if (TimeSpan.isToday(time)) {
            value = getContext().getString(R.string.v2_label_today);
        } else if (TimeSpan.isYesterday(time)) {
            value = getContext().getString(R.string.v2_label_yesterday);
        } else {
            value = DateUtils.formatDateTime(getContext(), time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        }
        valueText.setText(value);
    }

    /**
     * Returns the start of the first day of the locale's week that contains time. If setting the
     * weekday lands after time, the date steps back one week, so the result is never later than
     * time.
     */
    private static long weekStart(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(TimeSpan.getDayStart(time));
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        if (c.getTimeInMillis() > time) {
            c.add(Calendar.WEEK_OF_YEAR, -1);
        }
        return c.getTimeInMillis();
    }

    private static class DayPickerAdapter extends PickerUtils.PickerAdapter {
        private long currentWeek;
        private final TextView headerText;

        DayPickerAdapter(ViewGroup group, int dialogId, TimelineDataMode mode) {
            super(group.getContext(), mode);

            // Starts from today's day start, so the first week shown is the current one.
            selectedTime = TimeSpan.getTodayStart();
            currentWeek = weekStart(selectedTime);
            // Item d covers the day starting d days after the week start, for d from 0 to 6.
            for (int day = 0; day < 7; ++day) {
                items.add(new DayPickerItem(host, dialogId, TimeSpan.addDays(currentWeek, day)));
            }

            headerView = inflater.inflate(R.layout.v2_day_picker_header, group, false);
            headerText = (TextView) headerView.findViewById(R.id.v2_day_picker_header);
            updateHeader();

            headerView.findViewById(R.id.v2_picker_header_prev).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackWeekChanged(view.getContext());
                    // Moves back seven days from the current week start; refreshItems then redraws
                    // the grid with the relabelled items.
                    setWeek(TimeSpan.addDays(currentWeek, -7));
                    refreshItems();
                }
            });
            headerView.findViewById(R.id.v2_picker_header_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackWeekChanged(view.getContext());
                    // Moves forward seven days, the mirror of the previous button.
                    setWeek(TimeSpan.addDays(currentWeek, 7));
                    refreshItems();
                }
            });
        }

        private void trackWeekChanged(Context context) {
            AnalyticsTracker.trackUiEvent(context, isMobile() ? AnalyticsTracker.AnalyticsEvent.MOBILE_DAILY_PICKER_WEEK_CHANGED
                    : AnalyticsTracker.AnalyticsEvent.WIFI_DAILY_PICKER_WEEK_CHANGED);
        }

        @Override
        public void updateFromSelectedTime() {
            // A selected time set from outside may fall in another week, so the grid jumps to the
            // week that contains it.
            setWeek(weekStart(selectedTime));
        }

        private void setWeek(long weekStart) {
            // Skips relabelling and the header update when the week is unchanged; this holds, for
            // example, when the selection moves to another day of the same week.
            if (currentWeek != weekStart) {
                currentWeek = weekStart;
                for (int day = 0; day < items.size(); ++day) {
                    ((DayPickerItem) items.get(day)).setDay(TimeSpan.addDays(weekStart, day));
                }
                updateHeader();
            }
        }

        private void updateHeader() {
            // The end time is one millisecond past the start of the seventh day, so the range
            // falls inside that day and the header reads from the first day to the seventh.
            headerText.setText(DateUtils.formatDateRange(host.getContext(), currentWeek,
                    TimeSpan.addDays(currentWeek, 6) + 1, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
        }
    }

    private static class DayPickerItem extends PickerUtils.PickerItem {
        DayPickerItem(PickerUtils.PickerHost host, int dialogId, long dayStart) {
            super(host, dialogId);
            setDay(dayStart);
        }

        void setDay(long dayStart) {
            // The span runs from the day start to the next day start, so its length is whatever
            // TimeSpan.addDays yields for that day.
            setTimeSpan(new TimeSpan(dayStart, TimeSpan.addDays(dayStart, 1) - dayStart));
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(dayStart);
            // The label has two lines: the abbreviated weekday, then the day of the month.
            setLabel(DateUtils.formatDateTime(host.getContext(), dayStart, DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_ABBREV_WEEKDAY) + "\n" + c.get(Calendar.DAY_OF_MONTH));
        }
    }
}
