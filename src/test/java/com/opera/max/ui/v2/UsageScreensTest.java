/*
 * Robolectric tests for the usage screens: app details, the app usage list, block apps, and the
 * monthly and all-time cards on the main screen. setUp installs two fake apps under UID and UID2
 * and rebuilds ApplicationManager and StatsManager. use() then adds cellular usage for today. Each
 * test builds an activity or fragment and idles the main looper so posted work finishes. It then
 * reads views, list adapters or the app's AppInfo. The tests that need savings running also
 * rebuild VpnStateManager and DataSaverState and mark VPN consent as already given.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.timeline.AppDailyTimeline;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.Singletons;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.CarrierTypes;
import com.opera.max.web.DataSaverState;
import com.opera.max.web.StatsManager;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebUsageMonitors;
import com.opera.max.web.WebUsageTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The usage screens' jobs: monthly usage (J4), app details (J5), app usage lists (J6) and block apps (J7). */
@RunWith(RobolectricTestRunner.class)
public class UsageScreensTest {
    /**
     * The uids of the two fake apps, named alpha and zeta. The lexicographic sort test depends on
     * that alphabetical order.
     */
    private static final int UID = 10201;
    private static final int UID2 = 10202;
    /**
     * Set in setUp to the Robolectric application.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        WebUsageTestSupport.installApp("com.example.alpha", UID);
        WebUsageTestSupport.installApp("com.example.zeta", UID2);
        // Both managers are rebuilt after the apps are installed, so no test sees app lists or
        // stats held over from another test.
        Singletons.reset(ApplicationManager.class, StatsManager.class);
    }

    /**
     * Each call adds one cellular record at the same moment of today, todayAt(1000), so every call
     * falls into today's span and into the current month. rx and tx go into the record unchanged.
     */
    private void use(int uid, long rx, long tx) {
        WebUsageTestSupport.add(WebUsageTestSupport.todayAt(1000),
                WebUsageTestSupport.record(uid, CarrierTypes.CarrierType.CARRIER_CELLULAR, true, 3, rx, tx));
    }

    private ApplicationManager.AppInfo app() {
        // AppInfo is fetched again on every call, so each assertion sees the block state as it is
        // at that moment.
        return ApplicationManager.getInstance(context).getAppInfo(UID);
    }

    @Test
    public void appDetailsMenuTogglesBlockingAndItPersists() {
        // Opens the details screen for UID on its first tab. The extras use the full literal keys
        // the activity reads.
        Intent intent = new Intent(context, AppDetailsActivity.class)
                .putExtra("com.opera.boost.ui.v2.AppDetailsActivity.EXTRA_APP_ID", UID)
                .putExtra("com.opera.boost.ui.v2.AppDetailsActivity.EXTRA_TAB_INDEX", 0);
        AppDetailsActivity activity = Robolectric.buildActivity(AppDetailsActivity.class, intent).setup().get();
        // The menu is rebuilt and posted work is flushed before the first check, so the selections
        // below act on a fully set-up screen.
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        assertFalse(app().isBlocked(false));

        // The Wi-Fi item sets only isBlocked(false); isBlocked(true) stays false, which shows the
        // two block flags are separate.
        activity.onSmartItemSelected(R.id.v2_menu_app_details_wifi_data);
        assertTrue(app().isBlocked(false));
        assertFalse(app().isBlocked(true));

        // The savings item sets its own flag, independently of the Wi-Fi block set just before.
        activity.onSmartItemSelected(R.id.v2_menu_app_details_savings);
        assertTrue(app().isSavingsDisabled());

        // Selecting the Wi-Fi item again toggles the block back off.
        activity.onSmartItemSelected(R.id.v2_menu_app_details_wifi_data);
        assertFalse(app().isBlocked(false));
    }

    @Test
    public void appDetailsOnTopShowsTheAppOfALaterLaunch() {
        // The first launch shows UID, with a span starting at the start of today.
        ActivityController<AppDetailsActivity> controller = Robolectric.buildActivity(AppDetailsActivity.class,
                new Intent(context, AppDetailsActivity.class)
                        .putExtra("com.opera.boost.ui.v2.AppDetailsActivity.EXTRA_APP_ID", UID)
                        .putExtra("com.opera.boost.ui.v2.AppDetailsActivity.EXTRA_TAB_INDEX", 0)
                        .putExtra("com.opera.boost.ui.v2.AppDetailsActivity.EXTRA_SPAN_START", TimeSpan.getTodayStart())).setup();
        ShadowLooper.idleMainLooper();
        // The screen is on top, so the launch for the second app reaches it as a new intent.
        controller.newIntent(new Intent(context, AppDetailsActivity.class)
                .putExtra("com.opera.boost.ui.v2.AppDetailsActivity.EXTRA_APP_ID", UID2)
                .putExtra("com.opera.boost.ui.v2.AppDetailsActivity.EXTRA_TAB_INDEX", 0)
                .putExtra("com.opera.boost.ui.v2.AppDetailsActivity.EXTRA_SPAN_START", TimeSpan.getTodayStart()));
        ShadowLooper.idleMainLooper();

        AppDetailsActivity activity = controller.get();
        // Both the title and the daily timeline card must show UID2. This checks that the new
        // intent rebound the header and the card, not just one of them.
        assertEquals(ApplicationManager.getInstance(context).getAppName(UID2),
                ((TextView) activity.findViewById(R.id.v2_app_details_title)).getText().toString());
        assertEquals(UID2, ((AppDailyTimeline) activity.findViewById(R.id.v2_card_app_daily_timeline)).getAppId());
    }

