/*
 * Robolectric tests for the pass screens, run against a local MaxApiServer. setUp resets the
 * pass-related singletons and points AppConfig.MAX_SERVER at the server, and tearDown stops it.
 * PassManager then fetches the catalogue that a test puts on the passes channel. Because that
 * fetch and the activation requests finish later, the tests poll with Await.until before they
 * assert. The tests cover the store list, activation from the detail screen, install-type passes,
 * the order of the "my passes" list and a confirmation for an unknown pass.
 */
package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.util.JsonReader;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.AppConfig;
import com.opera.max.R;
import com.opera.max.pass.LogoCache;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassExpirationNotificationControl;
import com.opera.max.pass.PassManager;
import com.opera.max.server.MaxApiServer;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.util.Await;
import com.opera.max.util.Singletons;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ServerTimeManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.StringReader;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J8: the pass store shows the catalogue of the server stand-in; a pass activated from its detail
 * screen shows in "my passes" with its countdown; an expired pass leaves once it has been seen.
 * Plus the order rules of the "my passes" list.
 */
@RunWith(RobolectricTestRunner.class)
public class PassScreensTest {
    /**
     * A new server is created for each test and stopped after it.
     */
    private MaxApiServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Singletons.reset(PassManager.class, LogoCache.class, ServerTimeManager.class, ApplicationManager.class,
                PassExpirationNotificationControl.class, BoostSettings.class);
        server = new MaxApiServer("max-1");
        // MAX_SERVER is a shared static, so it is set before any test calls
        // PassManager.getInstance and makes its first request.
        AppConfig.MAX_SERVER = server.getAddress();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds one pass as JSON, with the duration in seconds. activation_time, also in seconds
     * since the epoch, is added only when it is above zero; otherwise the pass has not been
     * activated.
     */
    private static JSONObject pass(String id, String name, long durationSeconds, long activationTime) throws Exception {
        JSONObject pass = new JSONObject().put("id", id).put("type", "free").put("name", name).put("duration", durationSeconds);
        if (activationTime > 0) {
            pass.put("activation_time", activationTime);
        }
        return pass;
    }

    @Test
    public void storeListsCatalogueAndActivatedPassCountsDownInMyPasses() throws Exception {
        // Seconds, the same unit as activation_time.
        long now = System.currentTimeMillis() / 1000;
        // Day pass has not been activated. Music pass lasts 7200 s and started 60 s ago, so it has
        // 7140 s left. Video pass lasts 3600 s and has 3540 s left. Old pass lasted 600 s and
        // started 3600 s ago, so it ended 3000 s ago.
        JSONArray list = new JSONArray().put(pass("day", "Day pass", 86400, 0))
                .put(pass("run1", "Music pass", 7200, now - 60)).put(pass("run2", "Video pass", 3600, now - 60))
                .put(pass("old", "Old pass", 600, now - 3600));
        server.putChannel(MaxApiServer.PASSES_CHANNEL, new JSONObject().put("operator_name", "Telco").put("passes", list).toString());
        final PassManager manager = PassManager.getInstance(context);
        // The fetch is asynchronous, so the test waits until all four passes are parsed.
        Await.until(() -> manager.getPassStore().getPassMap().size() == 4);

        // The store tab lists the pass that can still be got.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppPassStoreFragment store = new AppPassStoreFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, store).commitNow();
        ListView storeList = (ListView) store.getView().findViewById(R.id.v2_store);
        // Of the four passes only the one that has never been activated is listed.
        assertEquals(Arrays.asList("Day pass"), ticketNames(storeList));

        // Its detail screen activates it after the confirmation.
        Intent intent = new Intent(context, AppPassDetailActivity.class).putExtra("pass_id", "day");
        AppPassDetailActivity detail = Robolectric.buildActivity(AppPassDetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.v2_app_pass_detail_activate).performClick();
        // Running the looper lets the confirmation dialog be shown before it is looked up by tag.
        ShadowLooper.idleMainLooper();
        DialogFragment confirm = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("PassActivationConfirm");
        confirm.getDialog().findViewById(R.id.v2_dialog_button).performClick();
        // Activation goes through the server, so the test waits for the state and then checks that
        // the server received the POST.
        Await.until(() -> manager.getPassState("day").isActive());
        assertTrue(server.getRequests().contains("POST /pass/activate"));

        // My passes: the three running passes with their countdowns, and the expired one.
        MyPassesFragment mine = new MyPassesFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, mine).commitNow();
        mine.setShown(true);
        // The four entries are the newly activated day pass, the two running passes and the
        // expired one.
        Await.until(() -> mine.getPassListAdapter().getCount() == 4);
        PassListAdapter adapter = mine.getPassListAdapter();
        // run2 is first because it has the least time left (about 3540 s). old is last because it
        // has expired.
        assertEquals("run2", ((Pass) adapter.getItem(0)).id);
        assertEquals("old", ((Pass) adapter.getItem(3)).id);
        // storeList is used only as a parent ViewGroup for inflating the row.
        SavingsPassWidget row = (SavingsPassWidget) adapter.getView(0, null, storeList);
        String countDown = ((TextView) row.findViewById(R.id.v2_savings_pass_count_down)).getText().toString();
        // 3540 s is 59 min. The pattern accepts any 5x-minute value, with optional seconds, so
        // time spent during the test does not break the check.
        assertTrue(countDown, countDown.matches("5\\d min( \\d+ s)? left"));

