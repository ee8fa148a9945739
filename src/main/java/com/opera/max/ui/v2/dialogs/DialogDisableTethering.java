/*
 * Asks the user to turn off tethering before the VPN can connect, offering Cancel and an action
 * button. The action button either disables tethering directly and shows the progress activity, or
 * opens the system tethering settings. Which of the two it does is fixed once in onCreate.
 * Clicking it sets a flag instead of finishing, and onPause finishes the activity when that flag
 * is set.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.opera.max.R;
import com.opera.max.ui.v2.BoostBaseActivity;
import com.opera.max.web.TetheringManager;

public class DialogDisableTethering extends BoostBaseActivity {

	public static void start(Context context) {
		Intent intent = new Intent(context, DialogDisableTethering.class);
		context.startActivity(intent);
	}

	/**
	 * Set by the action button, then read and cleared in onPause.
	 */
	private boolean shouldFinish;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_dialog_modal_two_buttons);

		DialogViews.setTitleImage(this, R.drawable.v2_icon_tethering);
		DialogViews.setTitleAndSubtitle(this, R.string.v2_tethering, R.string.v2_opera_max_disconnected);
		DialogViews.setMessageText(this, getString(R.string.v2_disable_tethering_to_connect_opera_max));

		DialogViews.setStartButton(this, R.string.v2_cancel, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		final TetheringManager tetheringManager = TetheringManager.getInstance(this);
		// Takes the settings route when tethering is already off or the manager cannot disable it.
		// Example: enabled and disableable gives the Disable label.
		final boolean goToSettings = !tetheringManager.isTetheringEnabled() || !tetheringManager.canDisableTethering();

		DialogViews.setEndButton(this, goToSettings ? R.string.v2_go_to_settings : R.string.v2_disable, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (goToSettings) {
					TetheringManager.openTetheringSettings(view.getContext());
				} else {
					TetheringManager.getInstance(view.getContext()).disableTethering();
					DialogDisableTetheringProgress.startIfActive(view.getContext());
				}
				shouldFinish = true;
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishes only after the activity leaves the foreground following the action click. The
		// flag is cleared first so a later pause does not repeat it.
		if (shouldFinish) {
			shouldFinish = false;
			finish();
		}
	}
}
