/*
 * Robolectric tests for four condition dialogs: background data restricted, VPN approval, restart
 * phone and tethering activated. Each test triggers or starts its dialog, builds that dialog
 * activity from the started intent and checks what its buttons start, finish or store. The
 * background data test drives NetworkBlockMonitor through the shadow ConnectivityManager. It then
 * mutes the dialog and checks that a later block brings only a toast.
 */
package com.opera.max.ui.v2.dialogs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.ToastManager;
import com.opera.max.util.Singletons;
import com.opera.max.web.NetworkBlockMonitor;
import com.opera.max.web.TetheringManager;
import com.opera.max.web.VpnStateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J18: the system-condition dialogs open for their condition and their buttons do what they say.
 */
@RunWith(RobolectricTestRunner.class)
public class ConditionDialogsTest {

    @Before
    public void freshToasts() throws Exception {
        // The toast and network-block singletons are rebuilt for every test, so a monitor or toast
        // state from one test cannot carry into the next.
        Singletons.reset(ToastManager.class, NetworkBlockMonitor.class);
    }

    /**
     * Builds a mobile NetworkInfo. When blocked is true it has detailed state BLOCKED and state
     * DISCONNECTED; when false it has CONNECTED for both. Subtype is 0 and isAvailable is true.
     */
    private static NetworkInfo blockedMobile(boolean blocked) {
        return ShadowNetworkInfo.newInstance(blocked ? NetworkInfo.DetailedState.BLOCKED : NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, blocked ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backgroundDataRestrictedOpensSettingsAndCanBeMuted() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName dataUsage = new ComponentName("com.android.settings",
                "com.android.settings.Settings$DataUsageSummaryActivity");
        // The settings data usage activity is registered so that the dialog's "Go to settings"
        // intent finds it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(dataUsage);

        // The monitor sees the mobile network blocked for this app's background data.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(blockedMobile(true));
        // The assertions right after this show that creating the monitor while the network is
        // blocked is enough for it to report the block and start the dialog.
        NetworkBlockMonitor monitor = NetworkBlockMonitor.getInstance(app);
        assertTrue(monitor.isBlocked());
        // The monitor starts the dialog from the application context, so the intent is read from
        // the application's shadow.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogBgDataRestricted.class.getName(), opened.getComponent().getClassName());

        DialogBgDataRestricted dialog = Robolectric.buildActivity(DialogBgDataRestricted.class, opened).setup().get();
        // "Don't show again" is remembered ...
        ((CheckBox) dialog.findViewById(R.id.v2_dialog_checkbox)).setChecked(true);
        // Ticking the box writes the mute setting at once, with no button press.
        assertTrue(BoostSettings.getInstance(app).muteBgDataDialog.get());
        // ... and "Go to settings" opens the data usage settings.
        dialog.findViewById(R.id.v2_dialog_button_start).performClick();
        assertEquals(dataUsage, shadowOf(dialog).getNextStartedActivity().getComponent());
        assertTrue(dialog.isFinishing());

        // Muted: the next time the data is blocked only a toast tells of it.
        shadowOf(cm).setActiveNetworkInfo(blockedMobile(false));
        // The monitor is given each change by a direct call. An unblocked state goes first, so the
        // second call is a change back into the blocked state.
        monitor.onNetworkChanged(cm.getActiveNetworkInfo());
        shadowOf(cm).setActiveNetworkInfo(blockedMobile(true));
        monitor.onNetworkChanged(cm.getActiveNetworkInfo());
        // Nothing is started this time because the dialog is muted.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The toast is shown only after the main looper runs its pending tasks.
        idle();
        // The toast uses its own layout, so its text is read from the v2_toast_text view and not
        // from the plain toast text.
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.v2_toast_text);
        assertEquals(app.getString(R.string.v2_bd_toast_message), toast.getText().toString());
    }

    @Test
    public void vpnApprovalConnectAsksForConsentAndSkipCloses() {
        DialogVpnApproval approval = Robolectric.buildActivity(DialogVpnApproval.class).setup().get();
        approval.findViewById(R.id.v2_dialog_vpn_approval_button_connect).performClick();
        idle();
        // The consent screen is started for a result. A null from getNextStartedActivityForResult
        // would throw here instead of failing the assertion.
        Intent consent = shadowOf(approval).getNextStartedActivityForResult().intent;
        assertNotNull(consent);

        // The checkbox stores "don't ask after a restart" and shows its warning.
        ((CheckBox) approval.findViewById(R.id.v2_dialog_vpn_approval_checkbox)).setChecked(true);
        assertTrue(BoostSettings.getInstance(approval).hideVpnApprovalOnReboot.get());
        assertEquals(android.view.View.VISIBLE, approval.findViewById(R.id.v2_dialog_vpn_approval_warning).getVisibility());

        approval.findViewById(R.id.v2_dialog_vpn_approval_button_skip).performClick();
        assertTrue(approval.isFinishing());
    }

    @Test
    public void restartPhoneOkClosesTheScreen() {
        // The screen is started from the application, and the started intent is taken back to
        // build the activity with it.
        DialogRestartPhone.start(RuntimeEnvironment.getApplication());
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DialogRestartPhone screen = Robolectric.buildActivity(DialogRestartPhone.class, opened).setup().get();
        idle();
        // The restart message is a support DialogFragment shown under its class's tag, and its
        // dialog is an AppCompat AlertDialog.
        android.support.v4.app.DialogFragment fragment = (android.support.v4.app.DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(DialogRestartPhone.RestartPhoneDialogFragment.DIALOG_FRAGMENT_TAG);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        // The positive button closes the whole host screen, not only the dialog.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void hotspotWhileSavingsWantedOpensTetheringDialogWithSettingsButton() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Singletons.reset(TetheringManager.class, VpnStateManager.class);
        // The manager is created before the broadcast is sent, because the test needs it present
        // to react to the hotspot change.
        TetheringManager.getInstance(app);

        // The Wi-Fi hotspot comes on.
        app.sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", 13));
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(DialogTetheringActivated.class.getName(), opened.getComponent().getClassName());

        DialogTetheringActivated dialog = Robolectric.buildActivity(DialogTetheringActivated.class, opened).setup().get();
        dialog.findViewById(R.id.v2_dialog_button_start).performClick();
        Intent settings = shadowOf(dialog).getNextStartedActivity();
        // Intent has no value equality, so both intents are compared through their toUri(0)
        // strings.
        assertEquals(TetheringManager.createSettingsIntent(app).toUri(0), settings.toUri(0));
        assertTrue(dialog.isFinishing());
    }
}
