/*
 * Checks, under Robolectric, that blocking an app through ApplicationManager is kept across a
 * fresh manager instance, and that the blocked package set is what a VPN-side listener reads when
 * it is notified. setUp installs two apps, rebuilds the manager singleton and registers a listener
 * on VpnServiceManager that records getBlockedPackages(true) on each event. tearDown clears that
 * listener. The tests change block state through AppInfo setters and run the main looper so queued
 * notifications arrive. They use Singletons.reset to stand for an app restart, which can only see
 * state that was written to storage.
 */
package com.opera.max.web;

import com.opera.max.interop.service.VpnServiceManager;
import com.opera.max.interop.state.ServiceEvents;
import com.opera.max.util.Singletons;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.opera.max.web.WebUsageTestSupport.APP_A;
import static com.opera.max.web.WebUsageTestSupport.APP_B;
import static com.opera.max.web.WebUsageTestSupport.context;
import static com.opera.max.web.WebUsageTestSupport.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J7's data side: the block set persists and reaches the VPN side. */
@RunWith(RobolectricTestRunner.class)
public class BlockedAppsTest {
    /**
     * One entry per listener event, in order, each holding the blocked package set read at that
     * moment; the tests count entries to see how many notifications arrived.
     */
    private final List<Set> sentToVpn = new ArrayList<Set>();
    private ApplicationManager manager;

    @Before
    public void setUp() throws Exception {
        installApp("com.example.alpha", APP_A);
        installApp("com.example.beta", APP_B);
        // Reset before getInstance, so the manager is built after both apps are installed rather
        // than left over from an earlier test.
        Singletons.reset(ApplicationManager.class);
        manager = ApplicationManager.getInstance(context());
        // Stands where a running VPN session registers: it reads the blocked set when told.
        VpnServiceManager.setListener(new ServiceEvents.Listener() {
            @Override
            public void onEvent() {
                sentToVpn.add(manager.getBlockedPackages(true).packages);
            }

            @Override
            public void dumpDiagnostics(String path) {
            }
        });
    }

    @After
    public void tearDown() {
        VpnServiceManager.setListener(null);
    }

    @Test
    public void blockedAppPersistsAndReachesVpn() throws Exception {
        // The second argument picks which of two block lists is changed; the asserts below show
        // that passing true leaves the list queried with false untouched.
        manager.getAppInfo(APP_A).setBlocked(true, true);
        // Runs the work queued on the main looper, so the VPN listener's event is delivered before
        // the counts are checked.
        ShadowLooper.idleMainLooper();

        assertTrue(manager.getAppInfo(APP_A).isBlocked(true));
        assertFalse(manager.getAppInfo(APP_A).isBlocked(false));
        assertFalse(manager.getAppInfo(APP_B).isBlocked(true));
        // One change gives exactly one event; a second entry would mean the VPN side was told
        // twice.
        assertEquals(1, sentToVpn.size());
        assertTrue(sentToVpn.get(0).contains("com.example.alpha"));
        assertFalse(sentToVpn.get(0).contains("com.example.beta"));
        assertTrue(manager.getBlockedPackages(false).packages.isEmpty());

        // A new start of the app reads the block set back.
        Singletons.reset(ApplicationManager.class);
        ApplicationManager restarted = ApplicationManager.getInstance(context());
        assertTrue(restarted.getAppInfo(APP_A).isBlocked(true));
        assertTrue(restarted.getBlockedPackages(true).packages.contains("com.example.alpha"));

        // Unblocking goes through the same storage: a further fresh instance must no longer see
        // APP_A blocked.
        restarted.getAppInfo(APP_A).setBlocked(false, true);
        Singletons.reset(ApplicationManager.class);
        assertFalse(ApplicationManager.getInstance(context()).getAppInfo(APP_A).isBlocked(true));
    }

    @Test
    public void observersAndStateKeyFollowBlocking() {
        // Single-element array, so the anonymous observer can raise a count that the test method
        // reads.
        final int[] changes = {0};
        ManagerObserver observer = new ManagerObserver(context()) {
            @Override
            public void onManagerChanged(ApplicationManager m) {
                changes[0]++;
            }
        };
        observer.startListening();
        // Taken before the change; it must differ afterwards, so anything keyed on it sees that a
        // block change happened.
        String key = manager.getStateKey();

        manager.getAppInfo(APP_B).setBackgroundBlocked(true, false);
        ShadowLooper.idleMainLooper();

        // Only requires at least one notification, not an exact number.
        assertTrue(changes[0] > 0);
        assertTrue(manager.getAppInfo(APP_B).isBackgroundBlocked(false));
        assertFalse(key.equals(manager.getStateKey()));
        observer.stopListening();
    }

    @Test
    public void backgroundBlockOfSeveralAppsPersists() throws Exception {
        // APP_B is already background-blocked before the bulk call, so the set passed next mixes
        // an already-blocked app with a newly blocked one; the check after the restart covers
        // APP_A, which only the bulk call changed.
        manager.getAppInfo(APP_B).setBackgroundBlocked(true, false);
        manager.setAppsBackgroundBlocked(new HashSet<Integer>(Arrays.asList(APP_A, APP_B)), true, false);

        Singletons.reset(ApplicationManager.class);
        assertTrue(ApplicationManager.getInstance(context()).getAppInfo(APP_A).isBackgroundBlocked(false));
    }
}
