/*
 * Activity shown as a dialog that asks the user to approve connecting the VPN. An optional
 * timeline mode is carried from launch through the intent to prepare. Its checkbox mirrors the
 * hideVpnApprovalOnReboot preference and shows a warning whenever that preference is on. Skip
 * closes it; connect starts preparation, and the activity finishes on authorization, or after
 * starting the restart-phone dialog if preparation throws.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.opera.max.R;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.web.VpnStateManagerUtils;

public class DialogVpnApproval extends VpnStateManagerUtils.VpnPreparationActivity {

	public static void launch(Context context, TimelineDataMode timelineMode) {
		Intent intent = new Intent(context, DialogVpnApproval.class);
		// A null mode leaves the intent without one, and onCreate then reads the null fallback.
		if (timelineMode != null) {
			timelineMode.writeToIntent(intent);
		}
		context.startActivity(intent);
	}

	public DialogVpnApproval() {
		super(false);
	}

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Taps outside do not close it, so it ends through skip, connect or a granted
		// authorization.
		setFinishOnTouchOutside(false);
		setContentView(R.layout.v2_dialog_vpn_approval);

		final CheckBox checkBox = (CheckBox) findViewById(R.id.v2_dialog_vpn_approval_checkbox);
		final View warning = findViewById(R.id.v2_dialog_vpn_approval_warning);

		final BoostSettings.BooleanPref hideApproval = BoostSettings.getInstance(this).hideVpnApprovalOnReboot;

		// The initial checkbox and warning state come from the stored preference; the listener
		// below keeps both in step with each change.
		checkBox.setChecked(hideApproval.get());
		warning.setVisibility(hideApproval.get() ? View.VISIBLE : View.GONE);

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					hideApproval.set(true);
					warning.setVisibility(View.VISIBLE);
				} else {
					hideApproval.set(false);
					warning.setVisibility(View.GONE);
				}
			}
		});

		findViewById(R.id.v2_dialog_vpn_approval_button_skip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final TimelineDataMode timelineMode = TimelineDataMode.readFromIntent(getIntent(), null);

		findViewById(R.id.v2_dialog_vpn_approval_button_connect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					prepare(timelineMode);
				} catch (VpnStateManagerUtils.VpnPrepareException e) {
					isPreparing();
					// Run into a bug to prepare the VPN, hope
					// rebooting the phone helps.
					DialogRestartPhone.start(DialogVpnApproval.this);
					finish();
				}
			}
		});
	}

	@Override
	public void onPreparationFinished(boolean isAuthorized) {
		// A refused authorization leaves the dialog open, so the user can press connect again or
		// skip.
		if (isAuthorized) {
			finish();
		}
	}
}
