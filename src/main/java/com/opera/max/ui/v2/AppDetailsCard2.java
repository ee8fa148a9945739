/*
 * A LinearLayout card that shows one application's data-usage summary, with toggle buttons for
 * blocking mobile, Wi-Fi and background data and for turning savings off, plus a background-usage
 * alert card and a pacing info card. onFinishInflate finds the child views, attaches click
 * handlers and registers listeners on ApplicationManager, UidWhitelist and BoostSettings, and the
 * REMOVE visibility event unregisters them. setAppId, setTimeSpan and initDataMode supply the app,
 * whether the span is at most one day, and the timeline mode, and the alert is only evaluated once
 * all three are set. SHOW and HIDE visibility events bind or unbind the summary card through
 * SummaryCardPresenter and add or remove a BackgroundUsageMonitor listener. When the user ignores
 * the alert or blocks from it, the time is stored per uid in private preferences, and the alert
 * stays suppressed until a delay has passed.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.opera.max.R;
import com.opera.max.interop.ListenerHub;
import com.opera.max.ui.v2.cards.PacingInfoCard;
import com.opera.max.ui.v2.cards.SummaryCard;
import com.opera.max.ui.v2.cards.SummaryCardPresenter;
import com.opera.max.ui.v2.custom.UnderlineImageView;
import com.opera.max.ui.v2.dialogs.UsageAccessDialog;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ApplicationEvents;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.BackgroundUsageMonitor;
import com.opera.max.web.BlockedAppsManager;
import com.opera.max.web.ForegroundAppMonitor;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.TimeManager;
import com.opera.max.web.UidWhitelist;

import java.util.HashMap;
import java.util.Map;

public class AppDetailsCard2 extends LinearLayout implements VisibilityAware {
    private View actionButtons;
    private BgUsageAlertCard usageAlertCard;
    private UnderlineImageView wifiButton;
    private UnderlineImageView mobileButton;
    private SummaryCard summaryCard;
    private PacingInfoCard pacingInfoCard;
    private SummaryCardPresenter dataBinder;
    private UnderlineImageView savingsButton;
    private UnderlineImageView backgroundButton;

    /**
     * Null until setAppId finds a non-special uid; every click handler and update method does
     * nothing while it is null.
     */
    private ApplicationManager.AppInfo app;
    private TimelineDataMode timeline;
    /**
     * True when the last span given to setTimeSpan lasted at most one day; the usage alert is only
     * evaluated for such spans.
     */
    private boolean shortSpan;
    /**
     * Records whether usageListener is registered with BackgroundUsageMonitor, so start and stop
     * add or remove it at most once each.
     */
    private boolean bgMonitoring;
    /**
     * The bad-usage value the alert last acted on, with -1 meaning none; updateUsageAlert compares
     * against it to skip redraws when nothing changed.
     */
    private long lastBadUsage = -1;
    /**
     * Maps the decimal uid string to the time in milliseconds when the alert for that app was last
     * ignored or acted on.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * The toast currently on screen, kept so the next one can cancel it first.
     */
    private Toast toast;

    public AppDetailsCard2(Context context) {
        super(context);
    }

    public AppDetailsCard2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppDetailsCard2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Alert timestamps live in their own private preferences file; the editor is created once
        // and reused by every saveAlertTime call.
        prefs = getContext().getSharedPreferences("com.opera.max.app.detail.bg.alert", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        summaryCard = (SummaryCard) findViewById(R.id.v2_card_summary);
        dataBinder = new SummaryCardPresenter();

        actionButtons = findViewById(R.id.v2_action_buttons);

        initUsageAlertCard();

        mobileButton = (UnderlineImageView) findViewById(R.id.v2_action_buttons_mobile);
        wifiButton = (UnderlineImageView) findViewById(R.id.v2_action_buttons_wifi);
        // When UiUtils.isNetworkConnected returns false, the mobile button and its spacer are
        // hidden and the Wi-Fi button takes the start background so the row begins with it; the
        // mobile click handler is only attached in the other case.
        if (!UiUtils.isNetworkConnected(getContext())) {
            mobileButton.setVisibility(View.GONE);
            findViewById(R.id.v2_action_buttons_mobile_spacing).setVisibility(View.GONE);
            wifiButton.setBackgroundResource(R.drawable.v2_card_background_start);
        } else
            mobileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A true result from UsageAccessDialog.showOrNotify ends the click here,
                    // leaving the app's blocking state unchanged.
                    if (UsageAccessDialog.showOrNotify(getContext(), UsageAccessDialog.LaunchContext.APP_BLOCKING))
                        return;

                    if (app != null) {
                        // The boolean argument picks the network: true is mobile and false is
                        // Wi-Fi, as the toasts in this handler and the Wi-Fi handler show.
                        if (app.isBlocked(true)) {
                            app.setBlocked(false, true);
                            showToast(getContext().getString(R.string.v2_enabled_mobile_data_access_for_app, app.getName()));
                            sendAnalytics(AnalyticsTracker.AnalyticsEvent.APPLICATION_UNBLOCKED_MOBILE);
                        } else {
                            app.setBlocked(true, true);
                            showToast(getContext().getString(R.string.v2_disabled_mobile_data_access_for_app, app.getName()));
                            sendAnalytics(AnalyticsTracker.AnalyticsEvent.APPLICATION_BLOCKED_MOBILE_VIA_APP_DETAILS);
                        }
                        // The slot is marked used on every toggle, whichever direction it went.
                        AppBoxManager.AppBoxSlot.AppMobileBlocking.markUsed(getContext());
                    }
                }
            });

        backgroundButton = (UnderlineImageView) findViewById(R.id.v2_action_buttons_background);
        backgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UsageAccessDialog.showOrNotify(getContext(), UsageAccessDialog.LaunchContext.APP_BLOCKING))
                    return;

                if (app != null) {
                    // Background data counts as blocked only when it is blocked on both networks;
                    // if only one is blocked, the else branch blocks both, so a mixed state always
                    // moves to fully blocked.
                    if (app.isBackgroundBlocked(true) && app.isBackgroundBlocked(false)) {
                        app.setBackgroundBlocked(false, true);
                        app.setBackgroundBlocked(false, false);
                        showToast(getContext().getString(R.string.v2_enabled_background_data_for_app, app.getName()));
                        sendAnalytics(AnalyticsTracker.AnalyticsEvent.APPLICATION_UNBLOCKED_BACKGROUND);
                    } else {
                        app.setBackgroundBlocked(true, true);
                        app.setBackgroundBlocked(true, false);
                        showToast(getContext().getString(R.string.v2_disabled_background_data_for_app, app.getName()));
                        sendAnalytics(AnalyticsTracker.AnalyticsEvent.APPLICATION_BLOCKED_BACKGROUND_VIA_APP_DETAILS);
                    }
                    AppBoxManager.AppBoxSlot.AppBackgroundBlocking.markUsed(getContext());
                }
            }
        });

        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UsageAccessDialog.showOrNotify(getContext(), UsageAccessDialog.LaunchContext.APP_BLOCKING))
                    return;

                if (app != null) {
                    if (app.isBlocked(false)) {
                        app.setBlocked(false, false);
                        showToast(getContext().getString(R.string.v2_enabled_wifi_data_access_for_app, app.getName()));
                        sendAnalytics(AnalyticsTracker.AnalyticsEvent.APPLICATION_UNBLOCKED_WIFI);
                    } else {
                        app.setBlocked(true, false);
                        showToast(getContext().getString(R.string.v2_disabled_wifi_data_access_for_app, app.getName()));
                        sendAnalytics(AnalyticsTracker.AnalyticsEvent.APPLICATION_BLOCKED_WIFI_VIA_APP_DETAILS);
                    }
                    AppBoxManager.AppBoxSlot.AppWifiBlocking.markUsed(getContext());
                }
            }
        });

        savingsButton = (UnderlineImageView) findViewById(R.id.v2_action_buttons_savings);
        savingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The savings toggle is the one button that skips the usage-access check.
                if (app != null) {
                    if (app.isSavingsDisabled()) {
                        app.setSavingsDisabled(false);
                        // Re-enabling savings for an app that UidWhitelist reports as a media app
                        // shows a long compatibility warning instead of the usual short
                        // confirmation.
                        if (UidWhitelist.isMediaApp(app))
                            showToast(getContext().getString(R.string.v2_media_savings_compatibility_warning), Toast.LENGTH_LONG);
                        else
                            showToast(getContext().getString(R.string.v2_enabled_savings_for_app, app.getName()));
                        sendAnalytics(AnalyticsTracker.AnalyticsEvent.APPLICATION_UNBLOCKED_SAVINGS);
                    } else {
                        app.setSavingsDisabled(true);
                        showToast(getContext().getString(R.string.v2_disabled_savings_for_app, app.getName()));
                        sendAnalytics(AnalyticsTracker.AnalyticsEvent.APPLICATION_BLOCKED_SAVINGS_VIA_APP_DETAILS);
                    }
                    AppBoxManager.AppBoxSlot.AppSavingsBlocking.markUsed(getContext());
                }
            }
        });

        pacingInfoCard = (PacingInfoCard) findViewById(R.id.v2_card_pacing_info);

        // These four listeners are removed only by the REMOVE visibility event, so additions here
        // and removals there must stay paired.
        ApplicationManager applicationManager = ApplicationManager.getInstance(getContext());
        applicationManager.addListener(interopListener);
        applicationManager.addListener(networkListener);
        UidWhitelist.getInstance().addListener(mediaListener);
        BoostSettings.getInstance(getContext()).addListener(settingListener);
    }

    private void cancelToast() {
        // Cancelling the previous toast keeps rapid taps from queueing a series of messages.
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    private void showToast(CharSequence text, int duration) {
        cancelToast();
        toast = Toast.makeText(getContext(), text, duration);
        toast.show();
    }

    private void showToast(CharSequence text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    private void initUsageAlertCard() {
        usageAlertCard = (BgUsageAlertCard) findViewById(R.id.v2_card_usage_alert);
        // Both actions store the current time under the app's uid, which shouldShowUsageAlert then
        // uses to suppress the alert for getUsageAlertDelay.
        usageAlertCard.setOnCardActionListener(new BgUsageAlertCard.OnCardActionListener() {
            @Override
            public void onIgnore() {
                hideUsageAlert();
                if (app != null) {
                    // Ignoring also tells BackgroundUsageMonitor to ignore this uid, beyond only
                    // hiding the card.
                    BackgroundUsageMonitor.getInstance(getContext()).ignoreUid(app.getUid());
                    saveAlertTime(app.getUid(), System.currentTimeMillis());
                }
            }

            @Override
            public void onBlock() {
                // Blocking passes the same usage-access check as the buttons, then blocks
                // background data on both networks and hides the card.
                if (UsageAccessDialog.showOrNotify(usageAlertCard.getContext(),
                                UsageAccessDialog.LaunchContext.APP_BLOCKING))
                    return;

                if (app != null) {
                    app.setBackgroundBlocked(true, true);
                    app.setBackgroundBlocked(true, false);
                    hideUsageAlert();
                    saveAlertTime(app.getUid(), System.currentTimeMillis());
                }
            }
        });

        // Applies the timeline look only if initDataMode has already run; otherwise initDataMode
        // applies it when called.
        if (timeline != null)
            usageAlertCard.updateAppearance(timeline);
    }

    private void hideUsageAlert() {
        usageAlertCard.setVisibility(GONE);
    }

    private boolean shouldShowUsageAlert() {
        boolean shouldShow = false;

        if (app != null) {
            long now = System.currentTimeMillis();
            long ignoreTime = getLastAlertTime(app.getUid());
            // A stored value of -1 means the alert was never dismissed. With the 24-hour delay, an
            // alert dismissed at 10:00 becomes eligible again at 10:00 the next day.
            if (ignoreTime == -1 || (now - ignoreTime) >= getUsageAlertDelay())
                shouldShow = true;
        }

        return shouldShow;
    }

    private long getUsageAlertDelay() {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the debug setting shortens it to 2 * 60 *
        // 1000 = 120,000 ms, two minutes.
        long delay = 24 * 60 * 60 * 1000;
        if (BoostSettings.getInstance(getContext()).bgUsageAlertsDebug.get())
            delay = 2 * 60 * 1000;
        return delay;
    }

    private long getLastAlertTime(int uid) {
        // The key is the decimal uid, e.g. uid 10057 is stored as "10057"; -1 is returned when no
        // time has been saved.
        return prefs.getLong(Integer.toString(uid), -1);
    }

    private void saveAlertTime(int uid, long time) {
        prefsEditor.putLong(Integer.toString(uid), time);
        // apply() writes to disk asynchronously, so this call does not block the UI thread.
        prefsEditor.apply();
    }

    public void setAppId(int appId, AppIconCache appIconCache) {
        // An appId of UID_NONE leaves the card completely unchanged.
        if (appId == ApplicationManager.UID_NONE)
            return;

        // The presenter receives the app id through setTimeSlot.
        dataBinder.setTimeSlot(appId);

        // Special uids get no AppInfo, so app stays null and the buttons, pacing card and alert
        // are left untouched.
        boolean isExcluded = ApplicationManager.isSpecialUid(appId);
        app = isExcluded ? null : ApplicationManager.getInstance(getContext()).getAppInfo(appId);

        if (app != null)
            pacingInfoCard.setAppId(app.getUid());

        PreinstallHandler.PreinstallState preinstallState = PreinstallHandler.getInstance(getContext()).getState();
        // The action row is hidden when the preinstall state is hidden, there is no app, or the
        // app is a system app.
        actionButtons.setVisibility(preinstallState.hidden || app == null || app.isSystemApp() ? GONE : VISIBLE);

        updateButtons();
        updateSavingsButton();
        // These updates run after app is assigned because each one reads it.
        updateUsageAlert(getBadAppUsage());
    }

    public void setTimeSpan(TimeSpan timeSpan, TimeManager.TimeManagerListener listener) {
        dataBinder.setTimeSpan(timeSpan, listener);

        long dayMillis = 86400000L;
        // Spans of up to one day, inclusive, re-evaluate the alert; longer spans only clear
        // shortSpan and leave any visible alert as it is.
        if (timeSpan.getDuration() <= dayMillis) {
            shortSpan = true;
            updateUsageAlert(getBadAppUsage());
        } else
            shortSpan = false;
    }

    public void connectTimeline(boolean connected) {
        dataBinder.setConnected(connected);
    }

    public void setDisplayProps(DataUsageUtils.DisplayVariant displayVariant, DataUsageUtils.DisplayFormat displayFormat) {
        dataBinder.setDisplayProps(displayVariant, displayFormat);
    }

    public void initDataMode(TimelineDataMode timeline) {
        // getBadAppUsage, updateUsageAlert and the background button colours all read this field,
        // so it must be set before the alert refresh below.
        this.timeline = timeline;
        dataBinder.setDataMode(timeline);
        usageAlertCard.updateAppearance(timeline);
        if (shortSpan)
            updateUsageAlert(getBadAppUsage());
    }

    public void initDisplayProps(DataUsageUtils.DisplayVariant displayVariant, DataUsageUtils.DisplayFormat displayFormat) {
        summaryCard.setDisplayProps(displayVariant, displayFormat);
    }

    public void setSummaryCardListener(SummaryCard.DisplayPropsListener listener) {
        summaryCard.setListener(listener);
    }

    public void onSummaryCardClicked() {
        summaryCard.applyDisplayChange(true);
    }

    public void changeSummaryCardPage(long timeSlot) {
        summaryCard.changeVariant(timeSlot);
    }

    public DataUsageUtils.DisplayFormat getSummaryCardDisplayFormat() {
        return summaryCard.getDisplayFormat();
    }

    public DataUsageUtils.DisplayVariant getSummaryCardDisplayVariant() {
        return summaryCard.getDisplayVariant();
    }

    @Override
    public void onVisibilityEvent(VisibilityAware.VisibilityState state) {
        // SHOW binds the summary card, HIDE unbinds it and stops background monitoring, and REMOVE
        // tears down everything registered in onFinishInflate.
        switch (state) {
            case SHOW:
                summaryCard.checkUsageAccess();
                dataBinder.setVisible(true);
                dataBinder.setCard(summaryCard);
                if (shortSpan) {
                    // For short spans, background usage is watched only while ForegroundAppMonitor
                    // is disabled; when it is enabled, monitoring stops and the alert is hidden.
                    if (!ForegroundAppMonitor.getInstance().isEnabled()) {
                        startBgMonitoring();
                        updateUsageAlert(getBadAppUsage());
                    } else {
                        stopBgMonitoring();
                        hideUsageAlert();
                    }
                }
                break;
            case HIDE:
                dataBinder.removeCard(summaryCard);
                dataBinder.setVisible(false);
                stopBgMonitoring();
                break;
            case REMOVE:
                // REMOVE cancels any toast, resets the presenter and unregisters every listener,
                // including the background monitor, so the card stops receiving callbacks.
                cancelToast();
                dataBinder.reset();
                BoostSettings.getInstance(getContext()).removeListener(settingListener);
                UidWhitelist.getInstance().removeListener(mediaListener);
                ApplicationManager applicationManager = ApplicationManager.getInstance(getContext());
                applicationManager.removeListener(interopListener);
                applicationManager.removeListener(networkListener);
                stopBgMonitoring();
                break;
        }
    }

    private void startBgMonitoring() {
        // The flag guard means repeated SHOW events never register usageListener twice.
        if (!bgMonitoring) {
            BackgroundUsageMonitor.getInstance(getContext()).addListener(usageListener);
            bgMonitoring = true;
        }
    }

    private void stopBgMonitoring() {
        if (bgMonitoring) {
            BackgroundUsageMonitor.getInstance(getContext()).removeListener(usageListener);
            bgMonitoring = false;
        }
    }

    // Listener for INTEROP
    private final ListenerHub.Listener interopListener = new ListenerHub.Listener() {
        @Override
        public void onEvent() {
            updateButtons();
        }
    };

    /**
     * Sets the icons and underlines from the app's current blocking state, and does nothing while
     * app is null.
     */
    private void updateButtons() {
        if (app != null) {
            boolean wifiBlocked = app.isBlocked(false);
            wifiButton.setImageResource(wifiBlocked ? R.drawable.v2_icon_wireless_off_40 : R.drawable.v2_icon_wireless_40);

            // The underline variant depends on position: with the mobile button present, mobile
            // takes the start underline and Wi-Fi the middle one; without it, Wi-Fi takes the
            // start underline.
            if (UiUtils.isNetworkConnected(getContext())) {
                boolean mobileBlocked = app.isBlocked(true);
                mobileButton.setImageResource(mobileBlocked ? R.drawable.v2_icon_mobile_off_40 : R.drawable.v2_icon_mobile_40);
                mobileButton.setUnderline(mobileBlocked ? R.drawable.v2_button_underline_grey_start
                        : R.drawable.v2_button_underline_blue_start);
                wifiButton.setUnderline(wifiBlocked ? R.drawable.v2_button_underline_grey : R.drawable.v2_button_underline_teal);
            } else {
                wifiButton.setUnderline(wifiBlocked ? R.drawable.v2_button_underline_grey_start
                        : R.drawable.v2_button_underline_teal_start);
            }

            // The background button appears only for apps that BlockedAppsManager.isAppEligible
            // accepts, and it takes the end underline; when background data is not blocked, the
            // icon colour follows the timeline mode, blue for Mobile and teal otherwise.
            if (BlockedAppsManager.isAppEligible(app)) {
                if (backgroundButton.getVisibility() != VISIBLE)
                    backgroundButton.setVisibility(VISIBLE);
                boolean backgroundBlocked = app.isBackgroundBlocked(true) && app.isBackgroundBlocked(false);
                if (backgroundBlocked) {
                    if (timeline == TimelineDataMode.Mobile) {
                        backgroundButton.setImageResource(R.drawable.v2_background_off_40);
                        backgroundButton.setUnderline(R.drawable.v2_button_underline_grey_end);
                    } else {
                        backgroundButton.setImageResource(R.drawable.v2_background_off_40);
                        backgroundButton.setUnderline(R.drawable.v2_button_underline_grey_end);
                    }
                } else {
                    if (timeline == TimelineDataMode.Mobile) {
                        backgroundButton.setImageResource(R.drawable.v2_icon_background_mobile_on_40);
                        backgroundButton.setUnderline(R.drawable.v2_button_underline_blue_end);
                    } else {
                        backgroundButton.setImageResource(R.drawable.v2_icon_background_wifi_on_40);
                        backgroundButton.setUnderline(R.drawable.v2_button_underline_teal_end);
                    }
                }
            } else if (backgroundButton.getVisibility() != GONE) {
                backgroundButton.setVisibility(GONE);
            }
        }
    }

    // Listener for ApplicationManager
    private final ApplicationEvents.ApplicationsListener networkListener = new ApplicationEvents.ApplicationsListener() {
        @Override
        public void onApplicationsChanged() {
            updateSavingsButton();
        }
    };

    private void updateSavingsButton() {
        if (app != null) {
            boolean savingsBlocked = app.isSavingsDisabled();
            savingsButton.setImageResource(
                    savingsBlocked ? R.drawable.ic_leaf_gray_off_40x40
                            : R.drawable.ic_leaf_green_40x40);

            // When the background button is absent, savings is the last button in the row, so it
            // takes the end underline variant.
            if (BlockedAppsManager.isAppEligible(app)) {
                savingsButton.setUnderline(savingsBlocked ? R.drawable.v2_button_underline_grey
                        : R.drawable.v2_button_underline_green);
            } else {
                savingsButton.setUnderline(savingsBlocked ? R.drawable.v2_button_underline_grey_end
                        : R.drawable.v2_button_underline_green_end);
            }

            // The pacing card depends on the savings state, so it is refreshed along with the
            // button.
            updatePacingCard();
        }
    }

    // Listener for UidWhitelist
    private final UidWhitelist.ChangeListener mediaListener = new UidWhitelist.ChangeListener() {
        @Override
        public void onChanged() {
            updatePacingCard();
        }
    };

    private void updatePacingCard() {
        if (app != null) {
            UidWhitelist whitelist = UidWhitelist.getInstance();
            // The pacing card is shown only when savings are enabled, UidWhitelist marks the uid
            // as foreground, and the uid is not whitelisted.
            boolean show = !app.isSavingsDisabled() && whitelist.isForeground(app.getUid()) && !whitelist.isWhitelisted(app.getUid());
            pacingInfoCard.setVisibility(show ? VISIBLE : GONE);
        }
    }

    // Listener for BackgroundUsageMonitor
    private BackgroundUsageMonitor.UsageListener usageListener = new BackgroundUsageMonitor.UsageListener() {
        @Override
        public void onUsageChanged() {
            // The flag check drops callbacks that arrive after stopBgMonitoring.
            if (bgMonitoring)
                updateUsageAlert(getBadAppUsage());
        }
    };

    private long getBadAppUsage() {
        long usage = -1;
        // Returns -1 when there is no app or no timeline; otherwise returns the monitor's value,
        // which updateUsageAlert also reads as none when it is -1.
        if (app != null && timeline != null)
            usage = BackgroundUsageMonitor.getInstance(getContext())
                    .getBadUsage(app.getUid(), timeline);
        return usage;
    }

    private void updateUsageAlert(long badAppUsage) {
        // The alert needs an app, a span of at most one day and a timeline mode.
        if (app == null || !shortSpan)
            return;

        if (timeline == null)
            return;

        // The update proceeds only if the card is already visible, so it can be refreshed or
        // hidden, or if the suppression delay has elapsed.
        if (usageAlertCard.getVisibility() == VISIBLE || shouldShowUsageAlert()) {
            if (ForegroundAppMonitor.getInstance().isEnabled())
                hideUsageAlert();
            else {
                boolean anyBadUsage = badAppUsage != -1;
                boolean hadBadUsage = lastBadUsage != -1;
                // Trace: lastBadUsage is -1, badAppUsage is 5000 and the card is hidden, so the
                // values differ; lastBadUsage becomes 5000 and the message is shown. A later call
                // with 5000 while visible changes nothing and is skipped, and a call with -1 hides
                // the card.
                boolean showCard = usageAlertCard.getVisibility() != VISIBLE && anyBadUsage;
                if (hadBadUsage != anyBadUsage || lastBadUsage != badAppUsage || showCard) {
                    lastBadUsage = badAppUsage;
                    if (anyBadUsage) {
                        CharSequence message = BackgroundUsageMonitor.AlertMessages.getMessage(getContext(), app.getUid(), badAppUsage,
                                timeline, BackgroundUsageMonitor.AlertMessages.Period.THIS_WEEK, true);

                        // A null message from AlertMessages hides the card instead of showing it
                        // empty.
                        if (message != null) {
                            usageAlertCard.setStyledMessage(message);
                            usageAlertCard.setVisibility(VISIBLE);
                        } else
                            hideUsageAlert();
                    } else
                        hideUsageAlert();
                }
            }
        }
    }

    // Listener for Settings
    private final BoostSettings.NoOpListener settingListener = new BoostSettings.NoOpListener() {
        @Override
        public void onStringChanged(String key) {
            BoostSettings settings = BoostSettings.getExistingInstance();
            // Only changes whose key matches pacingSuppressedInfoCardIds refresh the pacing card;
            // other setting keys are ignored.
            if (settings.pacingSuppressedInfoCardIds.matches(key))
                updatePacingCard();
        }
    };

    private void sendAnalytics(AnalyticsTracker.AnalyticsEvent event) {
        // Events are sent only with an app, tagged with its name and package name.
        if (app != null) {
            Map<AnalyticsTracker.CustomDimension, String> map = new HashMap<AnalyticsTracker.CustomDimension, String>();
            map.put(AnalyticsTracker.CustomDimension.APP_NAME, app.getName());
            map.put(AnalyticsTracker.CustomDimension.APP_PACKAGE_NAME, app.getPackageName());
            AnalyticsTracker.trackUiEventWithMaps(getContext(), event, map, AnalyticsTracker.cache);
        }
    }
}
