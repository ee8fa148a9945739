/*
 * Tells the user the phone needs a restart, using a support-library alert in the app's own dialog
 * theme. The host activity only adds the dialog fragment. Help opens a FAQ page and OK just
 * closes; in both cases dismissal destroys the fragment, which finishes the activity. The fragment
 * stays cancelable, so back press also closes it, while taps outside the dialog do not.
 */
package com.opera.max.ui.v2.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.opera.max.R;
import com.opera.max.ui.v2.BoostBaseActivity;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.ShareHelper;

public class DialogRestartPhone extends BoostBaseActivity {

	public static void start(Context context) {
		Intent intent = new Intent(context, DialogRestartPhone.class);
		// NEW_TASK allows starting from a context that is not an activity, and launch failures are
		// ignored.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			context.startActivity(intent);
		} catch (Throwable t) {
			// Nothing to do here...
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The tag check prevents a duplicate dialog when the activity is recreated with its
		// fragment restored.
		if (getSupportFragmentManager().findFragmentByTag(RestartPhoneDialogFragment.DIALOG_FRAGMENT_TAG) == null) {
			RestartPhoneDialogFragment deviceBlockedDialogFragment = new RestartPhoneDialogFragment();
			deviceBlockedDialogFragment.show(getSupportFragmentManager(), RestartPhoneDialogFragment.DIALOG_FRAGMENT_TAG);
		}
	}

	@Override
	public void finish() {
		super.finish();
		UiUtils.noTransition(this);
	}

	public static class RestartPhoneDialogFragment extends BaseDialog {
		public static final String DIALOG_FRAGMENT_TAG = "RestartPhoneDialogFragment";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.v2_theme_alert_dialog);
			builder.setTitle(R.string.v2_dialog_restart_phone_title);
			builder.setMessage(R.string.v2_dialog_restart_phone_message);

			// Help sits in the negative button slot; it opens the help page and then dismisses,
			// which also ends the activity.
			builder.setNegativeButton(R.string.v2_pref_help_header, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Help
					ShareHelper.openUrl(getActivity(), "http://help.example/faq", 0);
					dialog.dismiss();
				}
			});
			// OK button dismisses the dialog
			builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			android.support.v7.app.AlertDialog dialog = builder.create();
			// Outside taps are ignored, but because the fragment is still cancelable, back press
			// still closes it.
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Destroying the fragment, whether by a button or by back, closes the host activity.
			getActivity().finish();
		}
	}
}
