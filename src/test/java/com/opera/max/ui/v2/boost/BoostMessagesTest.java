package com.opera.max.ui.v2.boost;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Thresholds of the boost area and result screen messages.
 */
@RunWith(RobolectricTestRunner.class)
public class BoostMessagesTest {
    @Test
    public void messagesAppearOnlyFromTheirThresholds() {
        Context c = RuntimeEnvironment.getApplication();

        // Data saved: from 1 MiB.
        assertNull(BoostMessages.getDataSavedText(c, 1024 * 1024 - 1));
        assertTrue(BoostMessages.getDataSavedText(c, 1024 * 1024).toString().contains("saved"));

        // Apps boosted: at least 1 KiB saved and at least one app.
        assertNull(BoostMessages.getBoostedAppsText(c, 1023, 3));
        assertNull(BoostMessages.getBoostedAppsText(c, 1024, 0));
        assertEquals("3 apps boosted", BoostMessages.getBoostedAppsText(c, 1024, 3).toString());

        // Data used: from 1 KiB.
        assertNull(BoostMessages.getDataUsedText(c, 1023));
        assertTrue(BoostMessages.getDataUsedText(c, 1024).toString().contains("used"));

        // App counts: none below one; boosted and boostable wording.
        assertNull(BoostMessages.getAppsCountText(c, 0, true));
        assertEquals("1 app boosted", BoostMessages.getAppsCountText(c, 1, true).toString());
        assertEquals("2 apps to boost", BoostMessages.getAppsCountText(c, 2, false).toString());
    }
}
