/*
 * Builds the daily data-usage timeline screen for one data mode and keeps a single header card
 * above it that reflects the current connection state. The view is built in onCreateView, which
 * starts the time span, registers the long-lived listeners and connects the timeline, its tab
 * controller and its icon cache. onResume and onPause call dispatchVisibility, which registers or
 * removes the state listeners; each of these ends in refreshCards. refreshCards picks at most one
 * card type in a fixed priority order, rebuilds the headers only when the choice changes, and then
 * updates the dimmer that can spotlight the connect card. Dismissed card types and the analytics
 * flags are shared fields that last as long as the fragment instance.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.BoostApplication;
import com.opera.max.R;
import com.opera.max.ui.v2.cards.DisconnectedCard;
import com.opera.max.ui.v2.cards.WastedDataCard;
import com.opera.max.ui.v2.dialogs.DialogDisableTethering;
import com.opera.max.ui.v2.dialogs.DialogEnableBgData;
import com.opera.max.ui.v2.dialogs.DialogRestartPhone;
import com.opera.max.ui.v2.dialogs.UsageAccessDialog;
import com.opera.max.ui.v2.timeline.MixedTimeline;
import com.opera.max.ui.v2.timeline.TimelineBase;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v2.timeline.TimelineItems;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.MainHandler;
import com.opera.max.util.ShareHelper;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.BackgroundUsageMonitor;
import com.opera.max.web.DataSaverState;
import com.opera.max.web.MigrationChecker;
import com.opera.max.web.NetworkBlockMonitor;
import com.opera.max.web.SavingsPotentials;
import com.opera.max.web.TetheringManager;
import com.opera.max.web.ThirdPartyVpnManager;
import com.opera.max.web.TimeManager;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStateManagerUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class DailyTimelineFragment extends OperatorLogoFragment {
	/**
	 * Tags each header card view through setTag; currentCards and findCardView read the tag back,
	 * and refreshCards sets the priority between the types.
	 */
	enum CardType {
		CONNECT_TO_CLOUD,
		TETHERING_ACTIVE,
		THIRD_PARTY_VPN_ACTIVE,
		BG_DATA_RESTRICTED,
		NEW_OPERA_MAX,
		BG_DATA_USAGE,
		WASTED_DATA,
	}

	/**
	 * Implemented by the host activity and taken from it in onAttach; onTimeSelected receives the
	 * start of whichever day span the fragment is showing.
	 */
	public interface DailyListener {
		void onFragmentAttached(DailyTimelineFragment fragment);

		void onFragmentDetached(DailyTimelineFragment fragment);

		void onTimeSelected(long startTime);
	}

	/**
	 * The mode is stored in the fragment arguments and read back in onCreate, so it survives
	 * recreation by the framework.
	 */
	public static Fragment newInstance(TimelineDataMode mode) {
		DailyTimelineFragment fragment = new DailyTimelineFragment();
		fragment.setArguments(mode.toBundle());
		return fragment;
	}

	private TimelineBase timeline;
	private View emptyPromptView;
	private AppIconCache iconsCache;
	private MixedTimeline.TabController tabController;
	private DailyListener listener;
	private Dimmer dimmer;
	private BackgroundUsageMonitor usageMonitor;
	private boolean usageMonitorRegistered;
	private TimeSpan timeSpan;
	/**
	 * Starts as true, so updateEmptyState changes the prompt's visibility only once the timeline
	 * first reports a different emptiness; onDestroyView resets it for the next view.
	 */
	private boolean timelineEmpty = true;
	private TimelineDataMode dataMode = TimelineDataMode.Mobile;
	/**
	 * Holds the group with the earliest start that was scrolled to since the last onResume;
	 * onPause compares it with the current span to report how many days back the user went.
	 */
	private TimeSpan earliestGroupSpan;

	public TimelineDataMode getDataMode() {
		return dataMode;
	}

	/**
	 * Is registered by applyTimeSpan only while the span is not ongoing, and refreshes to the
	 * current day only if the span has become ongoing by the time it fires.
	 */
	private TimeManager.Listener timeChangeListener = new TimeManager.Listener() {
		@Override
		public void onTimeChanged(int interval) {
			if (timeSpan.isOngoing())
				refreshTimeSpan();
		}
	};

	private DataSaverState.VpnListener dataSaverListener = new DataSaverState.VpnListener() {
		@Override
		public void onStateChanged() {
			updateDisplayVariant();
		}
	};

	/**
	 * Reacts to either direct-mode setting, whatever the fragment's data mode, because
	 * updateDisplayVariant reads the setting that matches the mode itself.
	 */
	private BoostSettings.SettingsListener vpnDirectModeListener = new BoostSettings.NoOpListener() {
		@Override
		public void onBooleanChanged(BoostSettings.BooleanSetting setting, boolean value) {
			switch (setting) {
				case VPN_DIRECT_MODE_ON_MOBILE:
				case VPN_DIRECT_MODE_ON_WIFI:
					updateDisplayVariant();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Moves to the current day, tells the host activity about the new start and then applies the
	 * span; timeListener and onCreateView both come through here.
	 */
	private void refreshTimeSpan() {
		timeSpan = TimeSpan.current();

		if (listener != null) {
			listener.onTimeSelected(timeSpan.getStart());
		}

		applyTimeSpan();
	}

	/**
	 * Removing before adding keeps the time listener registered at most once. An ongoing span
	 * hands timeListener to the timeline so that it can trigger refreshTimeSpan; a finished span
	 * passes null. The timeline part is skipped while there is no view, so setTimeSpan can be
	 * called before onCreateView.
	 */
	private void applyTimeSpan() {
		boolean ongoing = timeSpan.isOngoing();
		TimeManager.getInstance().removeListener(timeChangeListener);
		if (!ongoing) {
			TimeManager.getInstance().addListener(timeChangeListener);
		}

		if (timeline != null) {
			timeline.setTimeSpan(timeSpan, ongoing ? timeListener : null);
			updateEmptyState();
			reportTimelineStart();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cache belongs to this fragment and is released in onDestroy.
		iconsCache = new AppIconCache(getActivity(), 32);
		dataMode = TimelineDataMode.readFromBundle(getArguments(), TimelineDataMode.Mobile);

		// Reveal is enabled only for the Mobile mode.
		setRevealEnabled(dataMode == TimelineDataMode.Mobile);

		// onAttach runs before onCreate in the fragment lifecycle, so listener is already set here
		// if the activity implements DailyListener.
		if (listener != null) {
			listener.onFragmentAttached(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.v2_fragment_daily, container, false);

		// These two listeners live as long as the view and are removed in onDestroyView, unlike
		// those in dispatchVisibility, which follow onResume and onPause.
		DataSaverState.getInstance(getContext()).addListener(dataSaverListener);
		BoostSettings.getInstance(getContext()).addListener(vpnDirectModeListener);
		usageMonitor = BackgroundUsageMonitor.getInstance(inflater.getContext());
		emptyPromptView = view.findViewById(R.id.v2_timeline_empty_prompt);

		timeline = (TimelineBase) view.findViewById(R.id.v2_card_mixed_timeline);
		timeline.initDataMode(dataMode);

		// Each data update can change whether the timeline is empty and which app item comes
		// first, so both are re-evaluated.
		timeline.setListener(new TimelineItems.TimelineListener() {
			@Override
			public void onUpdate() {
				updateEmptyState();
				reportTimelineStart();
			}
		});

		timeline.setViewListener(new TimelineBase.ViewIndexListener() {
			@Override
			public void onIndexChanged(int groupIndex) {
				// Groups without a time span are ignored. For the others the host is told which
				// day is in view, and the earliest start seen is kept for the scroll metric.
				TimeSpan span = timeline.getGroupTimeSpan(groupIndex);
				if (span != null) {
					assert listener != null;
					if (listener != null) {
						listener.onTimeSelected(span.getStart());
					}
				}
				if (span != null && (earliestGroupSpan == null || span.getStart() < earliestGroupSpan.getStart()))
					earliestGroupSpan = span;
			}
		});

		timeline.setIconsCache(iconsCache);

		// The tab to open depends on the data mode for the daily and monthly tabs; nothing happens
		// when the host is not a MainActivity.
		tabController = new MixedTimeline.TabController() {
			@Override
			public void selectTab(MixedTimeline.TabController.Tab tabIndex) {
				FragmentActivity activity = getActivity();
				MainActivity mainActivity = (activity != null && activity instanceof MainActivity) ? (MainActivity) activity : null;
				if (mainActivity != null) {
					switch (tabIndex) {
						case PAGE_TAB_DAILY:
							mainActivity.showTab(dataMode == TimelineDataMode.Mobile ? 2 : 4, true);
							break;
						case PAGE_TAB_MONTHLY:
							mainActivity.showTab(dataMode == TimelineDataMode.Mobile ? 3 : 5, true);
							break;
						case PAGE_TAB_BLOCKED_APPS:
							mainActivity.showTab(7, true);
							break;
					}
				}
			}
		};

		((MixedTimeline) timeline).setTabController(tabController);

		// Runs last, after the timeline field is set, so applyTimeSpan pushes the span into the
		// timeline and evaluates the empty state straight away.
		refreshTimeSpan();

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement DailyListener or has no Dimmer under that id leaves
		// listener or dimmer null; the exception is only printed.
		try {
			listener = (DailyListener) activity;
			dimmer = (Dimmer) activity.findViewById(R.id.v2_dimmer);
		} catch (ClassCastException e) {
			assert (false);
			e.printStackTrace();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The dimmer belongs to the activity, so the reference is dropped once the fragment leaves
		// it.
		dimmer = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		dispatchVisibility(VisibilityAware.VisibilityState.HIDE);
		// Example: with the current span starting today and the earliest viewed group starting
		// three days ago, a positive day count is tracked for the mode; a result of zero or less
		// sends nothing.
		if (earliestGroupSpan != null) {
			long days = TimeSpan.daysBetween(earliestGroupSpan.getStart(), timeSpan.getStart());
			if (days > 0) {
				AnalyticsTracker.trackUiEventWithMetric(getActivity(), dataMode == TimelineDataMode.Mobile
						? AnalyticsTracker.AnalyticsEvent.MOBILE_DAILY_FRAGMENT_TIMELINE_SCROLLED
						: AnalyticsTracker.AnalyticsEvent.WIFI_DAILY_FRAGMENT_TIMELINE_SCROLLED,
						AnalyticsTracker.CustomMetric.DAYS_LEFT, days);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		dispatchVisibility(VisibilityAware.VisibilityState.SHOW);
		// Starts a new scroll measurement for each visible period.
		earliestGroupSpan = null;
	}

	@Override
	public void onDestroyView() {
		// Undoes everything onCreateView and refreshCards set up, so no callback reaches this
		// fragment through a view that is gone.
		TimeManager.getInstance().removeListener(timeChangeListener);
		DataSaverState.getInstance(getContext()).removeListener(dataSaverListener);
		BoostSettings.getInstance(getContext()).removeListener(vpnDirectModeListener);

		// Cards and the dimmer are rebuilt by refreshCards on the next SHOW, so the header list
		// starts empty on a new view.
		removeAllCards();
		clearDimmer();

		if (timeline != null) {
			timeline.setListener(null);
			((MixedTimeline) timeline).setTabController(null);
		}

		dispatchVisibility(VisibilityAware.VisibilityState.REMOVE);
		timelineEmpty = true;

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (listener != null) {
			listener.onFragmentDetached(this);
		}
		if (iconsCache != null) {
			iconsCache.release();
			iconsCache = null;
		}

		unregisterUsageMonitor();
	}

	/**
	 * Called from outside to show a chosen day; a span that is not ongoing stops the automatic
	 * move to the next day.
	 */
	public void setTimeSpan(TimeSpan timeSpan) {
		this.timeSpan = timeSpan;
		applyTimeSpan();
	}

	/**
	 * Forwards the visibility state to the timeline and, for SHOW and HIDE, adds or removes the
	 * listeners that drive refreshCards. Nothing happens when the fragment has no view. REMOVE
	 * only reaches the timeline.
	 */
	private void dispatchVisibility(VisibilityAware.VisibilityState state) {
		View fragmentView = getView();
		assert (fragmentView != null);
		if (fragmentView != null) {
			TimelineBase timelineView = (TimelineBase) fragmentView.findViewById(R.id.v2_card_mixed_timeline);
			assert (timelineView != null);
			if (timelineView != null) {
				timelineView.onVisibilityEvent(state);
			}

			Context context = fragmentView.getContext();

			VpnStateManager vpnStateManager = VpnStateManager.getInstance(context);
			TetheringManager tetheringManager = TetheringManager.getInstance(context);
			NetworkBlockMonitor networkBlockMonitor = NetworkBlockMonitor.getInstance(context);
			BoostSettings boostSettings = BoostSettings.getInstance(context);
			MigrationChecker migrationChecker = MigrationChecker.getInstance(context);

			switch (state) {
				case SHOW:
					vpnStateManager.addListener(vpnListener);
					DataSaverState.getInstance(context).addListener(vpnStateListener);
					tetheringManager.addListener(tetheringListener);
					ThirdPartyVpnManager.getInstance().addListener(thirdPartyVpnListener);
					networkBlockMonitor.addListener(connectionListener);
					boostSettings.addListener(vpnDirectListener);
					// The migration listener is added only when isPrimaryApp is true, and HIDE
					// applies the same check before removing it.
					if (migrationChecker.isPrimaryApp()) {
						migrationChecker.addListener(migrationListener);
					}
					// The usage monitor is registered before refreshCards so the background-usage
					// card can follow usage changes from the moment it appears.
					registerUsageMonitor();
					refreshCards();
					break;
				case HIDE:
					if (migrationChecker.isPrimaryApp()) {
						migrationChecker.removeListener(migrationListener);
					}
					boostSettings.removeListener(vpnDirectListener);
					ThirdPartyVpnManager.getInstance().removeListener(thirdPartyVpnListener);
					networkBlockMonitor.removeListener(connectionListener);
					tetheringManager.removeListener(tetheringListener);
					DataSaverState.getInstance(context).removeListener(vpnStateListener);
					vpnStateManager.removeListener(vpnListener);
					unregisterUsageMonitor();
					break;
				case REMOVE:
					break;
			}
		}
	}

	/**
	 * Touches the prompt's visibility only when the emptiness flips, using the cached flag.
	 */
	private void updateEmptyState() {
		boolean emptyNow = timeline.isTimelineEmpty();
		if (emptyNow != timelineEmpty) {
			timelineEmpty = emptyNow;
			emptyPromptView.setVisibility(emptyNow ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Finds the first AppIdTimelineItem and stores its start time for this data mode, but only
	 * when it is later than TimeSpan.earliestStart; the loop stops at that first app item either
	 * way.
	 */
	private void reportTimelineStart() {
		int itemCount = timeline.getItemCount();
		for (int i = 0; i < itemCount; i++) {
			Object item = timeline.getItemAtPosition(i);
			if (!(item instanceof TimelineItems.AppIdTimelineItem)) {
				continue;
			}

			long start = ((TimelineItems.AppIdTimelineItem) item).getStartTime();
			if (start > TimeSpan.earliestStart()) {
				BoostSettings.getInstance(getContext()).setTimelinePosition(start, dataMode);
			}
			break;
		}
	}

	private boolean hasConnectCard; // Indicates whether this fragment is showing a 'connect to cloud' card.
	private boolean highlightPending;
	private View.OnClickListener connectClickListener = new ConnectClickListener();

	private final VpnStateManager.StateListener vpnListener = new VpnStateManager.StateListener() {
		@Override
		public void onVpnStateChanged() {
			refreshCards();
		}
	};

	private final DataSaverState.VpnListener vpnStateListener = new DataSaverState.VpnListener() {
		@Override
		public void onStateChanged() {
			refreshCards();
		}
	};

	private final TetheringManager.TetheringListener tetheringListener = new TetheringManager.TetheringListener() {
		@Override
		public void onTetheringChanged() {
			refreshCards();
		}
	};

	private final ThirdPartyVpnManager.ThirdPartyVpnListener thirdPartyVpnListener = new ThirdPartyVpnManager.ThirdPartyVpnListener() {
		@Override
		public void onStateChanged() {
			refreshCards();
		}
	};

	private final NetworkBlockMonitor.BlockStateListener connectionListener = new NetworkBlockMonitor.BlockStateListener() {
		@Override
		public void onStateChanged() {
			refreshCards();
		}
	};

	/**
	 * Reacts only to the direct-mode setting for a network that this mode includes, or to
	 * DISCONNECTED_BY_USER, since those are the settings that refreshCards checks.
	 */
	private final BoostSettings.SettingsListener vpnDirectListener = new BoostSettings.NoOpListener() {
		@Override
		public void onBooleanChanged(BoostSettings.BooleanSetting setting, boolean value) {
			if ((dataMode.includesMobile() && setting == BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE)
					|| (dataMode.includesWifi() && setting == BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI)
					|| setting == BoostSettings.BooleanSetting.DISCONNECTED_BY_USER) {
				refreshCards();
			}
		}
	};

	/**
	 * When the showConnectDimmer setting is off, the dimmer is cleared only if this fragment had
	 * been using it. Otherwise the connect-card flag is recomputed from the current headers, and
	 * the first header is spotlighted because refreshCards adds at most one card.
	 */
	private void updateDimmer() {
		if (!BoostSettings.getInstance(getActivity()).showConnectDimmer.get()) {
			if (hasConnectCard || highlightPending) {
				clearDimmer();
			}
			return;
		}

		hasConnectCard = false;
		highlightPending = false;

		if (findCardView(CardType.CONNECT_TO_CLOUD) != null) {
			hasConnectCard = true;
		}

		if (hasConnectCard) {
			showDimmer();
			dimmer.highlight(headerViews.get(0));
		} else {
			hideDimmer();
		}
	}

	private void showDimmer() {
		dimmer.show();
		timeline.setViewScrolledListener(new TimelineBase.ScrollListener() {
			@Override
			public void onScrolled(int dx, int dy) {
				onTimelineScrolled();
			}
		});
		dimmer.setListener(new Dimmer.Listener() {
			@Override
			public void onDimmerDismissed() {
				hideDimmer();
			}
		});
	}

	/**
	 * Also turns the setting off, so after it is dismissed or scrolled away the dimmer does not
	 * return for later cards.
	 */
	private void hideDimmer() {
		clearDimmer();
		BoostSettings.getInstance(getActivity()).showConnectDimmer.set(false);
	}

	/**
	 * Resets every piece of dimmer state that showDimmer and highlightSavings set; it needs both
	 * timeline and dimmer to be non-null.
	 */
	private void clearDimmer() {
		timeline.setViewScrolledListener(null);
		timeline.disableHighlight();
		dimmer.hide();
		dimmer.clearHighlights();
		dimmer.setListener(null);
		hasConnectCard = false;
		highlightPending = false;
	}

	private void onTimelineScrolled() {
		// Move or dismiss the dimmer highlight as the timeline scrolls.
		if (timeline.getGroupCount() != 0 && timeline.getGroupData(0).getState() != TimelineBase.GroupState.FETCHING) {
			if (!timeline.canScrollVertically(1) && timeline.canScrollVertically(-1)) {
				// Can't scroll down any more, but can scroll up.
				hideDimmer();
			} else {
				boolean keepDimmed = true;

				if (hasConnectCard) {
					// Look for the highlighted header, starting from the last header
					// and stopping at the first highlighted one
					int headersCount = headerViews.size();
					// With no headers the dimmer is not kept.
					keepDimmed = headersCount > 0;
					for (int i = headersCount - 1; keepDimmed && i >= 0; i--) {
						View header = headerViews.get(i);
						if (dimmer.isHighlighted(header)) {
							// This header is highlighted by the dimmer
							int headerHeight = header.getHeight();
							// A highlighted header counts as scrolled away once more than half of
							// it is above the top. Example: height 200 and top -120 is below -100,
							// so the highlight moves to the next header, or the dimmer ends when
							// there is none.
							if (headerHeight > 0 && header.getTop() < -(headerHeight / 2)) {
								if (i + 1 < headersCount) {
									dimmer.unhighlight(header);
									dimmer.highlight(headerViews.get(i + 1));
								} else {
									// The last header is hidden. Dismiss the dimmer.
									keepDimmed = false;
								}
							}
							break;
						} else if (i == 0) {
							// No header was highlighted down to the first one, so the first header
							// gets the highlight again.
							dimmer.highlight(headerViews.get(0));
						}
					}
				} else {
					keepDimmed = false;
				}

				// Once the connect card no longer holds the dimmer, a pending savings highlight
				// takes over if there is one; otherwise the dimmer is dismissed for good.
				if (!keepDimmed) {
					if (highlightPending) {
						highlightSavings();
					} else {
						hideDimmer();
					}
				}
			}
		}
	}

	/**
	 * Highlights timeline items whose app id matches the app with a savings potential for this
	 * mode, and turns highlighting off when there is none. It does nothing while the dimmer is
	 * hidden.
	 */
	private void highlightSavings() {
		if (dimmer.isShown()) {
			final SavingsPotentials.UidUsage potential = SavingsAssistant.getInstance().findPotential(dataMode);
			if (potential != null) {
				timeline.setHighlightEnabled(dimmer, new TimelineBase.HighlightFilter() {
					@Override
					public boolean matches(Object item) {
						return item instanceof TimelineItems.AppIdTimelineItem
								&& ((TimelineItems.AppIdTimelineItem) item).getAppId() == potential.getAppId();
					}
				});
			} else {
				timeline.disableHighlight();
			}
		}
	}

	public void scrollToTop() {
		if (timeline != null) {
			timeline.scrollToTop();
		}
	}

	/**
	 * Same test as updateDisplayVariant: blocked data saver state, or direct mode on for this
	 * mode's network. It reads the application context, so it also works without an activity.
	 */
	private boolean hasWastedData() {
		Context context = BoostApplication.getAppContext();

		if (DataSaverState.getInstance(context).isBlocked()) {
			return true;
		} else {
			if (dataMode == TimelineDataMode.Mobile) {
				return VpnSettings.isDirectModeOnMobile(context);
			} else {
				return VpnSettings.isDirectModeOnWifi(context);
			}
		}
	}

	/**
	 * Chooses at most one card: the wasted-data card first, then, while the mode's network is
	 * connected, the first card in the chain that is not dismissed and whose condition holds. It
	 * shows none before initialization or when the VPN is unavailable.
	 */
	private void refreshCards() {
		List<CardType> requiredCards = new ArrayList<>();
		if (BoostApplication.isInitialized()) {
			VpnStateManager vpnManager = VpnStateManager.getInstance(getActivity());
			if (VpnStateManager.isVpnAvailable()) {
				if (hasWastedData()) {
					// Wasted data card is currently dominant.
					requiredCards.add(CardType.WASTED_DATA);
				} else if (UiUtils.isModeNetworkConnected(getActivity(), dataMode)) {
					// The connect card is shown when the user disconnected, the VPN is not
					// prepared or the manager reports no connection.
					if (!isDismissed(CardType.CONNECT_TO_CLOUD) && (VpnSettings.isDisconnectedByUser(getActivity()) || !VpnStateManager.isVpnPrepared() || !vpnManager.isConnected())) {
						requiredCards.add(CardType.CONNECT_TO_CLOUD);
					} else if (!isDismissed(CardType.TETHERING_ACTIVE) && TetheringManager.getInstance(getActivity()).isTethering()) {
						requiredCards.add(CardType.TETHERING_ACTIVE);
					} else if (!isDismissed(CardType.THIRD_PARTY_VPN_ACTIVE) && ThirdPartyVpnManager.getInstance().isActive()) {
						requiredCards.add(CardType.THIRD_PARTY_VPN_ACTIVE);
					} else if (!isDismissed(CardType.BG_DATA_RESTRICTED) && NetworkBlockMonitor.getInstance(getActivity()).isBlocked()) {
						requiredCards.add(CardType.BG_DATA_RESTRICTED);
					} else if (!isDismissed(CardType.NEW_OPERA_MAX) && MigrationChecker.getInstance(getActivity()).isPrimaryApp() && !MigrationChecker.getInstance(getActivity()).isPrimaryServiceAvailable()) {
						requiredCards.add(CardType.NEW_OPERA_MAX);
					} else if (!isDismissed(CardType.BG_DATA_USAGE) && shouldShowBgUsageCard()) {
						requiredCards.add(CardType.BG_DATA_USAGE);
					}
				}
			}
		}

		// Rebuilding only on a change keeps the existing card view, and any highlight on it, when
		// the repeated listener callbacks find the same card.
		if (!requiredCards.equals(currentCards())) {
			removeAllCards();
			for (CardType type : requiredCards) {
				addCard(createCard(type));
			}
		}

		updateDimmer();
	}

	/**
	 * Rebuilds the card types in header order from the view tags that createCard sets.
	 */
	List<CardType> currentCards() {
		List<CardType> list = new ArrayList<>();
		for (View view : headerViews) {
			list.add((CardType) view.getTag());
		}
		return list;
	}

	private View findCardView(CardType type) {
		View result = null;
		for (View view : headerViews) {
			if (view.getTag() == type) {
				result = view;
				break;
			}
		}
		return result;
	}

	/**
	 * Holds the header card views in the order they were added to the timeline; the dimmer code
	 * treats index 0 as the first card.
	 */
	private List<View> headerViews = new ArrayList<View>();

	private void addCard(View headerView) {
		headerViews.add(headerView);
		timeline.addHeaderView(headerView);
	}

	/**
	 * Uses the iterator's remove so the list can shrink while it is being walked.
	 */
	private void removeAllCards() {
		Iterator<View> headerViewIterator = headerViews.iterator();
		while (headerViewIterator.hasNext()) {
			View headerView = headerViewIterator.next();
			removeCardHeader(headerView);
			headerViewIterator.remove();
		}
	}

	private void removeCardHeader(View headerView) {
		timeline.removeHeaderView(headerView);
	}

	/**
	 * Returns false when the view is not one of the current headers, so calling it twice does
	 * nothing the second time.
	 */
	private boolean removeCard(View headerView) {
		if (headerViews.remove(headerView)) {
			removeCardHeader(headerView);
			return true;
		}
		return false;
	}

	/**
	 * The type is remembered so refreshCards skips it for the life of this fragment instance; the
	 * set is not saved anywhere.
	 */
	private void dismissCard(View headerView) {
		if (removeCard(headerView)) {
			CardType type = (CardType) headerView.getTag();
			if (type != null) {
				dismissedCardTypes.add(type);
			}
		}
	}

	/**
	 * Records every type created, so the background-usage analytics event is sent once per
	 * fragment instance.
	 */
	private final EnumSet<CardType> shownCardTypes = EnumSet.noneOf(CardType.class);
	private final EnumSet<CardType> dismissedCardTypes = EnumSet.noneOf(CardType.class);

	private boolean isDismissed(CardType type) {
		return type != null && dismissedCardTypes.contains(type);
	}

	private View createCard(CardType type) {
		final View view;

		switch (type) {
			case CONNECT_TO_CLOUD:
				view = createDisconnectedCard();
				break;
			case TETHERING_ACTIVE:
				view = createTetheringCard();
				break;
			case THIRD_PARTY_VPN_ACTIVE:
				view = createThirdPartyVpnCard();
				break;
			case BG_DATA_RESTRICTED:
				view = createBgDataRestrictedCard();
				break;
			case NEW_OPERA_MAX:
				view = createNewOperaMaxCard();
				break;
			case BG_DATA_USAGE:
				view = createBgUsageCard(getActivity());
				break;
			case WASTED_DATA:
				view = createWastedDataCard(getActivity());
				break;
			default:
				view = null;
				break;
		}

		// The tag is what currentCards and findCardView use to identify the card later.
		view.setTag(type);
		shownCardTypes.add(type);
		return view;
	}

	/**
	 * The card shows wasted data for this fragment's mode; it has no hide button, so it stays
	 * while hasWastedData holds.
	 */
	private View createWastedDataCard(Context context) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View headerView = inflater.inflate(R.layout.v2_card_wasted_data, null, false);
		WastedDataCard card = (WastedDataCard) headerView.findViewById(R.id.v2_wasted_data_card);
		card.setMode(dataMode);
		return headerView;
	}

	/**
	 * Clears the user-disconnect state in both places before asking the activity to prepare the
	 * VPN. A prepare failure ends the preparation with false and offers a phone restart.
	 */
	private class ConnectClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			MainActivity mainActivity = (MainActivity) getActivity();
			assert (mainActivity != null);
			if (mainActivity != null) {
				VpnStateManager.clearUserDisconnect();
				VpnSettings.setDisconnectedByUser(v.getContext(), false);

				if (mainActivity.canPrepareVpn()) {
					try {
						mainActivity.prepare(getTargetMode());
					} catch (VpnStateManagerUtils.VpnPrepareException e) {
						mainActivity.onPreparationFinished(false);
						DialogRestartPhone.start(getActivity());
					}
				}
			}
		}

		/**
		 * The base listener passes null as the target mode to prepare.
		 */
		protected TimelineDataMode getTargetMode() {
			return null;
		}
	}

	/**
	 * Hiding this card records the dismissal through dismissCard; Connect goes through the shared
	 * ConnectClickListener.
	 */
	private View createDisconnectedCard() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View headerView = inflater.inflate(R.layout.v2_notification_card_disconnected, null, false);
		DisconnectedCard card = (DisconnectedCard) headerView.findViewById(R.id.v2_disconnected_card);
		card.setMessage(R.string.v2_timeline_widget_disconnected_message);
		card.setOnHideClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissCard(headerView);
			}
		});

		card.setOnConnectClickListener(connectClickListener);
		card.updatePrimaryColor(dataMode);

		return headerView;
	}

	/**
	 * Reuses the disconnected-card layout with a tethering message; its action button opens the
	 * disable-tethering dialog.
	 */
	private View createTetheringCard() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View headerView = inflater.inflate(R.layout.v2_notification_card_disconnected, null, false);
		DisconnectedCard card = (DisconnectedCard) headerView.findViewById(R.id.v2_disconnected_card);
		card.setMessage(R.string.v2_tethering_message);
		card.setOnHideClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissCard(headerView);
			}
		});

		card.setOnConnectClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogDisableTethering.start(v.getContext());
			}
		});
		card.updatePrimaryColor(dataMode);

		return headerView;
	}

	/**
	 * The same layout with only a hide button, since the connect button is hidden.
	 */
	private View createThirdPartyVpnCard() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View headerView = inflater.inflate(R.layout.v2_notification_card_disconnected, null, false);
		DisconnectedCard card = (DisconnectedCard) headerView.findViewById(R.id.v2_disconnected_card);
		card.setMessage(R.string.v2_third_party_vpn_activated_message);
		card.setOnHideClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissCard(headerView);
			}
		});
		card.hideConnectButton();
		card.updatePrimaryColor(dataMode);

		return headerView;
	}

	/**
	 * Its action button opens the dialog for enabling background data.
	 */
	private View createBgDataRestrictedCard() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		final View headerView = inflater.inflate(R.layout.v2_notification_card_disconnected, null, false);
		DisconnectedCard card = (DisconnectedCard) headerView.findViewById(R.id.v2_disconnected_card);
		card.setMessage(R.string.v2_bd_status_message);
		card.setOnHideClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { dismissCard(headerView); }
		});

		card.setOnConnectClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { DialogEnableBgData.start(getActivity()); }
		});
		card.updatePrimaryColor(dataMode);

		return headerView;
	}

	/**
	 * The button and the header both open the app-store page for the package name given here. This
	 * card has no hide control.
	 */
	private View createNewOperaMaxCard() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View headerView = inflater.inflate(R.layout.v2_widget_new_max, null, false);

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareHelper.openAppStore(DailyTimelineFragment.this.getActivity(), "com.opera.max.global");
			}
		};
		View button = headerView.findViewById(R.id.v2_widget_button_go_to_google_play);
		View header = headerView.findViewById(R.id.v2_header);
		button.setOnClickListener(onClickListener);
		header.setOnClickListener(onClickListener);

		return headerView;
	}

	/**
	 * The card is due when no alert time is stored (-1) or the interval has passed since the last
	 * one, the stored ignore count is below 3, and at least 2 apps used data. Example: last alert
	 * 23 hours ago with the one-day interval gives false.
	 */
	private boolean shouldShowBgUsageCard() {
		long lastBgUsageTime = getLastBgUsageTime();
		if ((lastBgUsageTime == -1) || (System.currentTimeMillis() - lastBgUsageTime >= getBgUsageInterval())) {
			if (getBgUsageCount() < 3 && usageMonitor.getUsage(dataMode).size() >= 2) {
				return true;
			}
		}

		return false;
	}

	private View createBgUsageCard(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View headerView = inflater.inflate(R.layout.v2_card_bg_usage_alert, null, false);
		final BgUsageAlertCard card = (BgUsageAlertCard) headerView.findViewById(R.id.v2_bg_usage_card);
		card.updateAppearance(dataMode);
		card.setPrimaryButtonText(getResources().getString(R.string.v2_label_manage));
		card.setSecondaryButtonText(getResources().getString(R.string.v2_ok_got_it));
		// Ranks at most 5 apps, and the same list feeds the message and the app count passed to
		// the blocking dialog.
		final List items = BackgroundUsageMonitor.Ranking.topApps(usageMonitor.getUsage(dataMode), 5);
		bindBgUsageCard(card, items);
		if (!shownCardTypes.contains(CardType.BG_DATA_USAGE)) {
			AnalyticsTracker.trackUiEventWithDimension(getContext(), AnalyticsTracker.AnalyticsEvent.TIMELINE_DATA_ALERT_CARD_SHOWN, AnalyticsTracker.CustomDimension.MODE, dataMode.toString());
		}
		return headerView;
	}

	/**
	 * Can be called again on an existing card to refresh its message and actions with new items;
	 * it always returns true.
	 */
	private boolean bindBgUsageCard(BgUsageAlertCard card, final List items) {
		card.setStyledMessage(BackgroundUsageMonitor.AlertMessages.format(getActivity(), items, dataMode, true));
		card.setOnCardActionListener(new BgUsageAlertCard.OnCardActionListener() {
			@Override
			public void onIgnore() {
				// Ignoring the card raises the stored count and restarts the interval, so after
				// three ignores shouldShowBgUsageCard stops offering it.
				incrementBgUsageCount();
				setLastBgUsageTime(System.currentTimeMillis());
				dismissBgUsageCard();
				AnalyticsTracker.trackUiEvent(getContext(), AnalyticsTracker.AnalyticsEvent.TIMELINE_DATA_ALERT_CARD_IGNORED);
			}

			@Override
			public void onBlock() {
				// The blocking dialog opens only when showOrNotify returns false.
				if (!UsageAccessDialog.showOrNotify(getActivity(), UsageAccessDialog.LaunchContext.APP_BLOCKING)) {
					BadAppsToBlockDialog.show(getActivity(), DailyTimelineFragment.this, 1, items.size(), dataMode);
					AnalyticsTracker.trackUiEvent(getContext(), AnalyticsTracker.AnalyticsEvent.TIMELINE_DATA_ALERT_CARD_CLICKED);
				}
			}
		});

		return true;
	}

	private void incrementBgUsageCount() {
		Long count = getBgUsageCount() + 1;
		BoostSettings.getInstance(getActivity()).dailyIgnoredBgUsageTimes.set(count.longValue());
	}

	private long getBgUsageCount() {
		return BoostSettings.getInstance(getActivity()).dailyIgnoredBgUsageTimes.get();
	}

	/**
	 * One day normally, or 2 minutes when the debug setting is on; it falls back to one day
	 * without an activity.
	 */
	private long getBgUsageInterval() {
		FragmentActivity activity = getActivity();

		return (activity != null && BoostSettings.getInstance(activity).bgUsageAlertsDebug.get())
				? 2 * DateUtils.MINUTE_IN_MILLIS
				: DateUtils.DAY_IN_MILLIS;
	}

	/**
	 * Returns -1 when no alert time is stored, which shouldShowBgUsageCard treats as never shown.
	 */
	private long getLastBgUsageTime() {
		return BoostSettings.getInstance(getActivity()).dailyBackgroundAlertUsed.get();
	}

	private void setLastBgUsageTime(long time) {
		BoostSettings.getInstance(getActivity()).dailyBackgroundAlertUsed.set(time);
	}

	private final BackgroundUsageMonitor.UsageListener usageListener = new BackgroundUsageMonitor.UsageListener() {
		@Override
		public void onUsageChanged() {
			// The flag guards callbacks that arrive after unregisterUsageMonitor.
			if (usageMonitorRegistered) {
				View cardView = findCardView(CardType.BG_DATA_USAGE);
				if (cardView == null) {
					refreshCards();
				} else {
					List items = BackgroundUsageMonitor.Ranking.topApps(usageMonitor.getUsage(dataMode), 5);
					// Fewer than 2 ranked apps no longer justifies the card, so it is removed
					// without being marked as dismissed.
					if (items.size() < 2) {
						dismissBgUsageCard();
					} else {
						BgUsageAlertCard card = (BgUsageAlertCard) cardView.findViewById(R.id.v2_bg_usage_card);
						bindBgUsageCard(card, items);
					}
				}
			}
		}
	};

	/**
	 * Is passed to the timeline only for an ongoing span, and moves the fragment on to the new
	 * current day.
	 */
	private final TimeManager.TimeManagerListener timeListener = new TimeManager.TimeManagerListener() {
		@Override
		public void onTimeChanged() {
			refreshTimeSpan();
		}
	};

	/**
	 * Uses removeCard, not dismissCard, so this card can return once shouldShowBgUsageCard allows
	 * it again.
	 */
	private void dismissBgUsageCard() {
		View cardView = findCardView(CardType.BG_DATA_USAGE);
		if (cardView != null) {
			removeCard(cardView);
		}
	}

	private final MigrationChecker.MigrationListener migrationListener = new MigrationChecker.MigrationListener() {
		@Override
		public void onMigrationChanged() {
			refreshCards();
		}
	};

	private static final int BLOCK_BAD_APPS_CODE = 1;

	/**
	 * The flag makes registration idempotent, since both SHOW and onDestroy can reach these
	 * methods.
	 */
	private void registerUsageMonitor() {
		if (!usageMonitorRegistered) {
			usageMonitor.addListener(usageListener);
			usageMonitorRegistered = true;
		}
	}

	private void unregisterUsageMonitor() {
		if (usageMonitorRegistered) {
			usageMonitor.removeListener(usageListener);
			usageMonitorRegistered = false;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful result for this request code is handled. The card is removed at once,
		// and the block-apps tab opens after 500 ms with the apps to animate.
		if (requestCode == BLOCK_BAD_APPS_CODE && resultCode == Activity.RESULT_OK) {
			onBadAppsBlocked();
			final int[] appsToAnimate = data.getIntArrayExtra("EXTRA_BAD_APPS_TO_BLOCK");
			if (appsToAnimate != null && appsToAnimate.length > 0) {
				MainHandler.getInstance().getHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// The activity is checked again when the delayed task runs because the
						// fragment may have been detached in the meantime.
						FragmentActivity activity = getActivity();
						MainActivity mainActivity = (activity != null && activity instanceof MainActivity) ? (MainActivity) activity : null;
						if (mainActivity != null) {
							Bundle args = new Bundle();
							args.putIntArray("com.opera.max.ui.v2.BlockAppsFragment.BlockBackgroundFragment.anim.apps", appsToAnimate);
							mainActivity.showTabWithArguments(11, true, args, dataMode == TimelineDataMode.Mobile ? 2 : 4);
						}
					}
				}, 500);
			}
		}
	}

	/**
	 * Restarting the interval keeps the card from reappearing right after the user has blocked
	 * apps.
	 */
	private void onBadAppsBlocked() {
		dismissBgUsageCard();
		setLastBgUsageTime(System.currentTimeMillis());
	}

	/**
	 * Switches the timeline to the wasted-data display when data saving is blocked or direct mode
	 * is on for this mode's network, using the same rule as hasWastedData; otherwise it shows
	 * usage and savings.
	 */
	private void updateDisplayVariant() {
		boolean vpnBlockedByUser;
		if (DataSaverState.getInstance(getContext()).isBlocked()) {
			vpnBlockedByUser = true;
		} else {
			if (dataMode == TimelineDataMode.Mobile) {
				vpnBlockedByUser = VpnSettings.isDirectModeOnMobile(getContext());
			} else {
				vpnBlockedByUser = VpnSettings.isDirectModeOnWifi(getContext());
			}
		}

		boolean usageOnlyTimeline = vpnBlockedByUser;
		((MixedTimeline) timeline).setDisplayVariant(usageOnlyTimeline ? DataUsageUtils.DisplayVariant.WASTED_DATA : DataUsageUtils.DisplayVariant.USAGE_AND_SAVINGS);
	}
}
