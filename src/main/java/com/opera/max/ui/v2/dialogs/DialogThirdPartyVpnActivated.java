/*
 * Warns that a VPN from another app is active and this app is disconnected, at most once per 15
 * minutes per process. showIfNeeded checks shouldShow, then shows the dialog or, when the user has
 * muted it, a toast. In both cases it records lastShownTime. The dialog has a single OK button and
 * a "don't show again" checkbox bound to the same mute preference that showIfNeeded reads.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.CompoundButton;

import com.opera.max.R;
import com.opera.max.ui.v2.BoostBaseActivity;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.VpnSettings;
import com.opera.max.web.ThirdPartyVpnManager;

public class DialogThirdPartyVpnActivated extends BoostBaseActivity {

	public static void showIfNeeded(Context context) {
		if (shouldShow(context)) {
			if (!BoostSettings.getInstance(context).muteThirdPartyVpnDialog.get())
				launchDialog(context);
			else
				showToast(context);
			// The time is recorded for the toast as well, so both paths share one throttle.
			lastShownTime = SystemClock.elapsedRealtime();
		}
	}

	public static void launchDialog(Context context) {
		Intent intent = new Intent(context, DialogThirdPartyVpnActivated.class);
		// NEW_TASK lets this start from a context that is not an activity; launch failures are
		// ignored.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			context.startActivity(intent);
		} catch (Throwable t) {
			// Nothing to do here...
		}
	}

	public static void showToast(Context context) {
		UiUtils.showToast(context, context.getString(R.string.v2_third_party_vpn_toast_message), 3000);
	}

	/**
	 * In-memory only, so the throttle resets when the process restarts; zero lets the first check
	 * pass.
	 */
	private static long lastShownTime;
	private static boolean shouldShow(Context context) {
		ThirdPartyVpnManager manager = ThirdPartyVpnManager.getInstance();
		// Example: last shown 600000 ms ago, which is under 900000 ms (15 minutes), so nothing is
		// shown even though the other VPN is still active.
		return manager.isActive() &&
			!VpnSettings.isDisconnectedByUser(context) &&
			(lastShownTime == 0 || (SystemClock.elapsedRealtime() - lastShownTime) >= 15 * 60 * 1000);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.v2_dialog_modal_one_button);

		DialogViews.setTitleImage(this, R.drawable.v2_logo);
		DialogViews.setTitleAndSubtitle(this, R.string.v2_third_party_vpn_activated_title, R.string.v2_opera_max_disconnected);
		DialogViews.setTitleDividerVisible(this, true);
		DialogViews.setMessageRes(this, R.string.v2_third_party_vpn_activated_message);
		DialogViews.setCheckbox(this, R.string.v2_dont_show_again, BoostSettings.getInstance(this).muteThirdPartyVpnDialog.get(), new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Written on every toggle, so unticking re-enables the dialog for the next
				// showIfNeeded.
				BoostSettings.getInstance(buttonView.getContext()).muteThirdPartyVpnDialog.set(isChecked);
			}
		});
		DialogViews.setButton(this, R.string.v2_ok, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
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
