/*
 * Runs both the first-run introduction and its replay as a pager of fragment pages that cannot be
 * swiped. IntroductionActivity reads the "introduction" extra into introductionMode. That flag
 * cuts the adapter to its first three pages and changes which button each page shows. Every page
 * button either calls getActivityName to step forward one logical page or calls
 * completeIntroduction to end. On first run, accepting the terms on the cloud page sets the
 * BoostSettings flag, which is what stops startIfFirstRun from launching the activity again.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.BoostUIService;
import com.opera.max.R;
import com.opera.max.boost.BoostMode;
import com.opera.max.boost.DataWastedNotifier;
import com.opera.max.boost.Meters;
import com.opera.max.boost.TimeFormatter;
import com.opera.max.ui.v2.boost.ColorListener;
import com.opera.max.ui.v2.boost.IntroSavingsButtonArea;
import com.opera.max.ui.v2.boost.IntroductionBoostButtonArea;
import com.opera.max.ui.v2.boost.components.Checkmark;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.StatsManager360;
import com.opera.max.util.StringUtils;
import com.opera.max.vpn.NetworkStateManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.FirstConnectionManager;
import com.opera.max.web.LaunchIntents;
import com.opera.max.web.VpnStateManagerUtils;

public final class IntroductionActivity extends VpnStateManagerUtils.VpnPreparationActivity {
    /**
     * True when started through launchIntroduction, false on first run. It is set in onCreate
     * before the adapter is built, because pages read it in onCreateView.
     */
    private boolean introductionMode;

    /**
     * Picks each page by its headline id. Positions go through mirrorPosition from the base
     * adapter, so the index math in this class works in logical order, with the welcome page at 0.
     */
    private final class IntroPagerAdapter extends MirroredViewPager.MirroredPagerAdapter {

        /**
         * Logical page order. getItem switches on these ids, and an id with no case (here only the
         * app-name one) gives the welcome page.
         */
        private final int[] headlineIds = {
                R.string.v2_app_name,
                R.string.v2_introduction_cloud_headline,
                R.string.v2_introduction_windup_headline,
                R.string.v2_introduction_boost_headline,
                R.string.v2_introduction_result_headline,
        };

        private final boolean shortened;

        public IntroPagerAdapter(Configuration configuration, FragmentManager fragmentManager, boolean shortened) {
            super(configuration, fragmentManager);
            this.shortened = shortened;
        }

        @Override
        public int getCount() {
            // Shortened mode shows only the first three entries: welcome, cloud and windup. Full
            // mode adds the boost and result pages, for five in all.
            return shortened ? 3 : headlineIds.length;
        }

        @Override
        public Fragment getItem(int position) {
            switch (headlineIds[mirrorPosition(position)]) {
                case R.string.v2_introduction_boost_headline:
                    // Decided from the current BoostMode each time a page is built: boost mode
                    // gets the boost button page and any other mode gets the savings timer page.
                    // The result page below follows the same rule.
                    return BoostMode.current().isBoost() ? new BoostFragment() : new SavingsTimerFragment();
                case R.string.v2_introduction_cloud_headline:
                    return new CloudFragment();
                case R.string.v2_introduction_result_headline:
                    return BoostMode.current().isBoost() ? new ResultFragment() : new SavingsResultFragment();
                case R.string.v2_introduction_windup_headline:
                    return new WindupFragment();
            }

            return new WelcomeFragment();
        }

    }

    /**
     * First logical page. Its button only advances to the cloud page.
     */
    public static final class WelcomeFragment extends IntroBaseFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.v2_fragment_introduction, container, false);

            setBackgroundColorRes(R.color.v2_material_green_primary);
            setImageRes(R.drawable.img_fre_mobile_300x256);
            setHeadline(R.string.v2_app_name);
            setMessage(R.string.v2_introduction_welcome_message);

            setButton(R.string.v2_migration_continue, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((IntroductionActivity) getActivity()).getActivityName();
                }
            });

            return rootView;
        }
    }

    /**
     * Terms page. In introduction mode its button just advances. On first run the button also
     * accepts the terms, which is the step that marks the first run as done.
     */
    public static final class CloudFragment extends IntroBaseFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.v2_fragment_introduction, container, false);

            setBackgroundColorRes(R.color.v2_material_blue_primary);
            setImageRes(R.drawable.img_fre_clouds_300x256);
            setHeadline(R.string.v2_introduction_cloud_headline);
            setMessage(R.string.v2_introduction_cloud_message);
            showEulaLinks();

            IntroductionActivity activity = (IntroductionActivity) getActivity();

            if (activity.introductionMode) {
                setButton(R.string.v2_migration_continue, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((IntroductionActivity) getActivity()).getActivityName();
                    }
                });
            } else {
                setButton(R.string.v2_first_run_oem_eula_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntroductionActivity activity = (IntroductionActivity) getActivity();
                        // The flag is set before advancing, so startIfFirstRun stops relaunching
                        // the introduction even if the user leaves on a later page.
                        activity.recordFirstRunComplete();
                        // In time-limited mode, start the savings timer.
                        if (BoostMode.current().isTimeLimited()) {
                            // Only in time-limited mode is the savings timer started here, at
                            // acceptance, with the wasted-data notifier reset alongside it.
                            Meters.getInstance().getSavingsTimerMeter().start();
                            DataWastedNotifier.getInstance().reset();
                        }
                        ((IntroductionActivity) getActivity()).getActivityName();
                    }
                });
            }

            return rootView;
        }

        /**
         * Substitutes the two link labels into the EULA format string, then finds each label in
         * the result and wraps it in a URLSpan. indexOf takes the first match, and a label that is
         * not found (pos -1) stays plain text instead of becoming a link.
         */
        private void showEulaLinks() {
            Resources res = getResources();
            String tos = res.getString(R.string.v2_first_run_3_eula_terms_of_service);
            String pp = res.getString(R.string.v2_first_run_3_eula_privacy_policy);
            String eula = res.getString(R.string.v2_first_run_3_eula, tos, pp);

            SpannableString spannable = new SpannableString(eula);

            int pos = eula.indexOf(tos);
            if (pos >= 0) {
                spannable.setSpan(new URLSpan("http://www.vendor.example/eula"), pos, pos + tos.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            pos = eula.indexOf(pp);
            if (pos >= 0) {
                spannable.setSpan(new URLSpan("http://www.vendor.example/privacy"), pos, pos + pp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            TextView messageTextView = (TextView) rootView.findViewById(R.id.v2_introduction_additional_message);

            messageTextView.setText(spannable, TextView.BufferType.SPANNABLE);
            // Without LinkMovementMethod the URLSpans would still render, but tapping them would
            // do nothing.
            messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Third page, and the last one in introduction mode, where its button ends the replay through
     * completeIntroduction. On first run the button advances to the boost or savings page.
     */
    public static final class WindupFragment extends IntroBaseFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.v2_fragment_introduction, container, false);

            setBackgroundColorRes(R.color.v2_material_teal_primary);
            setImageRes(R.drawable.img_fre_windup_300x256);
            setHeadline(R.string.v2_introduction_windup_headline);
            setMessage(R.string.v2_introduction_windup_message);

            IntroductionActivity activity = (IntroductionActivity) getActivity();

            if (activity.introductionMode) {
                setButton(R.string.v2_done, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((IntroductionActivity) getActivity()).completeIntroduction();
                    }
                });
            } else {
                setButton(R.string.v2_migration_continue, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((IntroductionActivity) getActivity()).getActivityName();
                    }
                });
            }

            return rootView;
        }
    }

    /**
     * Fourth page on first run in boost mode. The button area drives the page: when it completes,
     * the pager advances, and its color changes recolor the background. The skip button ends the
     * introduction directly.
     */
    public static final class BoostFragment extends IntroBaseFragment implements ColorListener {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.v2_fragment_introduction_boost, container, false);

            setHeadline(R.string.v2_introduction_boost_headline);
            setMessage(R.string.v2_introduction_boost_message);

            setupButtonArea();

            setButton(R.string.v2_skip, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((IntroductionActivity) getActivity()).completeIntroduction();
                }
            });

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The area gets SHOW and HIDE in step with the fragment's resume and pause, and gets
            // REMOVE once, in onDestroyView.
            boostButtonArea().onVisibilityEvent(VisibilityAware.VisibilityState.SHOW);
        }

        @Override
        public void onPause() {
            super.onPause();
            boostButtonArea().onVisibilityEvent(VisibilityAware.VisibilityState.HIDE);
        }

        @Override
        public void onDestroyView() {
            // The listeners set in setupButtonArea are cleared and REMOVE is sent before
            // super.onDestroyView, while rootView still holds the area. After this the area has no
            // callback into this fragment.
            IntroductionBoostButtonArea boostButtonArea = boostButtonArea();
            boostButtonArea.setListener(null);
            boostButtonArea.setColorListener(null);
            boostButtonArea.onVisibilityEvent(VisibilityAware.VisibilityState.REMOVE);
            super.onDestroyView();
        }

        private IntroductionBoostButtonArea boostButtonArea() {
            return (IntroductionBoostButtonArea) rootView.findViewById(R.id.v2_boost_button_area);
        }

        /**
         * Returns Wifi when there is no connection or when the active network is not a mobile
         * type. A connection with an active mobile network, or with no active NetworkInfo at all,
         * stays Mobile.
         */
        private TimelineDataMode currentNetworkType() {
            TimelineDataMode dataMode = TimelineDataMode.Mobile;
            if (!UiUtils.isNetworkConnected(getActivity())) {
                dataMode = TimelineDataMode.Wifi;
            } else {
                NetworkInfo network = ConnectivityMonitor.getInstance(getActivity()).getActiveNetworkInfo();
                if (network != null && !NetworkStateManager.isMobileType(network.getType())) {
                    dataMode = TimelineDataMode.Wifi;
                }
            }
            return dataMode;
        }

        private void setupButtonArea() {
            IntroductionBoostButtonArea boostButtonArea = boostButtonArea();

            TimelineDataMode dataMode = currentNetworkType();
            // initMode gets true for Mobile and false for Wifi.
            boostButtonArea.initMode(dataMode == TimelineDataMode.Mobile);
            boostButtonArea.setListener(new IntroductionBoostButtonArea.Listener() {
                @Override
                public void onComplete() {
                    ((IntroductionActivity) getActivity()).getActivityName();
                }
            });
            boostButtonArea.setColorListener(this);
            // Sets the background from the area's current color right away instead of waiting for
            // an onColorsChanged call.
            applyAreaColor(boostButtonArea);
        }

        @Override
        public void onColorsChanged(int lightColor, int darkColor) {
            // Only the light color is used; the dark one is ignored.
            rootView.setBackgroundColor(lightColor);
        }

        private void applyAreaColor(IntroductionBoostButtonArea buttonArea) {
            rootView.setBackgroundColor(buttonArea.getColor());
        }
    }

    /**
     * Counterpart of BoostFragment for non-boost modes. It handles IntroSavingsButtonArea through
     * the lifecycle in the same way, and its onRefill callback advances the pager.
     */
    public static final class SavingsTimerFragment extends IntroBaseFragment implements ColorListener {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.v2_fragment_intro_savings_timer, container, false);

            setHeadline(R.string.v2_introduction_savings_headline);
            setMessage(R.string.v2_introduction_savings_message);

            setupButtonArea();

            setButton(R.string.v2_skip, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((IntroductionActivity) getActivity()).completeIntroduction();
                }
            });

            return rootView;
        }

        @Override
        public void onResume() {
            super.onResume();
            savingsButtonArea().onVisibilityEvent(VisibilityAware.VisibilityState.SHOW);
        }

        @Override
        public void onPause() {
            super.onPause();
            savingsButtonArea().onVisibilityEvent(VisibilityAware.VisibilityState.HIDE);
        }

        @Override
        public void onDestroyView() {
            IntroSavingsButtonArea savingsButtonArea = savingsButtonArea();
            savingsButtonArea.setListener(null);
            savingsButtonArea.setColorListener(null);
            savingsButtonArea.onVisibilityEvent(VisibilityAware.VisibilityState.REMOVE);
            super.onDestroyView();
        }

        private IntroSavingsButtonArea savingsButtonArea() {
            return (IntroSavingsButtonArea) rootView.findViewById(R.id.v2_savings_button_area);
        }

        /**
         * Same network rule as in BoostFragment: Wifi when not connected or when the active
         * network is not mobile, otherwise Mobile.
         */
        private TimelineDataMode currentNetworkType() {
            TimelineDataMode dataMode = TimelineDataMode.Mobile;
            if (!UiUtils.isNetworkConnected(getActivity())) {
                dataMode = TimelineDataMode.Wifi;
            } else {
                NetworkInfo network = ConnectivityMonitor.getInstance(getActivity()).getActiveNetworkInfo();
                if (network != null && !NetworkStateManager.isMobileType(network.getType())) {
                    dataMode = TimelineDataMode.Wifi;
                }
            }
            return dataMode;
        }

        private void setupButtonArea() {
            IntroSavingsButtonArea savingsButtonArea = savingsButtonArea();

            TimelineDataMode dataMode = currentNetworkType();
            savingsButtonArea.initMode(dataMode == TimelineDataMode.Mobile);
            savingsButtonArea.setListener(new IntroSavingsButtonArea.Listener() {
                @Override
                public void onRefill() {
                    ((IntroductionActivity) getActivity()).getActivityName();
                }
            });
            savingsButtonArea.setColorListener(this);
            applyAreaColor(savingsButtonArea);
        }

        @Override
        public void onColorsChanged(int lightColor, int darkColor) {
            rootView.setBackgroundColor(lightColor);
        }

        private void applyAreaColor(IntroSavingsButtonArea buttonArea) {
            rootView.setBackgroundColor(buttonArea.getColor());
        }
    }

    /**
     * Last page on first run in boost mode. A checkmark replaces the image and animates the first
     * time the page is shown to the user.
     */
    public static final class ResultFragment extends IntroBaseFragment {

        private boolean hasAnimated;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.v2_fragment_introduction, container, false);

            setBackgroundColorRes(R.color.v2_material_green_primary);
            showCheckmark();
            setHeadline(R.string.v2_introduction_result_headline);
            setMessage(R.string.v2_introduction_result_message);

            setButton(R.string.v2_done, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((IntroductionActivity) getActivity()).completeIntroduction();
                }
            });

            return rootView;
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            // ViewPager calls setUserVisibleHint as pages become current. hasAnimated limits the
            // animation to one run per fragment instance, so later visible hints do not replay it.
            if (isVisibleToUser && !hasAnimated) {
                hasAnimated = true;
                playCheckmark(Checkmark.Style.Flat);
            }
        }
    }

    /**
     * Result page for non-boost modes. It uses the clock-style checkmark and a message that names
     * the savings timer's maximum time.
     */
    public static final class SavingsResultFragment extends IntroBaseFragment {

        private boolean hasAnimated;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = inflater.inflate(R.layout.v2_fragment_introduction, container, false);

            setBackgroundColorRes(R.color.v2_material_green_primary);
            showCheckmark();
            setHeadline(R.string.v2_introduction_savings_result_headline);
            setMessageText(buildSavingsMessage());

            setButton(R.string.v2_done, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((IntroductionActivity) getActivity()).completeIntroduction();
                }
            });

            return rootView;
        }

        /**
         * getString with no format arguments returns the raw text with its %1$s placeholder still
         * in it. replaceWithSpan then puts the formatted getMaxTime duration in that spot,
         * carrying a bold StyleSpan.
         */
        private CharSequence buildSavingsMessage() {

            CharSequence formattedTime = TimeFormatter.formatDuration(Meters.getInstance()
                    .getSavingsTimerMeter().getMaxTime(), true);

            SpannableStringBuilder builder = new SpannableStringBuilder(getString(R.string.v2_introduction_savings_result_message));
            StringUtils.replaceWithSpan(builder, "%1$s", formattedTime, new StyleSpan(Typeface.BOLD));

            return builder;
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
            if (isVisibleToUser && !hasAnimated) {
                hasAnimated = true;
                playCheckmark(Checkmark.Style.Clock);
            }
        }
    }

    /**
     * Shared helpers for the pages. Each helper looks up views under rootView, so a subclass must
     * assign rootView from its inflated layout in onCreateView before calling any of them, and
     * that layout must contain the ids the helper uses.
     */
    public static class IntroBaseFragment extends Fragment {

        /**
         * Assigned by each subclass in onCreateView; every helper below reads views from it.
         */
        View rootView;

        void setBackgroundColorRes(int color) {
            // ContextCompat resolves the color resource to an ARGB int on every API level.
            rootView.setBackgroundColor(ContextCompat.getColor(rootView.getContext(), color));
        }

        void setImageRes(int imageRes) {
            ((ImageView) rootView.findViewById(R.id.v2_introduction_image)).setImageResource(imageRes);
        }

        /**
         * Swaps the image for the checkmark and resets its progress to 0, so it stays empty until
         * playCheckmark runs.
         */
        void showCheckmark() {
            rootView.findViewById(R.id.v2_introduction_image).setVisibility(View.GONE);
            Checkmark checkbox = (Checkmark) rootView.findViewById(R.id.v2_intro_checkbox);
            checkbox.setVisibility(View.VISIBLE);
            checkbox.setProgress(0.0F);
        }

        public void playCheckmark(Checkmark.Style style) {
            Checkmark checkbox = (Checkmark) rootView.findViewById(R.id.v2_intro_checkbox);
            checkbox.setStyle(style);
            checkbox.playIntroAnimation(null);
        }

        void setHeadline(int headline) {
            ((TextView) rootView.findViewById(R.id.v2_introduction_headline)).setText(headline);
        }

        void setMessage(int message) {
            ((TextView) rootView.findViewById(R.id.v2_introduction_message)).setText(message);
        }

        void setMessageText(CharSequence message) {
            ((TextView) rootView.findViewById(R.id.v2_introduction_message)).setText(message);
        }

        void setButton(int text, View.OnClickListener clickListener) {
            Button button = (Button) rootView.findViewById(R.id.v2_introduction_button);
            button.setText(text);
            button.setOnClickListener(clickListener);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            outState.putString("google.issue.19211", "1");
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * On every call until the terms are accepted on the cloud page, this starts the full
     * introduction and returns true. Once the flag is set, it returns false and does nothing.
     * FirstConnectionManager.init runs only on the launching path.
     */
    public static boolean startIfFirstRun(Context context) {
        BoostSettings settings = BoostSettings.getInstance(context);
        if (!settings.getBooleanSetting(BoostSettings.BooleanSetting.FIRST_RUN_EXPERIENCE_SHOWN)) {
            FirstConnectionManager.init();
            // No "introduction" extra is added, so the activity opens in full first-run mode.
            Intent intent = new Intent(context, IntroductionActivity.class);
            context.startActivity(intent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens the shortened three-page replay. The slide animation runs only when the caller is an
     * Activity.
     */
    public static void launchIntroduction(Context context) {
        Intent intent = new Intent(context, IntroductionActivity.class);
        intent.putExtra("introduction", true);
        context.startActivity(intent);
        if (context instanceof Activity) {
            UiUtils.slideInEndToStart((Activity) context);
        }
    }

    private SafeViewPager pager;

    public IntroductionActivity() {
        super(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v2_activity_introduction);

        Intent intent = getIntent();
        introductionMode = intent.getBooleanExtra("introduction", false);

        pager = (SafeViewPager) findViewById(R.id.v2_introduction_view_pager);
        IntroPagerAdapter adapter = new IntroPagerAdapter(getResources().getConfiguration(), getSupportFragmentManager(), introductionMode);
        pager.setAdapter(adapter);

        // Opens on logical page 0, the welcome page, converted to its pager index.
        int position = adapter.mirrorPosition(0);
        pager.setCurrentItem(position);

        // With swiping off, the page buttons are the only way this code changes the page.
        pager.setSwipeEnabled(false);
    }

    @Override
    public void onBackPressed() {
        // On first run, Back does not end the introduction: the task moves to the background and
        // the activity keeps its place. The replay just finishes with a slide.
        if (introductionMode) {
            finish();
            UiUtils.slideInStartToEnd(this);
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Advances one logical page: the pager index is mirrored to logical order, incremented, and
     * mirrored back. For example, on the cloud page (logical 1), the pager moves to the index of
     * logical 2, the windup page.
     */
    public void getActivityName() {
        IntroPagerAdapter pagerAdapter = (IntroPagerAdapter) pager.getAdapter();
        int rtlPosition = pager.getCurrentItem();
        int position = pagerAdapter.mirrorPosition(rtlPosition);
        if (position < pagerAdapter.getCount()) {
            pager.setCurrentItem(pagerAdapter.mirrorPosition(position + 1));
        }
    }

    /**
     * In replay mode it only closes the activity. On first run it enables the Savings Assistant,
     * shows the Boost UI, and starts the intent from createMadIntent0. If that intent is null, the
     * stats call and the launch are skipped. On this path the activity does not call finish.
     */
    private void completeIntroduction() {
        if (introductionMode) {
            finish();
            UiUtils.slideInStartToEnd(this);
        } else {
            // Enable Savings Assistant.
            SavingsAssistant.getInstance().enable();
            // Show the Boost UI.
            BoostUIService.show(this);
            Intent intent = LaunchIntents.createMadIntent0(this);
            if (intent != null) {
                StatsManager360.getInstance().onIntroductionFinished();
                startActivity(intent);
            }
        }
    }

    /**
     * Besides setting the flag that startIfFirstRun reads, it turns on VPN auto-start and logs
     * that the terms were accepted. Only the cloud page's first-run button calls it.
     */
    private void recordFirstRunComplete() {
        BoostSettings.getInstance(this).setBooleanSetting(BoostSettings.BooleanSetting.FIRST_RUN_EXPERIENCE_SHOWN, true);
        VpnSettings.setAutoStart(this, true);
        AnalyticsTracker.trackUiEvent(this, AnalyticsTracker.AnalyticsEvent.FIRST_RUN_EXPERIENCE_TERMS_ACCEPTED);
    }
}
