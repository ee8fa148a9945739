/*
 * A dialog-style screen telling the user that IPv6 is on and offering to open APN settings or keep
 * IPv6 on. launchBlocking marks the intent through LegacyHooks, and onCreate reads that mark into
 * forced. When not forced, the screen closes itself when IPv6 turns off, when a forced update is
 * required, when the VPN is unavailable, or when it is already prepared, and back hides the task.
 * When forced, it stays until dismissed, and keep-IPv6 simply closes it. The IPv6 listener lives
 * from onCreate to onDestroy; the settings listener lives from onResume to onPause.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.web.ForceUpdateManager;
import com.opera.max.web.Ipv6Monitor;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStateManagerUtils;

public class IPv6DialogActivity extends BoostBaseActivity implements Ipv6Monitor.Ipv6Listener {

    private boolean forced;

    public static void launch(final Context context) {
        context.startActivity(new Intent(context, IPv6DialogActivity.class));
    }

    public static void launchBlocking(final Context context) {
        Intent intetent = new Intent(context, IPv6DialogActivity.class);
        LegacyHooks.onIntent(intetent);
        context.startActivity(intetent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        forced = LegacyHooks.hasIntent(getIntent());
        if (!forced) {
            setFinishOnTouchOutside(false);
        }
        setContentView(R.layout.v2_dialog_ipv6_enabled);
        // Chooses the first line of text based on BoostSettings.isApi19.
        final int lineId = BoostSettings.isApi19 ? R.string.v2_ipv6_not_supported_line1_kitkat
                : R.string.v2_ipv6_not_supported_line1_disabled;
        ((TextView) findViewById(R.id.v2_dialog_ipv6_line1)).setText(lineId);
        findViewById(R.id.v2_vpn_not_supported_goto_settings).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(Settings.ACTION_APN_SETTINGS);
                startActivity(intent);
            }

        });
        findViewById(R.id.v2_vpn_not_supported_keep_ipv6_on).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When not forced, it records the keep-IPv6 choice without closing; when forced,
                // the button only closes the screen.
                if (!forced) {
                    Ipv6Monitor.getInstance(IPv6DialogActivity.this).setKeepIpv6On(true);
                } else {
                    finish();
                }
            }

        });
        Ipv6Monitor.getInstance(this).addListener(this);
        // Checked after registering so a change in between is not missed; when not forced, the
        // screen closes at once if IPv6 is already off.
        if (!forced && !Ipv6Monitor.getInstance(this).isIpv6Enabled()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        Ipv6Monitor.getInstance(this).removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        BoostSettings.getInstance(this).addListener(vpnStateListener);
        // The screen should close when an update is forced, the VPN is unavailable or the VPN is
        // already prepared, but it closes only when not forced.
        boolean finish = ForceUpdateManager.isForceUpdateRequired();
        finish |= !VpnStateManager.isVpnAvailable() || VpnStateManager.isVpnPrepared();
        if (!forced && finish) {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BoostSettings.getInstance(this).removeListener(vpnStateListener);
    }

    @Override
    public void onBackPressed() {
        // When not forced, back hides the task instead of closing the screen.
        if (!forced) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reacts to any boolean setting change but rechecks only the forced-update condition.
     */
    private final BoostSettings.NoOpListener vpnStateListener = new BoostSettings.NoOpListener() {
        @Override
        public void onBooleanChanged(BoostSettings.BooleanSetting setting, boolean newValue) {
            if (!forced && ForceUpdateManager.isForceUpdateRequired()) {
                finish();
            }
        }
    };

    @Override
    public void onIpv6Changed(boolean enabled) {
        if (!forced && !enabled) {
            finish();
        }
    }

}
