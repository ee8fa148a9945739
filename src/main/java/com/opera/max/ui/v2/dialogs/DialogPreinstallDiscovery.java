/*
 * Offers, through a non-cancelable alert, to open the app and enable it; the alert is hosted in an
 * activity that exists only to show it. Enable starts the main launch intent and Cancel just
 * dismisses. Either way, the fragment's destruction finishes the host activity. start adds
 * NEW_TASK and swallows launch failures so it can be called from any context without raising.
 */
package com.opera.max.ui.v2.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.opera.max.R;
import com.opera.max.ui.v2.BoostBaseActivity;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.web.LaunchIntents;

public class DialogPreinstallDiscovery extends BoostBaseActivity {

	public static void start(Context context) {
		Intent intent = new Intent(context, DialogPreinstallDiscovery.class);
		// NEW_TASK lets this start from a context that is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			context.startActivity(intent);
		} catch (Throwable t) {
			// Nothing to do here...
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Skips adding the fragment when one with this tag already exists, as after recreation
		// with restored state.
		if (getSupportFragmentManager().findFragmentByTag(PreinstallDiscoveryDialogFragment.DIALOG_FRAGMENT_TAG) == null) {
			PreinstallDiscoveryDialogFragment dialog = new PreinstallDiscoveryDialogFragment();
			// Not cancelable, so the user has to choose Cancel or Enable.
			dialog.setCancelable(false);
			dialog.show(getSupportFragmentManager(), PreinstallDiscoveryDialogFragment.DIALOG_FRAGMENT_TAG);
		}
	}
	
	/**
	 * Closes without an exit transition animation.
	 */
	@Override
	public void finish() {
		super.finish();
		UiUtils.noTransition(this);
	}

	public static class PreinstallDiscoveryDialogFragment extends BaseDialog {
		public static final String DIALOG_FRAGMENT_TAG = "PreinstallDiscoveryDialogFragment";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.v2_dialog_discover_opera_max_title);
			builder.setMessage(R.string.v2_dialog_discover_opera_max_msg);
			builder.setNegativeButton(R.string.v2_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.setPositiveButton(R.string.v2_enable,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Starts the main screen before dismissing, because dismissal destroys
							// the fragment and that finishes the host activity.
							Intent intent = LaunchIntents.createMainIntent(getActivity().getApplicationContext(), false);
							startActivity(intent);
							dialog.dismiss();
						}
					});

			return builder.create();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Ties the activity's lifetime to the dialog: any destruction of the fragment closes
			// the host.
			getActivity().finish();
		}
	}
}
