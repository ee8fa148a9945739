/*
 * Lets the user pick which top background-data apps to block, all preselected, and reports the
 * choice to a target fragment. show attaches the dialog under a fixed tag, passing the app limit
 * and a TimelineDataMode in its arguments. onCreateView asks BackgroundUsageMonitor for that many
 * top apps, and AppsAdapter keeps the checked uids, toggling the Block button between enabled and
 * disabled as the selection empties or refills. The buttons end through finishWithResult: Block
 * sends RESULT_OK with the uids as an int array, and cancel or an empty selection sends
 * RESULT_CANCELED.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import com.opera.max.ui.v2.dialogs.BaseDialog;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.BackgroundUsageMonitor;
import com.opera.max.web.WebUsageMonitors.UidUsage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BadAppsToBlockDialog extends BaseDialog {

	private Button blockButton;
	private AppsAdapter adapter;
	private AppIconCache iconCache;

	/**
	 * Does nothing if a dialog is already attached under the tag or the limit is not positive. The
	 * target fragment and request code set here are where finishWithResult delivers the result.
	 */
	public static void show(FragmentActivity activity, Fragment callbackFragment, int id, int maxBadAppsToShow, TimelineDataMode mode) {
		if (activity.getSupportFragmentManager().findFragmentByTag("BadAppsToBlockDialog") == null && maxBadAppsToShow > 0) {
			Bundle arguments = new Bundle();
			arguments.putInt("EXTRA_MAX_BAD_APPS_TO_SHOW", maxBadAppsToShow);
			mode.writeToBundle(arguments);
			BadAppsToBlockDialog dialog = new BadAppsToBlockDialog();
			dialog.setArguments(arguments);
			dialog.setTargetFragment(callbackFragment, id);
			dialog.show(activity.getSupportFragmentManager(), "BadAppsToBlockDialog");
		}
	}

	/**
	 * Despite its name, this only dismisses an attached dialog; it does not refresh its content.
	 */
	public static void updateIfShown(FragmentActivity activity) {
		BadAppsToBlockDialog dialog = (BadAppsToBlockDialog) activity.getSupportFragmentManager()
				.findFragmentByTag("BadAppsToBlockDialog");
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(2, R.style.v2_theme_modal_dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A missing argument leaves -1, which takes the same path as zero: the target gets
		// RESULT_CANCELED and no view is returned.
		int maxBadAppsToShow = -1;
		Bundle arguments = getArguments();
		if (arguments != null) {
			maxBadAppsToShow = arguments.getInt("EXTRA_MAX_BAD_APPS_TO_SHOW", -1);
		}

		// Falls back to Both when no mode was stored in the arguments.
		TimelineDataMode dataMode = TimelineDataMode.readFromBundle(arguments, TimelineDataMode.Both);

		View view = null;

		if (maxBadAppsToShow <= 0) {
			finishWithResult(Activity.RESULT_CANCELED, null);
		} else {
			view = inflater.inflate(R.layout.v2_dialog_bad_apps_to_block, container, false);
			Context context = view.getContext();

			iconCache = new AppIconCache(context, maxBadAppsToShow);

			// The ranking is cut to the same limit used to size the icon cache.
			List<UidUsage> badApps = BackgroundUsageMonitor.Ranking.topApps(
					BackgroundUsageMonitor.getInstance(context).getUsage(dataMode), maxBadAppsToShow);

			adapter = new AppsAdapter(context, badApps, iconCache);

			ListView listView = (ListView) view.findViewById(R.id.v2_bad_apps_list);
			listView.setAdapter(adapter);

			blockButton = (Button) view.findViewById(R.id.v2_dialog_bad_apps_block);
			blockButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// HashSet iteration order decides the array order, so uids may not follow the
					// list order.
					Set<Integer> selectedIds = adapter.getSelectedIds();
					if (selectedIds.size() == 0) {
						finishWithResult(Activity.RESULT_CANCELED, null);
					} else {
						int[] resultAppIds = new int[selectedIds.size()];
						int index = 0;
						for (int appId : selectedIds) {
							resultAppIds[index++] = appId;
						}
						Intent intent = new Intent();
						intent.putExtra("EXTRA_BAD_APPS_TO_BLOCK", resultAppIds);
						finishWithResult(Activity.RESULT_OK, intent);
					}
				}
			});

			Button cancelButton = (Button) view.findViewById(R.id.v2_dialog_bad_apps_cancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finishWithResult(Activity.RESULT_CANCELED, null);
				}
			});
		}

		return view;
	}

	/**
	 * Changes the text color along with the enabled state so a disabled Block button looks
	 * inactive.
	 */
	private void setBlockEnabled(boolean enabled) {
		if (!enabled) {
			blockButton.setEnabled(false);
			blockButton.setTextColor(getResources().getColor(R.color.v2_material_blue_primary_disabled));
		} else {
			blockButton.setEnabled(true);
			blockButton.setTextColor(getResources().getColor(R.color.v2_material_blue_primary));
		}
	}

	/**
	 * Calls the target's onActivityResult directly, before dismissing. dismissAllowingStateLoss
	 * lets this run even after the host's state has been saved.
	 */
	private void finishWithResult(int resultCode, Intent data) {
		getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, data);
		dismissAllowingStateLoss();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Frees the cache created in onCreateView.
		iconCache.release();
		iconCache = null;
	}

	private class AppsAdapter extends BaseAdapter {
		private List<UidUsage> apps;
		private final LayoutInflater inflater;
		private final ApplicationManager appManager;
		private final AppIconCache iconCache;
		/**
		 * The constructor fills this with every listed uid, so Block starts enabled with all apps
		 * selected.
		 */
		private HashSet<Integer> selectedIds = new HashSet<>();

		public AppsAdapter(Context context, List<UidUsage> apps, AppIconCache iconCache) {
			this.apps = apps;
			this.inflater = LayoutInflater.from(context);
			this.appManager = ApplicationManager.getInstance(context);
			this.iconCache = iconCache;

			for (UidUsage appUsage : apps) {
				selectedIds.add(appUsage.getUid());
			}
		}

		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return appAt(position);
		}

		public UidUsage appAt(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The uid doubles as the row id.
			return apps.get(position).getUid();
		}

		public Set<Integer> getSelectedIds() {
			return selectedIds;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				view = inflater.inflate(R.layout.v2_dialog_bad_apps_to_block_list_row, parent, false);
				// The listener is attached once per inflated row and reads the holder from the
				// tag, so a recycled row acts on the uid it currently shows.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						RowHolder rowHolder = (RowHolder) view.getTag();
						if (rowHolder != null) {
							if (!rowHolder.checkBox.isChecked()) {
								// Enables Block only on the move from an empty selection to one
								// entry. Removing the last entry below disables it; for example,
								// unchecking three preselected apps disables Block on the third.
								if (selectedIds.size() == 0) {
									setBlockEnabled(true);
								}

								selectedIds.add(rowHolder.appId);
								rowHolder.checkBox.setChecked(true);
							} else {
								selectedIds.remove(rowHolder.appId);
								if (selectedIds.isEmpty()) {
									setBlockEnabled(false);
								}

								rowHolder.checkBox.setChecked(false);
							}
						}
					}
				});
			}

			RowHolder rowHolder = rowHolderOf(view);
			UidUsage appUsage = appAt(position);
			rowHolder.nameView.setText(appManager.getAppName(appUsage.getUid()));
			rowHolder.icon.setImageDrawable(iconCache.getIcon(appUsage.getUid()));
			rowHolder.appId = appUsage.getUid();
			// The checkbox is reset from the set on every bind, because a recycled row may still
			// show another app's state.
			rowHolder.checkBox.setChecked(selectedIds.contains(appUsage.getUid()));

			return view;
		}

		private RowHolder rowHolderOf(View view) {
			if (view.getTag() != null) {
				return (RowHolder) view.getTag();
			} else {
				return new RowHolder(view);
			}
		}

		private class RowHolder {
			public int appId;
			public TextView nameView;
			public ImageView icon;
			public CheckBox checkBox;

			public RowHolder(View base) {
				icon = (ImageView) base.findViewById(R.id.v2_bad_app_icon);
				nameView = (TextView) base.findViewById(R.id.v2_bad_app_name);
				checkBox = (CheckBox) base.findViewById(R.id.v2_bad_app_checkbox);
				base.setTag(this);
			}
		}
	}

}
