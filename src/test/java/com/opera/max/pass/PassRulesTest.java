/*
 * Robolectric tests of Pass parsing and state. parse serializes a JSONObject and feeds it to the
 * Pass constructor through an Android JsonReader, with en, US and a null last argument. Times in
 * the JSON are seconds, while now, taken in setUp from a fresh ServerTimeManager, is milliseconds,
 * so the tests divide it by 1000. One test moves activation_time to walk a pass through its
 * states. The other feeds malformed JSON and expects each case to throw a PassException with a
 * message.
 */
package com.opera.max.pass;

import android.util.JsonReader;

import com.opera.max.util.Singletons;
import com.opera.max.web.ServerTimeManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The pass rules the store rests on: what a valid pass is, and its state over time. */
@RunWith(RobolectricTestRunner.class)
public class PassRulesTest {
    private long now;

    @Before
    public void setUp() throws Exception {
        Singletons.reset(ServerTimeManager.class);
        // The reset comes first so a ServerTimeManager left over from an earlier test is not
        // reused.
        now = ServerTimeManager.getInstance().getServerTime();
    }

    private static Pass parse(JSONObject json) throws Exception {
        return new Pass(new JsonReader(new StringReader(json.toString())), "en", "US", null);
    }

    /**
     * Builds a free pass with id p; an activation_time of 0 stands for a pass never activated, as
     * the first assertion expects.
     */
    private static JSONObject pass(long durationSeconds, long activationTimeSeconds) throws Exception {
        return new JSONObject().put("id", "p").put("type", "free").put("name", "Pass")
                .put("duration", durationSeconds).put("activation_time", activationTimeSeconds);
    }

    @Test
    public void stateFollowsActivationAndDuration() throws Exception {
        long nowSeconds = now / 1000;
        assertEquals(Pass.PassState.PASS_INACTIVE, parse(pass(3600, 0)).getState());

        Pass running = parse(pass(3600, nowSeconds - 60));
        assertEquals(Pass.PassState.PASS_ACTIVE, running.getState());
        // Started 60 s ago with 3600 s to run leaves 3540 s, and the lower bound allows up to 10 s
        // between reading now and this check.
        assertTrue(running.getTimeLeft() > 3530 * 1000L && running.getTimeLeft() <= 3540 * 1000L);

        Pass ending = parse(pass(3600, nowSeconds - 3590));
        // With 10 s left the pass counts as expiring soon, and that state still reports active.
        assertEquals(Pass.PassState.PASS_EXPIRING_SOON, ending.getState());
        assertTrue(ending.getState().isActive());

        Pass over = parse(pass(3600, nowSeconds - 7200));
        assertEquals(Pass.PassState.PASS_EXPIRED, over.getState());
        assertEquals(0, over.getTimeLeft());
        // The end time is activation plus duration, so (now - 7200 + 3600) s, that is now - 3600
        // s, given in milliseconds.
        assertEquals((nowSeconds - 3600) * 1000L, over.getEndTime());

        Pass unlimited = parse(pass(0, nowSeconds - 999999));
        // A duration of 0 never ends, so the pass is still active after 999999 s.
        assertEquals(Pass.PassState.PASS_ACTIVE, unlimited.getState());

        Pass capped = parse(pass(3600, nowSeconds - 60).put("expired", "data_cap"));
        // An expired value of data_cap ends the pass even though 3540 s of time remain.
        assertEquals(Pass.PassState.PASS_EXPIRED, capped.getState());
        assertTrue(capped.isDataCapExpired());
    }

    @Test
    public void invalidPassesAreRefused() throws Exception {
        // Each string breaks one rule: no id, premium with no price, app-install activation with
        // no apps list, an unknown status, and a negative duration.
        String[] bad = {
                "{\"type\":\"free\",\"name\":\"No id\"}",
                "{\"id\":\"p\",\"type\":\"premium\",\"name\":\"No price\"}",
                "{\"id\":\"p\",\"type\":\"free\",\"name\":\"App\",\"activation_type\":\"app-install\"}",
                "{\"id\":\"p\",\"type\":\"free\",\"name\":\"Odd\",\"status\":\"sold-out\"}",
                "{\"id\":\"p\",\"type\":\"free\",\"name\":\"Neg\",\"duration\":-5}",
        };
        for (String json : bad) {
            try {
                new Pass(new JsonReader(new StringReader(json)), "en", "US", null);
                fail("accepted " + json);
            } catch (Pass.PassException expected) {
                // The thrown exception must carry a non-empty message.
                assertFalse(expected.getMessage().isEmpty());
            }
        }
        // The valid app-install form lists the packages whose install activates the pass.
        Pass install = parse(new JSONObject().put("id", "i").put("type", "free").put("name", "Install")
                .put("activation_type", "app-install").put("apps", new org.json.JSONArray().put("com.example.game")));
        assertTrue(install.activation.type.isAppInstall());
        // handleEvent returns true only for an install of a listed package; another package or a
        // user confirmation returns false.
        assertTrue(install.handleEvent(PassEvent.PassEventInfo.appInstalled("com.example.game")));
        assertFalse(install.handleEvent(PassEvent.PassEventInfo.appInstalled("com.example.other")));
        assertFalse(install.handleEvent(PassEvent.PassEventInfo.userConfirmed()));
    }
}
