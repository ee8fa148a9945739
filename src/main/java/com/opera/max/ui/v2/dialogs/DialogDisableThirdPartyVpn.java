/*
 * Shows a one-button modal saying that a VPN from another app is active and this app is
 * disconnected. OK simply finishes the activity. start uses a plain intent without NEW_TASK and
 * without catching launch failures.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.opera.max.R;
import com.opera.max.ui.v2.BoostBaseActivity;

public class DialogDisableThirdPartyVpn extends BoostBaseActivity {

	public static void start(Context context) {
		Intent intent = new Intent(context, DialogDisableThirdPartyVpn.class);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v2_dialog_modal_one_button);

		DialogViews.setTitleImage(this, R.drawable.v2_logo);
		DialogViews.setTitleAndSubtitle(this, R.string.v2_third_party_vpn_title, R.string.v2_opera_max_disconnected);
		DialogViews.setMessageRes(this, R.string.v2_third_party_vpn_message);

		DialogViews.setButton(this, R.string.v2_ok, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
