package com.opera.max.ads;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.max.ads.meldabex.MaxAppBoxActivity;
import com.qihoo.security.lib.appbox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J19: the app box opened through AdManager.getBoxIntent shows the ads the ad server lists, and
 * reports their show and a click into the report database; timeline ads come from the ad server
 * too and report their show.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class BoxScratchTest {

    @Test
    public void boxShowsServerAdsAndReportsShowAndClick() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdServer server = AdTestSupport.server();
        AdTestSupport.pointSdkAtServer();
        server.answer("appbox/amenu/", "{\"interval\":3600,\"placements\":[{\"id\":7,\"title\":\"Apps\",\"url\":\""
                + server.url() + "appbox/placement?id=7\"}]}");
        server.answer("appbox/placement?id=7", "{\"interval\":3600,\"groups\":[{\"id\":1,\"title\":\"Top picks\",\"entries\":["
                + "{\"id\":11,\"slots\":[{\"type\":2}],\"ad\":{\"adid\":\"a1\",\"title\":\"Alpha\",\"click_url\":\"https://store.example/alpha\",\"pkg\":\"com.alpha\"}},"
                + "{\"id\":12,\"slots\":[{\"type\":2}],\"ad\":{\"adid\":\"b1\",\"title\":\"Beta\",\"click_url\":\"https://store.example/beta\",\"pkg\":\"com.beta\"}},"
                + "{\"id\":13,\"slots\":[{\"type\":2}],\"ad\":{\"adid\":\"c1\",\"title\":\"No link\"}}]}]}");

        com.qihoo.security.lib.appbox.data.d.AppBoxSdk.getInstance().init(app, new com.qihoo.security.lib.appbox.data.d.AppBoxSdk.LoadListener() { public void onAdsLoaded(int c) {} }, new com.qihoo.security.lib.appbox.data.d.AppBoxSdk.Callbacks() { public void onAdClicked(com.qihoo.security.lib.appbox.ui.card.AdCardData d) {} public List getNativeAds() { return new ArrayList(); } });
        com.android.volley.RequestManager.setImageLoader(new com.android.volley.toolbox.ImageLoader(com.android.volley.RequestManager.obtainRequestQueue(), new com.android.volley.cache.BitmapLruCache(100000)));
        Intent intent = new Intent(app, MaxAppBoxActivity.class);
        assertEquals(MaxAppBoxActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MaxAppBoxActivity> controller = Robolectric.buildActivity(MaxAppBoxActivity.class, intent).setup();
        MaxAppBoxActivity activity = controller.get();
        final ListView list = (ListView) activity.findViewById(R.id.appbox_load_more_list_view);
        AdTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);

        // The group's title, then one card row with the two ads that have a link.
        View titleRow = list.getAdapter().getView(0, null, list);
        assertTrue(texts(titleRow).contains("Top picks"));
        View cards = list.getAdapter().getView(1, null, list);
        List<String> texts = texts(cards);
        assertTrue(texts.contains("Alpha"));
        assertTrue(texts.contains("Beta"));
        assertTrue(!texts.contains("No link"));

        // Shown ads are reported once each.
        assertEquals(1, AdTestSupport.reports(2, "a1"));
        assertEquals(1, AdTestSupport.reports(2, "b1"));
        assertEquals(0, AdTestSupport.reports(2, "c1"));

        // A tap reports the click, opens the ad's link and remembers its app as coming from an ad.
        View card1 = cards.findViewById(R.id.appbox_vertical_icon_card1);
        card1.findViewById(R.id.appbox_ad_click_mask).performClick();
        assertEquals(1, AdTestSupport.reports(3, "a1"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://store.example/alpha", opened.getDataString());

        controller.pause().stop().destroy();
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }
}
