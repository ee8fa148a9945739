/*
 * Drives the feedback screen end to end: it waits for diagnostics, checks two boxes, answers the
 * app picker the second box opens with this app's own uid, types a comment and submits, then
 * inspects the mail intent that was started. The picker's answer is fed back through the shadow
 * activity's receiveResult, and the mail intent is unwrapped from a chooser when one is used.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.opera.max.R;
import com.opera.max.util.Await;
import com.opera.max.web.ApplicationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J11: the drawer's feedback screen turns the checked items, the picked apps and the comment,
 * plus the diagnostics report, into a mail intent.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    @Test
    public void checkedItemsPickedAppAndCommentGoToTheMailIntent() throws Exception {
        final FeedbackExperienceActivity activity = Robolectric.buildActivity(FeedbackExperienceActivity.class).setup().get();
        final Button submit = (Button) activity.findViewById(R.id.v2_feedback_experience_end_button);
        // Nothing to send before the diagnostics are collected and something is chosen.
        assertFalse(submit.isEnabled());
        // The device-information checkbox becoming visible is the sign that the diagnostics have
        // been collected.
        Await.until(() -> activity.findViewById(R.id.v2_feedback_experience_device_information_checkbox).isShown());

        CheckBox slow = (CheckBox) activity.findViewById(R.id.v2_feedback_experience_checkbox1);
        CheckBox appsNotWorking = (CheckBox) activity.findViewById(R.id.v2_feedback_experience_checkbox3);
        slow.setChecked(true);
        // One checked item is enough to enable submit.
        assertTrue(submit.isEnabled());
        appsNotWorking.setChecked(true);

        // Checking "apps do not work" opens the app picker; it answers with one app.
        ShadowActivity shadow = shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(FeedbackAppListActivity.class.getName(), picker.getComponent().getClassName());
        // The app under test, found by its own package name for user 0, serves as the picked app.
        ApplicationManager.AppInfo app = ApplicationManager.getInstance(activity).findApp(activity.getPackageName(), 0);
        assertNotNull(app);
        Bundle params = new Bundle();
        params.putIntArray("com.opera.max.ui.v2.FeedbackAppListActivity.KEY_CHECKED_APPS", new int[]{app.getUid()});
        // The picked uids go in an int array inside a params bundle, which rides on the result
        // intent under the EXTRA_PARAMS key.
        Intent result = new Intent().putExtra("com.opera.max.ui.v2.FeedbackAppListActivity.EXTRA_PARAMS", params);
        shadow.receiveResult(picker, Activity.RESULT_OK, result);

        ((EditText) activity.findViewById(R.id.v2_feedback_experience_comment)).setText("videos stutter");
        submit.performClick();

        Intent sent = shadow.getNextStartedActivity();
        // The mail may be wrapped in a chooser; its EXTRA_INTENT then holds the real one.
        Intent mail = Intent.ACTION_CHOOSER.equals(sent.getAction()) ? (Intent) sent.getParcelableExtra(Intent.EXTRA_INTENT) : sent;
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("[x] " + slow.getText()));
        assertTrue(text, text.contains("[x] " + appsNotWorking.getText()));
        // An unchecked item is still listed, marked "[ ] " where checked ones have "[x] ".
        assertTrue(text, text.contains("[ ] " + ((CheckBox) activity.findViewById(R.id.v2_feedback_experience_checkbox2)).getText()));
        // A picked app appears as its name followed by its package in parentheses.
        assertTrue(text, text.contains(app.getName() + " (" + app.getPackageName() + ")"));
        assertTrue(text, text.contains("videos stutter"));
        assertNotNull("diagnostics report attached", mail.getParcelableExtra(Intent.EXTRA_STREAM));
        // Submitting also finishes the screen.
        assertTrue(activity.isFinishing());
    }
}