        // After a visit of ten seconds the expired pass leaves the list.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        host.pause();
        host.resume();
        Await.until(() -> mine.getPassListAdapter().getCount() == 3);
        for (int i = 0; i < 3; i++) {
            assertTrue(((Pass) mine.getPassListAdapter().getItem(i)).getState().isActive());
        }
    }

    @Test
    public void installPassConfirmOpensTheInstallAndTheInstalledAppActivatesIt() throws Exception {
        // Both passes activate by installing an app. game carries its own install URL; chat has
        // only a package name.
        JSONArray list = new JSONArray()
                .put(pass("game", "Game pass", 86400, 0).put("activation_type", "app-install")
                        .put("apps", new JSONArray().put("com.example.game")).put("app_name", "Game")
                        .put("app_install_url", "https://example.com/get/game"))
                .put(pass("chat", "Chat pass", 86400, 0).put("activation_type", "app-install")
                        .put("apps", new JSONArray().put("com.example.chat")));
        server.putChannel(MaxApiServer.PASSES_CHANNEL, new JSONObject().put("passes", list).toString());
        final PassManager manager = PassManager.getInstance(context);
        Await.until(() -> manager.getPassStore().getPassMap().size() == 2);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        // The confirmation opens the install (the pass's URL, or the store for the package) and leaves no progress up.
        String[][] cases = {{"game", "https://example.com/get/game"}, {"chat", "id=com.example.chat"}};
        for (String[] c : cases) {
            Intent intent = new Intent(context, AppPassDetailActivity.class).putExtra("pass_id", c[0]);
            AppPassDetailActivity detail = Robolectric.buildActivity(AppPassDetailActivity.class, intent).setup().get();
            detail.findViewById(R.id.v2_app_pass_detail_activate).performClick();
            ShadowLooper.idleMainLooper();
            DialogFragment confirm = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("PassActivationConfirm");
            // Clears intents started so far, so only an intent caused by the confirmation click
            // can be found below.
            app.clearNextStartedActivities();
            confirm.getDialog().findViewById(R.id.v2_dialog_button).performClick();
            ShadowLooper.idleMainLooper();
            Intent opened = shadowOf(detail).getNextStartedActivity();
            assertNotNull("no install opened for " + c[0], opened);
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertTrue(opened.getDataString(), opened.getDataString().endsWith(c[1]));
            // No "PassActivation" fragment may remain after the install is opened.
            assertNull(detail.getSupportFragmentManager().findFragmentByTag("PassActivation"));
        }
        // Neither install-type pass sent an activation request to the server.
        assertFalse(server.getRequests().contains("POST /pass/activate"));

        // The app installed: the pass activates and says so.
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.example.game";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pi.packageName;
        pi.applicationInfo.uid = 10150;
        shadowOf(context.getPackageManager()).installPackage(pi);
        app.clearNextStartedActivities();
        // The package name is the scheme-specific part of the package: URI, matching the name of
        // the package just installed.
        context.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")));
        Await.until(() -> manager.getPassState("game").isActive());
        assertEquals(AppInstallSuccessActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void myPassesOrderRunningByTimeLeftThenUnlimitedThenExpired() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        List<Pass> passes = new ArrayList<Pass>();
        // Remaining times: expired ended 3000 s ago; unlimited has duration 0; long has 7140 s
        // left; short has 540 s left. They are added in a different order from the one expected,
        // so the adapter itself must sort them.
        passes.add(parse(pass("expired", "E", 600, now - 3600)));
        passes.add(parse(pass("unlimited", "U", 0, now - 60)));
        passes.add(parse(pass("long", "L", 7200, now - 60)));
        passes.add(parse(pass("short", "S", 600, now - 60)));
        PassListAdapter adapter = new PassListAdapter(context, passes);
        List<String> order = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            order.add(((Pass) adapter.getItem(i)).id);
        }
        assertEquals(Arrays.asList("short", "long", "unlimited", "expired"), order);
    }

    @Test
    public void activationConfirmForAPassNoLongerInTheStoreClosesQuietly() {
        // No catalogue is put on the server, so the id "gone" is not in the store, and the
        // confirmation removes itself once the looper runs.
        PassManager.getInstance(context);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PassActivationConfirmDialog.show(host, "gone");
        ShadowLooper.idleMainLooper();
        assertNull(host.getSupportFragmentManager().findFragmentByTag("PassActivationConfirm"));
    }

    private static Pass parse(JSONObject json) throws Exception {
        // Parses the JSON through the Pass constructor, with "en" and "US" as its two string
        // arguments and 0 as the last argument.
        return new Pass(new JsonReader(new StringReader(json.toString())), "en", "US", 0);
    }

    private static List<String> ticketNames(ListView list) {
        // The list is measured and laid out at 480 × 4000 before its adapter rows are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> names = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            // A row can hold a single ticket or a left and a right ticket. Only visible tickets
            // add their names, so one row can give zero, one or two names.
            for (int id : new int[] {R.id.app_pass_ticket, R.id.app_pass_ticket_left, R.id.app_pass_ticket_right}) {
                View ticket = row.findViewById(id);
                if (ticket != null && ticket.getVisibility() == View.VISIBLE) {
                    names.add(((TextView) ticket.findViewById(R.id.v2_pass_name)).getText().toString());
                }
            }
        }
        return names;
    }
}
