/*
 * Shows a card that praises one app for the data it saved over a one-day span, with the app's
 * icon, name and saved amount and a button that opens its details. The static provider works in
 * two phases. First, prefetch queries per-app traffic for the timeline's carriers on a background
 * thread and keeps the first app, in the comparator's order, that saved at least 2 MB. Then
 * bindView hands that uid and byte count to setHappyApp. The provider's fields are shared by every
 * card it builds, and queried gates score so the card is not offered while a query is running.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.R;
import com.opera.max.boost.MeterId;
import com.opera.max.ui.v2.AppDetailsActivity;
import com.opera.max.ui.v2.PromptTracker;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppComparator;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.StatsManager;
import com.opera.max.web.WebUsageMonitors;
import com.opera.max.web.WebUsageMonitors.UidUsage;

import java.util.Collections;
import java.util.List;

public class HurrayCard extends CardBase {
    public static CardFactory.CardProvider cardRule = new CardFactory.DefaultCardProvider() {
        // Provider state that onPostExecute writes on the main thread and that score and bindView
        // read. It holds the result of the most recent finished prefetch.
        long savedBytes;
        int appUid = -1;
        // True from the start of prefetch until its result is stored; score returns 0 during that
        // time.
        boolean queried;

        @Override
        public float score(Context context, MeterId meterId, TimelineDataMode timelineMode) {
            // Scores 0.5 only when no query is pending and the stored uid is not one that
            // ApplicationManager treats as special. A query that found no app leaves UID_NONE
            // here.
            return !queried && !ApplicationManager.isSpecialUid(appUid) ? 0.5f : 0.0f;
        }

        @Override
        public void prefetch(final Context context, MeterId meterId, final TimelineDataMode timelineMode) {
            // The task captures the application context rather than the caller's context.
            final Context appContext = context.getApplicationContext();
            queried = true;

            new AsyncTask<Void, Void, Void>() {
                // Stays UID_NONE when no app reaches the threshold. That value is then handed to
                // appUid and checked by isSpecialUid.
                int topAppUid = ApplicationManager.UID_NONE;
                long topAppBytes;

                @Override
                protected Void doInBackground(Void... voids) {
                    // The span is built from the current time and one day in milliseconds.
                    TimeSpan span = new TimeSpan(TimeSpan.now(), DateUtils.DAY_IN_MILLIS);
                    WebUsageMonitors.AppTrafficMonitor monitor = StatsManager.getInstance(appContext)
                            .createAppTrafficMonitor(span,
                                    WebUsageMonitors.TrafficFilter.ofConnectionTypes(
                                            timelineMode.getCarriers()), null);
                    // The monitor is closed as soon as its snapshot is taken, before sorting,
                    // because only the returned list is used after this.
                    List<UidUsage> topApps = monitor.snapshot(false);
                    monitor.close();
                    // This sort decides which app wins: the loop takes the first app in this order
                    // that meets the threshold, which need not be the app with the most saved
                    // bytes.
                    Collections.sort(topApps, new AppComparator(appContext,
                            AppComparator.SortOrder.BY_FREE));
                    // Pick the first app that saved at least 2 MB
                    for (UidUsage topApp : topApps) {
                        // 2L << 20 is 2 × 1,048,576 = 2,097,152 bytes, so an app with 2,097,151
                        // saved bytes is skipped.
                        if (topApp.getSavedBytes() >= (2L << 20)) {
                            topAppUid = topApp.getUid();
                            topAppBytes = topApp.getSavedBytes();
                            break;
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void res) {
                    // Runs on the main thread. queried is cleared last, which makes the card
                    // eligible again with the new uid.
                    appUid = topAppUid;
                    savedBytes = topAppBytes;
                    queried = false;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Passes whatever the last finished prefetch stored. If no prefetch has finished yet,
        // appUid still holds its initial -1 and savedBytes holds 0.
        @Override
        public void bindView(View view, MeterId meterId, TimelineDataMode timelineMode) {
            ((HurrayCard) view).setHappyApp(appUid, savedBytes, timelineMode);
        }
    };

    @Keep
    public HurrayCard(Context context) {
        super(context);
    }

    public HurrayCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HurrayCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    public HurrayCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        super.init();

        // Only the background is set here; the icon and the message come later from setHappyApp.
        imageView.setBackgroundResource(R.drawable.v2_card_start_green);
        titleView.setText(R.string.v2_hurray_card_title);
        primaryButton.setText(R.string.v2_see_details);
        secondaryButton.setVisibility(GONE);

        // A placeholder listener that setDetailsAction replaces once an app is bound.
        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        PromptTracker.getInstance().markShown(PromptTracker.PromptType.HURRAY_CARD);
        AnalyticsTracker.trackUiEvent(getContext(),
                AnalyticsTracker.AnalyticsEvent.CARD_HURRAY_DISPLAYED);
    }

    /**
     * If the uid has no app info, the whole card is hidden rather than shown with an empty icon
     * and message.
     */
    public void setHappyApp(int appUid, long savedBytes, TimelineDataMode timelineMode) {
        ApplicationManager.AppInfo appInfo = ApplicationManager.getInstance(getContext()).getAppInfo(appUid);
        if (appInfo != null) {
            // A temporary icon cache serves this single lookup and is released once the icon,
            // message and action are set.
            AppIconCache iconCache = new AppIconCache(getContext(), 1);
            setAppIcon(iconCache.getIcon(appInfo.getUid()));
            setSavingsMessage(appInfo.getName(), savedBytes);
            setDetailsAction(appUid, timelineMode);
            iconCache.release();
        } else {
            setVisibility(View.GONE);
        }
    }

    private void setAppIcon(Drawable appIcon) {
        imageView.setImageDrawable(appIcon);
    }

    /**
     * Builds the message from a resource template with two placeholders. %1$s becomes the saved
     * amount in bold green with a leaf icon before it, and %2$s becomes the app name in bold.
     */
    private void setSavingsMessage(String appLabel, long savedBytes) {
        SpannableStringBuilder appName = new SpannableStringBuilder(appLabel);
        appName.setSpan(new StyleSpan(Typeface.BOLD), 0, appName.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder savings = (SpannableStringBuilder) DataUsageUtils
                .formatWithSpan(true,
                        DataUsageUtils.formatSizeWithUnit(savedBytes));
        int color = getResources().getColor(R.color.v2_material_green_primary);
        savings.setSpan(new ForegroundColorSpan(color), 0, savings.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        savings.setSpan(new StyleSpan(Typeface.BOLD), 0, savings.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        Drawable leaf = getResources().getDrawable(R.drawable.ic_leaf_green_16x16);
        leaf.setBounds(0, 0, leaf.getIntrinsicWidth(), leaf.getIntrinsicHeight());
        // A zero-width space is inserted at index 0 so the drawable span can cover exactly one
        // character (0 to 1) without covering any digit of the amount.
        savings.insert(0, "\u200B");
        savings.setSpan(new StringUtils.DrawableSpan(leaf, DynamicDrawableSpan.ALIGN_BOTTOM),
                0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        CharSequence message = getResources().getText(R.string.v2_hurray_saved_in_app);
        SpannableStringBuilder text = new SpannableStringBuilder(message);
        // SpannableStringBuilder.replace copies the spans of a Spanned replacement, so the colour,
        // bold and icon spans survive in the final text.
        replacePlaceholder(text, "%1$s", savings);
        replacePlaceholder(text, "%2$s", appName);
        messageView.setText(text);
    }

    private static void replacePlaceholder(SpannableStringBuilder text, String placeholder,
            CharSequence replacement) {
        // Finds only the first occurrence. A template without the placeholder is left unchanged,
        // and any second occurrence stays literal.
        int index = text.toString().indexOf(placeholder);
        if (index >= 0)
            text.replace(index, index + placeholder.length(), replacement);
    }

    /**
     * Replaces the placeholder listener from init. The uid and mode are captured, so a click opens
     * the details of the bound app, showing usage and savings in bytes.
     */
    private void setDetailsAction(final int appUid, final TimelineDataMode timelineMode) {
        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppDetailsActivity.launch(getContext(), timelineMode,
                        DataUsageUtils.DisplayVariant.USAGE_AND_SAVINGS,
                        DataUsageUtils.DisplayFormat.BYTES, appUid, TimeSpan.now(), true);
                AnalyticsTracker.trackUiEvent(getContext(),
                        AnalyticsTracker.AnalyticsEvent.CARD_HURRAY_SEE_DETAILS_CLICKED);
            }
        });
    }
}
