/*
 * Shows the store's passes in a ListView that has a spacer header and a non-selectable footer,
 * backed by an AppPassGridAdapter filled from PassQueries.getStorePasses. While the fragment is
 * resumed it listens to three sources: pass store data, pass state changes and the application
 * manager. Each change funnels into refreshStore, which reloads the whole pass list into the
 * adapter. onResume starts listening and refreshes, onPause stops listening, and onDestroyView
 * only forwards REMOVE to the adapter. Ticket clicks open the pass detail screen, and the options
 * menu offers sharing unless the host MainActivity has debug enabled.
 */
package com.opera.max.ui.v2.pass;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Space;
import android.widget.WrapperListAdapter;

import com.opera.max.R;
import com.opera.max.pass.ChannelPass;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassManager;
import com.opera.max.pass.PassQueries;
import com.opera.max.ui.v2.MainActivity;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.VisibilityAware.VisibilityState;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.Callback;
import com.opera.max.util.ShareHelper;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ManagerObserver;

import java.util.ArrayList;
import java.util.List;

public class AppPassStoreFragment extends Fragment
        implements AppPassGridAdapter.TicketClickListener {
    /**
     * Any change to the pass store's data reloads the full list; the update is not applied
     * incrementally.
     */
    private final ChannelPass.PassDataListener ticketListener = new ChannelPass.PassDataListener() {
        @Override
        public void onDataChanged() {
            refreshStore();
        }
    };

    /**
     * Every pass state change reloads the list, whichever pass changed and whatever its previous
     * state was.
     */
    private final PassManager.PassStateListener passChangeListener = new PassManager.PassStateListener() {
        @Override
        public void onPassStateChanged(Pass updatedPass, Pass.PassState prevState) {
            refreshStore();
        }
    };
    /**
     * Holds the Callbacks returned when subscribing in registerListeners. runListenerUpdates calls
     * each of them before every reload, and unregisterListeners drops them without calling them.
     */
    private final List<Callback> listeners = new ArrayList<>();
    private PassManager passManager;
    /**
     * Created in onCreate so it exists before onResume reaches handleVisibility, which
     * dereferences it without a null check.
     */
    private ManagerObserver appManagerListener;
    /**
     * Null until onCreateView runs, and getStoreAdapter then returns null, so any refreshStore
     * before that point does nothing.
     */
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        passManager = PassManager.getInstance(getActivity());

        // Application changes also reload the store list.
        appManagerListener = new ManagerObserver(getActivity()) {
            @Override
            public void onManagerChanged(ApplicationManager appManager) {
                refreshStore();
            }
        };

        // Without this, onCreateOptionsMenu is never called and the share item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_fragment_app_pass_store, container, false);

        listView = (ListView)view.findViewById(R.id.v2_store);
        // The header and footer are added before setAdapter, as older ListView versions require.
        // Their presence makes ListView wrap the adapter, which getStoreAdapter has to unwrap.
        View headerView = createHeaderView(inflater, listView);
        listView.addHeaderView(headerView);
        View footerView = createFooterView(inflater, listView);
        // Passing null data and false for isSelectable keeps the footer from being clickable as a
        // list item.
        listView.addFooterView(footerView, null, false);

        List<Pass> passes = loadPasses();
        AppPassGridAdapter adapter = new AppPassGridAdapter(inflater, passes, this);
        listView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        FragmentActivity activity = getActivity();
        // The share item is inflated only when the host is a MainActivity with debug disabled, so
        // any other host gets no share item.
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity)activity;
            if (!mainActivity.isDebugEnabled()) {
                inflater.inflate(R.menu.v2_menu_share, menu);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the share item is handled here; a null item or any other id falls through to the
        // superclass.
        boolean handled = false;
        if (item != null) {
            switch (item.getItemId()) {
                case R.id.v2_menu_share:
                    AnalyticsTracker.trackUiEvent(getActivity(), AnalyticsTracker.AnalyticsEvent.PASS_STORE_SHARE_CLICKED);
                    ShareHelper.shareAppPass(getActivity());
                    handled = true;
                    break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private View createHeaderView(LayoutInflater inflater, ViewGroup container) {
        // Empty spacer row that adds extra space above the first list row.
        Space header = new Space(getActivity());
        // The height comes from the top-padding dimension. AbsListView.LayoutParams is used
        // because this view becomes a ListView row.
        int headerHeight = header.getContext().getResources().getDimensionPixelOffset(
                R.dimen.v2_app_pass_store_extra_padding_top);
        header.setLayoutParams(new AbsListView.LayoutParams(0, headerHeight));
        return header;
    }

    private View createFooterView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because addFooterView attaches the view itself.
        return inflater.inflate(R.layout.v2_footer_what_are_passes, container, false);
    }

    private List<Pass> loadPasses() {
        FragmentActivity activity = getActivity();
        // The assert only fires when assertions are enabled. Otherwise a detached fragment gets an
        // empty list instead of a crash.
        assert activity != null;
        return activity == null ? new ArrayList<Pass>() : PassQueries.getStorePasses(PassManager.getInstance(activity));
    }

    @Override
    public void onTicketClick(AppPassTicketWidget ticketView, Pass pass) {
        FragmentActivity activity = getActivity();
        assert activity != null;
        if (activity != null) {
            // Opens the detail screen with the pass id and the store launch context, then applies
            // the slide transition right after the start.
            AppPassDetailActivity.start(activity, pass.id, AnalyticsTracker.LaunchContext.CONTEXT_FROM_STORE);
            UiUtils.slideInEndToStart(activity);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        handleVisibility(VisibilityState.HIDE);
    }

    @Override
    public void onResume() {
        super.onResume();
        handleVisibility(VisibilityState.SHOW);
    }

    @Override
    public void onDestroyView() {
        handleVisibility(VisibilityState.REMOVE);
        super.onDestroyView();
    }

    /**
     * SHOW starts listening, registers the pass listeners, then refreshes so that changes made
     * while hidden show up. HIDE undoes both registrations. REMOVE and any other state only reach
     * the adapter, which receives every state whenever it exists.
     */
    private void handleVisibility(VisibilityState visibilityState) {
        switch (visibilityState) {
            case SHOW:
                appManagerListener.startListening();
                registerListeners();
                refreshStore();
                break;
            case HIDE:
                unregisterListeners();
                appManagerListener.stopListening();
                break;
            default:
                break;
        }

        AppPassGridAdapter adapter = getStoreAdapter();
        if (adapter != null) {
            adapter.onStateChanged(visibilityState);
        }
    }

    private void registerListeners() {
        // The returned Callbacks are kept so that runListenerUpdates can invoke them before each
        // reload.
        listeners.add(passManager.getPassStore().subscribe(ticketListener));
        listeners.add(passManager.addListener(passChangeListener));
    }

    private void unregisterListeners() {
        // The stored callbacks are discarded unrun before both listeners are unsubscribed.
        listeners.clear();
        passManager.getPassStore().unsubscribe(ticketListener);
        passManager.removeListener(passChangeListener);
    }

    private void runListenerUpdates() {
        for (Callback callback : listeners) {
            callback.onComplete();
        }
    }

    /**
     * Returns without running callbacks or reloading when no adapter exists. The callbacks run
     * before setPasses replaces the list.
     */
    private void refreshStore() {
        AppPassGridAdapter adapter = getStoreAdapter();
        if (adapter != null) {
            runListenerUpdates();
            adapter.setPasses(loadPasses());
        }
    }

    /**
     * Because a header and footer were added, ListView wraps the adapter in a WrapperListAdapter,
     * so the grid adapter is read back through getWrappedAdapter. Returns null before onCreateView
     * or when no adapter is set.
     */
    public AppPassGridAdapter getStoreAdapter() {
        AppPassGridAdapter adapter;
        if (listView == null) {
            adapter = null;
        } else {
            ListAdapter listAdapter = listView.getAdapter();
            adapter = listAdapter == null ? null :
                    listAdapter instanceof AppPassGridAdapter ?
                            (AppPassGridAdapter) listAdapter :
                            (AppPassGridAdapter) ((WrapperListAdapter) listAdapter).getWrappedAdapter();
        }

        return adapter;
    }
}
