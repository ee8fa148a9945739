/*
 * Shows a grid of installed, launchable apps whose recorded average savings are at least 15%,
 * sorted from highest to lowest, and launches the tapped app after turning on savings for the
 * card's data mode. The static provider scores the card from the same filtered list the adapter
 * builds, so both agree on which apps count. One Handler drives an auto-flip loop: 7 seconds after
 * it is armed, a random grid cell's flipper animates up, and 3 seconds later it animates back
 * down. Resume, attach and window visibility start the loop; pause, detach and hiding stop it, and
 * onDestroy frees the adapter's icon cache.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.v4.view.ViewCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.opera.max.R;
import com.opera.max.boost.MeterId;
import com.opera.max.ui.v2.AvgSavingsManager;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.LauncherActivity;
import com.opera.max.ui.v2.LauncherGrid;
import com.opera.max.ui.v2.PromptTracker;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.ShareHelper;
import com.opera.max.util.StringUtils;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ApplicationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class LauncherCard extends LinearLayout implements CardLifecycle {
    /**
     * Scores 0 when fewer than three apps pass loadSavingsApps, and 0.5 otherwise. For example,
     * two qualifying apps give 0, so the card is not offered, and three give 0.5.
     */
    public static CardFactory.CardProvider savingsRule = new CardFactory.DefaultCardProvider() {
        @Override
        public float score(Context context, MeterId meterId, TimelineDataMode timelinePeriod) {
            return (AppSavingsAdapter.loadSavingsApps(context).size() < 3) ? 0f : 0.5f;
        }

        // Only records the timeline mode; the grid's click listener reads it later to choose which
        // savings setting to turn on.
        @Override
        public void bindView(View view, MeterId meterId, TimelineDataMode timelinePeriod) {
            ((LauncherCard) view).timelinePeriod = timelinePeriod;
        }
    };

    private LauncherGrid grid;
    private AppSavingsAdapter adapter;
    private TimelineDataMode timelinePeriod;
    private Animation inAnimation;
    private Animation outAnimation;
    private Animation inAnimationDown;
    private Animation outAnimationDown;
    /**
     * Created on the constructing thread, so posted runnables run on that thread's looper. Sharing
     * one flipRunnable instance lets stopAutoFlip remove a pending flip by identity.
     */
    private Handler handler = new Handler();
    private Runnable flipRunnable = new Runnable() {
        @Override
        public void run() {
            flipRandomCard();
        }
    };

    @Keep
    public LauncherCard(Context context) {
        super(context);
        initViews();
    }

    public LauncherCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LauncherCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @SuppressLint("NewApi")
    public LauncherCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Runs from every constructor. It inflates the layout, wires the adapter and click handlers,
     * and preloads the four flip animations. It also records the card as shown and logs the
     * display when the card is built, not when it first becomes visible.
     */
    private void initViews() {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.v2_launcher_card, this);

        grid = (LauncherGrid) findViewById(R.id.v2_grid);
        adapter = new AppSavingsAdapter(getContext());
        grid.setAdapter(adapter);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppSavingsItem savingsItem = (AppSavingsItem) parent.getItemAtPosition(position);
                // If bindView never ran, timelinePeriod is still null, the comparison fails and
                // the Wi-Fi setting is chosen.
                BoostSettings.BooleanSetting settingId = timelinePeriod == TimelineDataMode.Mobile ?
                        BoostSettings.BooleanSetting.MOBILE_SAVINGS : BoostSettings.BooleanSetting.WIFI_SAVINGS;
                // The setting is written and the toast shown only when savings are off for that
                // mode; a tap with savings already on just launches the app.
                if (!BoostSettings.getInstance(getContext()).getBooleanSetting(settingId)) {
                    BoostSettings.getInstance(getContext()).setBooleanSetting(settingId, true);
                    UiUtils.showToast(getContext(), getContext().getString(R.string.v2_savings_are_on), 3000);
                }

                launchApp(savingsItem.app);
            }
        });

        if (!BoostSettings.isApi21)
            ViewCompat.setOverScrollMode(grid, 0);

        findViewById(R.id.v2_button_see_more).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LauncherActivity.start(getContext());
            }
        });

        inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.launcher_in_up);
        outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.launcher_out_up);
        inAnimationDown = AnimationUtils.loadAnimation(getContext(), R.anim.launcher_in_down);
        outAnimationDown = AnimationUtils.loadAnimation(getContext(), R.anim.launcher_out_down);

        PromptTracker.getInstance().markShown(PromptTracker.PromptType.LAUNCHER_CARD);
        AnalyticsTracker.trackUiEvent(getContext(), AnalyticsTracker.AnalyticsEvent.LAUNCHER_CARD_DISPLAYED);
    }

    /**
     * After the normal measure pass, hides the separator and the see-more button when the grid
     * reports that every item fits, and shows them otherwise. This runs on each measure, so it
     * follows size changes.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (grid.isFittingAll()) {
            setButtonBarVisibility(View.GONE);
        } else {
            setButtonBarVisibility(View.VISIBLE);
        }
    }

    /**
     * When the package has no launch intent, nothing happens: no activity starts and no launch
     * event is tracked.
     */
    private void launchApp(ApplicationManager.AppInfo app) {
        Context context = getContext();
        Intent launchIntent = ShareHelper.getLaunchIntent(context, app.getPackageName());
        if (launchIntent != null) {
            UiUtils.startActivityForward(context, launchIntent);
            trackLaunch(context, app);
        }
    }

    private void trackLaunch(Context context, ApplicationManager.AppInfo app) {
        Map<AnalyticsTracker.CustomDimension, String> customDims = new HashMap<>();
        customDims.put(AnalyticsTracker.CustomDimension.APP_NAME, app.getName());
        customDims.put(AnalyticsTracker.CustomDimension.APP_PACKAGE_NAME, app.getPackageName());

        AnalyticsTracker.trackUiEventWithMaps(context, AnalyticsTracker.AnalyticsEvent.LAUNCHER_CARD_APP_LAUNCH,
                customDims, AnalyticsTracker.cache);
    }

    private void setButtonBarVisibility(int visibility) {
        findViewById(R.id.v2_button_bar_separator).setVisibility(visibility);
        findViewById(R.id.v2_button_see_more).setVisibility(visibility);
    }

    /**
     * Removing first keeps at most one pending flipRunnable, so repeated calls from resume, attach
     * and visibility changes restart the 7-second timer instead of stacking flips.
     */
    private void startAutoFlip() {
        stopAutoFlip();
        handler.postDelayed(flipRunnable, 7000);
    }

    private void stopAutoFlip() {
        handler.removeCallbacks(flipRunnable);
    }

    @Override
    public void onCreate(Object listener) {

    }

    @Override
    public void onResume() {
        startAutoFlip();
    }

    @Override
    public void onPause() {
        stopAutoFlip();
    }

    @Override
    public void onDestroy() {
        adapter.release();
    }

    /**
     * Picks a random child among those currently laid out. When there are no children, or the
     * chosen cell has no v2_flipper view, nothing flips and no new timer is posted here; the loop
     * resumes on the next startAutoFlip call.
     */
    private void flipRandomCard() {
        if (grid.getChildCount() > 0) {
            int pos = new Random().nextInt(grid.getChildCount());
            ViewAnimator vw = (ViewAnimator) grid.getChildAt(pos).findViewById(R.id.v2_flipper);
            if (vw != null)
                showNextCard(vw);
        }
    }

    /**
     * Flips the cell forward with the upward animations, schedules a second showNext with the
     * downward animations 3 seconds later, and then re-arms the 7-second timer. For a flipper with
     * two children, this shows the second face and then wraps back to the first.
     */
    private void showNextCard(final ViewAnimator animator) {
        animator.setInAnimation(inAnimation);
        animator.setOutAnimation(outAnimation);
        animator.showNext();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animator.setInAnimation(inAnimationDown);
                animator.setOutAnimation(outAnimationDown);
                animator.showNext();
            }
        }, 3000);

        startAutoFlip();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoFlip();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoFlip();
    }

    /**
     * Works alongside attach and detach so that the flip loop stops while the window is hidden,
     * even though the card stays attached.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            startAutoFlip();
        } else {
            stopAutoFlip();
        }
    }

    /**
     * Pairs an installed app with its savings entry; each grid cell shows one item.
     */
    public static final class AppSavingsItem {
        public final ApplicationManager.AppInfo app;
        public final AvgSavingsManager.SavingsEntry stats;

        public AppSavingsItem(ApplicationManager.AppInfo app, AvgSavingsManager.SavingsEntry stats) {
            this.app = app;
            this.stats = stats;
        }
    }

    /**
     * Builds its item list once, in the constructor, so the grid shows that snapshot for as long
     * as this adapter is used.
     */
    public static class AppSavingsAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final List<AppSavingsItem> items;
        private AppIconCache iconCache;
        private final String savingsNote;

        public AppSavingsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            iconCache = new AppIconCache(context, 20);

            items = buildItems(context);
            savingsNote = context.getString(R.string.v2_savings_lower_case);
        }

        /**
         * Returns an empty list when the manager has no savings data. It keeps entries with
         * savings of at least 0.15 whose app is found, installed and has a launch intent; for
         * example, 0.149 is dropped and 0.15 is kept. The result is not sorted.
         */
        private static List<AvgSavingsManager.SavingsEntry> loadSavingsApps(Context context) {
            List<AvgSavingsManager.SavingsEntry> apps = AvgSavingsManager.getInstance(context).getSavings();
            if (apps == null)
                return Collections.emptyList();

            List<AvgSavingsManager.SavingsEntry> result = new ArrayList<>();

            ApplicationManager applicationManager = ApplicationManager.getInstance(context);
            for (AvgSavingsManager.SavingsEntry savings : apps) {
                if (savings.savings < 0.15f) continue;
                ApplicationManager.AppInfo appInfo = applicationManager.findApp(savings.name, 0);
                if (appInfo == null || !appInfo.isInstalled() || ShareHelper.getLaunchIntent(context, savings.name) == null)
                    continue;
                result.add(savings);
            }

            return result;
        }

        /**
         * Sorts the filtered entries, looks each app up again and skips any that is no longer
         * found. It requests each icon once so the cache is filled before the first getView.
         */
        private List<AppSavingsItem> buildItems(Context context) {
            List<AvgSavingsManager.SavingsEntry> savings = loadSavingsApps(context);
            sortBySavings(savings);

            List<AppSavingsItem> result = new ArrayList<>();
            ApplicationManager applicationManager = ApplicationManager.getInstance(context);

            for (AvgSavingsManager.SavingsEntry savingsEntry : savings) {
                ApplicationManager.AppInfo appInfo = applicationManager.findApp(savingsEntry.name, 0);
                if (appInfo == null) continue;
                iconCache.getIcon(appInfo.getUid());
                result.add(new AppSavingsItem(appInfo, savingsEntry));
            }

            return result;
        }

        private void sortBySavings(List<AvgSavingsManager.SavingsEntry> result) {
            Collections.sort(result, new Comparator<AvgSavingsManager.SavingsEntry>() {
                @Override
                public int compare(AvgSavingsManager.SavingsEntry lhs, AvgSavingsManager.SavingsEntry rhs) {
                    // The arguments are swapped to sort in descending order, so 0.4 comes before
                    // 0.2.
                    return Float.compare(rhs.savings, lhs.savings);
                }
            });
        }

        /**
         * Caches the three child views and stores itself as the row's tag, so recycled rows skip
         * the findViewById lookups.
         */
        private class ViewHolder {
            public final TextView appName;
            public final ImageView icon;
            public final TextView savings;

            public ViewHolder(View convertView) {
                appName = (TextView) convertView.findViewById(R.id.v2_widget_item_app_name);
                savings = (TextView) convertView.findViewById(R.id.v2_widget_item_savings);
                icon = (ImageView) convertView.findViewById(R.id.v2_widget_item_icon);
                convertView.setTag(this);
            }
        }

        /**
         * A row without a tag gets a new holder, whose constructor sets the tag.
         */
        public ViewHolder getHolder(View convertView) {
            if (convertView.getTag() != null) {
                return (ViewHolder) convertView.getTag();
            }

            return new ViewHolder(convertView);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        public AppSavingsItem getItemAt(int position) {
            return items.get(position);
        }

        /**
         * The position serves as the id because the item list does not change after construction.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Protected, so a subclass can supply another row layout, provided it uses the same view
         * ids.
         */
        protected int getItemLayout() {
            return R.layout.v2_widget_launcher_item;
        }

        /**
         * Inflates a row only when no recycled view is passed in, then fills the name, the styled
         * savings text and the cached icon for the item at that position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(getItemLayout(), parent, false);
            }

            AppSavingsItem item = getItemAt(position);
            ViewHolder holder = getHolder(convertView);
            holder.appName.setText(item.app.getName());
            holder.savings.setText(buildSavingsText(convertView.getContext(), formatPercent(item.stats.savings)));
            holder.icon.setImageDrawable(iconCache.getIcon(item.app.getUid()));

            return convertView;
        }

        /**
         * Only the percent prefix gets the bold green appearance; the note after the space keeps
         * the row's normal style.
         */
        private CharSequence buildSavingsText(Context context, String savings) {
            SpannableString result = new SpannableString(savings + " " + savingsNote);
            TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(context, R.style.v2_bold_green);
            result.setSpan(textAppearanceSpan, 0, savings.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return result;
        }

        /**
         * Converts the fraction to a whole percent by truncation, so 0.159 becomes 15 before
         * formatting.
         */
        private String formatPercent(float savings) {
            return StringUtils.formatPercent((int)(savings * 100));
        }

        /**
         * Releases the icon cache; the card calls this from onDestroy.
         */
        public void release() {
            iconCache.release();
        }
    }
}
