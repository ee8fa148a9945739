/*
 * Decides whether to warn that background data is restricted, and then shows either a modal dialog
 * activity or a short toast. showIfRestricted is the entry point. It does nothing when the VPN was
 * disconnected by the user; otherwise the mute preference picks launchDialog or showToast.
 * launchDialog records in an intent extra whether the system settings package is visible. onCreate
 * combines that extra with whether a settings intent exists to choose a one-button or a two-button
 * layout. The "don't show again" checkbox writes the same mute preference that showIfRestricted
 * reads.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.opera.max.R;
import com.opera.max.ui.v2.BoostBaseActivity;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.VpnSettings;
import com.opera.max.web.NetworkBlockMonitor;
import com.opera.max.web.PackageVisibility;

public class DialogBgDataRestricted extends BoostBaseActivity {
	/**
	 * Extra key that tells onCreate the system settings package is visible.
	 */
	private static final String ANDROID_SETTINGS_VISIBLE = "android.settings.visible";

	/**
	 * Only the mute flag decides between dialog and toast, so once the checkbox is ticked, later
	 * calls show the toast instead.
	 */
	public static void showIfRestricted(Context context) {
		if (!VpnSettings.isDisconnectedByUser(context)) {
			if (!BoostSettings.getInstance(context).muteBgDataDialog.get())
				launchDialog(context);
			else
				showToast(context);
		}
	}

	public static void launchDialog(Context context) {
		Intent intent = new Intent(context, DialogBgDataRestricted.class);
		// NEW_TASK is needed to start an activity from a context that is not itself an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (PackageVisibility.isVisible(context, "com.android.settings"))
			intent.putExtra(ANDROID_SETTINGS_VISIBLE, true);

		// Any launch failure is swallowed, so the caller gets no exception and no dialog.
		try {
			context.startActivity(intent);
		} catch (Throwable t) {
			// Nothing to do here...
		}
	}

	public static void showToast(Context context) {
		UiUtils.showToast(context, context.getString(R.string.v2_bd_toast_message), 3000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean settingsVisible = getIntent() != null
			&& getIntent().getBooleanExtra(ANDROID_SETTINGS_VISIBLE, false);

		final Intent settingsIntent = NetworkBlockMonitor.createSettingsIntent(this);
		// One OK button when the settings package was reported visible or no settings intent
		// exists; otherwise two buttons, go to settings and OK. Example: settings not visible plus
		// a non-null intent gives two buttons.
		boolean showSingleButton = settingsVisible || settingsIntent == null;

		if (showSingleButton)
			setContentView(R.layout.v2_dialog_modal_one_button);
		else
			setContentView(R.layout.v2_dialog_modal_two_buttons);

		DialogViews.setTitleImage(this, R.drawable.v2_logo);
		DialogViews.setTitleAndSubtitle(this, R.string.v2_bd_restricted, R.string.v2_opera_max_disconnected);
		DialogViews.setTitleDividerVisible(this, true);

		DialogViews.setMessageRes(this, R.string.v2_bd_message);
		DialogViews.setCheckbox(this, R.string.v2_dont_show_again, BoostSettings.getInstance(this).muteBgDataDialog.get(), new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The new state is persisted on every toggle, so unticking also unmutes the
				// dialog.
				BoostSettings.getInstance(buttonView.getContext()).muteBgDataDialog.set(isChecked);
			}
		});

		if (showSingleButton) {
			DialogViews.setButton(this, R.string.v2_ok, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		} else {
			DialogViews.setStartButton(this, R.string.v2_go_to_settings, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startActivity(settingsIntent);
					finish();
				}
			});
			DialogViews.setEndButton(this, R.string.v2_ok, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}
	}

	/**
	 * Finishes without a window transition animation.
	 */
	@Override
	public void finish() {
		super.finish();
		UiUtils.noTransition(this);
	}
}
