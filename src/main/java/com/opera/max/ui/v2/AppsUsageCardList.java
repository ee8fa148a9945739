/*
 * Shows one row per app's data counters in a vertical, header-capable recycler list. The host sets
 * the data mode, which picks the colour palettes and the mobile or Wi-Fi styling, then passes
 * records to setApps. The adapter stores those records and can append zero-counter rows for known
 * apps missing from them, sorted by name. It computes per-list maxima that size each row's strip
 * chart. On every bind, a row is restyled when its display variant or mode has changed, then
 * filled by one of three binders chosen by the variant. Clicks reach the listeners through the
 * record each holder currently shows.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.custom.RecyclerViewWithHeader;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v2.timeline.TimelineResources;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.StringUtils;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.IconCacheHolder;
import com.opera.max.web.WebUsageMonitors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Acts as both the list view and the owner of its adapter: the palettes, labels and listeners kept
 * here are read by the inner adapter and holders during binding.
 */
public class AppsUsageCardList extends RecyclerViewWithHeader implements VisibilityAware {

    /**
     * Pixel size passed to DataUsageUtils.formatAbsoluteSize whenever a row text is formatted.
     */
    private int suffixSize;

    /**
     * Name shown for uid -4 rows in place of a looked-up app name.
     */
    private String othersLabel;
    /**
     * Holds the formatted 0 percent. In percent mode bindBytesUsage hides a side whose formatted
     * pair value equals this text, so a value that formats as 0 percent leaves that side blank.
     */
    private String othersKey;

    /**
     * Each palette holds three colours, for strips 0, 1 and 2 of a row's StripChart; index 2 is
     * the remainder colour. They are assigned only in setDataMode, and applyUsageStyle hands one
     * of them to initStrips.
     */
    private int[] wifiStripColors;
    private int[] mobileStripColors;
    private int[] wasteStripColors;

    /**
     * Either listener may be null; clicks are then dropped and long clicks report not handled.
     */
    private AppsUsageCardList.OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    public AppsUsageCardList(Context context) {
        super(context);
        initView(context);
    }

