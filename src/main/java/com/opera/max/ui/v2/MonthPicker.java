/*
 * A picker that lets the user choose a month within a year. MonthPicker shows the chosen month as
 * month and year, or as the "this month" label, while MonthPickerAdapter lists twelve
 * MonthPickerItems whose time spans follow the year chosen in its header. The header's previous
 * and next buttons change the year for all items at once, but not below 1970.
 * updateFromSelectedTime moves the header to the year of the adapter's selectedTime.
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
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeSpan;

import java.util.Calendar;
import java.util.List;

public class MonthPicker extends PickerUtils.PickerBase {

    public MonthPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        loadLabels(context);
    }

    public MonthPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadLabels(context);
    }

    public MonthPicker(Context context) {
        super(context);

        loadLabels(context);
    }

    private String thisMonthLabel;

    private void loadLabels(Context context) {
        thisMonthLabel = context.getString(R.string.v2_label_this_month);
    }

    @Override
    protected PickerUtils.PickerAdapter createAdapter(int dialogId, TimelineDataMode mode) {
        return new MonthPickerAdapter(this, dialogId, mode);
    }

    @Override
    protected void handleTimeUpdated(long time) {
        String timeString = DateUtils.formatDateTime(getContext(), time, DateUtils.FORMAT_SHOW_DATE |
                DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);

        // The label takes the place of the formatted month and year only for the current calendar
        // month.
        boolean isThisMonth = TimeSpan.isInCurrentMonth(time);
        String value = isThisMonth ? thisMonthLabel : timeString;

        valueText.setText(value);
    }

    public static class MonthPickerAdapter extends PickerUtils.PickerAdapter {
        private final int baseYear;
        private int currentYear;
        private final TextView headerText;

        public MonthPickerAdapter(ViewGroup group, int dialogId, TimelineDataMode mode) {
            super(group.getContext(), mode);

            // Lower bound for the previous-year button; no matching upper bound applies to the
            // next-year button.
            baseYear = 1970;
            currentYear = Calendar.getInstance().get(java.util.Calendar.YEAR);

            Calendar calendar = Calendar.getInstance();
            // clear() resets every field, so the result is local midnight on January 1 of the
            // current year.
            calendar.clear();
            calendar.set(Calendar.YEAR, currentYear);
            selectedTime = calendar.getTimeInMillis();

            for (int month = 0; month <= 11; ++month) {
                items.add(new MonthPickerItem(host, dialogId, month, currentYear));
            }

            headerView = inflater.inflate(R.layout.v2_month_picker_header, group, false);

            headerText = (TextView)headerView.findViewById(R.id.v2_month_picker_header);
            headerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicking the year text selects position 0, January, when that item is
                    // enabled.
                    if (isEnabled(0)) {
                        selectPosition(0);
                    }
                }
            });
            headerText.setText(StringUtils.formatNumber((long) currentYear));

            headerView.findViewById(R.id.v2_picker_header_prev).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsTracker.trackUiEvent(view.getContext(), isMobile() ? AnalyticsTracker.AnalyticsEvent.MOBILE_MONTHLY_PICKER_YEAR_CHANGED : AnalyticsTracker.AnalyticsEvent.WIFI_MONTHLY_PICKER_YEAR_CHANGED);
                    if (currentYear > baseYear) {
                        setYear(currentYear - 1);
                    }

                    // The button hides as soon as the year reaches the bound; for example, going
                    // from 1971 to 1970 hides it.
                    if (currentYear == baseYear) {
                        setPrevButtonVisible(false);
                    }
                }
            });

            if (currentYear == baseYear) {
                setPrevButtonVisible(false);
            }

            headerView.findViewById(R.id.v2_picker_header_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AnalyticsTracker.trackUiEvent(view.getContext(), isMobile() ? AnalyticsTracker.AnalyticsEvent.MOBILE_MONTHLY_PICKER_YEAR_CHANGED : AnalyticsTracker.AnalyticsEvent.WIFI_MONTHLY_PICKER_YEAR_CHANGED);
                    setYear(currentYear + 1);

                    // Moving off the bound brings the button back; for example, going from 1970 to
                    // 1971 shows it again.
                    if (currentYear == baseYear + 1) {
                        setPrevButtonVisible(true);
                    }
                }
            });
        }

        @Override
        public void updateFromSelectedTime() {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(selectedTime);

            setYear(c.get(Calendar.YEAR));
        }

        private void setYear(int year) {
            // When the year is unchanged, nothing is redone; otherwise each item gets the new
            // year's span and is refreshed through updateItem without selecting it.
            if (currentYear != year) {
                currentYear = year;
                headerText.setText(StringUtils.formatNumber((long) year));
                for (PickerUtils.PickerItem pi : (List<PickerUtils.PickerItem>) items) {
                    MonthPickerItem mpi = (MonthPickerItem)pi;
                    mpi.setYear(year);
                    updateItem(pi, false);
                }
            }
        }

        private void setPrevButtonVisible(boolean visible) {
            View prevButton = headerView.findViewById(R.id.v2_picker_header_prev);
            // INVISIBLE keeps the button's space in the header, so the year text doesn't shift
            // while it is hidden.
            prevButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            prevButton.setClickable(visible);
        }
    }

    private static class MonthPickerItem extends PickerUtils.PickerItem {
        private final int monthIndex;
        private int year;

        public MonthPickerItem(PickerUtils.PickerHost host, int dialogId, int monthIndex, int year) {
            super(host, dialogId);
            // Checked only when Java assertions are enabled.
            assert(monthIndex >= 0 && monthIndex <= 11);
            this.monthIndex = monthIndex;
            this.year = year;

            TimeSpan ts = buildMonthRange();
            setTimeSpan(ts);
            // The label shows the month name without a year, so it is set once here and setYear
            // leaves it alone.
            setLabel(DateUtils.formatDateTime(host.getContext(), ts.getStart(), DateUtils.FORMAT_SHOW_DATE |
                    DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_NO_YEAR));
        }

        public void setYear(int year) {
            if (this.year != year) {
                this.year = year;
                TimeSpan ts = buildMonthRange();
                setTimeSpan(ts);
            }
        }

        /**
         * The span runs from local midnight on day 1 of the month to day 1 of the next month. For
         * example, February 2024 is 29 days long; the length comes from the two calendar instants,
         * not from a fixed month length.
         */
        private TimeSpan buildMonthRange() {
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, monthIndex);
            long begin = c.getTimeInMillis();
            long end = TimeSpan.addMonths(begin, 1);
            return new TimeSpan(begin, end - begin);
        }
    }
}
