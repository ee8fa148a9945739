package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.ui.v2.DataModeUtils;
import com.opera.max.ui.v2.SavingsProjection;
import com.opera.max.ui.v2.TimelineVisibility.VisibilityEvent;
import com.opera.max.ui.v2.timeline.TimelineItems.AppItem;
import com.opera.max.ui.v2.timeline.TimelineItems.BackgroundItem;
import com.opera.max.ui.v2.timeline.TimelineItems.BackgroundUsage;
import com.opera.max.ui.v2.timeline.TimelineItems.EmptyItem;
import com.opera.max.ui.v2.timeline.TimelineItems.HeaderItem;
import com.opera.max.ui.v2.timeline.TimelineItems.ItemGroup;
import com.opera.max.ui.v2.timeline.TimelineItems.TimelineItem;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.DataUsageUtils.DisplayVariant;
import com.opera.max.util.DataUsageUtils.ValueType;
import com.opera.max.util.TimeUtils;
import com.opera.max.web.AdConfig;
import com.opera.max.web.AdRegistry;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ApplicationManager.AppInfo;
import com.opera.max.web.DataStats.Stats;
import com.opera.max.web.DataStats.StatsListener;
import com.opera.max.web.DataStats.StatsUpdate;
import com.opera.max.web.VpnManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class TimelineBaseForDataUsage extends TimelineBase {

	public TimelineBaseForDataUsage(Context context) {
		super(context);
	}

	public TimelineBaseForDataUsage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimelineBaseForDataUsage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	abstract protected Stats createStats(TimeUtils period, StatsListener statsListener);

	public void setDisplayVariant(DisplayVariant displayVariant) {
		// Every group is cast to UsageGroup. Each group keeps its own value type; only the variant
		// changes.
		for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
			UsageGroup group = (UsageGroup) groups.get(groupIndex);
			DataUsageUtils.ValueType valueType = group.valueType;
			group.setVariant(displayVariant, valueType);
		}
	}

	private void refreshAllGroups() {
		// Groups are refreshed only while ads are enabled.
		if (AdConfig.getInstance().isEnabled()) {
			for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
				UsageGroup group = (UsageGroup) groups.get(groupIndex);
				group.reloadIfNeeded();
			}
		}
	}

	@Override
	public void onVisibilityEvent(VisibilityEvent visibilityEvent) {

		switch (visibilityEvent) {
			case SHOW:
				// Temporary variants are reset before super handles the SHOW event.
				refreshAllGroups();
				break;
			default:
				break;
		}

		super.onVisibilityEvent(visibilityEvent);
	}

	@Override
	protected void updateItemView(TimelineItem item, int groupIndex, int itemIndex, TimelineGroup group, View view, int position) {
		UsageGroup usageGroup = (UsageGroup) group;
		if (item.isApp()) {
			((TimelineItemApp) view).update(usageGroup.getDisplayVariant(), usageGroup.getValueType(),
					(TimelineItems.AppItem) item, usageGroup.getMaxUsage(), usageGroup.getMaxSavings(),
					itemIndex > 0 ? usageGroup.getItem(itemIndex - 1) : null,
					itemIndex + 1 < usageGroup.getItemCount() ? usageGroup.getItem(itemIndex + 1) : null,
					itemFormat.get(getContext()),
					isWastedItem(groupIndex, itemIndex));
		} else if (item.isBackground()) {
			BackgroundUsage backgroundUsage = ((TimelineItems.BackgroundItem) item).getBackgroundUsage();
			((TimelineItemAllBackgroundUsage) view).update(usageGroup.getValueType(), usageGroup.isTopGroup(),
					backgroundUsage.getApps(), backgroundUsage.getTotal(), backgroundUsage.getStartTime(),
					backgroundUsage.getEndTime(),
					itemIndex > 0 ? usageGroup.getItem(itemIndex - 1) : null,
					itemIndex + 1 < usageGroup.getItemCount() ? usageGroup.getItem(itemIndex + 1) : null);
		}
	}

	// True only for the first app item of the first group
	private boolean isWastedItem(int groupIndex, int itemIndex) {
		if (groupIndex > 0) return false;
		TimelineGroup group = getGroupData(groupIndex);
		if (itemIndex >= group.getItemCount()) return false;
		for (int itemIndex2 = 0; itemIndex2 < itemIndex; itemIndex2++) {
			if (group.getItem(itemIndex2).isApp()) {
				return false;
			}
		}
		return group.getItem(itemIndex).isApp();
	}

	public abstract class UsageGroup extends TimelineGroup {

		private DisplayVariant displayVariant = DisplayVariant.USAGE_AND_SAVINGS;
		private ValueType valueType = ValueType.BYTES;
		private Stats stats;
		private long maxUsage;
		private long maxSavings;
		private int wastedCount;

		/**
		 * A group starts in the wasted-data variant when the VPN is active or when the data mode
		 * for this group's network is the wasted mode.
		 */
		protected UsageGroup(int origin) {
			super(origin);

			VpnManager vpnManager = VpnManager.getInstance();
			boolean hasVpn = vpnManager != null && vpnManager.isActive();
			boolean isInWastedDataMode = getDataMode() == DataMode.Mobile ?
					DataModeUtils.isWastedDataModeMobile(getContext()) :
					DataModeUtils.isWastedDataModeWifi(getContext());

			if (hasVpn || isInWastedDataMode) {
				displayVariant = DisplayVariant.WASTED_DATA;
			}
		}

		public DisplayVariant getDisplayVariant() {
			return displayVariant;
		}

		public ValueType getValueType() {
			return valueType;
		}

		protected abstract ItemGroup buildItems(Map map, List list);

		@Override
		protected boolean updateItems() {

			// Rebuilds only from loaded stats, and only when they changed or a reload or update
			// was requested.
			if ((stats == null) ||
					(!stats.hasChanged() && !needsUpdate && !forceReload) ||
					!stats.isLoaded()) {
				return false;
			}

			needsUpdate = false;
			Map usageMap = new HashMap<>();
			List partialUsageItems = new ArrayList<>();
			stats.fill(usageMap, partialUsageItems);
			// Items run newest first: the header goes to index 0, and the last element is the
			// earliest item.
			items = buildItems(usageMap, partialUsageItems).items;

			if (isTopGroup()) {
				updateTopState();
				if (topState != null) {
					items.add(0, new HeaderItem(TimeUtils.now(), topState));
				}
			}

			// Ad apps are marked before ads are injected into the list.
			markAdApps();
			injectAds(items, position);

			// Get background usage
			BackgroundUsage backgroundUsage = getAllBackgroundUsage(items, usageMap);
			boolean hasBackgroundUsage = backgroundUsage != null
					&& backgroundUsage.getTotal() != null
					&& backgroundUsage.getTotal().getSaved() > 0L;
			// True when only background usage exists. Cleared below once any origin or end item is
			// added.
			boolean backgroundOnly = hasBackgroundUsage && items.isEmpty();

			// Check if the group is where the timeline origin is. We need to place special items for the origin group.
			long origin = getTimelineOrigin();
			// The group whose period contains the timeline origin gets the pre-origin items at its
			// end.
			boolean isOperatorGroup = origin > 0L
					&& stats.period != null
					&& stats.period.contains(origin);
			if (isOperatorGroup) {
				// Place timeline pre-origin items:
				// Fill the space till the first item with an empty hole. This can be a gap item, a savings item or "nothing".
				final Context context = getContext();
				final SavingsProjection savingsProjection = SavingsProjection.getInstance(context);

				float savingsPctProjection = 0.0F;
				if (usesSavingsOffset()) {
					savingsPctProjection = savingsProjection.getSavingsPercentage();
				}
				if (!items.isEmpty()) {
					// Named first because it is the earliest item, the last element of the
					// newest-first list.
					TimelineItem first = (TimelineItem) items.get(items.size() - 1);
					long operatorStart = Math.min(origin, first.getTime());

					// Fill the gap between the origin and the earliest item
					if (first.getTime() - operatorStart >= (getFormat() == TimelineStyle.TimelineFormat.DAILY ? 60000L : 86400000L) &&
							(first.isApp()
									|| first.isSavings() || first.isEmpty() || first.isAd())) {
						items.add(new TimelineItem(operatorStart, first.getTime()));
					}
					// 0.3F means a projected saving of at least 30%.
					if (savingsPctProjection >= 0.3F && savingsProjection.isEnabled(context, false)) {
						// We're projecting a decent amount of data savings.
						items.add(TimelineItems.SavingsItem.create(operatorStart, savingsPctProjection));
					}
					// The empty item always closes the origin group, after any gap or savings
					// item.
					items.add(TimelineItems.EmptyItem.create(operatorStart));
				} else {
					// No items: place the savings and empty items at the origin.
					if (savingsPctProjection >= 0.3F && savingsProjection.isEnabled(context, false)) {
						// We're projecting a decent amount of data savings.
						items.add(TimelineItems.SavingsItem.create(origin, savingsPctProjection));
					}
					items.add(TimelineItems.EmptyItem.create(origin));
				}
				backgroundOnly = false;
			} else if (!usageMap.isEmpty() && (!backgroundOnly || isTopGroup())) {
				// Group is not the origin: add a zero-length item at the end of the group.
				long itemPos = TimeUtils.now();
				if (!items.isEmpty()) {
					TimelineItem item = (TimelineItem) items.get(items.size() - 1);
					itemPos = item.getTime();
				} else {
					if (stats.period != null) {
						itemPos = stats.period.getStart();
					}
				}
				items.add(new TimelineItem(itemPos, itemPos));
				backgroundOnly = false;
			}

			if (hasBackgroundUsage &&
					(!isOperatorGroup || backgroundUsage.getAppCount() >= 1)) {
				long itemPos = TimeUtils.now();
				if (!items.isEmpty()) {
					TimelineItem item = (TimelineItem) items.get(items.size() - 1);
					itemPos = item.getTime();
				} else {
					if (stats.period != null) {
						itemPos = stats.period.getStart();
					}
				}
				BackgroundItem backgroundItem = new BackgroundItem(itemPos, backgroundUsage);
				items.add(backgroundItem);
			}

			// A non-top group whose only item is a blank empty item counts as EMPTY, not HAS_DATA.
			boolean empty = !isTopGroup() &&
					items.size() == 1 &&
					((TimelineItem) items.get(0)).isEmpty() &&
					((EmptyItem) items.get(0)).isBlank();

			state = backgroundOnly ?
					TimelineState.HAS_BACKGROUND_DATA_ONLY :
					(!items.isEmpty() && !empty) ?
							TimelineState.HAS_DATA :
							TimelineState.EMPTY;

			// The maxima are taken over app items only and passed to each app row. Both are 0 when
			// no app item exists.
			updateMaxUsage();
			updateMaxSavings();
			updateWastedCount();
			return true;
		}

		protected boolean usesSavingsOffset() {
			return false;
		}

		/**
		 * Only the top group is marked. Special apps are skipped, and each app id is flagged as an
		 * ad once at most.
		 */
		private void markAdApps() {
			if (isTopGroup()) {
				Set<Integer> markedApps = new HashSet<>();
				ApplicationManager applicationManager = ApplicationManager.getInstance(getContext());
				AdRegistry adRegistry = AdRegistry.getInstance();
				for (TimelineItem item : (List<TimelineItem>) items) {
					if (item.isApp()) {
						TimelineItems.AppItem appItem = (TimelineItems.AppItem) item;
						if (ApplicationManager.isSpecialApp(appItem.getAppId())) {
							continue;
						}
						if (appItem.isAdCandidate() && !markedApps.contains(appItem.getAppId())) {
							AppInfo appInfo = applicationManager.getAppInfo(appItem.getAppId());
							boolean isAd = appInfo != null && adRegistry.contains(appInfo.getPackageName());
							appItem.setAd(isAd);
							if (isAd) {
								markedApps.add(appItem.getAppId());
							}
						}
					}

				}
			}
		}

		/**
		 * The timeline is notified only when updateItems actually rebuilt the list.
		 */
		private final StatsListener statsListener = new StatsListener() {
			@Override
			public void onUpdate(StatsUpdate statsUpdate) {
				if (updateItems()) {
					handleTimelineUpdate();
				}
			}
		};

		@Override
		public boolean reload() {
			boolean needUpdate = false;
			// The previous stats are closed before new ones are created, so only one stays open.
			// Without a period the old stats are kept. Items are built only while the group is
			// visible.
			if (period != null) {
				if (stats != null) {
					stats.close();
					stats = null;
				}
				stats = createStats(period, statsListener);
				if (stats != null) {
					stats.setFilter(filter);

					if (visible) {
						stats.setActive(true);
						needUpdate = updateItems();
					}
				}
			}
			return needUpdate;
		}

		@Override
		public void setVisibleState(boolean visible) {
			this.visible = visible;
			if (stats != null) {
				stats.setActive(visible);
			}

			// An unavailable variant falls back to usage and savings in bytes when the group is
			// shown.
			if (visible && displayVariant.isUnavailable()) {
				setVariant(DisplayVariant.USAGE_AND_SAVINGS, DataUsageUtils.ValueType.BYTES);
			}
		}

		/**
		 * This only resets a temporary variant. setVariant triggers an update only if something
		 * changes.
		 */
		public void reloadIfNeeded() {
			if (displayVariant.isTemporary()) {
				setVariant(DisplayVariant.USAGE_AND_SAVINGS, DataUsageUtils.ValueType.BYTES);
			}
		}

		@Override
		public void release() {
			// Release data objects

			if (stats != null) {
				stats.close();
				stats = null;
			}
		}

		public long getMaxUsage() {
			return maxUsage;
		}

		private void updateMaxUsage() {
			maxUsage = 0;
			for (TimelineItem item : (List<TimelineItem>) items) {
				if (item.isApp()) {
					AppItem appItem = (AppItem) item;
					maxUsage = Math.max(maxUsage, appItem.getUsage().getUsed());
				}
			}
		}

		public long getMaxSavings() {
			return maxSavings;
		}

		private void updateMaxSavings() {
			maxSavings = 0;
			for (TimelineItem item : (List<TimelineItem>) items) {
				if (item.isApp()) {
					AppItem appItem = (AppItem) item;
					maxSavings = Math.max(maxSavings, appItem.getUsage().getSaved());
				}
			}
		}

		public int getWastedCount() {
			return wastedCount;
		}

		/**
		 * Counts wasted positions up to and including itemIndex. forceItem makes that item count
		 * even inside a collapsible run. For example, with items [collapsible, collapsible,
		 * standalone] the total is 2, and the count up to index 0 is 1. An index at or past the
		 * last item returns the cached total.
		 */
		public int getWastedCountUpTo(int itemIndex) {
			if (items == null || itemIndex < 0) {
				return 0;
			} else if (itemIndex + 1 >= items.size()) {
				return wastedCount;
			}

			int itemWastedCount = 0;
			for (int index = 0; index <= itemIndex; ++index) {
				if (isWastedAt(index, index == itemIndex)) {
					++itemWastedCount;
				}
			}

			return itemWastedCount;
		}

		private void updateWastedCount() {
			wastedCount = 0;
			for (int index = 0; index < items.size(); ++index) {
				if (isWastedAt(index, false)) {
					++wastedCount;
				}
			}
		}

		// Standalone items always count; a run of collapsible items counts once, at its last item
		private boolean isWastedAt(int itemIndex, boolean forceItem) {
			TimelineItem item = (TimelineItem) items.get(itemIndex);
			if (!item.isStandalone()) {
				if (item.isCollapsible()) {
					if (forceItem ||
							itemIndex + 1 >= items.size() ||
							!((TimelineItem) items.get(itemIndex + 1)).isCollapsible()) {
						return true;
					}
				}
				return false;
			}

			return true;
		}

		public void setVariant(DisplayVariant displayVariant, ValueType valueType) {

			assert (valueType != null);

			// A null valueType alone never counts as a change.
			if ((valueType != null && this.valueType != valueType) ||
					(this.displayVariant != displayVariant)) {
				this.displayVariant = displayVariant;
				this.valueType = valueType;
				handleTimelineUpdate();
			}
		}
	}
}