    public AppsUsageCardList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AppsUsageCardList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Runs from every constructor, so each list gets its own adapter before any caller can reach
     * getArrayAdapter. The 2 dp gap becomes pixels through the display density; at density 3.0 it
     * is 6 px.
     */
    private void initView(Context context) {
        othersLabel = context.getResources().getString(R.string.v2_label_app_name_others);
        othersKey = StringUtils.formatPercent(0);

        suffixSize = context.getResources().getDimensionPixelSize(R.dimen.v2_size_card_apps_usage_bytes_suffix);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        setLayoutManager(layoutManager);
        setAdapter(new AppsUsageAdapter());

        int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                2, getResources().getDisplayMetrics());
        addItemDecoration(new SpacingDecoration(spacing));
    }

    /**
     * Reads the adapter's mode, so it reflects a new mode only after setDataMode2 has stored it.
     */
    private boolean isMobileData() {
        return getArrayAdapter().isMobile();
    }

    public void setDataMode(TimelineDataMode dataMode) {
        Resources resources = getResources();
        // Stores the mode first so the isMobileData calls below pick blue or teal for the new
        // mode; the same call also asks the adapter to rebind its rows.
        getArrayAdapter().setDataMode2(dataMode);
        // Used for the usage-and-savings variant: mode colour, green, then the empty-strip colour.
        wifiStripColors = new int[] {
                resources.getColor(isMobileData() ?
                        R.color.v2_material_blue_primary
                        : R.color.v2_material_teal_primary),
                resources.getColor(R.color.v2_material_green_primary),
                resources.getColor(R.color.v2_card_apps_usage_item_strip_empty)
        };
        // Used for the foreground/background variant; its second colour is the extra-dark shade of
        // the mode colour.
        mobileStripColors = new int[] {
                resources.getColor(isMobileData() ?
                        R.color.v2_material_blue_primary
                        : R.color.v2_material_teal_primary),
                resources.getColor(isMobileData() ?
                        R.color.v2_material_blue_primary_extra_dark
                        : R.color.v2_material_teal_primary_extra_dark),
                resources.getColor(R.color.v2_card_apps_usage_item_strip_empty)
        };
        // Used for the remaining variant, with the boost red as the middle strip.
        wasteStripColors = new int[] {
                resources.getColor(isMobileData() ?
                        R.color.v2_material_blue_primary
                        : R.color.v2_material_teal_primary),
                resources.getColor(R.color.v2_boost_red),
                resources.getColor(R.color.v2_card_apps_usage_item_strip_empty)
        };
    }

    /**
     * Replaces the cache wrapped by the adapter's IconCacheHolder; rows bound afterwards take
     * their icons from it.
     */
    public void setIconsCache(AppIconCache iconsCache) {
        getArrayAdapter().setIconsCache2(iconsCache);
    }

    /**
     * Only REMOVE does anything, releasing the icon cache; every other visibility state is
     * ignored.
     */
    @Override
    public void onVisibilityEvent(VisibilityState state) {
        switch (state) {
            case REMOVE:
                getArrayAdapter().getIconsCache().release();
                break;
            default:
                break;
        }
    }

    /**
     * The data is replaced whether or not clearFirst is set; the flag only briefly shows the
     * scroll bars.
     */
    public void setApps(List<WebUsageMonitors.CounterRecord> apps, boolean showUninstalledApps, boolean clearFirst,
                        DataUsageUtils.DisplayVariant usageType, DataUsageUtils.DisplayFormat valueMode) {
        getArrayAdapter().setData(apps, showUninstalledApps, usageType, valueMode);
        if (clearFirst) awakenScrollBars();
    }

    /**
     * The cast relies on initView installing an AppsUsageAdapter; any other adapter set on this
     * view would make it throw ClassCastException.
     */
    public AppsUsageAdapter getArrayAdapter() {
        return (AppsUsageAdapter)getAdapter();
    }

    /**
     * After this, getItemCount reports 0, because both lists are null.
     */
    public void clearApps() {
        getArrayAdapter().clearData();
    }

    public void setOnItemClickListener(AppsUsageCardList.OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
    }

    private void onItemClick(WebUsageMonitors.CounterRecord item) {
        if (onItemClickListener != null) onItemClickListener.onItemClick(item);
    }

    /**
     * Returns false with no listener, leaving the long click unconsumed.
     */
    private boolean onItemLongClick(WebUsageMonitors.CounterRecord item, View v) {
        return onItemLongClickListener != null && onItemLongClickListener.onItemLongClick(item, v);
    }

    public interface OnItemClickListener {
        void onItemClick(WebUsageMonitors.CounterRecord item);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(WebUsageMonitors.CounterRecord item, View v);
    }

    /**
     * Adds the same bottom gap under every row, the last one included, and changes no other edge.
     */
    private class SpacingDecoration extends RecyclerView.ItemDecoration {

        private final int bottomSpacing;

        public SpacingDecoration(int spacing) {
            bottomSpacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = bottomSpacing;
        }
    }

    /**
     * A raw Comparator that casts both arguments to AppInfo; it sorts the uninstalled-app list
     * only.
     */
    private static class NameComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByName((ApplicationManager.AppInfo)lhs, (ApplicationManager.AppInfo)rhs);
        }

        /**
         * Uses String.compareTo, which is case-sensitive: "Zoo" sorts before "apple" because
         * uppercase letters have lower code points.
         */
        public int compareByName(ApplicationManager.AppInfo item1, ApplicationManager.AppInfo item2) {
            return item1.getName().compareTo(item2.getName());
        }
    }

    private static final NameComparator APP_NAME_COMPARATOR = new NameComparator();

    /**
     * Holds a row's views plus the texts, variant and mode it last applied, so rebinding can skip
     * unchanged setText and restyle work.
     */
    private class AppViewHolder extends RecyclerView.ViewHolder {
        public final TextView leftText;
        public final TextView rightText;
        public final TextView infoIcon;
        public final StripChart strips;
        public final View noDataView;
        public final ImageView appIcon;
        public final TextView nameText;
        /**
         * Compared with each newly formatted value before setText; equal strings leave the view
         * untouched.
         */
        public String lastLeftText;
        public String lastRightText;
        public DataUsageUtils.DisplayVariant lastUsageType;
        public boolean lastMobileData;
        /**
         * Drawable the binders assume the info icon currently shows; they reset it only when they
         * need a different one.
         */
        public int infoIconRes = R.drawable.v2_icon_info;
        /**
         * True when the inflated layout has no left text view; the holder then treats the row as
         * having none of the usage views, and both setNoData and bindItem skip it.
         */
        private final boolean isMissingViews;

        /**
         * Set on the first bindItem so later binds restyle only on a change.
         */
        public boolean bound;

        private WebUsageMonitors.CounterRecord usage;

        public AppViewHolder(View itemView) {
            super(itemView);

            leftText = (TextView)itemView.findViewById(R.id.v2_card_apps_usage_item_left_text);
            rightText = (TextView)itemView.findViewById(R.id.v2_card_apps_usage_item_right_text);
            infoIcon = (TextView)itemView.findViewById(R.id.v2_card_apps_usage_item_info_icon);
            strips = (StripChart)itemView.findViewById(R.id.v2_card_apps_usage_item_strips);
            noDataView = itemView.findViewById(R.id.v2_card_apps_usage_item_no_data_used);
            appIcon = (ImageView)itemView.findViewById(R.id.v2_card_apps_usage_item_image);
            nameText = (TextView)itemView.findViewById(R.id.v2_card_apps_usage_item_name);

            bound = false;

            isMissingViews = (leftText == null);
            // Gives the info icon its click behaviour; bindBytesUsage turns clicking off when it
            // shows the background-off icon, and bindPercentUsage turns it back on.
            if (!isMissingViews) NoSavingsInfoHelper.attachShowOnClick(infoIcon);
        }

        /**
         * With noData true, the strips and both texts are hidden. With false, only the strips and
         * the no-data view switch, and the text views keep whatever visibility the variant binder
         * sets next.
         */
        public void setNoData(boolean noData) {
            if (!isMissingViews) {
                strips.setVisibility(noData ? View.GONE : View.VISIBLE);
                if (noData) {
                    leftText.setVisibility(View.INVISIBLE);
                    rightText.setVisibility(View.GONE);
                    infoIcon.setVisibility(View.GONE);
                }
                noDataView.setVisibility(noData ? View.VISIBLE : View.GONE);
            }
        }

        public WebUsageMonitors.CounterRecord getUsage() {
            return usage;
        }

        /**
         * Updated on every bind so a recycled view reports the record it now shows, not the one it
         * was created for.
         */
        public void setUsage(WebUsageMonitors.CounterRecord usage) {
            this.usage = usage;
        }
    }

    /**
     * Serves the installed records first and the generated uninstalled rows after them, using
     * view-holder caching to limit view updates.
     */
    private class AppsUsageAdapter extends RecyclerView.Adapter {
        private final ApplicationManager applicationManager;
        private final LayoutInflater inflater;
        private final AvgSavingsManager ratioCalculator;
        /**
         * Shared icon cache: setIconsCache2 swaps what it wraps, and the REMOVE visibility event
         * releases it.
         */
        public final IconCacheHolder iconCache = new IconCacheHolder(16);

        /**
         * Set only through setDataMode2; until then isMobile is false and rows use the Wi-Fi
         * styling.
         */
        private TimelineDataMode dataMode;

        private List<WebUsageMonitors.CounterRecord> apps;
        private List<WebUsageMonitors.CounterRecord> uninstalledApps;

        private DataUsageUtils.DisplayVariant usageType;
        private DataUsageUtils.DisplayFormat valueMode;

        /**
         * Per-list maxima from computeMaxima. The binders subtract a row's own values from them to
         * size strip 2, so every row is drawn against the same total.
         */
        private long maxBackgroundBytes;
        private long maxTotalBytes;

        public AppsUsageAdapter() {
            applicationManager = ApplicationManager.getInstance(getContext());
            inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ratioCalculator = AvgSavingsManager.getInstance(getContext());
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder t, int i) {
            bindItem((AppViewHolder) t, i);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return inflateViewHolder(viewGroup, i);
        }

        @Override
        public int getItemCount() {
            // A null list counts as 0, so the count is 0 before setData and after clearData.
            return (apps != null ? apps.size() : 0) + (uninstalledApps != null ? uninstalledApps.size() : 0);
        }

        /**
         * Positions past the installed list index into the uninstalled one; with 5 installed
         * records, position 7 returns uninstalledApps.get(2).
         */
        public WebUsageMonitors.CounterRecord getItem(int position) {
            if (position < apps.size()) {
                return apps.get(position);
            } else {
                position -= apps.size();
                return uninstalledApps.get(position);
            }
        }

        /**
         * The view type is the layout resource id itself, so onCreateViewHolder can inflate it
         * directly. The final row gets its own layout, so a row moving into or out of the last
         * slot gets a different view.
         */
        @Override
        public int getItemViewType(int position) {
            // With 10 items, only position 9 counts as last.
            boolean isLast = (position + 1) == getItemCount();
            WebUsageMonitors.CounterRecord counter = getItem(position);
            // uid -3 is the "more apps" entry
            if (counter.getUid() == -3) {
                return isLast ?
                        R.layout.v2_card_apps_usage_item_more_apps_last
                        : R.layout.v2_card_apps_usage_item_more_apps;
            } else {
                return isLast ?
                        R.layout.v2_card_apps_usage_item_last
                        : R.layout.v2_card_apps_usage_item;
            }
        }

        public AppViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(viewType, parent, false);
            final AppViewHolder holder = new AppViewHolder(view);

            // The record is read from the holder at click time and is not captured here, because
            // the holder is rebound to other records as it is recycled.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebUsageMonitors.CounterRecord usage = holder.getUsage();
                    onItemClick(usage);
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    WebUsageMonitors.CounterRecord usage = holder.getUsage();
                    return onItemLongClick(usage, v);
                }
            });
            return holder;
        }

        /**
         * The first bind of a holder always applies the style; later binds restyle only when the
         * display variant or data mode differs from the one last applied to it. Rows without a left
         * text view are not bound at all.
         */
        public void bindItem(AppViewHolder holder, int position) {
            // setUsage runs before bindUsage, so a click during or after binding reports this
            // row's record.
            WebUsageMonitors.CounterRecord usage = getItem(position);

            if (!holder.isMissingViews) {
                if (holder.bound) {
                    applyUsageStyle(holder, false);
                } else {
                    applyUsageStyle(holder, true);
                    holder.bound = true;
                }
                holder.setUsage(usage);
                bindUsage(holder, usage);

                // Special uids get the default icon and a fixed name. Other uids are looked up;
                // when no info comes back, the icon and name views keep their current contents.
                int uid = usage.getUid();
                if (ApplicationManager.isSpecialUid(uid)) {
                    bindAppIcon(holder, uid);
                    bindAppName(holder, uid);
                } else {
                    ApplicationManager.AppInfo info = applicationManager.getAppInfo(uid);
                    assert info != null;

                    if (info != null) {
                        bindInfoIcon(holder, info);
                        bindInfoName(holder, info);
                    }
                }
            }
        }

        /**
         * Every special uid shows the cache's default icon; the uid argument does not change it.
         */
        private void bindAppIcon(AppViewHolder holder, int uid) {
            AppIconCache cache = iconCache.getCache(getContext());
            holder.appIcon.setImageDrawable(cache.getDefaultAppIcon());
        }

        private void bindAppName(AppViewHolder holder, int uid) {
            // uid -4 is the aggregated "others" entry
            if (uid == -4) {
                holder.nameText.setText(othersLabel);
            } else {
                holder.nameText.setText(ApplicationManager.getSpecialAppName(uid));
            }
        }

        private void bindInfoIcon(AppViewHolder holder, ApplicationManager.AppInfo info) {
            AppIconCache cache = iconCache.getCache(getContext());
            holder.appIcon.setImageDrawable(cache.getIcon(info.getUid()));
        }

        private void bindInfoName(AppViewHolder holder, ApplicationManager.AppInfo info) {
            holder.nameText.setText(info.getName());
        }

        /**
         * Requires a non-null apps list, which is read at once for the cache capacity. Uninstalled
         * rows are rebuilt from scratch on each call. The maxima use the installed list only, so
         * zero-counter rows do not change the scale. notifyDataSetChanged then rebinds every row.
         */
        public void setData(List<WebUsageMonitors.CounterRecord> apps,
                            boolean showUninstalledApps,
                            DataUsageUtils.DisplayVariant usageType, DataUsageUtils.DisplayFormat valueMode) {
            this.apps = apps;
            iconCache.getCache(getContext()).ensureCapacity(apps.size());

            uninstalledApps = showUninstalledApps ? buildUninstalledApps(this.apps) : null;
            this.usageType = usageType;
            this.valueMode = valueMode;
            computeMaxima(apps);
            notifyDataSetChanged();
        }

        /**
         * Empty records show the no-data view. Other records go to the bytes binder when the
         * variant is foreground and background, to the percent binder for usage and savings, and
         * to the ratio binder otherwise.
         */
        private void bindUsage(AppViewHolder holder, WebUsageMonitors.CounterRecord usage) {
            if (usage.isEmpty()) {
                holder.setNoData(true);
            } else {
                holder.setNoData(false);
                if (usageType.isFgAndBg()) {
                    bindBytesUsage(holder, usage);
                } else if (usageType.isUsageAndSavings()) {
                    bindPercentUsage(holder, usage);
                } else {
                    bindRatioUsage(holder, usage);
                }
            }
        }

        /**
         * Restyles only when the variant or mobile flag differs from what the holder last applied,
         * or when forced on the first bind. Every later bindUsage depends on the strip colours set
         * here.
         */
        private void applyUsageStyle(AppViewHolder holder, boolean force) {
            boolean mobileData = isMobile();
            if (holder.lastUsageType != usageType || holder.lastMobileData != mobileData || force) {
                holder.lastUsageType = usageType;
                holder.lastMobileData = mobileData;

                Resources resources = getResources();
                holder.leftText.setTextColor(resources.getColor(mobileData ?
                        R.color.v2_material_blue_primary
                        : R.color.v2_material_teal_primary));
                // lastUsageType was just set to usageType, so this test matches the else-if below,
                // which reads the field directly.
                if (holder.lastUsageType.isFgAndBg()) {
                    holder.strips.initStrips(mobileStripColors);
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.leftText,
                            mobileData ?
                                    R.drawable.v2_foreground_usage_mobile_16
                                    : R.drawable.v2_foreground_usage_wifi_16,
                            0, 0, 0);
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.rightText,
                            mobileData ?
                                    R.drawable.v2_background_usage_mobile_16
                                    : R.drawable.v2_background_usage_wifi_16,
                            0, 0, 0);
                    // In this variant the right text takes the extra-dark shade, the same as strip
                    // 1 of mobileStripColors.
                    holder.rightText.setTextColor(mobileData ?
                            resources.getColor(R.color.v2_material_blue_primary_extra_dark)
                            : resources.getColor(R.color.v2_material_teal_primary_extra_dark));
                } else if (usageType.isUsageAndSavings()) {
                    holder.strips.initStrips(wifiStripColors);
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.leftText, mobileData ? R.drawable.v2_mobile_data_small : R.drawable.v2_wifi_data_small, 0, 0, 0);
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.rightText, R.drawable.ic_leaf_green_16x16, 0, 0, 0);
                    holder.rightText.setTextColor(resources.getColor(R.color.v2_material_green_primary));
                } else {
                    holder.strips.initStrips(wasteStripColors);
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.leftText, mobileData ? R.drawable.v2_mobile_data_small : R.drawable.v2_wifi_data_small, 0, 0, 0);
                    // The waste icon goes in the end slot, while the other variants put their
                    // right-text icon in the start slot.
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.rightText, 0, 0, R.drawable.ic_waste_16x16, 0);
                    holder.rightText.setTextColor(resources.getColor(R.color.v2_boost_red));
                }
            }
        }

        public boolean isMobile() {
            return dataMode == TimelineDataMode.Mobile;
        }

        /**
         * Strip 0 is the extra receive count and strip 1 the extra transmit count. Strip 2 fills
         * the gap to the largest total: if the list maximum is 1000 and this row's total is 300,
         * strip 2 is 700.
         */
        private void bindBytesUsage(AppViewHolder holder, WebUsageMonitors.CounterRecord usage) {
            holder.strips.setStripValue(0, usage.getExtraRx());
            holder.strips.setStripValue(1, usage.getExtraTx());
            holder.strips.setStripValue(2, (maxTotalBytes - usage.getTotalBytes()));

            // The larger of the two values is the reference for both formatSize calls, so both
            // sides are formatted against the same magnitude.
            long maxValue = Math.max(usage.getExtraRx(), usage.getExtraTx());
            // The pair is computed only in percent mode. Each visibility test below checks for
            // null first, so valuePair.first and valuePair.second are read only when the pair
            // exists.
            Pair<String, String> valuePair = valueMode.isPercents() ?
                    DataUsageUtils.formatLongPair(usage.getExtraRx(), usage.getExtraTx()) : null;

            // A side shows only when its count is positive and, in percent mode, its text is not
            // the 0 percent othersKey.
            if (usage.getExtraRx() > 0 && (valuePair == null || !StringUtils.areEqual(othersKey, valuePair.first))) {
                holder.leftText.setVisibility(View.VISIBLE);

                String sizeText = valueMode.isPercents() ?
                        valuePair.first : DataUsageUtils.formatSize(usage.getExtraRx(), maxValue);
                if (!StringUtils.areEqual(holder.lastLeftText, sizeText)) {
                    // formatAbsoluteSize can return null, in which case the plain text is set; the
                    // cache is updated either way.
                    CharSequence formatted = DataUsageUtils.formatAbsoluteSize(valueMode.isBytes(), sizeText, suffixSize);
                    if (formatted != null) {
                        holder.leftText.setText(formatted, TextView.BufferType.SPANNABLE);
                    }
                    else {
                        holder.leftText.setText(sizeText);
                    }
                    holder.lastLeftText = sizeText;
                }
            } else {
                // INVISIBLE keeps the left text's space, while the right side below uses GONE.
                holder.leftText.setVisibility(View.INVISIBLE);
            }

            if (usage.getExtraTx() > 0 && (valuePair == null || !StringUtils.areEqual(othersKey, valuePair.second))) {
                holder.rightText.setVisibility(View.VISIBLE);
                holder.infoIcon.setVisibility(View.GONE);

                String sizeText = valueMode.isPercents() ?
                        valuePair.second : DataUsageUtils.formatSize(usage.getExtraTx(), maxValue);
                if (!StringUtils.areEqual(holder.lastRightText, sizeText)) {
                    CharSequence formatted = DataUsageUtils.formatAbsoluteSize(valueMode.isBytes(), sizeText, suffixSize);
                    if (formatted != null) holder.rightText.setText(formatted, TextView.BufferType.SPANNABLE);
                    else holder.rightText.setText(sizeText);
                    holder.lastRightText = sizeText;
                }
            } else {
                // With no right value, the info slot shows the background-off icon when background
                // data is restricted for this uid in the current mode. That icon is not clickable,
                // and infoIconRes avoids resetting a drawable already shown.
                holder.rightText.setVisibility(View.GONE);

                if (ApplicationManager.getInstance(getContext()).isBackgroundRestricted(usage.getUid(), isMobile())) {
                    holder.infoIcon.setVisibility(View.VISIBLE);
                    if (R.drawable.v2_background_off_16 != holder.infoIconRes) {
                        holder.infoIcon.setClickable(false);
                        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.infoIcon, 0, 0, R.drawable.v2_background_off_16, 0);
                        holder.infoIconRes = R.drawable.v2_background_off_16;
                    }
                } else {
                    holder.infoIcon.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Strip 0 is the total and strip 1 the saved bytes; strip 2 fills up to the largest total
         * plus saved. With a maximum of 2000, a total of 800 and 400 saved, strip 2 is 800.
         */
        private void bindPercentUsage(AppViewHolder holder, WebUsageMonitors.CounterRecord usage) {
            holder.strips.setStripValue(0, usage.getTotalBytes());
            holder.strips.setStripValue(1, usage.getSavedBytes());
            holder.strips.setStripValue(2, (maxBackgroundBytes - usage.getTotalBytes() - usage.getSavedBytes()));

            holder.leftText.setVisibility(View.VISIBLE);

            String sizeText = DataUsageUtils.formatSizeWithUnit(usage.getTotalBytes());
            if (!StringUtils.areEqual(holder.lastLeftText, sizeText)) {
                CharSequence formatted = DataUsageUtils.formatAbsoluteSize(true, sizeText, suffixSize);
                if (formatted != null) {
                    holder.leftText.setText(formatted, TextView.BufferType.SPANNABLE);
                } else {
                    holder.leftText.setText(sizeText);
                }
                holder.lastLeftText = sizeText;
            }

            String secondaryValue = null;

            // In bytes mode, a secondary value exists only when the clamped billable size is
            // positive. Otherwise a positive surplus percent is shown, such as 12 formatted as a
            // percent.
            switch (valueMode) {
                case BYTES: {
                    long savedBytes = DataUsageUtils.clampBillableSize(usage);
                    if (savedBytes > 0) {
                        secondaryValue = TimelineResources.getInstance(getContext()).
                                formatSecondary(usage, maxBackgroundBytes);
                    }
                    break;
                }
                default: {
                    assert valueMode == DataUsageUtils.DisplayFormat.PERCENTS;
                    int percentSaved = usage.getSurplusPercent();
                    if (percentSaved > 0) {
                        secondaryValue = StringUtils.formatPercent(percentSaved);
                    }
                    break;
                }
            }

            // The value returned here, not the raw one, decides between the right text and the
            // info icon.
            secondaryValue = UiUtils.prefixApproximate(usage.getUid(), secondaryValue);

            if (secondaryValue != null) {
                holder.infoIcon.setVisibility(View.GONE);
                holder.rightText.setVisibility(View.VISIBLE);

                if (!StringUtils.areEqual(holder.lastRightText, secondaryValue)) {
                    CharSequence formatted = DataUsageUtils.formatAbsoluteSize(
                            valueMode.isBytes(), secondaryValue, suffixSize);
                    if (formatted != null) holder.rightText.setText(formatted, TextView.BufferType.SPANNABLE);
                    else holder.rightText.setText(secondaryValue);
                    holder.lastRightText = secondaryValue;
                }
            } else {
                holder.rightText.setVisibility(View.GONE);

                // With nothing to show on the right, the info icon appears. It uses a gray leaf
                // when the app has savings disabled and the info drawable otherwise, and it is
                // clickable again.
                holder.infoIcon.setVisibility(View.VISIBLE);
                ApplicationManager.AppInfo appInfo = ApplicationManager.getInstance(getContext()).getAppInfo(usage.getUid());
                int infoIconRes = appInfo != null && appInfo.isSavingsDisabled() ?
                        R.drawable.ic_leaf_gray_off_16x16 : R.drawable.v2_icon_info;
                if (infoIconRes != holder.infoIconRes) {
                    holder.infoIcon.setClickable(true);
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(holder.infoIcon, 0, 0, infoIconRes, 0);
                    holder.infoIconRes = infoIconRes;
                }
                // Strip 1 is zeroed so no savings segment appears for this row.
                holder.strips.setStripValue(1, 0.0F);
            }
        }

        /**
         * Saved bytes are estimated as used bytes times the app's average savings ratio, truncated
         * to a long; 1000 used at a 0.25 ratio gives 250.
         */
        private void bindRatioUsage(AppViewHolder holder, WebUsageMonitors.CounterRecord usage) {
            long savedBytes = (long)(usage.getUsedBytes() * ratioCalculator.getAverageSavings(usage.getUid()));

            holder.strips.setStripValue(0, usage.getTotalBytes() - savedBytes);
            holder.strips.setStripValue(1, savedBytes);
            holder.strips.setStripValue(2, (maxBackgroundBytes - usage.getTotalBytes() + usage.getSavedBytes()));

            holder.leftText.setVisibility(View.VISIBLE);

            String sizeText = DataUsageUtils.formatSizeWithUnit(usage.getTotalBytes());
            if (!StringUtils.areEqual(holder.lastLeftText, sizeText)) {
                CharSequence formatted = DataUsageUtils.formatAbsoluteSize(true, sizeText, suffixSize);
                if (formatted != null) {
                    holder.leftText.setText(formatted, TextView.BufferType.SPANNABLE);
                } else {
                    holder.leftText.setText(sizeText);
                }
                holder.lastLeftText = sizeText;
            }

            // With no estimated savings, both the right text and the info icon are hidden.
            if (savedBytes == 0) {
                holder.infoIcon.setVisibility(View.GONE);
                holder.rightText.setVisibility(View.GONE);
            } else {
                holder.infoIcon.setVisibility(View.GONE);
                holder.rightText.setVisibility(View.VISIBLE);

                // In bytes mode the saving is formatted against the row total. In percent mode
                // integer division truncates, so 250 saved of 1000 gives 25 and 255 of 1000 also
                // gives 25.
                if (valueMode.isBytes()) {
                    String secondaryValue;
                    secondaryValue = DataUsageUtils.formatSizeMax(savedBytes, usage.getTotalBytes());
                    if (!StringUtils.areEqual(holder.lastRightText, secondaryValue)) {
                        CharSequence formatted = DataUsageUtils.formatAbsoluteSize(true, secondaryValue, suffixSize);
                        holder.rightText.setText(formatted, TextView.BufferType.SPANNABLE);
                    }
                    holder.lastRightText = secondaryValue;
                } else {
                    int percentSaved = (int)(savedBytes * 100 / usage.getTotalBytes());
                    String secondaryValue = StringUtils.formatPercent(percentSaved);
                    if (!StringUtils.areEqual(holder.lastRightText, secondaryValue)) {
                        holder.rightText.setText(secondaryValue);
                    }
                    holder.lastRightText = secondaryValue;
                }
            }
        }

        /**
         * Collects the uids already listed, then keeps each listable known app whose uid is not
         * among them. These are sorted by name and wrapped as records with all-zero counters and a
         * false flag, so duplicates of listed uids never appear.
         */
        private List<WebUsageMonitors.CounterRecord> buildUninstalledApps(List<WebUsageMonitors.CounterRecord> apps) {
            Set<Integer> installed = new HashSet<>();
            for (WebUsageMonitors.CounterRecord item : apps) installed.add(item.getUid());

            List<ApplicationManager.AppInfo> uninstalledApps =
                    new ArrayList<>();

            Set<ApplicationManager.AppInfo> knownApps = applicationManager.getApps(0);
            for (ApplicationManager.AppInfo knownApp: knownApps) {
                if (knownApp.isListable() && !installed.contains(knownApp.getUid())) uninstalledApps.add(knownApp);
            }
            Collections.sort(uninstalledApps, APP_NAME_COMPARATOR);

            List<WebUsageMonitors.CounterRecord> result = new ArrayList<>(uninstalledApps.size());
            for (ApplicationManager.AppInfo appInfo: uninstalledApps) {
                result.add(new WebUsageMonitors.CounterRecord(
                        appInfo.getUid(), 0L, 0L, 0L, 0L, 0L, false));
            }
            return result;
        }

        /**
         * Both maxima restart at 0, so an empty list leaves them 0 and strip 2 then gets 0 or a
         * negative value.
         */
        private void computeMaxima(List<WebUsageMonitors.CounterRecord> apps) {
            maxBackgroundBytes = 0;
            maxTotalBytes = 0;

            for (WebUsageMonitors.CounterRecord item : apps) {
                maxBackgroundBytes = Math.max(item.getTotalBytes() + item.getSavedBytes(), maxBackgroundBytes);
                maxTotalBytes = Math.max(item.getTotalBytes(), maxTotalBytes);
            }
        }

        /**
         * The rebind lets applyUsageStyle notice the changed mobile flag on each visible row.
         */
        public void setDataMode2(TimelineDataMode dataMode) {
            this.dataMode = dataMode;
            notifyDataSetChanged();
        }

        public void setIconsCache2(AppIconCache iconsCache) {
            iconCache.setCache(iconsCache);
        }

        public IconCacheHolder getIconsCache() {
            return iconCache;
        }

        /**
         * Both lists become null, so getItemCount drops to 0; this method does not notify
         * observers.
         */
        public void clearData() {
            apps = uninstalledApps = null;
        }
    }

}
