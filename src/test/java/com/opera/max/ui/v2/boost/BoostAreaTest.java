package com.opera.max.ui.v2.boost;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.boost.MeterId;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.VisibilityAware;
import com.opera.max.ui.v2.VpnSettings;
import com.opera.max.ui.v2.boost.components.BoostDialView;
import com.opera.max.ui.v2.boost.components.ElasticImageButton;
import com.opera.max.ui.v2.cards.ResultCard;
import com.opera.max.util.Singletons;
import com.opera.max.boost.Meters;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.DataSaverState;
import com.opera.max.web.VpnStateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J2 (boost area): a boost click runs the dial to full, switches savings on and opens the result screen
 * with the cards picked for the meter.
 */
@RunWith(RobolectricTestRunner.class)
public class BoostAreaTest {

    @Before
    public void freshNetworkState() throws Exception {
        // Network, meter and savings state of an earlier test's application must not leak in.
        Singletons.reset(BoostSettings.class, ConnectivityMonitor.class, Meters.class, DataSaverState.class, VpnStateManager.class);
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void boostClickFillsDialStartsSavingsAndShowsResult() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SavingsBoostButtonArea area = new SavingsBoostButtonArea(activity);
        area.initMode(true);
        activity.setContentView(area);
        area.onVisibilityEvent(VisibilityAware.VisibilityState.SHOW);
        VpnSettings.getSettingsStore().setBooleanSetting(BoostSettings.BooleanSetting.MOBILE_SAVINGS, false);

        BoostDialView dial = (BoostDialView) area.findViewById(R.id.v2_boost_gauge);
        area.findViewById(R.id.v2_boost_button).performClick();
        // Click animation, drain, 2 s fill and the 200 ms pause before the refill.
        for (int t = 0; t < 3500; t += 100)
            advance(100);

        // The dial ran to full, then savings were switched on.
        assertEquals(100, dial.getProgress());
        assertTrue(VpnSettings.getSettingsStore().getBooleanSetting(BoostSettings.BooleanSetting.MOBILE_SAVINGS));

        Intent result = shadowOf(activity).getNextStartedActivity();
        assertNotNull(result);
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(MeterId.SavingsTimerMeter, MeterId.fromIntent(result, null));

        // The result screen lists the cards CardFactory picks, the savings timer's own card among them.
        ResultActivity screen = Robolectric.buildActivity(ResultActivity.class, result).setup().get();
        ViewGroup cards = (ViewGroup) screen.findViewById(R.id.v2_boost_result_cards);
        boolean resultCard = false;
        for (int i = 0; i < cards.getChildCount(); i++)
            resultCard |= cards.getChildAt(i) instanceof ResultCard;
        assertTrue(resultCard);
    }

    private static String[] texts(SavingsBoostButtonArea area) {
        return new String[] {((ElasticImageButton) area.findViewById(R.id.v2_boost_button)).getTitle().toString(),
                ((TextView) area.findViewById(R.id.v2_boost_message_primary)).getText().toString(),
                ((TextView) area.findViewById(R.id.v2_boost_message_secondary)).getText().toString()};
    }

    @Test
    public void areaShowsSavingsOffWhileDisconnectedAndTimeLeftWhileConnected() {
        Application app = RuntimeEnvironment.getApplication();
        // Consent given, but the user has switched savings off.
        ShadowVpnService.setPrepareResult(null);
        VpnSettings.setDisconnectedByUser(app, true);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SavingsBoostButtonArea area = new SavingsBoostButtonArea(activity);
        area.initMode(true);
        activity.setContentView(area);
        area.onVisibilityEvent(VisibilityAware.VisibilityState.SHOW);
        shadowOf(Looper.getMainLooper()).idle();
        String[] off = texts(area);
        assertEquals(app.getString(R.string.v2_start_saving), off[0]);
        assertEquals(app.getString(R.string.v2_savings_off_upper_case), off[1]);
        assertEquals(app.getString(R.string.v2_touch_to_turn_on_savings), off[2]);

        // Switched on again, the VPN service comes up: the area offers to add to the time left.
        VpnSettings.setDisconnectedByUser(app, false);
        shadowOf(Looper.getMainLooper()).idle();
        VpnStateManager.getInstance(app).getServiceConnection().onConnected();
        shadowOf(Looper.getMainLooper()).idle();
        String[] on = texts(area);
        assertEquals(app.getString(R.string.v2_add_time), on[0]);
        assertTrue(on[1], on[1].matches("\\d+H \\d\\dM \\d\\dS"));
        assertEquals(app.getString(R.string.v2_touch_to_add_time), on[2]);

        // A tap while connected adds time rather than turning savings on.
        area.findViewById(R.id.v2_boost_button).performClick();
        advance(500);
        assertEquals(app.getString(R.string.v2_adding_time_progress), texts(area)[1]);
    }

    @Test
    public void areaOffersToConnectWhileItsNetworkIsDown() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SavingsBoostButtonArea area = new SavingsBoostButtonArea(activity);
        area.initMode(true);
        activity.setContentView(area);
        area.onVisibilityEvent(VisibilityAware.VisibilityState.SHOW);
        assertEquals(app.getString(R.string.v2_connect), texts(area)[0]);

        // A tap opens the settings to connect rather than adding time.
        area.findViewById(R.id.v2_boost_button).performClick();
        advance(1000);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
