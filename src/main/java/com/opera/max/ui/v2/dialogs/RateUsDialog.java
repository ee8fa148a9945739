/*
 * Decides when to show a mood-based rating prompt, shows it, and reacts to the user's choice.
 * showRateUsIfNeeded checks a persisted rated flag in BoostSettings, then the PromptScheduler,
 * then a preinstall gate, then the show-count and elapsed-time rules in shouldPromptRating.
 * PromptTracker is shared state: showRateUsDialog records each show there, and shouldPromptRating
 * reads those counts and times on later calls. Either mood button, or reaching the show limit,
 * sets the rated flag, which stops all further prompts.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.opera.max.BoostApplication;
import com.opera.max.R;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.FeedbackExperienceActivity;
import com.opera.max.ui.v2.PromptTracker;
import com.opera.max.ui.v2.timeline.PromptScheduler;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.ShareHelper;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.PreinstallHandler;

public class RateUsDialog extends BaseDialog {

    /**
     * Returns true only when this call asked for the dialog to be shown; it stays false whenever
     * any gate blocks.
     */
    public static boolean showRateUsIfNeeded(FragmentActivity activity) {
        boolean shown = false;
        BoostSettings settings = BoostSettings.getInstance(activity);
        // Once the persisted rated flag is true, nothing else is consulted and the method returns
        // false at once.
        if (!settings.rated.get()) {
            if (PromptScheduler.getInstance(activity).isRated()) {
                // If the scheduler already reports a rating, the persisted flag is updated to
                // match so later calls stop at the first check.
                BoostSettings.getInstance(activity).rated.set(true);
            } else {
                if (isPreinstallPending() && shouldPromptRating(activity)) {
                    showRateUsDialog(activity);
                    shown = true;
                }
            }
        }
        return shown;
    }

    private static boolean isPreinstallPending() {
        PreinstallHandler preinstallHandler = PreinstallHandler.getInstance(BoostApplication.getInstance());
        // True when the app is not preinstalled, or is preinstalled but its preinstall config is
        // disabled. Only in those cases may the prompt appear.
        return !preinstallHandler.isPreinstalled() || !preinstallHandler.getConfig().enabled;
    }

    private static boolean shouldPromptRating(FragmentActivity activity) {
        PromptTracker promptTracker = PromptTracker.getInstance();
        BoostSettings settings = BoostSettings.getInstance(activity);
        boolean show = false;

        // After three recorded shows, the app is marked as rated so it is never prompted again,
        // whether or not the user actually rated.
        if (promptTracker.getShowCount(PromptTracker.PromptType.RATE_US_DIALOG) >= 3) {
            settings.rated.set(true);
        } else {
            // Also requires at least five recorded main-screen shows before any time check runs.
            if (promptTracker.getShowCount(PromptTracker.PromptType.MAIN_SCREEN) >= 5) {
                long now = TimeSpan.now();
                long timeSkip;
                // The reference time is the last rate prompt if there was one, otherwise the first
                // launch.
                if (promptTracker.wasShown(PromptTracker.PromptType.RATE_US_DIALOG)) {
                    timeSkip = promptTracker.getLastShownTime(PromptTracker.PromptType.RATE_US_DIALOG);
                } else {
                    timeSkip = settings.getFirstLaunchTime();
                }
                // at least three days since the last prompt or the first launch
                show = (now - timeSkip) >= 259200000L;
            }
        }
        return show;
    }

    public static void showRateUsDialog(FragmentActivity activity) {
        // The tag check prevents a second copy. showRateUsIfNeeded still returns true when a copy
        // already exists.
        if (activity.getSupportFragmentManager().findFragmentByTag("DialogRateUs") == null) {
            new RateUsDialog().show(activity.getSupportFragmentManager(), "DialogRateUs");
            // This show count feeds the three-show limit and the last-shown time used in
            // shouldPromptRating.
            PromptTracker.getInstance().markShown(PromptTracker.PromptType.RATE_US_DIALOG);
        }
    }

    public static void hideRateUsDialog(FragmentActivity activity) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("DialogRateUs");
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(2, R.style.v2_theme_modal_dialog_no_min_width_animated);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.v2_dialog_rate_us, container, false);

        ImageButton badButton = (ImageButton) view.findViewById(R.id.v2_rate_us_bad_button);
        ImageButton goodButton = (ImageButton) view.findViewById(R.id.v2_rate_us_good_button);

        badButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.trackUiEvent(getActivity(), AnalyticsTracker.AnalyticsEvent.RATE_DISLIKE_CLICKED);
                FeedbackExperienceActivity.start(getActivity());
                PromptScheduler.getInstance(getActivity()).promptRateWithFallback(true);
                // Both mood buttons set rated to true, so showRateUsIfNeeded never prompts again
                // after either choice.
                BoostSettings.getInstance(getActivity()).rated.set(true);
                dismiss();
            }
        });

        goodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                AnalyticsTracker.trackUiEvent(activity, AnalyticsTracker.AnalyticsEvent.RATE_LIKE_CLICKED);
                PromptScheduler.getInstance(activity).promptRateWithFallback(true);
                ShareHelper.openAppStore(activity, activity.getPackageName());
                Toast.makeText(activity, R.string.v2_thanks_want_to_rate, Toast.LENGTH_LONG).show();
                BoostSettings.getInstance(activity).rated.set(true);
                dismiss();
            }
        });

        badButton.setImageResource(R.drawable.ic_mood_bad_32);
        goodButton.setImageResource(R.drawable.ic_mood_good_32);

        return view;
    }

    /**
     * A cancel does not set rated. The dialog can therefore come back once three more days have
     * passed, until the third show trips the limit.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        AnalyticsTracker.trackUiEvent(getActivity(), AnalyticsTracker.AnalyticsEvent.RATE_DIALOG_CANCELED);
    }
}