    @Test
    public void tapOnAnUnblockedAppBlocksItForMobile() {
        // The activity is built without setup so the AppCompat theme can be set before create()
        // inflates any views.
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        FragmentActivity activity = controller.get();
        activity.setTheme(R.style.Theme_AppCompat_Light);
        controller.create().start().resume();
        // commitNow adds the fragment synchronously, so its views exist right after this call.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new BlockAppsFragment.MobileBlockAppsFragment()).commitNow();
        ShadowLooper.idleMainLooper();

        ListView unblocked = (ListView) activity.findViewById(R.id.v2_unblocked_apps);
        // A ListView creates no child views until it is measured and laid out. Without this step,
        // getChildAt below would return null.
        unblocked.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        unblocked.layout(0, 0, 1080, 1920);
        // Searches the adapter for UID's position. The value stays -1 if the app is not listed,
        // which the assertion then reports.
        int position = -1;
        for (int i = 0; i < unblocked.getAdapter().getCount(); ++i) {
            if (((ApplicationManager.AppInfo) unblocked.getAdapter().getItem(i)).getUid() == UID) position = i;
        }
        assertTrue(position >= 0);
        // ListView children cover only the visible rows, so the adapter position is offset by the
        // first visible position. For example, position 1 with first visible 0 is child 1.
        unblocked.getChildAt(position - unblocked.getFirstVisiblePosition()).performClick();
        ShadowLooper.idleMainLooper();

        // A tap in the mobile fragment blocks UID for isBlocked(true) only; the other network
        // stays open.
        assertTrue(app().isBlocked(true));
        assertFalse(app().isBlocked(false));
        ListView blocked = (ListView) activity.findViewById(R.id.v2_blocked_apps);
        // The rows are counted rather than just looked up, so an app listed twice in the blocked
        // list would also fail the test.
        int found = 0;
        for (int i = 0; i < blocked.getAdapter().getCount(); ++i) {
            if (((ApplicationManager.AppInfo) blocked.getAdapter().getItem(i)).getUid() == UID) found++;
        }
        assertEquals(1, found);
    }

