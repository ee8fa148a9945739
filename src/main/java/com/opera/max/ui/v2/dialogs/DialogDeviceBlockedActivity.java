/*
 * Shows a non-cancelable alert saying the device is blocked, inside an activity that exists only
 * to host it. start launches the activity, and onCreate adds the dialog fragment under a fixed
 * tag. When the fragment is destroyed it finishes the host activity, so dismissing the dialog also
 * closes the activity.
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

public class DialogDeviceBlockedActivity extends BoostBaseActivity {
	public static void start(Context context) {
		Intent intent = new Intent(context, DialogDeviceBlockedActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Checking the tag first keeps a recreated activity, whose fragment is restored, from
		// adding a second copy.
		if (getSupportFragmentManager().findFragmentByTag(DeviceBlockedDialogFragment.DIALOG_FRAGMENT_TAG) == null) {
			DeviceBlockedDialogFragment deviceBlockedDialogFragment = new DeviceBlockedDialogFragment();
			// Not cancelable, so back press and outside taps do not dismiss it; only OK does.
			deviceBlockedDialogFragment.setCancelable(false);
			deviceBlockedDialogFragment.show(getSupportFragmentManager(), DeviceBlockedDialogFragment.DIALOG_FRAGMENT_TAG);
		}
	}

	public static class DeviceBlockedDialogFragment extends BaseDialog {
		public static final String DIALOG_FRAGMENT_TAG = "DeviceBlockedDialogFragment";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			builder.setTitle(R.string.v2_app_name);
			builder.setMessage(R.string.v2_device_blocked_message_samsung_africa);
			builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			return builder.create();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Finishes the host activity whenever the fragment is destroyed, which is how tapping
			// OK closes the whole screen.
			getActivity().finish();
		}
	}
}
