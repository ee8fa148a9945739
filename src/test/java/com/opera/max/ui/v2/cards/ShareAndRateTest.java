/*
 * Robolectric tests that show the rate and share cards and dialogs in a bare FragmentActivity and
 * check the intents they start. screenWithStore registers an activity for the store's market URI,
 * idle moves the main looper's clock past the delayed card click, and assertStoreOpened and
 * confirmShare each take the next started intent off the activity shadow's queue. Each of those
 * checks consumes one intent, so it must come right after the click that started it.
 */
package com.opera.max.ui.v2.cards;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.opera.max.R;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.ShareDialog;
import com.opera.max.ui.v2.dialogs.RateUsDialog;
import com.opera.max.util.DataUsageUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J12: the share card gives a share intent with text, the share dialog's text carries the amount
 * saved; rating leads to the store intent.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAndRateTest {

    /**
     * The 300 ms wait leaves 50 ms of margin over that delay.
     */
    private static void idle() {
        // Card clicks are delivered 250 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * The package manager is given a ResolveInfo for exactly this market VIEW intent, with the
     * activity's own package id in the URI, so a query for the store intent finds an activity.
     */
    private static FragmentActivity screenWithStore() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.store";
        info.activityInfo.name = "StoreActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(store, info);
        return activity;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so when the rate test calls this a
     * second time it sees the dialog's intent, not the card's.
     */
    private static void assertStoreOpened(FragmentActivity activity) {
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), opened.getDataString());
    }

    @Test
    public void rateCardAndRateDialogOpenTheStore() {
        FragmentActivity activity = screenWithStore();
        RateUsCard card = new RateUsCard(activity);
        activity.setContentView(card);
        // The click goes to the base overlay view, the card's clickable surface, and needs idle()
        // before its effect shows.
        card.findViewById(R.id.v2_card_base_overlay).performClick();
        idle();
        assertStoreOpened(activity);

        RateUsDialog.showRateUsDialog(activity);
        idle();
        // The tag must match the one the dialog is shown under; a null result would end the test
        // with a NullPointerException on the next line.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogRateUs");
        dialog.getView().findViewById(R.id.v2_rate_us_good_button).performClick();
        idle();
        assertStoreOpened(activity);
        assertEquals("Thanks! Please rate us in the store.", ShadowToast.getTextOfLatestToast());
        // The good button also sets the rated flag in BoostSettings.
        assertTrue(BoostSettings.getInstance(activity).rated.get());
    }

    /** Confirms the open share dialog and returns the text it shared. */
    private static String confirmShare(FragmentActivity activity) {
        // The share dialog is looked up by its fragment tag; the assertion fails here if the
        // dialog was not shown.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SHARE_DIALOG_FRAGMENT");
        assertNotNull(dialog);
        dialog.getView().findViewById(R.id.v2_share_confirmation_button).performClick();
        idle();

        // The started intent is a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT, and
        // the shared text is in that inner intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareCardSharesText() {
        FragmentActivity activity = screenWithStore();
        ShareCard card = new ShareCard(activity);
        activity.setContentView(card);
        card.findViewById(R.id.v2_card_base_overlay).performClick();
        idle();
        String text = confirmShare(activity);
        // The card's share carries no amount, so only non-empty text is required.
        assertTrue(text != null && !text.isEmpty());

        // With 20 MB saved the shared text names the amount.
        long saved = 20L * 1024 * 1024;
        // saved is 20 × 1024 × 1024 = 20,971,520 bytes.
        ShareDialog.show(activity, saved);
        idle();
        // The expected text comes from formatSizeWithUnit, so the check holds whatever unit and
        // rounding that formatter uses.
        assertTrue(confirmShare(activity).contains(DataUsageUtils.formatSizeWithUnit(saved)));
    }
}
