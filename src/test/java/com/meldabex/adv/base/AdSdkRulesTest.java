/*
 * Checks rules of the ad SDK against a test server under Robolectric: per-type caps, one report
 * per ad and action, caps set by server configuration, the init listener, and the age limit of
 * cached real-time ads. Each test triggers a request, waits for the AdvEvents the bus delivers
 * into events, and reads them by index in delivery order.
 */
package com.meldabex.adv.base;

import android.content.Context;

import com.meldabex.adv.core.entity.RealTimeAd;
import com.meldabex.adv.core.realtime.RealTimeRequest;
import com.meldabex.adv.core.request.AdRequest;
import com.meldabex.adv.data.AdvDataBuilder;
import com.meldabex.adv.data.AdvLoader;
import com.meldabex.adv.help.AdvDataHelper;
import com.meldabex.adv.help.AdvReportHelper;
import com.meldabex.adv.help.AdvType;
import com.meldabex.adv.help.entity.AdvData;
import com.meldabex.adv.help.eventbus.AdvEvent;
import com.meldabex.adv.help.init.MagicSdk;
import com.meldabex.adv.nativeloader.RealTimeCache;
import com.opera.max.ads.AdServer;
import com.opera.max.ads.AdTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the ad SDK: the per-mid caps of AdvType, one report per ad and action, and the
 * 45-minute life of cached network ads.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSdkRulesTest {
    private final List<AdvEvent> events = new ArrayList<>();
    private AdServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = AdTestSupport.server();
        context = AdTestSupport.pointSdkAtServer();
        // Registration lets the bus deliver AdvEvents to onEventMainThread; tearDown unregisters,
        // or the bus would keep this test instance and feed it the next test's events.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(AdvEvent event) {
        events.add(event);
    }

    /**
     * Builds an ad list answer with one space per title, pid counting from 1, sid 2, and the title
     * used as adid too: ("a", "b") gives spaces {pid 1, adid a} and {pid 2, adid b}.
     */
    private static String straightOffList(String... titles) {
        StringBuilder sb = new StringBuilder("{\"max_age\":0,\"spaces\":[");
        for (int i = 0; i < titles.length; i++) {
            sb.append(i > 0 ? "," : "").append("{\"pid\":").append(i + 1).append(",\"sid\":2,\"ad\":{\"adid\":\"")
                    .append(titles[i]).append("\",\"title\":\"").append(titles[i]).append("\"}}");
        }
        return sb.append("]}").toString();
    }

    @Test
    public void capsStopAdsAtTheDailyShowAndRequestLimits() throws Exception {
        final AdvType type = MagicSdk.getInstance().getAdvType(901);
        // Caps of 2 are set in code, so the test does not depend on the type's defaults.
        type.setMaxShow(2);
        type.setMaxRequest(2);
        server.answer("adv/list?mid=901", straightOffList("cap1", "cap2", "cap3"));

        AdvDataHelper.getInstance().beginRequestAdvGroup(type);
        AdTestSupport.waitFor(() -> events.size() == 1);
        List<AdvData> ads = new ArrayList<>();
        AdvDataBuilder.buildAdvData(type, ads, events.get(0).advSpaces);
        assertEquals(3, ads.size());

        // Two shows reach maxShow: the spaces are no longer filled.
        AdvReportHelper.reportAdvShow(context, ads.get(0));
        // The next event is read at once, so checkAdvSource has to post it before returning.
        AdvDataHelper.getInstance().checkAdvSource(type);
        assertEquals(3, events.get(1).advSpaces.size());
        AdvReportHelper.reportAdvShow(context, ads.get(1));
        // Shows count per type, not per ad: ad 0 and ad 1 once each make 2, which equals maxShow.
        AdvDataHelper.getInstance().checkAdvSource(type);
        assertEquals(0, events.get(2).advSpaces.size());

        // The second request is the last of the day; the third asks the server nothing.
        AdvDataHelper.getInstance().beginRequestAdvGroup(type);
        AdTestSupport.waitFor(() -> events.size() == 4);
        assertEquals(2, server.count("adv/list?mid=901"));
        AdvDataHelper.getInstance().beginRequestAdvGroup(type);
        // With maxRequest spent, the event comes back at once, with no wait, and carries no
        // spaces.
        assertEquals(5, events.size());
        assertEquals(0, events.get(4).advSpaces.size());
        assertEquals(2, server.count("adv/list?mid=901"));
    }

    @Test
    public void initializeOnARunningSdkStillTellsItsListener() {
        List<MagicSdk> heard = new ArrayList<>();
        // Asserted right after the call, so the listener must be called synchronously, and exactly
        // once.
        MagicSdk.getInstance().sdkInitialize(context, heard::add);
        assertEquals(1, heard.size());
    }

    @Test
    public void serverConfigurationSetsTheCaps() throws Exception {
        final AdvType type = MagicSdk.getInstance().getAdvType(904);
        assertEquals(20, type.getMaxShow());
        server.answer("adv/config", "{\"max_age\":0,\"types\":[{\"mid\":904,\"support\":\"2\",\"max_show\":1,\"max_click\":1,\"max_request\":3}]}");
        AdvLoader.loadConfig(context);
        // loadConfig works in the background, so the test polls until max_show 1 is applied;
        // support "2" allows ad source 2 and not 1.
        AdTestSupport.waitFor(() -> type.getMaxShow() == 1);
        assertEquals(1, type.getMaxClick());
        assertEquals(3, type.getMaxRequest());
        assertTrue(type.isAdvSupport(2));
        assertFalse(type.isAdvSupport(1));
    }

    @Test
    public void reportHelperReportsEachAdOnce() throws Exception {
        AdvType type = MagicSdk.getInstance().getAdvType(902);
        server.answer("adv/list?mid=902", straightOffList("once1", "once2"));
        AdvDataHelper.getInstance().beginRequestAdvGroup(type);
        AdTestSupport.waitFor(() -> events.size() == 1);
        ArrayList<AdvData> ads = new ArrayList<>();
        AdvDataBuilder.buildAdvData(type, ads, events.get(0).advSpaces);

        // Shows: the list twice, then ad 0 alone, three calls for once1 and two for once2; clicks:
        // ad 1 alone, then the list. The asserts still expect one report per ad for each of the
        // two report kinds, 2 and 3.
        AdvReportHelper.reportAdvShow(context, ads);
        AdvReportHelper.reportAdvShow(context, ads);
        AdvReportHelper.reportAdvShow(context, ads.get(0));
        AdvReportHelper.reportAdvClick(context, ads.get(1));
        AdvReportHelper.reportAdvClick(context, ads);

        assertEquals(1, AdTestSupport.reports(2, "once1"));
        assertEquals(1, AdTestSupport.reports(2, "once2"));
        assertEquals(1, AdTestSupport.reports(3, "once1"));
        assertEquals(1, AdTestSupport.reports(3, "once2"));
    }

    @Test
    public void cachedRealTimeAdIsRequestedAgainOnlyAfter45Minutes() throws Exception {
        AdvType type = MagicSdk.getInstance().getAdvType(903);
        server.answer("rt/bid903", "{\"id\":\"rt1\",\"title\":\"Delta\"}");
        AdRequest request = new AdRequest();
        request.setPlacementId("rt903");
        request.realTimeRequest = new RealTimeRequest();
        request.realTimeRequest.method = "get";
        request.realTimeRequest.url = server.url() + "rt/bid903";
        request.realTimeRequest.timeout = 5000;
        final RealTimeCache cache = RealTimeCache.getInstance();

        // The request carries its own bid URL, so the cache fetches from the test server under
        // placement rt903.
        cache.load(type, request, 1);
        AdTestSupport.waitFor(() -> cache.advCache.get("rt903") != null);
        RealTimeAd ad = (RealTimeAd) cache.advCache.get("rt903");
        assertEquals("Delta", ad.title);
        assertEquals(1, server.count("rt/bid903"));

        // 44 minutes old: still served from the cache.
        ad.responseTime = System.currentTimeMillis() - 44 * 60 * 1000L;
        // 44 minutes is 2,640,000 ms, under the 2,700,000 ms of 45 minutes, so this load must not
        // reach the server.
        cache.load(type, request, 1);
        // No event signals a cache hit, so a short sleep gives any stray request time to reach the
        // server before it is counted.
        Thread.sleep(200);
        assertEquals(1, server.count("rt/bid903"));
        assertNotNull(cache.advCache.get("rt903"));

        // 46 minutes old: dropped and requested again.
        ad.responseTime = System.currentTimeMillis() - 46 * 60 * 1000L;
        cache.load(type, request, 1);
        // The stale ad is dropped synchronously, before the new request has answered.
        assertNull(cache.advCache.get("rt903"));
        AdTestSupport.waitFor(() -> cache.advCache.get("rt903") != null);
        assertEquals(2, server.count("rt/bid903"));
    }
}
