/*
 * Fills a timeline's groups from data-usage snapshots. Each UsageGroup owns a SnapshotMonitor that
 * the subclass creates for its time span: updateStats replaces it, and setVisible turns it on or
 * off. The monitor's listener calls loadAds, which rebuilds the item list from the subclass's
 * buildItems, ad marks, injected ads, origin filler and a background-usage item. loadAds then sets
 * the group state and caches maxima and wasted counts before the timeline is redrawn. Groups also
 * hold a display variant and format; changing either triggers handleTimelineUpdate.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.ui.v2.DataModeUtils;
import com.opera.max.ui.v2.SavingsProjection;
import com.opera.max.ui.v2.VisibilityAware.VisibilityState;
import com.opera.max.ui.v2.timeline.TimelineItems.AppIdTimelineItem;
import com.opera.max.ui.v2.timeline.TimelineItems.BackgroundItem;
import com.opera.max.ui.v2.timeline.TimelineItems.BackgroundUsage;
import com.opera.max.ui.v2.timeline.TimelineItems.EmptyItem;
import com.opera.max.ui.v2.timeline.TimelineItems.TimelineGroup;
import com.opera.max.ui.v2.timeline.TimelineItems.TopStateItem;
import com.opera.max.ui.v2.timeline.TimelineItems.TimelineItem;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.DataUsageUtils.DisplayVariant;
import com.opera.max.util.DataUsageUtils.DisplayFormat;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AdConfig;
import com.opera.max.web.AdRegistry;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ApplicationManager.AppInfo;
import com.opera.max.web.ThirdPartyVpnManager;
import com.opera.max.web.WebUsageMonitors.Monitor;
import com.opera.max.web.WebUsageMonitors.MonitorHandler;
import com.opera.max.web.WebUsageMonitors.SnapshotMonitor;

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

	/**
	 * A null return leaves the group without stats, and loadAds then returns false for it.
	 */
	abstract protected SnapshotMonitor createStats(TimeSpan period, MonitorHandler statsListener);

	/**
	 * Keeps each group's current format and changes only the variant; setDisplayProps redraws only
	 * the groups that actually change.
	 */
	public void setDisplayVariant(DisplayVariant displayVariant) {
		for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
			UsageGroup group = (UsageGroup) groups.get(groupIndex);
			DataUsageUtils.DisplayFormat valueType = group.valueType;
			group.setDisplayProps(displayVariant, valueType);
		}
	}

	private void refreshAllGroups() {
		// Only when ads are enabled, each group not on the default variant is switched back to
		// usage and savings in bytes.
		if (AdConfig.getInstance().isEnabled()) {
			for (int groupIndex = 0; groupIndex < groups.size(); groupIndex++) {
				UsageGroup group = (UsageGroup) groups.get(groupIndex);
				group.reloadIfNeeded();
			}
		}
	}

	@Override
	public void onVisibilityEvent(VisibilityState visibilityEvent) {

		switch (visibilityEvent) {
			case SHOW:
				// Groups are reset before the base class handles the show event.
				refreshAllGroups();
				break;
			default:
				break;
		}

		super.onVisibilityEvent(visibilityEvent);
	}

	@Override
	protected void updateItemView(TimelineItem item, int groupIndex, int itemIndex, GroupData group, View view, int position) {
		UsageGroup usageGroup = (UsageGroup) group;
		// Neighbour items are passed so the row can join its segment to them; the first and last
		// items get null for the missing side.
		if (item.isAppId()) {
			((TimelineItemApp) view).update(usageGroup.getDisplayVariant(), usageGroup.getDisplayFormat(),
					(TimelineItems.AppIdTimelineItem) item, usageGroup.getMaxUsage(), usageGroup.getMaxSavings(),
					itemIndex > 0 ? usageGroup.getItem(itemIndex - 1) : null,
					itemIndex + 1 < usageGroup.getItemCount() ? usageGroup.getItem(itemIndex + 1) : null,
					iconsCache.getCache(getContext()),
					isWastedItem(groupIndex, itemIndex));
		} else if (item.isBackground()) {
			BackgroundUsage backgroundUsage = ((TimelineItems.BackgroundItem) item).getBackgroundUsage();
			((TimelineItemAllBackgroundUsage) view).update(usageGroup.getDisplayFormat(), usageGroup.isTopGroup(),
					backgroundUsage.getTotal(), backgroundUsage.getRemainder(), backgroundUsage.getExtraSaved(),
					backgroundUsage.getApps(),
					itemIndex > 0 ? usageGroup.getItem(itemIndex - 1) : null,
					itemIndex + 1 < usageGroup.getItemCount() ? usageGroup.getItem(itemIndex + 1) : null);
		}
	}

	// True only for the first app item of the first group
	private boolean isWastedItem(int groupIndex, int itemIndex) {
		if (groupIndex > 0) return false;
		GroupData group = getGroupData(groupIndex);
		// An index past the end returns false rather than reading out of range.
		if (itemIndex >= group.getItemCount()) return false;
		for (int itemIndex2 = 0; itemIndex2 < itemIndex; itemIndex2++) {
			if (group.getItem(itemIndex2).isAppId()) {
				return false;
			}
		}
		return group.getItem(itemIndex).isAppId();
	}

	/**
	 * Items run from newest at index 0 to oldest at the tail. The top-state item goes to the head,
	 * and origin, marker and background items are appended to the tail.
	 */
	public abstract class UsageGroup extends GroupData {

		private DisplayVariant displayVariant = DisplayVariant.USAGE_AND_SAVINGS;
		private DisplayFormat valueType = DisplayFormat.BYTES;
		private SnapshotMonitor stats;
		/**
		 * Largest used bytes among app items, recomputed at the end of every successful loadAds
		 * and passed to each app row.
		 */
		private long maxUsage;
		private long maxSavings;
		/**
		 * Number of items counted by isWastedAt over the whole list, cached for getWastedCount.
		 */
		private int wastedCount;

		protected UsageGroup(int origin) {
			super(origin);

			ThirdPartyVpnManager vpnManager = ThirdPartyVpnManager.getInstance();
			boolean hasVpn = vpnManager != null && vpnManager.isActive();
			// The group starts on WASTED_DATA when a third-party VPN is active or when the
			// wasted-data mode for this timeline's data mode (mobile or wifi) is on.
			boolean isInWastedDataMode = getDataMode() == TimelineDataMode.Mobile ?
					DataModeUtils.isWastedDataModeMobile(getContext()) :
					DataModeUtils.isWastedDataModeWifi(getContext());

			if (hasVpn || isInWastedDataMode) {
				displayVariant = DisplayVariant.WASTED_DATA;
			}
		}

		public DisplayVariant getDisplayVariant() {
			return displayVariant;
		}

		public DisplayFormat getDisplayFormat() {
			return valueType;
		}

		protected abstract TimelineGroup buildItems(Map map, List list);

		@Override
		protected boolean loadAds() {

			// Returns false with no rebuild when there is no monitor, when the monitor has not
			// started, or when the snapshot is unchanged and no forced update is pending.
			if ((stats == null) ||
					(!stats.isDirty() && !forceUpdate) ||
					!stats.isStarted()) {
				return false;
			}

			forceUpdate = false;
			Map usageMap = new HashMap<>();
			List partialUsageItems = new ArrayList<>();
			stats.copyTo(usageMap, partialUsageItems);
			// The whole list is replaced, so any earlier filler or background items are discarded.
			items = buildItems(usageMap, partialUsageItems).items;

			if (isTopGroup()) {
				updateTopState();
				if (topState != null) {
					items.add(0, new TopStateItem(TimeSpan.now(), topState));
				}
			}

			// Ad apps are flagged before injectAds runs, and the background usage is taken from
			// the list as it stands after both.
			markAdApps();
			injectAds(this);

			// Get background usage
			BackgroundUsage backgroundUsage = getAllBackgroundUsage(items, usageMap);
			// Background usage counts only when it saved a positive number of bytes.
			boolean hasBackgroundUsage = backgroundUsage != null
					&& backgroundUsage.getTotal() != null
					&& backgroundUsage.getTotal().getSavedBytes() > 0L;
			boolean backgroundOnly = hasBackgroundUsage && items.isEmpty();

			// Check if the group is where the timeline origin is. We need to place special items for the origin group.
			long origin = getTimelineOrigin();
			// The origin group is the one whose tracked span contains a positive timeline origin.
			boolean isOperatorGroup = origin > 0L
					&& stats.tracker != null
					&& stats.tracker.contains(origin);
			if (isOperatorGroup) {
				// Place timeline pre-origin items:
				// Fill the space till the first item with an empty hole. This can be a gap item, a savings item or "nothing".
				final Context context = getContext();
				final SavingsProjection savingsProjection = SavingsProjection.getInstance(context);

				// The projection stays 0 unless a subclass overrides usesSavingsOffset, so no
				// average-savings item is added by default.
				float savingsPctProjection = 0.0F;
				if (usesSavingsOffset()) {
					savingsPctProjection = savingsProjection.getSavingsPercentage();
				}
				if (!items.isEmpty()) {
					TimelineItem first = (TimelineItem) items.get(items.size() - 1);
					long operatorStart = Math.min(origin, first.getStartTime());

					// Fill the gap between the origin and the earliest item
					if (first.getStartTime() - operatorStart >= (getFormat() == TimelineResources.Period.DAILY ? 60000L : 86400000L) &&
							(first.isAppId()
									|| first.isAvgSavings() || first.isEmpty() || first.isAd())) {
						items.add(new TimelineItem(operatorStart, first.getStartTime()));
					}
					// 0.3 means a projected saving of at least 30 percent.
					if (savingsPctProjection >= 0.3F && savingsProjection.isEnabled(context, false)) {
						// We're projecting a decent amount of data savings.
						items.add(TimelineItems.AvgSavingsItem.create(operatorStart, savingsPctProjection));
					}
					items.add(TimelineItems.EmptyItem.create(operatorStart));
				} else {
					// No items: place the savings and empty items at the origin.
					if (savingsPctProjection >= 0.3F && savingsProjection.isEnabled(context, false)) {
						// We're projecting a decent amount of data savings.
						items.add(TimelineItems.AvgSavingsItem.create(origin, savingsPctProjection));
					}
					items.add(TimelineItems.EmptyItem.create(origin));
				}
				// The origin group never reports HAS_BACKGROUND_DATA_ONLY.
				backgroundOnly = false;
			} else if (!usageMap.isEmpty() && (!backgroundOnly || isTopGroup())) {
				// Group is not the origin: add a zero-length item at the end of the group.
				long itemPos = TimeSpan.now();
				if (!items.isEmpty()) {
					TimelineItem item = (TimelineItem) items.get(items.size() - 1);
					itemPos = item.getStartTime();
				} else {
					if (stats.tracker != null) {
						itemPos = stats.tracker.getStart();
					}
				}
				items.add(new TimelineItem(itemPos, itemPos));
				backgroundOnly = false;
			}

			// In the origin group, the background item is added only when at least one app has
			// background usage.
			if (hasBackgroundUsage &&
					(!isOperatorGroup || backgroundUsage.getAppCount() >= 1)) {
				long itemPos = TimeSpan.now();
				if (!items.isEmpty()) {
					TimelineItem item = (TimelineItem) items.get(items.size() - 1);
					itemPos = item.getStartTime();
				} else {
					if (stats.tracker != null) {
						itemPos = stats.tracker.getStart();
					}
				}
				BackgroundItem backgroundItem = new BackgroundItem(itemPos, backgroundUsage);
				items.add(backgroundItem);
			}

			// A non-top group whose only item is a blank EmptyItem counts as empty.
			boolean empty = !isTopGroup() &&
					items.size() == 1 &&
					((TimelineItem) items.get(0)).isEmpty() &&
					((EmptyItem) items.get(0)).isBlank();

			// Background-only wins; otherwise any non-empty list is HAS_DATA. For example, a
			// non-top group holding only a blank EmptyItem becomes EMPTY.
			state = backgroundOnly ?
					GroupState.HAS_BACKGROUND_DATA_ONLY :
					(!items.isEmpty() && !empty) ?
							GroupState.HAS_DATA :
							GroupState.EMPTY;

			updateMaxUsage();
			updateMaxSavings();
			updateWastedCount();
			return true;
		}

		protected boolean usesSavingsOffset() {
			return false;
		}

		/**
		 * Only the top group is marked, and special uids are skipped. Once an app id is found in
		 * the ad registry, later items with that id skip this check and keep their current flag.
		 * Ids not found are looked up again for each item.
		 */
		private void markAdApps() {
			if (isTopGroup()) {
				Set<Integer> markedApps = new HashSet<>();
				ApplicationManager applicationManager = ApplicationManager.getInstance(getContext());
				AdRegistry adRegistry = AdRegistry.getInstance();
				for (TimelineItem item : (List<TimelineItem>) items) {
					if (item.isAppId()) {
						TimelineItems.AppIdTimelineItem appItem = (TimelineItems.AppIdTimelineItem) item;
						if (ApplicationManager.isSpecialUid(appItem.getAppId())) {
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

		private final MonitorHandler statsListener = new MonitorHandler() {
			@Override
			public void onUpdate(Monitor statsUpdate) {
				// A redraw is requested only when loadAds actually rebuilt the list.
				if (loadAds()) {
					handleTimelineUpdate();
				}
			}
		};

		@Override
		public boolean updateStats() {
			boolean needUpdate = false;
			if (timeSpan != null) {
				if (stats != null) {
					// The old monitor is closed before a new one is created, so a group never
					// holds two.
					stats.close();
					stats = null;
				}
				stats = createStats(timeSpan, statsListener);
				if (stats != null) {
					// An invisible group gets an inactive monitor, skips the load and returns
					// false.
					if (visible) {
						stats.setActive(true);
						needUpdate = loadAds();
					}
				}
			}
			return needUpdate;
		}

		@Override
		public void setVisible(boolean visible) {
			this.visible = visible;
			if (stats != null) {
				stats.setActive(visible);
			}

			// A foreground-and-background variant that is not active is reset to usage and savings
			// in bytes whenever the group becomes visible.
			if (visible && displayVariant.isFgAndBg() && !displayVariant.isFgAndBgActive()) {
				setDisplayProps(DisplayVariant.USAGE_AND_SAVINGS, DataUsageUtils.DisplayFormat.BYTES);
			}
		}

		public void reloadIfNeeded() {
			if (!displayVariant.isDefault()) {
				setDisplayProps(DisplayVariant.USAGE_AND_SAVINGS, DataUsageUtils.DisplayFormat.BYTES);
			}
		}

		@Override
		public void reset() {
			// Release data objects

			if (stats != null) {
				// Only the monitor is released; items and state are left as they were.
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
				if (item.isAppId()) {
					AppIdTimelineItem appItem = (AppIdTimelineItem) item;
					maxUsage = Math.max(maxUsage, appItem.getUsage().getUsedBytes());
				}
			}
		}

		public long getMaxSavings() {
			return maxSavings;
		}

		private void updateMaxSavings() {
			maxSavings = 0;
			for (TimelineItem item : (List<TimelineItem>) items) {
				if (item.isAppId()) {
					AppIdTimelineItem appItem = (AppIdTimelineItem) item;
					maxSavings = Math.max(maxSavings, appItem.getUsage().getSavedBytes());
				}
			}
		}

		public int getAppCount() {
			// Counts app rows over the whole list.
			return getAppCountBefore(getItemCount());
		}

		// App rows among the first itemIndex items
		public int getAppCountBefore(int itemIndex) {
			int count = 0;
			for (int index = 0; index < itemIndex && index < getItemCount(); ++index) {
				if (getItem(index).isAppId()) {
					++count;
				}
			}
			return count;
		}

		public int getWastedCount() {
			return wastedCount;
		}

		public int getWastedCountUpTo(int itemIndex) {
			if (items == null || itemIndex < 0) {
				return 0;
			} else if (itemIndex + 1 >= items.size()) {
				return wastedCount;
			}

			int itemWastedCount = 0;
			// The item at itemIndex is forced, so a collapsible run cut at that index still counts
			// once. For example, with items standalone, collapsible, collapsible, standalone, the
			// total is 3, and counting up to index 1 gives 2.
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
					// forceItem counts a collapsible item even when the next item is also
					// collapsible.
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

		public void setDisplayProps(DisplayVariant displayVariant, DisplayFormat valueType) {

			assert (valueType != null);

			// handleTimelineUpdate runs only when the variant or the format changes, so repeating
			// the current values does nothing.
			if ((valueType != null && this.valueType != valueType) ||
					(this.displayVariant != displayVariant)) {
				this.displayVariant = displayVariant;
				this.valueType = valueType;
				handleTimelineUpdate();
			}
		}
	}
}
