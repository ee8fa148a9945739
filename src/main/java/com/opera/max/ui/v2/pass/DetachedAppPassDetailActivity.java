/*
 * Pass detail screen that opens its own child detail screens as new activities, instead of a
 * nested view. Each child receives the ids of its ancestors in "parent_pass_ids", and that extra's
 * absence marks the root screen. Back on a child finishes it and relaunches the previous id from
 * the list. This gives a back stack of pass details rebuilt from intent extras.
 */
package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.content.Intent;

import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.AnalyticsTracker;

import java.util.ArrayList;

public class DetachedAppPassDetailActivity extends AppPassDetailActivity {

    /**
     * The launch context is passed as the enum's name. Start failures are silently ignored.
     */
    public static void launch(Context context, String passId, AnalyticsTracker.LaunchContext launchContext) {
        Intent intent = new Intent(context, DetachedAppPassDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("pass_id", passId);
        intent.putExtra("launch_context", launchContext.name());
        try {
            context.startActivity(intent);
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void openPassDetail(String passId) {
        Intent passDetailIntent = new Intent(this, DetachedAppPassDetailActivity.class);
        passDetailIntent.putExtra("pass_id", passId);
        passDetailIntent.putExtra("launch_context", AnalyticsTracker.LaunchContext.CONTEXT_FROM_DETAILS.name());

        ArrayList<String> parentIds;
        // The root starts a fresh list. A child copies its own list, so its intent extras stay
        // unchanged.
        if (isRootScreen()) {
            parentIds = new ArrayList<>();
        } else {
            parentIds = new ArrayList<>(getIntent().getStringArrayListExtra("parent_pass_ids"));
        }

        // Example: a screen for C with parents [A, B] opens D with parents [A, B, C].
        parentIds.add(getIntent().getExtras().getString("pass_id"));
        passDetailIntent.putExtra("parent_pass_ids", parentIds);
        startActivity(passDetailIntent);
    }

    private void openParentPass() {
        Intent passDetailIntent = new Intent(this, DetachedAppPassDetailActivity.class);
        ArrayList<String> parentIds = getIntent().getStringArrayListExtra("parent_pass_ids");
        if (parentIds == null || parentIds.isEmpty()) {
            // Only reachable when the extra exists but is empty or absent. Child screens always
            // carry at least one id, because openPassDetail adds one.
            throw new RuntimeException("Impossible to show parent form here");
        }

        final String parentPassId = parentIds.remove(parentIds.size() - 1);
        // When the list becomes empty the extra is omitted, so the relaunched screen is the root.
        // Example: [A] removes A and opens A with no parents.
        if (!parentIds.isEmpty()) {
            passDetailIntent.putExtra("parent_pass_ids", parentIds);
        }

        passDetailIntent.putExtra("pass_id", parentPassId);
        passDetailIntent.putExtra("launch_context", AnalyticsTracker.LaunchContext.CONTEXT_FROM_DETAILS.name());
        startActivity(passDetailIntent);
    }

    @Override
    protected boolean isBackAllowed() {
        return true;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    protected boolean isRootScreen() {
        return !getIntent().hasExtra("parent_pass_ids");
    }

    @Override
    public void finish() {
        super.finish();

        // Uses the inherited transitioned flag. The root closes with no animation; a child slides
        // start-to-end.
        if (!transitioned) {
            if (isRootScreen()) {
                UiUtils.noTransition(this);
            } else {
                UiUtils.slideInStartToEnd(this);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (isRootScreen()) {
            super.onBackPressed();
        } else {
            // finish comes first, so the current child closes with the slide animation before its
            // parent is relaunched.
            finish();
            openParentPass();
        }
    }
}
