package com.opera.max.ads;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.meldabex.adv.help.AdvType;
import com.meldabex.adv.help.entity.AdvData;
import com.meldabex.adv.help.init.MagicSdk;
import com.meldabex.adv.help.nativead.GpNativeAd;
import com.opera.max.ads.meldabex.MaxAppBoxActivity;
import com.opera.max.boost.MeterId;
import com.opera.max.ui.v2.GiftButton;
import com.opera.max.ui.v2.boost.ResultActivity;
import com.opera.max.ui.v2.cards.AdCard;
import com.opera.max.web.AdRegistry;
import com.qihoo.security.lib.appbox.R;
import com.qihoo.security.lib.appbox.card.CardType;
import com.qihoo.security.lib.appbox.ui.card.AdCardData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J19: the app box opened from the gift button (through AdManager.getBoxIntent) shows the ads the
 * ad server lists, and a network's ad for an entry once one has come, and reports their show and a
 * click into the report database; its refresh takes the ad server's configuration. Timeline ads
 * come from the ad server too and report their show; a network's ad fills the result screen's ad
 * card, also while timeline ads are shown, and reports its click, and a new ad replaces it. A box
 * row made for one Google ad format shows an ad of the other.
 */
@RunWith(RobolectricTestRunner.class)
public class AppBoxTest {

    @Test
    public void boxShowsServerAdsAndReportsShowAndClick() throws Exception {
        AdServer server = AdTestSupport.server();
        AdTestSupport.pointSdkAtServer();
        server.answer("appbox/amenu/", "{\"interval\":3600,\"placements\":[{\"id\":7,\"title\":\"Apps\",\"url\":\""
                + server.url() + "appbox/placement?id=7\"}]}");
        server.answer("appbox/placement?id=7", "{\"interval\":3600,\"groups\":[{\"id\":1,\"title\":\"Top picks\",\"entries\":["
                + "{\"id\":11,\"slots\":[{\"type\":2}],\"ad\":{\"adid\":\"a1\",\"title\":\"Alpha\",\"click_url\":\"https://store.example/alpha\",\"pkg\":\"com.alpha\"}},"
                + "{\"id\":12,\"slots\":[{\"type\":2}],\"ad\":{\"adid\":\"b1\",\"title\":\"Beta\",\"click_url\":\"https://store.example/beta\",\"pkg\":\"com.beta\"}},"
                + "{\"id\":13,\"slots\":[{\"type\":2}],\"ad\":{\"adid\":\"c1\",\"title\":\"No link\"}},"
                + "{\"id\":14,\"slots\":[{\"type\":1,\"key\":\"fb7\"}]}]}]}");
        server.answer("adv/config", "{\"max_age\":0,\"types\":[{\"mid\":74,\"support\":\"0\",\"flag\":\"1\",\"max_show\":30}]}");
        final AdvType timelineAds = MagicSdk.getInstance().getAdvType(74);

        // The user taps the gift button, which opens the box with the intent the ad manager builds.
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        new GiftButton(host).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(MaxAppBoxActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MaxAppBoxActivity> controller = Robolectric.buildActivity(MaxAppBoxActivity.class, intent).setup();
        MaxAppBoxActivity activity = controller.get();
        final ListView list = (ListView) activity.findViewById(R.id.appbox_load_more_list_view);
        AdTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        // The box's first opening refreshes the SDK, which takes the server's caps for the timeline ads.
        AdTestSupport.waitFor(() -> timelineAds.getMaxShow() == 30);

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
        assertTrue(AdRegistry.getInstance().contains("com.alpha"));

        controller.pause().stop().destroy();

        // The network had no ad for the fourth entry yet. One comes: the next opening asks the
        // network again, and the one after shows it beside the others.
        com.facebook.ads.NativeAd.handIn("Omega", "Saves data", server.url() + "icon/omega.png", "Get it", "https://store.example/omega");
        boxTexts();
        texts = boxTexts();
        assertTrue(texts.contains("Alpha"));
        assertTrue(texts.contains("Omega"));
    }

    /**
     * Opens the box again and returns the texts of its rows once it shows them.
     */
    private static List<String> boxTexts() throws Exception {
        Intent intent = AdManager.getInstance().getBoxIntent(RuntimeEnvironment.getApplication());
        ActivityController<MaxAppBoxActivity> controller = Robolectric.buildActivity(MaxAppBoxActivity.class, intent).setup();
        final ListView list = (ListView) controller.get().findViewById(R.id.appbox_load_more_list_view);
        AdTestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.addAll(texts(list.getAdapter().getView(i, null, list)));
        }
        controller.pause().stop().destroy();
        return texts;
    }

    @Test
    public void timelineAdsComeFromServerAndReportTheirShow() throws Exception {
        AdManager manager = AdManager.getInstance();
        AdServer server = AdTestSupport.server();
        AdTestSupport.pointSdkAtServer();
        server.answer("adv/list?mid=74", "{\"max_age\":0,\"spaces\":["
                + "{\"pid\":1,\"sid\":2,\"ad\":{\"adid\":\"g1\",\"title\":\"Gamma\",\"icon\":\"\",\"open_url\":\"https://store.example/gamma\",\"pkg\":\"com.gamma\"}},"
                + "{\"pid\":2,\"sid\":2,\"state\":0,\"ad\":{\"adid\":\"h1\",\"title\":\"Hidden\"}}]}");
        // Earlier tests in this JVM may have left a fetch whose answer they did not wait for:
        // subscribe the manager afresh.
        manager.unregisterEventBus();
        manager.registerEventBus();
        final List<Integer> changes = new ArrayList<>();
        AdManager.AdsChangeListener listener = () -> changes.add(manager.getAdCount());
        manager.addListener(listener);
        manager.consumeAds(6);
        AdTestSupport.waitFor(() -> !changes.isEmpty());

        List ads = manager.takeAds(5);
        assertEquals(1, ads.size());
        Ad ad = (Ad) ads.get(0);
        assertEquals("Gamma", ad.getName());
        ad.release(RuntimeEnvironment.getApplication());
        ad.release(RuntimeEnvironment.getApplication());
        assertEquals(1, AdTestSupport.reports(2, "g1"));
        manager.removeListener(listener);
    }

