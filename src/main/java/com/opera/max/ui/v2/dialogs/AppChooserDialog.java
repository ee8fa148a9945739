/*
 * Opens one app out of several given package names. Packages without a launch intent are dropped
 * first, and the count that remains picks the action. With none left, the store page of the first
 * given package opens; with one, that app starts directly; with two or more, a frameless list
 * dialog lets the user pick. The entries list is filled by showChooser before show and is kept
 * only in memory, so a recreated instance finds it empty and dismisses itself.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.max.R;
import com.opera.max.util.ShareHelper;
import com.opera.max.util.StringUtils;
import com.opera.max.web.AppIconCache;

import java.util.ArrayList;
import java.util.List;

public class AppChooserDialog extends BaseDialog {
	private final List<AppEntry> entries = new ArrayList<>();

	/**
	 * Returns the dialog only when two or more apps are launchable; every other path, including an
	 * empty packages list, returns null. For example, with [a, b, c] where only b has a launch
	 * intent, b is started directly and the method returns null.
	 */
	public static AppChooserDialog showChooser(FragmentActivity activity, List<String> packages) {
		AppChooserDialog appChooser = null;
		if (!packages.isEmpty()) {
			List<Pair<String, Intent>> launchIntents = new ArrayList<>();
			final PackageManager packageManager = activity.getPackageManager();
			for (String packageName : packages) {
				Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
				if (launchIntent != null) {
					launchIntents.add(Pair.create(packageName, launchIntent));
				}
			}

			if (launchIntents.isEmpty()) {
				// Uses the first requested package even when later packages were missing too.
				ShareHelper.openAppStore(activity, packages.get(0));
			} else if (launchIntents.size() == 1) {
				try {
					activity.startActivity(launchIntents.get(0).second);
				} catch (ActivityNotFoundException t) {
					t.printStackTrace();
					Toast.makeText(activity, activity.getString(R.string.v2_action_error), Toast.LENGTH_SHORT).show();
				}
			} else {
				// One default icon is loaded and shared by every entry whose own icon cannot be
				// found.
				Drawable defaultIcon = AppIconCache.loadDefaultIcon(activity);
				appChooser = new AppChooserDialog();
				for (Pair<String, Intent> launchIntent : launchIntents) {
					appChooser.entries.add(new AppEntry(launchIntent.first, launchIntent.second, packageManager, defaultIcon));
				}
				appChooser.show(activity.getSupportFragmentManager(), null);
				appChooser.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.v2_theme_modal_dialog);
			}
		}
		return appChooser;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Entries are not part of the saved state, so after recreation the list is empty and there
		// is nothing to show.
		if (entries.isEmpty()) {
			dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.v2_dialog_app_chooser, container, false);
		TextView title = (TextView) view.findViewById(R.id.v2_dialog_app_chooser_title);
		title.setText(R.string.v2_app_pass_open_app);
		ListView list = (ListView) view.findViewById(R.id.v2_dialog_app_chooser_list);
		list.setAdapter(new AppAdapter(inflater));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes entries directly because the adapter reads the same list in the
				// same order.
				dismiss();
				view.getContext().startActivity(entries.get(position).launchIntent);
			}
		});
		return view;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Allows state loss because onStop can run after the host's state is saved, where a plain
		// dismiss would throw. The chooser therefore never outlives its visibility.
		dismissAllowingStateLoss();
	}

	private class AppAdapter extends BaseAdapter {
		private final LayoutInflater inflater;

		public AppAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Recycled rows reuse the ViewHolder stored as the view tag, so findViewById runs only
			// once per inflated row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.v2_dialog_app_chooser_item, parent, false);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			AppEntry appEntry = entries.get(position);
			viewHolder.icon.setImageDrawable(appEntry.icon);
			viewHolder.label.setText(appEntry.label);

			return convertView;
		}
	}

	private static class ViewHolder {
		public final ImageView icon;
		public final TextView label;

		public ViewHolder(View view) {
			icon = (ImageView) view.findViewById(R.id.v2_dialog_app_chooser_item_icon);
			label = (TextView) view.findViewById(R.id.v2_dialog_app_chooser_item_name);
		}
	}

	private static class AppEntry {
		public final Drawable icon;
		public final String label;
		public final Intent launchIntent;

		/**
		 * Each field falls back on its own: a missing icon becomes defaultIcon, and an empty or
		 * null label becomes the package name. For an unknown package, getApplicationInfo throws
		 * before the icon lookup, so both fallbacks apply.
		 */
		public AppEntry(String packageName, Intent launchIntent, PackageManager packageManager, Drawable defaultIcon) {
			Drawable icon = null;
			String label = null;
			try {
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
				if (applicationInfo != null) {
					CharSequence csLabel = packageManager.getApplicationLabel(applicationInfo);
					if (csLabel != null) {
						label = csLabel.toString();
					}
				}
				icon = packageManager.getApplicationIcon(packageName);
			} catch (PackageManager.NameNotFoundException t) {
				// Ignore
			}
			this.icon = (icon != null) ? icon : defaultIcon;
			this.label = !StringUtils.isEmpty(label) ? label : packageName;
			this.launchIntent = launchIntent;
		}
	}
}
