package com.opera.max.ui.v2;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.opera.max.R;
import com.opera.max.util.Singletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J1: the launcher activity sends a first run to the introduction, which records acceptance of
 * the terms and its finish; the next launch opens the main screen with its tabs, drawer and boost
 * area, and shows the notice the launch left pending once no dialog covers it.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    @Before
    public void freshSingletons() throws Exception {
        Singletons.reset(BoostSettings.class, PromptTracker.class);
    }

    private static <T extends Fragment> T page(IntroductionActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    @Test
    public void firstLaunchShowsIntroductionThenMainOpens() {
        // Savings were switched off by the user: the launch keeps the reminder pending.
        VpnSettings.setDisconnectedByUser(RuntimeEnvironment.getApplication(), true);
        String reminder = RuntimeEnvironment.getApplication().getString(R.string.v2_timeline_widget_disconnected_message);
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intro = shadowOf(first).getNextStartedActivity();
        assertNotNull(intro);
        assertEquals(IntroductionActivity.class.getName(), intro.getComponent().getClassName());
        assertFalse(VpnSettings.isFirstRunExperienceShown(first));
        // The introduction covers the main screen, so the reminder waits.
        assertFalse(ShadowToast.showedToast(reminder));

        IntroductionActivity introduction = Robolectric.buildActivity(IntroductionActivity.class, intro).setup().get();
        ViewPager pager = (ViewPager) introduction.findViewById(R.id.v2_introduction_view_pager);
        // Welcome page: its button moves on to the terms page.
        page(introduction, IntroductionActivity.WelcomeFragment.class).getView().findViewById(R.id.v2_introduction_button).performClick();
        assertEquals(1, pager.getCurrentItem());
        // The terms page's button accepts them.
        page(introduction, IntroductionActivity.CloudFragment.class).getView().findViewById(R.id.v2_introduction_button).performClick();
        assertTrue(VpnSettings.isFirstRunExperienceShown(introduction));
        assertTrue(VpnSettings.isAutoStart(introduction));
        assertEquals(2, pager.getCurrentItem());
        // The windup page moves on; the next page's button finishes the introduction, which is
        // recorded for the stats.
        page(introduction, IntroductionActivity.WindupFragment.class).getView().findViewById(R.id.v2_introduction_button).performClick();
        assertEquals(3, pager.getCurrentItem());
        Fragment last = page(introduction, IntroductionActivity.BoostFragment.class);
        if (last == null) last = page(introduction, IntroductionActivity.SavingsTimerFragment.class);
        last.getView().findViewById(R.id.v2_introduction_button).performClick();
        assertNotNull(shadowOf(introduction).getNextStartedActivity());
        assertFalse(BoostSettings.getInstance(introduction).maxIntroductionTimes360.get().isEmpty());

        // The next launch stays on the main screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertTrue(next == null || !IntroductionActivity.class.getName().equals(next.getComponent().getClassName()));
        PagerViewTabStrip tabs = (PagerViewTabStrip) main.findViewById(R.id.v2_page_tabs);
        ViewPager mainPager = (ViewPager) main.findViewById(R.id.v2_view_pager);
        assertTrue(mainPager.getAdapter().getCount() > 1);
        assertEquals(mainPager.getAdapter().getCount(), tabs.getChildCount());
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertNotNull(main.findViewById(R.id.drawer_layout));
        assertTrue(main.findViewById(R.id.v2_savings_button_area_mobile).getVisibility() == View.VISIBLE
                || main.findViewById(R.id.v2_savings_button_area_wifi).getVisibility() == View.VISIBLE);
        assertFalse(main.isDrawerOpen());

        // The pending reminder shows at the first resume no dialog takes, and only once.
        controller.pause().resume();
        assertTrue(ShadowToast.showedToast(reminder));
        int toasts = ShadowToast.shownToastCount();
        controller.pause().resume();
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