    @Test
    public void networkAdFillsResultScreenCardAndReportsItsClick() throws Exception {
        AdServer server = AdTestSupport.server();
        Intent intent = loadNetworkAdForResultScreen("Epsilon");
        AdCard card = adCard(Robolectric.buildActivity(ResultActivity.class, intent).setup().get());
        List<String> texts = texts(card);
        assertTrue(texts.contains("Epsilon"));
        assertTrue(texts.contains("Get it"));

        // A tap reports the click of the network's ad (its ad id is the network's source id).
        card.findViewById(com.opera.max.R.id.v2_card_ad_overlay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, AdTestSupport.reports(3, "1"));

        // The clicked ad is used up: the next result screen asks the server again, and the one
        // after it shows the new ad.
        server.answer("adv/list?mid=75", "{\"max_age\":0,\"spaces\":[{\"pid\":1,\"sid\":2,\"ad\":{\"adid\":\"z1\",\"title\":\"Zeta\",\"icon\":\"\",\"open_url\":\"https://store.example/zeta\",\"pkg\":\"com.zeta\"}}]}");
        int asked = server.count("adv/list?mid=75");
        Robolectric.buildActivity(ResultActivity.class, intent).setup();
        AdTestSupport.waitFor(() -> server.count("adv/list?mid=75") > asked && AdInitializer.getInstance().isLoaded());
        assertTrue(texts(adCard(Robolectric.buildActivity(ResultActivity.class, intent).setup().get())).contains("Zeta"));
    }

    @Test
    public void timelineAdsLeaveTheResultScreensNetworkAdToItsCard() throws Exception {
        // A timeline shows its ads meanwhile; the card's earlier ads are used up.
        AdManager.AdsChangeListener timeline = () -> { };
        AdManager.getInstance().addListener(timeline);
        useUpCardAds();

        Intent intent = loadNetworkAdForResultScreen("Theta");
        assertTrue(texts(adCard(Robolectric.buildActivity(ResultActivity.class, intent).setup().get())).contains("Theta"));
        AdManager.getInstance().removeListener(timeline);
        useUpCardAds();
    }

    /**
     * A Facebook ad with this title is handed in for the result screen's ad card; a first result
     * screen asks for it. Returns the intent of a result screen that shows it.
     */
    private static Intent loadNetworkAdForResultScreen(String title) throws Exception {
        AdServer server = AdTestSupport.server();
        AdTestSupport.pointSdkAtServer();
        server.answer("adv/list?mid=75", "{\"max_age\":0,\"spaces\":[{\"pid\":1,\"sid\":1,\"sources\":[{\"type\":1,\"placement_id\":\"fb75\"}]}]}");
        String name = title.toLowerCase(java.util.Locale.US);
        com.facebook.ads.NativeAd.handIn(title, "Saves data", server.url() + "icon/" + name + ".png", "Get it", "https://store.example/" + name);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class);
        MeterId.MobileDataMeter.putInIntent(intent);
        Robolectric.buildActivity(ResultActivity.class, intent).setup();
        AdTestSupport.waitFor(() -> AdInitializer.getInstance().isLoaded());
        return intent;
    }

    private static void useUpCardAds() {
        for (AdvData ad; (ad = AdInitializer.getInstance().getAd()) != null; ) {
            ad.isReportClick = true;
        }
    }

    @Test
    public void boxRowOfAGoogleContentAdShowsAnInstallAdWhenReused() {
        View row = new CardType.AdvGpCardType(googleCard(new NativeContentAd() {
            public CharSequence getHeadline() { return "Iota"; }
            public CharSequence getBody() { return ""; }
            public List<NativeAd.Image> getImages() { return null; }
            public CharSequence getCallToAction() { return "Read"; }
        })).createView(RuntimeEnvironment.getApplication(), 0);
        new CardType.AdvGpCardType(googleCard(new NativeAppInstallAd() {
            public CharSequence getHeadline() { return "Kappa"; }
            public CharSequence getBody() { return ""; }
            public List<NativeAd.Image> getImages() { return null; }
            public CharSequence getCallToAction() { return "Install"; }
        })).bindView(row, null);
        assertTrue(texts(row).contains("Kappa"));
    }

    private static AdCardData googleCard(Object nativeAd) {
        AdCardData card = new AdCardData();
        card.advData = new AdvData();
        card.advData.googleAd = new GpNativeAd();
        card.advData.googleAd.nativeAd = nativeAd;
        return card;
    }

    private static AdCard adCard(ResultActivity screen) {
        ViewGroup cards = (ViewGroup) screen.findViewById(com.opera.max.R.id.v2_boost_result_cards);
        AdCard card = null;
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (cards.getChildAt(i) instanceof AdCard) {
                card = (AdCard) cards.getChildAt(i);
            }
        }
        return card;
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
