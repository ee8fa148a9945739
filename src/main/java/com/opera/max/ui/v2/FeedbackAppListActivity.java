/*
 * Dialog-style activity that lists apps with checkboxes and returns the chosen app uids to its
 * caller. The list is rebuilt from ApplicationManager on create, on resume, and whenever the
 * manager reports a change while the activity is in the foreground. Each rebuild filters, sorts
 * and prunes the selection before it hands the items to the adapter. Row taps update the shared
 * checkedAppIds set, which the adapter reads when it binds rows, and both the button and the back
 * key pack that set into an int array and finish with RESULT_OK.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ManagerObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FeedbackAppListActivity extends BoostBaseActivity {
	private ListView appListView;
	private ApplicationManager appManager;
	private AppIconCache iconCache;
	private ManagerObserver appListUpdater;
	/**
	 * Uids of the ticked apps, held as Integer; shared by the adapter and the result builder.
	 */
	private final Set checkedAppIds = new HashSet<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appManager = ApplicationManager.getInstance(this);
		// The selection starts empty each time the activity is created.
		checkedAppIds.clear();
		iconCache = new AppIconCache(this, 24);
		appListUpdater = new ManagerObserver(this) {
			@Override
			public void onManagerChanged(ApplicationManager manager) {
				refreshAppList();
			}
		};

		setContentView(R.layout.v2_dialog_feedback_applist);
		setFinishOnTouchOutside(false);

		appListView = (ListView) findViewById(R.id.v2_feedback_applistview);

		final Button button = (Button) findViewById(R.id.v2_feedback_applist_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getActivityName();
			}
		});

		assert getIntent() != null;
		// An optional string resource id under EXTRA_TITLE_ID replaces the default title; -1 means
		// none was given.
		if (getIntent() != null) {
			int titleId = getIntent().getIntExtra("com.opera.max.ui.v2.FeedbackAppListActivity.EXTRA_TITLE_ID", -1);
			if (titleId != -1) {
				TextView title = (TextView) findViewById(R.id.v2_feedback_applist_title);
				title.setText(titleId);
			}
		}

		refreshAppList();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes first because listening stops in onPause, so changes made while paused would
		// otherwise be missed.
		refreshAppList();
		appListUpdater.startListening();
	}

	@Override
	public void onPause() {
		super.onPause();
		appListUpdater.stopListening();
	}

	@Override
	protected void onDestroy() {
		if (iconCache != null) {
			iconCache.release();
			iconCache = null;
		}

		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		UiUtils.noTransition(this);
	}

	@Override
	public void onBackPressed() {
		// Back returns the current selection as a result rather than cancelling.
		getActivityName();
	}

	/**
	 * Copies the set into an int array in the set's iteration order, so callers receive the uids
	 * unordered; an empty selection yields an empty array.
	 */
	private void getActivityName() {
		Bundle bundle = new Bundle();
		int[] checkedAps = new int[checkedAppIds.size()];
		int i = 0;
		for (Object checkedAppId : checkedAppIds) {
			checkedAps[i++] = (Integer) checkedAppId;
		}
		bundle.putIntArray("com.opera.max.ui.v2.FeedbackAppListActivity.KEY_CHECKED_APPS", checkedAps);

		Intent data = new Intent();
		data.putExtra("com.opera.max.ui.v2.FeedbackAppListActivity.EXTRA_PARAMS", bundle);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Rebuilds the whole list on each call rather than patching it, then reuses the existing
	 * adapter if one is already set.
	 */
	private void refreshAppList() {
		// Collect the boostable apps, leaving out those that are both system apps and disabled
		List items = new ArrayList();
		Set<ApplicationManager.AppInfo> apps =
				(Set<ApplicationManager.AppInfo>) appManager.getApps(3);
		for (ApplicationManager.AppInfo appInfo : apps) {
			if (appInfo.isBoostable()) {
				// Keeps a boostable app unless it is a system app that is disabled.
				if (!appInfo.isSystemApp() || appInfo.isEnabled()) {
					items.add(appInfo);
				}
			}
		}

		// Sort alphabetically
		Collections.sort(items, new Comparator() {
			@Override
			public int compare(Object lhs, Object rhs) {
				return compareByName((ApplicationManager.AppInfo) lhs,
						(ApplicationManager.AppInfo) rhs);
			}

			public int compareByName(ApplicationManager.AppInfo app1,
					ApplicationManager.AppInfo app2) {
				String s1 = app1.getName();
				String s2 = app2.getName();
				// Case-insensitive name order, so "Zebra" sorts after "apple".
				return s1.compareToIgnoreCase(s2);
			}
		});

		// Remove checked apps that aren't found anymore
		for (Iterator<Integer> iter = checkedAppIds.iterator(); iter.hasNext();) {
			int appId = iter.next();
			ApplicationManager.AppInfo appInfo = appManager.getAppInfo(appId);
			// Drops ticked uids that the manager no longer knows or that are no longer boostable.
			if (appInfo == null || !appInfo.isBoostable()) {
				iter.remove();
			}
		}

		// Check if the data set in the adapter has to be changed
		FeedbackAppAdapter adapter = (FeedbackAppAdapter) appListView.getAdapter();
		if (adapter == null) {
			adapter = new FeedbackAppAdapter(this, items);
			appListView.setAdapter(adapter);
		} else {
			adapter.setItems(items);
		}
	}

	/**
	 * Adapter to show the list of apps with checkboxes
	 */
	private class FeedbackAppAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private List items;

		private class AppRowHolder {
			public final CheckBox checkBox;
			public final TextView nameView;
			public final ImageView iconView;

			public AppRowHolder(View rowView) {
				checkBox = (CheckBox) rowView.findViewById(R.id.v2_app_checkbox);
				nameView = (TextView) rowView.findViewById(R.id.v2_app_name);
				iconView = (ImageView) rowView.findViewById(R.id.v2_app_icon);
				rowView.setTag(this);
			}
		}

		/**
		 * Creates and tags a holder the first time a row view is seen, then reuses it for recycled
		 * rows.
		 */
		public AppRowHolder getHolder(View rowView) {
			AppRowHolder holder = (AppRowHolder) rowView.getTag();
			if (holder == null)
				holder = new AppRowHolder(rowView);
			return holder;
		}

		public FeedbackAppAdapter(Context context, List items) {
			this.items = items;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public long getItemId(int i) {
			// Ids are positions, so they change when the list is rebuilt.
			return i;
		}

		@Override
		public Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public View getView(int itemIndex, View itemView, ViewGroup parent) {
			if (itemView == null)
				itemView = inflater.inflate(R.layout.v2_dialog_feedback_applist_item, parent, false);

			final ApplicationManager.AppInfo app = (ApplicationManager.AppInfo) getItem(itemIndex);
			final AppRowHolder holder = getHolder(itemView);
			holder.nameView.setText(app.getName());
			// Clears any listener before setting the checked state of a recycled row, so restoring
			// the box cannot fire an old handler.
			holder.checkBox.setOnCheckedChangeListener(null);
			holder.checkBox.setChecked(checkedAppIds.contains(app.getUid()));
			holder.iconView.setImageDrawable(iconCache.getIcon(app.getUid()));
			// The whole row handles taps: it flips the checkbox and adds or removes the uid,
			// keeping checkedAppIds in step with what is shown.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean checked = holder.checkBox.isChecked();
					holder.checkBox.setChecked(!checked);
					int appId = app.getUid();
					if (!checked) {
						checkedAppIds.add(appId);
					} else {
						checkedAppIds.remove(appId);
					}
				}
			});

			return itemView;
		}

		/**
		 * Swaps in a rebuilt list and redraws; the list is used as given.
		 */
		public void setItems(List items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}
	}
}
