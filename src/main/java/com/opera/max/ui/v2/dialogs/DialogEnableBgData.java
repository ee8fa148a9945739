/*
 * Asks the user to enable background data so the VPN can connect, with a button to system settings
 * when a settings intent is available. Tapping that button starts settings and sets a flag. The
 * next onPause, which follows as settings comes to the front, then finishes this dialog.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.opera.max.R;
import com.opera.max.ui.v2.BoostBaseActivity;
import com.opera.max.web.NetworkBlockMonitor;

public class DialogEnableBgData extends BoostBaseActivity {

	public static void start(Context context) {
		Intent intent = new Intent(context, DialogEnableBgData.class);
		context.startActivity(intent);
	}

	private boolean returnedFromSettings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent settingsIntent = NetworkBlockMonitor.createSettingsIntent(this);
		// Without a settings intent only OK is offered, since there is no settings screen to open.
		boolean showSingleButton = settingsIntent == null;

		if (showSingleButton)
			setContentView(R.layout.v2_dialog_modal_one_button);
		else
			setContentView(R.layout.v2_dialog_modal_two_buttons);

		DialogViews.setTitleRes(this, R.string.v2_bd_restricted);
		DialogViews.setMessageRes(this, R.string.v2_enable_bd_to_connect_opera_max);

		if (showSingleButton) {
			DialogViews.setButton(this, R.string.v2_ok, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		} else {
			DialogViews.setEndButton(this, R.string.v2_go_to_settings, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(settingsIntent);
					// Not finishing here leaves closing to onPause once settings has taken the
					// foreground.
					returnedFromSettings = true;
				}
			});
			DialogViews.setStartButton(this, R.string.v2_cancel, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The flag is cleared before finishing so it does not carry over.
		if (returnedFromSettings) {
			returnedFromSettings = false;
			finish();
		}
	}

}
