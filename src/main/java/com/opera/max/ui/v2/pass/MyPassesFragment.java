/*
 * Shows the user's passes in a list and suggested passes in a grid, and keeps both up to date
 * while the screen is visible. Visibility means the host has marked the page shown through
 * setShown and the fragment is resumed. While visible, store, timer, pass-state and server-time
 * listeners call refreshAll; HIDE unsubscribes them. Passes ending at or after the last-visit time
 * stay listed. After the user interacts or 10 seconds pass while visible, the next loss of
 * visibility moves that time to the current server time and saves it. The host activity is
 * expected to implement MyPassesFragmentCallbacks.
 */
package com.opera.max.ui.v2.pass;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import com.opera.max.R;
import com.opera.max.pass.ChannelPass;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassExpirationNotificationControl;
import com.opera.max.pass.PassManager;
import com.opera.max.pass.PassQueries;
import com.opera.max.pass.PassTimer;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.ExpandedListView;
import com.opera.max.ui.v2.MainActivity;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.VisibilityAware;
import com.opera.max.ui.v2.custom.ScrollViewWithListener;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.Callback;
import com.opera.max.util.HandlerTask;
import com.opera.max.util.ShareHelper;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ManagerObserver;
import com.opera.max.web.ServerTimeManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MyPassesFragment extends Fragment {

    private PassManager passManager;

    public static interface MyPassesFragmentCallbacks {
        public void onMyPassesAttached(MyPassesFragment fragment);

        public void onMyPassesDetached(MyPassesFragment fragment);

        public void onAddMorePasses();
    }

    /**
     * Null when the activity does not implement the interface; every use checks for that.
     */
    private MyPassesFragmentCallbacks callbacks;
    /**
     * Equals shown && resumed as of the last updateRefreshState, the only place it changes.
     */
    private boolean visible;
    private boolean resumed;
    private boolean shown;
    private BoostSettings settings;
    /**
     * Set once the current visit counts as seen (interaction or the timer); consumed on the next
     * change to not visible, which advances expiryThreshold.
     */
    private boolean refreshPending;
    /**
     * Whether refreshTimer is posted; lets scheduleRefresh skip redundant posts and cancels.
     */
    private boolean refreshScheduled;
    /**
     * Posted for 10 seconds after the screen becomes visible; when it fires, the visit counts as
     * seen, just as after a user interaction.
     */
    private final HandlerTask refreshTimer = new HandlerTask() {
        @Override
        protected void execute() {
            pauseRefresh();
        }
    };
    /**
     * Server-time cutoff loaded from and saved to settings.myStoreLastVisited.
     */
    private long expiryThreshold;
    private ManagerObserver appManager;
    /**
     * Callbacks returned by the subscribe and addListener calls; emptied on HIDE.
     */
    private final List subscriptions = new ArrayList();
    private final ChannelPass.PassDataListener passDataListener =
            new ChannelPass.PassDataListener() {
                @Override
                public void onDataChanged() {
                    refreshAll();
                }
            };

    /**
     * Subscribed to the same pass store as passDataListener, so a store change refreshes the
     * suggestions twice: once directly and once through refreshAll.
     */
    private final ChannelPass.PassDataListener suggestionsDataListener =
            new ChannelPass.PassDataListener() {
                @Override
                public void onDataChanged() {
                    refreshSuggestions();
                }
            };

    private final PassTimer.PassTimerListener timerListener = new PassTimer.PassTimerListener() {
        @Override
        public void onTimerTick() {
            refreshAll();
        }
    };

    private final PassManager.PassStateListener passChangeListener =
            new PassManager.PassStateListener() {
                @Override
                public void onPassStateChanged(Pass pass, Pass.PassState state) {
                    refreshAll();
                }
            };

    private final ServerTimeManager.ServerTimeListener timeListener =
            new ServerTimeManager.ServerTimeListener() {
                @Override
                public void onServerTimeChanged() {
                    refreshAll();
                }
            };

    private ExpandedListView passList;
    private ExpandedListView suggestionList;
    private View suggestionsHeader;

    /**
     * Whether the last pickPasses kept passes only because of the threshold; a threshold change
     * needs a refresh only if so.
     */
    private boolean hasExpiringPasses;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            callbacks = (MyPassesFragmentCallbacks) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getActivity();
        passManager = PassManager.getInstance(context);
        settings = BoostSettings.getInstance(context);
        appManager = new ManagerObserver(context) {
            @Override
            public void onManagerChanged(ApplicationManager manager) {
                refreshSuggestions();
            }
        };
        // Read once per creation; updateRefreshState replaces it later.
        expiryThreshold = settings.myStoreLastVisited.get();

        if (callbacks != null) {
            callbacks.onMyPassesAttached(this);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        Activity activity = getActivity();
        // The share item is offered only in a MainActivity with debug disabled.
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            if (!mainActivity.isDebugEnabled()) {
                inflater.inflate(R.menu.v2_menu_share, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item != null && item.getItemId() == R.id.v2_menu_share) {
            AnalyticsTracker.trackUiEvent(getActivity(),
                    AnalyticsTracker.AnalyticsEvent.MY_PASSES_SHARE_CLICKED);
            ShareHelper.shareAppPass(getActivity());
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Both adapters are created here, so the adapter getters return null before this runs. The
        // root layout must be a ScrollViewWithListener for the cast below.
        View rootView = inflater.inflate(R.layout.v2_fragment_my_passes, container, false);
        passList = (ExpandedListView) rootView.findViewById(R.id.v2_my_passes_actual);
        passList.setAdapter(new PassListAdapter(getActivity(), pickPasses()));
        passList.setOnItemClickListener(itemClickListener);
        passList.setFocusable(false);

        List suggestions = PassQueries.suggestPasses(passManager,
                PassQueries.getPasses(passManager, true), 4);
        suggestionsHeader = rootView.findViewById(R.id.v2_my_passes_suggestions_header);
        suggestionList = (ExpandedListView) rootView.findViewById(R.id.v2_my_passes_suggestions);
        suggestionList.setAdapter(new AppPassGridAdapter(inflater, suggestions, ticketClickListener));
        suggestionList.setFocusable(false);
        setSuggestionsHeaderVisible(!suggestions.isEmpty());

        rootView.findViewById(R.id.v2_my_passes_add_more).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (callbacks != null) {
                    callbacks.onAddMorePasses();
                }
            }
        });

        ((ScrollViewWithListener) rootView).setScrollListener(new ScrollViewWithListener.ScrollListener() {
            @Override
            public void onScrollChanged(int dx, int dy) {
                // Only vertical scrolling marks the visit as seen.
                if (dy != 0) {
                    onUserInteraction();
                }
            }
        });

        return rootView;
    }

    /**
     * Starts with getPasses(passManager, false), then adds the leading run of getPassesByEndTime
     * whose end time is at or after expiryThreshold, recording whether that run was empty. The
     * rest of that list may then fill a few more slots.
     */
    private List pickPasses() {
        final int maxNewSize = 3;
        List result = new ArrayList();

        result.addAll(PassQueries.getPasses(passManager, false));

        // Add the passes whose end time is not before the threshold
        List expiringPasses = PassQueries.getPassesByEndTime(passManager);
        int nextIndex = 0;
        while ((nextIndex < expiringPasses.size())
                && (((Pass) expiringPasses.get(nextIndex)).getEndTime() >= expiryThreshold)) {
            nextIndex++;
        }
        if (nextIndex > 0) {
            hasExpiringPasses = true;
            result.addAll(expiringPasses.subList(0, nextIndex));
            expiringPasses = expiringPasses.subList(nextIndex, expiringPasses.size());
        } else {
            hasExpiringPasses = false;
        }
        if (expiringPasses.isEmpty()) {
            return result;
        }

        // Math.max counts an empty result as one entry, so 0 or 1 passes leave 2 slots, 2 passes
        // leave 1, and 3 or more return at once.
        int nextEvictionSize = maxNewSize - Math.max(1, result.size());
        if (nextEvictionSize <= 0) {
            return result;
        }

        // Fill the remaining slots, preferring passes whose id is not in the list yet
        Set addedPassIds = new HashSet();
        for (Pass pass : (List<Pass>) result) {
            addedPassIds.add(pass.id);
        }
        // isNewPass runs parallel to the scanned prefix of expiringPasses, so index i means
        // expiringPasses.get(i). With 2 slots and remaining [A (id already listed), B, C], A is
        // FALSE, B and C are TRUE, and the loop stops at C.
        List isNewPass = new ArrayList(expiringPasses.size());
        for (Pass pass : (List<Pass>) expiringPasses) {
            if (!addedPassIds.contains(pass.id)) {
                isNewPass.add(Boolean.TRUE);
                addedPassIds.add(pass.id);
                nextEvictionSize--;
                if (nextEvictionSize == 0) {
                    break;
                }
            } else {
                isNewPass.add(Boolean.FALSE);
            }
        }

        // Leftover slots go to the skipped entries in order, so a listed id can appear twice. With
        // 2 slots and remaining [A (listed), B], A is promoted and both are appended.
        if (nextEvictionSize > 0) {
            for (int i = 0; i < isNewPass.size(); i++) {
                boolean isNew = (Boolean) isNewPass.get(i);
                if (!isNew) {
                    isNewPass.set(i, Boolean.TRUE);
                    if (--nextEvictionSize == 0) {
                        break;
                    }
                }
            }
        }
        for (int i = 0; i < isNewPass.size(); i++) {
            if ((Boolean) isNewPass.get(i)) {
                result.add(expiringPasses.get(i));
            }
        }

        return result;
    }

    /**
     * resumed is updated before onVisibilityChanged because updateRefreshState reads it.
     */
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        onVisibilityChanged(VisibilityAware.VisibilityState.HIDE);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        onVisibilityChanged(VisibilityAware.VisibilityState.SHOW);
    }

    /**
     * The switch ignores REMOVE; it still runs updateRefreshState and reaches the adapters, and
     * the grid adapter acts only on HIDE.
     */
    @Override
    public void onDestroyView() {
        onVisibilityChanged(VisibilityAware.VisibilityState.REMOVE);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (callbacks != null) {
            callbacks.onMyPassesDetached(this);
        }
    }

    /**
     * The expiration notification control is refreshed on every call with true, even when shown
     * did not change.
     */
    public void setShown(boolean shown) {
        if (this.shown != shown) {
            this.shown = shown;
            updateRefreshState();
        }
        if (shown) {
            PassExpirationNotificationControl
                    .getInstance(getActivity()).refresh();
        }
    }

    private void onUserInteraction() {
        pauseRefresh();
    }

    /**
     * Acts only when visibility changes. Becoming visible posts the 10-second timer. Becoming
     * invisible cancels it and, if the visit was seen, moves expiryThreshold to the current server
     * time and saves it. The passes are then re-picked only if some were kept by the old
     * threshold.
     */
    private void updateRefreshState() {
        boolean nowVisible = shown && resumed;
        if (visible != nowVisible) {
            visible = nowVisible;
            scheduleRefresh(visible);
            if (!visible && refreshPending) {
                expiryThreshold = passManager.getServerTimeManager().getServerTime();
                settings.myStoreLastVisited.set(expiryThreshold);
                refreshPending = false;
                if (hasExpiringPasses) {
                    refreshAll();
                }
            }
        }
    }

    /**
     * Once set, the timer is no longer needed and is cancelled; further calls before hiding do
     * nothing.
     */
    private void pauseRefresh() {
        if (visible && !refreshPending) {
            refreshPending = true;
            scheduleRefresh(/* visible= */false);
        }
    }

    private void scheduleRefresh(boolean refreshing) {
        if (refreshing != refreshScheduled) {
            refreshScheduled = refreshing;
            if (refreshing) {
                refreshTimer.postDelayed(10000L);
            } else {
                refreshTimer.cancel2();
            }
        }
    }

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // If no adapter exists yet, pass stays null and openPassDetail ignores it.
            onUserInteraction();
            Pass pass = null;
            if (getPassListAdapter() != null) {
                pass = (Pass) getPassListAdapter().getItem(position);
            }

            openPassDetail(pass);
        }
    };

    /**
     * Starts the detail screen for the pass id with the My passes launch context and plays the
     * slide-in transition; a null pass or missing activity does nothing.
     */
    private void openPassDetail(Pass pass) {
        FragmentActivity activity = getActivity();
        assert pass != null && activity != null;
        if (pass != null && activity != null) {
            AppPassDetailActivity.start(activity, pass.id,
                    AnalyticsTracker.LaunchContext.CONTEXT_FROM_MY_PASSES);
            UiUtils.slideInEndToStart(activity);
        }
    }

    private final AppPassGridAdapter.TicketClickListener ticketClickListener =
            new AppPassGridAdapter.TicketClickListener() {
                @Override
                public void onTicketClick(AppPassTicketWidget ticket, Pass pass) {
                    onUserInteraction();
                    openPassDetail(pass);
                }
            };

    /**
     * updateRefreshState runs first for every state, after onPause or onResume set resumed. SHOW
     * re-registers what HIDE removed and calls refreshAll to catch up on changes missed while
     * hidden. The state then goes to each adapter that exists.
     */
    private void onVisibilityChanged(VisibilityAware.VisibilityState state) {
        updateRefreshState();
        switch (state) {
            case SHOW:
                appManager.startListening();
                subscribeListeners();
                refreshAll();
                if (shown) {
                    PassExpirationNotificationControl
                            .getInstance(getActivity()).refresh();
                }
                break;
            case HIDE:
                unsubscribeListeners();
                appManager.stopListening();
                break;
            default:
        }

        PassListAdapter adapter = getPassListAdapter();
        if (adapter != null) {
            adapter.onVisibilityChanged(state);
        }

        AppPassGridAdapter grid = getSuggestionAdapter();
        if (grid != null) {
            grid.onStateChanged(state);
        }
    }

    /**
     * Paired with unsubscribeListeners through SHOW and HIDE; each returned callback is stored for
     * cancelSubscriptions.
     */
    private void subscribeListeners() {
        subscriptions.add(passManager.getPassStore().subscribe(passDataListener));
        subscriptions.add(passManager.getPassStore()
                .subscribe(suggestionsDataListener));
        subscriptions.add(passManager.addListener(timerListener));
        subscriptions.add(passManager.addListener(passChangeListener));
        subscriptions.add(passManager.getServerTimeManager().addListener(timeListener));
    }

    private void unsubscribeListeners() {
        subscriptions.clear();
        passManager.getPassStore().unsubscribe(passDataListener);
        passManager.getPassStore().unsubscribe(
                suggestionsDataListener);
        passManager.removeListener(timerListener);
        passManager.removeListener(passChangeListener);
        passManager.getServerTimeManager().removeListener(timeListener);
    }

    /**
     * Calls onComplete on each stored callback without removing it; only unsubscribeListeners
     * empties the list.
     */
    private void cancelSubscriptions() {
        for (Callback callback : (List<Callback>) subscriptions) {
            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    private void refreshAll() {
        cancelSubscriptions();
        refreshPassList();
        refreshSuggestions();
    }

    private void refreshPassList() {
        PassListAdapter adapter = getPassListAdapter();
        if (adapter != null) {
            adapter.setPasses(pickPasses());
        }
    }

    /**
     * Uses the same query and argument 4 as onCreateView, and hides the header and grid when
     * nothing is suggested.
     */
    private void refreshSuggestions() {
        AppPassGridAdapter adapter = getSuggestionAdapter();
        if (adapter != null) {
            List passes = PassQueries.suggestPasses(passManager,
                    PassQueries.getPasses(passManager, true), 4);
            adapter.setPasses(passes);
            setSuggestionsHeaderVisible(!passes.isEmpty());
        }
    }

    /**
     * Needs the views from onCreateView; callers reach it only after the suggestion adapter
     * exists.
     */
    private void setSuggestionsHeaderVisible(boolean visible) {
        suggestionsHeader.setVisibility(visible ? View.VISIBLE : View.GONE);
        suggestionList.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Unwraps one level when the list wraps its adapter in a WrapperListAdapter; returns null
     * before onCreateView.
     */
    public PassListAdapter getPassListAdapter() {
        PassListAdapter result;
        if (passList == null) {
            result = null;
        } else {
            ListAdapter adapter = passList.getAdapter();
            if (adapter == null) {
                result = null;
            } else if (adapter instanceof PassListAdapter) {
                result = (PassListAdapter) adapter;
            } else {
                result = (PassListAdapter) ((WrapperListAdapter) adapter).getWrappedAdapter();
            }
        }
        return result;
    }

    public AppPassGridAdapter getSuggestionAdapter() {
        AppPassGridAdapter result;
        if (suggestionList == null) {
            result = null;
        } else {
            ListAdapter adapter = suggestionList.getAdapter();
            if (adapter == null) {
                result = null;
            } else if (adapter instanceof AppPassGridAdapter) {
                result = (AppPassGridAdapter) adapter;
            } else {
                result = (AppPassGridAdapter) ((WrapperListAdapter) adapter).getWrappedAdapter();
            }
        }
        return result;
    }
}