    @Test
    public void appUsageListIsSortedByUsageAndTheSortMenuReorders() {
        // UID gets rx 100 and tx 100; UID2 gets rx 3000 and tx 2000.
        use(UID, 100, 100);
        use(UID2, 3000, 2000);
        // The extra picks the fragment. The data mode and the span travel in the same intent.
        Intent intent = new Intent(context, AppsUsageActivity.class).putExtra("AppsUsageActivity.FRAGMENT", "AppUsageFragment");
        TimelineDataMode.Mobile.writeToIntent(intent);
        TimeSpan.today().writeToIntent(intent);
        AppsUsageActivity activity = Robolectric.buildActivity(AppsUsageActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(UID2, ((WebUsageMonitors.CounterRecord) list.getAdapter().getItem(0)).getUid());
        // UID2 is reported at 3000 used bytes, which is its rx amount rather than rx + tx = 5000.
        // Since 3000 is more than UID's 100, UID2 comes first.
        assertEquals(3000, ((WebUsageMonitors.CounterRecord) list.getAdapter().getItem(0)).getUsedBytes());

        AppUsageFragment fragment = (AppUsageFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // The lexicographic sort is expected to put alpha (UID) before zeta (UID2), the reverse of
        // the usage order.
        fragment.onSmartItemSelected(R.id.v2_sort_lexicographically);
        ShadowLooper.idleMainLooper();
        assertEquals(UID, ((WebUsageMonitors.CounterRecord) list.getAdapter().getItem(0)).getUid());
        assertEquals(UID2, ((WebUsageMonitors.CounterRecord) list.getAdapter().getItem(1)).getUid());
    }

    @Test
    public void foregroundSortShowsNoBackgroundUseForAnAppUsedOnlyInTheForeground() {
        // The first record gives UID 3000 / 2000 bytes through the shared helper.
        use(UID, 3000, 2000);
        // The same app in the foreground with the screen off.
        WebUsageTestSupport.add(WebUsageTestSupport.todayAt(2000),
                WebUsageTestSupport.record(UID, CarrierTypes.CarrierType.CARRIER_CELLULAR, true, 0, 1000, 0));
        Intent intent = new Intent(context, AppsUsageActivity.class).putExtra("AppsUsageActivity.FRAGMENT", "AppUsageFragment");
        TimelineDataMode.Mobile.writeToIntent(intent);
        TimeSpan.today().writeToIntent(intent);
        AppsUsageActivity activity = Robolectric.buildActivity(AppsUsageActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        AppUsageFragment fragment = (AppUsageFragment) activity.getSupportFragmentManager().getFragments().get(0);
        fragment.onSmartItemSelected(R.id.v2_sort_foreground_usage);
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Both records belong to UID, so the foreground view shows a single row.
        assertEquals(1, list.getAdapter().getCount());
        // Passing null as the convertView makes the adapter build the row from scratch, as it
        // would when the row is first shown.
        View row = list.getAdapter().getView(0, null, list);
        // In foreground sort, a hidden right-hand text means the row shows no background figure
        // for this app.
        assertEquals(View.GONE, row.findViewById(R.id.v2_card_apps_usage_item_right_text).getVisibility());
    }

    @Test
    public void monthlyTabListsARowPerAppUsedThisMonth() {
        use(UID, 100, 100);
        // The other app was used on another day of this month (the 2nd when today is the 1st).
        long monthStart = TimeSpan.getCurrentMonthStart();
        // Keeps UID2's record in this month but off today. If today is the 1st, the record goes to
        // the 2nd plus 1000 ms; otherwise it goes to the month start plus 1000 ms.
        WebUsageTestSupport.add((TimeSpan.isToday(monthStart) ? TimeSpan.addDays(monthStart, 1) : monthStart) + 1000,
                WebUsageTestSupport.record(UID2, CarrierTypes.CarrierType.CARRIER_CELLULAR, true, 3, 3000, 2000));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        AppsUsageCardList rows = monthlyRows(activity);
        assertTrue(rows != null);
        // One row per app: UID from today and UID2 from the other day.
        assertEquals(2, ((android.support.v7.widget.RecyclerView.Adapter) rows.getArrayAdapter()).getItemCount());
    }

    @Test
    public void monthlyTabShowsTheSystemAppsRowWhileSavingsRun() throws Exception {
        // VPN and saver state from an earlier test must not carry in. Setting "not disconnected by
        // the user" and a null prepare result means the user has consented and savings are meant
        // to run.
        Singletons.reset(VpnStateManager.class, DataSaverState.class);
        VpnSettings.setDisconnectedByUser(context, false);
        ShadowVpnService.setPrepareResult(null);
        use(UID, 3000, 2000);
        // A system uid, shown in the system apps row; nothing of it was saved.
        use(1000, 3000, 2000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        AppsUsageCardList rows = monthlyRows(activity);
        // The card list is measured and laid out at 1080 x 1920 so all of its rows exist as
        // children.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        // Header, the app, the system apps row and footer.
        assertEquals(4, rows.getChildCount());
        // The third child, at index 2, is the system apps row, labelled with the "others" app name
        // string.
        assertEquals(context.getString(R.string.v2_label_app_name_others),
                ((TextView) rows.getChildAt(2).findViewById(R.id.v2_card_apps_usage_item_name)).getText().toString());
    }

    /**
     * Returns the usage list from a MonthlyUsageFragment that has a view. If more than one
     * matches, the last one wins; if none does, it returns null, which the callers assert against.
     */
    private static AppsUsageCardList monthlyRows(MainActivity activity) {
        AppsUsageCardList rows = null;
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MonthlyUsageFragment && f.getView() != null)
                rows = (AppsUsageCardList) f.getView().findViewById(R.id.v2_card_apps_usage_list);
        }
        return rows;
    }

    @Test
    public void allTimeCardShowsSavingsWhileSavingsRun() throws Exception {
        Singletons.reset(VpnStateManager.class, DataSaverState.class);
        // The first-run introduction is marked as already shown, so the main screen opens straight
        // on its usage cards.
        BoostSettings.getInstance(context).setBooleanSetting(BoostSettings.BooleanSetting.FIRST_RUN_EXPERIENCE_SHOWN, true);
        VpnSettings.setDisconnectedByUser(context, false);
        // Consent given and the VPN service up: savings run.
        ShadowVpnService.setPrepareResult(null);
        // Calls the service connection's onConnected directly, standing in for the VPN service
        // binding.
        VpnStateManager.getInstance(context).getServiceConnection().onConnected();
        use(UID, 3000, 2000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        View card = null;
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AllTimeFragment && f.getView() != null)
                card = f.getView().findViewById(R.id.v2_card_summary);
        }
        assertTrue(card != null);
        // While savings run, the summary card's end legend reads "savings".
        assertEquals(context.getString(R.string.v2_savings_lower_case),
                ((TextView) card.findViewById(R.id.v2_card_summary_end_usage_legend_text_view)).getText().toString());
    }
}
