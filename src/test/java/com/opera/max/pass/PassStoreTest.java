/*
 * Robolectric tests of PassManager against a local MaxApiServer that serves the passes channel.
 * putStore publishes a JSON catalogue with an operator name and the given passes.
 * PassManager.getInstance then fetches it on its own, and the tests wait until the pass map
 * reaches the expected size. setUp resets five singletons and starts a fresh server, and tearDown
 * stops it. The tests cover store ordering, activation, and a restart that must read the saved
 * catalogue. They also cover a popup that starts once a remote logo is cached, and a timer-driven
 * expiry that posts a notification a refresh removes.
 */
package com.opera.max.pass;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.opera.max.AppConfig;
import com.opera.max.server.MaxApiServer;
import com.opera.max.ui.v2.pass.TicketPopupActivity;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8: the pass catalogue from the Max server, activation, and expiry with its notice. */
@RunWith(RobolectricTestRunner.class)
public class PassStoreTest {
    private MaxApiServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Every manager these tests touch is reset, so no catalogue, logo cache or timer from an
        // earlier test is reused.
        Singletons.reset(PassManager.class, LogoCache.class, ServerTimeManager.class, ApplicationManager.class,
                PassExpirationNotificationControl.class);
        server = new MaxApiServer("max-1");
        AppConfig.MAX_SERVER = server.getAddress();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * activation_time is left out when activationTime is 0 or less, so such a pass parses as not
     * yet activated.
     */
    private static JSONObject pass(String id, String name, long durationSeconds, long activationTime) throws Exception {
        JSONObject pass = new JSONObject().put("id", id).put("type", "free").put("name", name).put("duration", durationSeconds);
        if (activationTime > 0) {
            pass.put("activation_time", activationTime);
        }
        return pass;
    }

    private void putStore(JSONObject... passes) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject pass : passes) {
            list.put(pass);
        }
        server.putChannel(MaxApiServer.PASSES_CHANNEL,
                new JSONObject().put("operator_name", "Telco").put("passes", list).toString());
    }

    @Test
    public void catalogueIsFetchedAndAPassActivates() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Two unused passes, plus one activated an hour ago with only 600 s to run, which is
        // therefore expired.
        putStore(pass("day", "Day pass", 86400, 0), pass("hour", "Hour pass", 3600, 0),
                pass("old", "Old pass", 600, now - 3600));
        final PassManager manager = PassManager.getInstance(context);
        // The wait is for all three passes, the expired one included.
        Await.until(() -> manager.getPassStore().getPassMap().size() == 3);

        List<Pass> store = PassQueries.getStorePasses(manager);
        // The expired pass is not offered in the store, and of the two left, hour comes before
        // day.
        assertEquals(2, store.size());
        assertEquals("hour", store.get(0).id);
        assertEquals("day", store.get(1).id);
        // Ordered by end time, the expired pass comes first.
        assertEquals("old", PassQueries.getPassesByEndTime(manager).get(0).id);
        assertEquals(Pass.PassState.PASS_EXPIRED, manager.getPassState("old"));
        assertEquals("Telco", manager.getSettings().getOperatorName());
        assertTrue(manager.getState().isValid());

        final List<PassActivator.ActivationResult> results = new ArrayList<>();
        // Activation goes through the server: the callback gets one result and a POST
        // /pass/activate is recorded.
        manager.activate(store.get(0), (pass, result) -> results.add(result));
        Await.until(() -> manager.getPassState("hour") == Pass.PassState.PASS_ACTIVE);
        assertTrue(results.get(0).getStatus().isSuccess());
        assertTrue(server.getRequests().contains("POST /pass/activate"));
        Pass active = manager.getPassStore().getPassMap().get("hour");
        // Just activated with 3600 s to run; the lower bound allows 100 s for the round trip.
        assertTrue(active.getTimeLeft() > 3500 * 1000L && active.getTimeLeft() <= 3600 * 1000L);
        assertEquals(1, PassQueries.countPasses(manager));
        // The store list dropped from two passes to one, so the activated pass is no longer
        // offered.
        assertEquals(1, PassQueries.getStorePasses(manager).size());

        // The store survives a restart without the server.
        server.stop();
        Singletons.reset(PassManager.class);
        PassManager restarted = PassManager.getInstance(context);
        assertEquals(Pass.PassState.PASS_ACTIVE, restarted.getPassState("hour"));
        assertEquals(3, restarted.getPassStore().getAllPasses().size());
    }

    @Test
    public void newPassWithRemoteLogoPopsUpOnceTheLogoArrives() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG gives the logo cache a real image to store.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.putFile("/logos/logo.png", png.toByteArray(), "image/png");
        putStore(pass("logo", "Logo pass", 86400, 0).put("icon", server.getAddress() + "/logos/logo.png"));
        final PassManager manager = PassManager.getInstance(context);
        Await.until(() -> manager.getPassStore().getPassMap().size() == 1);

        final Pass pass = manager.getPassStore().getPassMap().get("logo");
        // The icon URL points at the file put on the server above, and the popup is checked only
        // after its drawable is cached.
        Await.until(() -> LogoCache.getInstance(context).getDrawable(pass.getIcon().getUrl()) != null);
        // getNextStartedActivity returns null when nothing was started, hence the assertNotNull.
        Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no popup", popup);
        assertEquals(TicketPopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("logo", popup.getStringExtra("pass_id"));
    }

    @Test
    public void runningPassExpiresOnTheTimerAndIsAnnounced() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Activated 58 s before with 60 s to run, so about 2 s remain when the manager loads it.
        putStore(pass("short", "Short pass", 60, now - 58));
        final PassManager manager = PassManager.getInstance(context);
        Await.until(() -> manager.getPassStore().getPassMap().size() == 1);
        assertTrue(manager.getPassState("short").isActive());
        final List<Pass.PassState> ticks = new ArrayList<>();
        // Records the pass state each time the manager notifies its listeners.
        manager.addListener(() -> ticks.add(manager.getPassState("short")));

        // A real sleep lets wall-clock time pass the pass's end; running the main looper a minute
        // ahead then fires whatever timer the manager posted.
        Thread.sleep(3000);
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertEquals(Pass.PassState.PASS_EXPIRED, manager.getPassState("short"));
        assertEquals(Pass.PassState.PASS_EXPIRED, ticks.get(ticks.size() - 1));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Expiry must post exactly one notification.
        assertEquals(1, shadowOf(nm).size());
        assertNotNull(shadowOf(nm).getAllNotifications().get(0));

        // Looking at "My passes" takes the notice down.
        PassExpirationNotificationControl.getInstance(context).refresh();
        // After the refresh, no notification remains.
        assertEquals(0, shadowOf(nm).size());
    }
}
