/*
 * Shows up to five installed apps with the highest savings ratios, first on one screen of a
 * ViewFlipper and then, three seconds after resume, on a second screen holding the list. onCreate
 * builds the list from AvgSavingsManager, using getSavings or getDefaultStats depending on
 * doNotScan, and closes the activity when fewer than three apps qualify. onResume schedules
 * switchToResults through the shared handler, and scanDone ensures the flip is scheduled only
 * until it has happened. onDestroy frees the icon cache and cancels any pending flip.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.opera.max.R;
import com.opera.max.ui.v2.AvgSavingsManager.SavingsEntry;
import com.opera.max.util.StringUtils;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ApplicationManager.AppInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AvgSavingsActivity extends BoostBaseActivity {
	private static class SavedApp {
		public final AppInfo app;
		public final SavingsEntry savings;

		public SavedApp(AppInfo app, SavingsEntry savings) {
			this.app = app;
			this.savings = savings;
		}
	}

	/**
	 * Built in onCreate and released in onDestroy; getView reads icons from it, so it must stay
	 * alive while the list is shown.
	 */
	private AppIconCache iconCache;
	private ListView listView;
	private boolean doNotScan;

	/**
	 * Set once the results screen is shown, either at once from the extra or by switchToResults;
	 * it stops later resumes from scheduling another flip.
	 */
	private boolean scanDone;

	private ViewFlipper flipper;

	/**
	 * Stores the flag as the "do_not_scan" extra, which onCreate reads later.
	 * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it, and the slide transition is
	 * applied only when the caller is an Activity.
	 */
	public static void start(Context context, boolean doNotScan, boolean fromSettings) {
		Intent intent = new Intent(context, AvgSavingsActivity.class);
		intent.putExtra("do_not_scan", doNotScan);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (fromSettings) LegacyHooks.onIntent(intent);

		context.startActivity(intent);
		if (context instanceof Activity) {
			UiUtils.slideInEndToStart((Activity)context);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This field comes from LegacyHooks rather than from the "do_not_scan" extra; the extra is
		// read separately below to decide which screen to show first.
		doNotScan = LegacyHooks.hasIntent(getIntent());

		setContentView(R.layout.v2_activity_scan_savings);

		flipper = (ViewFlipper) findViewById(R.id.switcher);
		flipper.setDisplayedChild(0);

		// The 5 matches the five-row cap in buildItems.
		iconCache = new AppIconCache(this, 5);

		listView = (ListView) findViewById(R.id.v2_list);

		AvgSavingsManager manager = AvgSavingsManager.getInstance(this);
		List<SavingsEntry> savings = !doNotScan ? manager.getSavings() : manager.getDefaultStats();
		SavingsAdapter adapter = new SavingsAdapter(getLayoutInflater(), savings);

		// Fewer than three qualifying apps closes the activity without showing a list. For
		// example, ratios 0.8, 0.5 and 0.2 give only two rows, so finish is called.
		if (adapter.getCount() >= 3) {
			listView.setAdapter(adapter);
			// With the extra set, the results screen is shown immediately. Setting scanDone means
			// onResume will not schedule the delayed flip.
			if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("do_not_scan")) {
				flipper.setDisplayedChild(1);
				scanDone = true;
			}
		} else {
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (iconCache != null) {
			iconCache.release();
			iconCache = null;
		}
		// Cancels a flip still waiting in the queue, so switchToResults cannot run on a destroyed
		// activity.
		handler.removeCallbacks(switchRunnable);
	}

	@Override
	public void finish() {
		super.finish();

		// Plays the reverse of the slide used in start, whichever path closes the activity,
		// including the early finish in onCreate.
		UiUtils.slideInStartToEnd(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		getActivityName();
	}

	/**
	 * Returns true only when it posted the delayed flip. The result is not used by onResume.
	 */
	private boolean getActivityName() {
		if (!scanDone) {
			handler.postDelayed(switchRunnable, 3000);
			return true;
		}
		return false;
	}

	/**
	 * Created when the activity is constructed, so it uses the main thread's looper and the
	 * runnable touches views on the UI thread.
	 */
	private Handler handler = new Handler();
	private Runnable switchRunnable = new Runnable() {

		@Override
		public void run() {
			switchToResults();
		}
	};

	/**
	 * Setting scanDone first keeps later resumes from scheduling the flip again. The animations
	 * are set here so the immediate flip in onCreate has no slide.
	 */
	private void switchToResults() {
		scanDone = true;
		flipper.setInAnimation(this, R.anim.slide_in_end_to_start);
		flipper.setOutAnimation(this, R.anim.slide_out_end_to_start);
		flipper.setDisplayedChild(1);
	}

	private class SavingsAdapter extends BaseAdapter {
		public SavingsAdapter(LayoutInflater inflater, List<SavingsEntry> savings) {
			this.inflater = inflater;
			this.items = buildItems(savings);
		}

		/**
		 * Sorts the caller's list in place, highest first, then stops at the first ratio below 0.3
		 * or once five rows exist. Apps that cannot be found or are not listable are skipped
		 * without counting toward the five. Example: 0.9 (not listable), 0.6, 0.4, 0.25 gives two
		 * rows.
		 */
		private List<SavedApp> buildItems(List<SavingsEntry> savings) {
			sortBySavings(savings);

			List<SavedApp> savedApps = new ArrayList<>();
			ApplicationManager appManager = com.opera.max.web.ApplicationManager.getInstance(AvgSavingsActivity.this);

			for (AvgSavingsManager.SavingsEntry entry : savings) {
				if (entry.savings < 0.3F) {
					break;
				}
				AppInfo appInfo = appManager.findApp(entry.name, 0);
				if (appInfo != null && appInfo.isListable()) {
					// The returned drawable is discarded here; getView asks the same cache for it
					// again.
					iconCache.getIcon(appInfo.getUid());
					SavedApp savedApp = new SavedApp(appInfo, entry);
					savedApps.add(savedApp);
					if (savedApps.size() == 5) {
						break;
					}
				}
			}

			return savedApps;
		}

		private void sortBySavings(List<SavingsEntry> entries) {
			Collections.sort(entries, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					return compareSavings((SavingsEntry)o1, (SavingsEntry)o2);
				}

				public int compareSavings(SavingsEntry entry1, SavingsEntry entry2) {
					// Arguments are reversed, giving descending order: for 0.2 and 0.7 this
					// returns a positive value, so 0.7 sorts first.
					return Float.compare(entry2.savings, entry1.savings);
				}
			});
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return itemAt(position);
		}

		public SavedApp itemAt(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = inflater.inflate(R.layout.v2_activity_scan_savings_item, parent, false);
			}

			SavedApp savedApp = itemAt(position);

			ItemHolder holder = holderOf(view);
			holder.nameView.setText(savedApp.app.getName());
			holder.savingsView.setText(formatPercent(savedApp.savings.savings));
			holder.iconView.setImageDrawable(iconCache.getIcon(savedApp.app.getUid()));

			return view;
		}

		/**
		 * Recycled rows keep their holder in the view tag. A fresh row gets a holder whose
		 * constructor stores itself in that tag.
		 */
		public ItemHolder holderOf(View view) {
			if (view.getTag() != null)
				return (ItemHolder) view.getTag();

			return new ItemHolder(view);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Every row is disabled, so the list is display-only and rows do not react to taps.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		private class ItemHolder {
			public TextView nameView;
			public TextView savingsView;
			public ImageView iconView;

			public ItemHolder(View base) {
				nameView = (TextView) base.findViewById(R.id.v2_widget_item_app_name);
				savingsView = (TextView) base.findViewById(R.id.v2_widget_item_savings);
				iconView = (ImageView) base.findViewById(R.id.v2_widget_item_icon);
				base.setTag(this);
			}
		}

		private LayoutInflater inflater;
		private List<SavedApp> items;

		/**
		 * Converts a ratio to whole percent by truncation: 0.456 becomes 45, never rounded up.
		 */
		private String formatPercent(float value) {
			return StringUtils.formatPercent((int)(value * 100));
		}
	}
}
