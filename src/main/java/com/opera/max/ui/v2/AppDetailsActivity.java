/*
 * Shows one app's data usage in a two-tab pager, daily and monthly, and lets the user change that
 * app's network and savings flags from an overflow menu. launch() packs the app id, starting tab,
 * span start, display variant, display format and timeline mode into an intent. onCreate and
 * onNewIntent both pass that intent through applyIntent, which sets appId, dayRange and
 * monthRange. Each tab fragment is then bound either there or when it attaches, whichever happens
 * last, because binding needs the fragment, its range, the icon cache and an app id all at once.
 * Each menu toggle changes one flag, shows a toast and logs an analytics event. Resume, pause and
 * destroy are passed on to both picker views as visibility events.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.max.R;
import com.opera.max.ui.menu.SmartMenu;
import com.opera.max.ui.v2.dialogs.UsageAccessDialog;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.ShareHelper;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.BlockedAppsManager;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.UidWhitelist;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the listener for the overflow smart menu and as the callback for both tab fragments, so
 * menu clicks and fragment attach, detach and span events all come back to this activity.
 */
public class AppDetailsActivity extends BoostBaseActivity implements
        SmartMenu.ItemSelectedListener,
        AppDailyFragment.DailyCallback,
        AppMonthlyFragment.MonthlyCallback {

    /**
     * UID_NONE means no app id. getAppIdExtra falls back to it, the title and the fragment binding are
     * skipped while it holds, and getSelectedApp treats any id that is not positive as no app.
     */
    private int appId = ApplicationManager.UID_NONE;

    /**
     * Replaced in onCreate by the mode stored in the intent. It selects the toolbar colours, is
     * passed to both pickers and both fragments, and picks the enabled background-data icon.
     */
    private TimelineDataMode timelineType = TimelineDataMode.Mobile;

    private ViewPager pager;
    /**
     * Created at the start of onCreate and released in onDestroy, where it is set back to null.
     * Both bind methods need it to be non-null, so no fragment is bound after destroy.
     */
    private AppIconCache usageSession;

    /**
     * Holds at most one live toast, because showToast cancels the previous one before making a new
     * one.
     */
    private Toast toast;
    /**
     * Built lazily by the first onCreateOptionsMenu and then reused. Items removed while it is
     * being built stay removed for the life of the activity.
     */
    private SmartMenu smartMenu;
    /**
     * Rebuilt each time the options menu is created. It stays null for virtual apps or when no
     * launch intent is found.
     */
    private Intent launchIntent;

    /**
     * showHistory picks the starting tab: true stores tab index 0 (daily) and false stores 1
     * (monthly). spanStart later picks the day and month shown.
     */
    public static void launch(Context context,
                              TimelineDataMode timelineType,
                              DataUsageUtils.DisplayVariant displayVariant,
                              DataUsageUtils.DisplayFormat displayFormat,
                              int appId,
                              long spanStart,
                              boolean showHistory) {
        Intent intent = new Intent(context, AppDetailsActivity.class);

        // With SINGLE_TOP and REORDER_TO_FRONT, an instance already running gets this intent
        // through onNewIntent instead of being recreated. That is why onNewIntent repeats
        // applyIntent and the binding. NEW_TASK lets a non-activity context start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("com.opera.boost.ui.v2.AppDetailsActivity.EXTRA_APP_ID", appId);
        intent.putExtra("com.opera.boost.ui.v2.AppDetailsActivity.EXTRA_TAB_INDEX", showHistory? 0 : 1);
        intent.putExtra("com.opera.boost.ui.v2.AppDetailsActivity.EXTRA_SPAN_START", spanStart);
        displayVariant.writeToIntent(intent);
        displayFormat.writeToIntent(intent);
        timelineType.writeToIntent(intent);

        AppBoxManager.AppBoxSlot.AppDetails.markUsed(context);
        context.startActivity(intent);

        // The slide transition is applied only when the caller is an Activity, since it animates
        // that activity.
        if (context instanceof Activity) {
            UiUtils.slideInEndToStart((Activity)context);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any fragment can attach, so the ready check in onFragmentAttached finds
        // it set.
        usageSession = new AppIconCache(this, 1);

        setContentView(R.layout.v2_activity_app_details);

        pager = (ViewPager) findViewById(R.id.v2_view_pager);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter();
        pager.setAdapter(pagerAdapter);
        // The adapter works in logical tab indices, where 0 is daily and 1 is monthly, and maps
        // them to pager positions through mirrorPosition. Every tab selection goes through that
        // mapping.
        pager.setCurrentItem(pagerAdapter.mirrorPosition(0));

        final PagerViewTabStrip tabStrip = (PagerViewTabStrip) findViewById(R.id.v2_page_tabs);

        timelineType = TimelineDataMode.readFromIntent(getIntent(), TimelineDataMode.Mobile);

        // This local shadows the appId field, which stays UID_NONE until applyIntent sets it
        // below.
        final int appId = getAppIdExtra(getIntent());
        final int tabIndex = getTabIndexExtra(getIntent());

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with the tab strip as parent only for layout parameters and not attached. The
        // adapter's getTabView later hands it to the strip as a tab header.
        dayPicker = (DayPicker) inflater.inflate(R.layout.v2_day_picker, tabStrip, false);
        dayPicker.setListener(new PickerUtils.PickerListener() {
            @Override
            public void onTimeSpanPicked(TimeSpan timeSpan) {
                // A picked span reaches the daily fragment only while one is attached. While it is
                // detached the pick is dropped.
                if (dayController != null) {
                    dayController.updateTimeSpan(timeSpan);
                }
            }
        });
        dayPicker.init(appId, timelineType);
        // Only the picker for the starting tab is enabled. A missing tab extra (-1) enables the
        // day picker and disables the month picker.
        dayPicker.setEnabled(tabIndex != 1);

        monthPicker = (MonthPicker) inflater.inflate(R.layout.v2_month_picker, tabStrip, false);
        monthPicker.setListener(new PickerUtils.PickerListener() {
            @Override
            public void onTimeSpanPicked(TimeSpan timeSpan) {
                if (monthController != null) {
                    monthController.updateTimeSpan(timeSpan);
                }
            }
        });
        monthPicker.init(appId, timelineType);
        monthPicker.setEnabled(tabIndex == 1);

        // Runs after both pickers exist, because the strip gets its tab views from getTabView,
        // which returns those pickers.
        tabStrip.setViewPager(pager, pagerAdapter);

        Toolbar toolbar = (Toolbar) findViewById(R.id.v2_toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            // Wifi mode gets the teal palette and every other mode gets blue. The same primary
            // colour also fills the tab strip.
            int toolbarColor = getResources().getColor(timelineType == TimelineDataMode.Wifi?
                    R.color.v2_material_teal_primary : R.color.v2_material_blue_primary);
            int toolbarColorDark = getResources().getColor(timelineType == TimelineDataMode.Wifi?
                    R.color.v2_material_teal_primary_dark : R.color.v2_material_blue_primary_dark);

            UiUtils.applyToolbarColors(this, toolbarColor, toolbarColorDark);

            tabStrip.setBackgroundColor(toolbarColor);
        }


        // Sets appId, the title, the current tab and both ranges, and then the fragments already
        // attached are bound. Fragments that attach later are bound in onFragmentAttached.
        applyIntent(getIntent());

        if (dayController != null) {
            bindDayPicker();
        }

        if (monthController != null) {
            bindMonthPicker();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent reads, such as getActivityName and
        // getUsageUnit, see the new extras.
        setIntent(intent);
        applyIntent(getIntent());

        if (dayController != null) {
            bindDayPicker();
        }

        if (monthController != null) {
            bindMonthPicker();
        }
    }

    @Override
    public void finish() {
        // The slide-out transition is set after finish so that it applies to this exit.
        super.finish();

        UiUtils.slideInStartToEnd(this);
    }

    DataUsageUtils.DisplayVariant getActivityName() {
        // Falls back to USAGE_AND_SAVINGS when the extras lack a display variant. The result is
        // passed to both fragments.
        return DataUsageUtils.DisplayVariant.readFromBundle(getIntent().getExtras(), DataUsageUtils.DisplayVariant.USAGE_AND_SAVINGS);
    }

    DataUsageUtils.DisplayFormat getUsageUnit() {
        // Falls back to BYTES when no display format was written into the intent.
        return DataUsageUtils.DisplayFormat.readFromBundle(getIntent().getExtras(), DataUsageUtils.DisplayFormat.BYTES);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        // The app menu is inflated only when getSelectedApp finds an installed app. Otherwise the
        // default menu is used.
        if (getSelectedApp() != null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.v2_menu_app_details, menu);
            View toolbarMenuAnchor = menu.findItem(R.id.v2_overflow_menu_app_details).getActionView();

            ApplicationManager.AppInfo app = ApplicationManager.getInstance(this).getAppInfo(appId);

            if (smartMenu == null) {
                smartMenu = (SmartMenu)getLayoutInflater().inflate(R.layout.v2_smart_menu_app_details_overflow, null);
                smartMenu.setItemSelectedListener(this);

                // The mobile-data row is left out when there is no network at build time.
                // updateSmartMenu checks connectivity again before touching that row.
                if (!UiUtils.isNetworkConnected(this)) {
                    smartMenu.removeItem(R.id.v2_menu_app_details_mobile_data);
                }

                // Apps that BlockedAppsManager does not accept lose the background-data row.
                // updateSmartMenu finds out by looking the row up and getting null.
                if (!BlockedAppsManager.isAppEligible(app)) {
                    smartMenu.removeItem(R.id.v2_menu_app_details_background_data);
                }
            }

            if (toolbarMenuAnchor != null) {
                smartMenu.attachToAnchorView(toolbarMenuAnchor);
            }

            // Launch Intent
            launchIntent = null;
            // The launch item is only ever made visible here and is never hidden in this code. It
            // appears only for a non-virtual app that has a launch intent.
            MenuItem launchApplicationMenuItem = menu.findItem(R.id.v2_launch_application);
            if (app != null && !app.isVirtual()) {
                launchIntent = ShareHelper.getLaunchIntent(this, app.getPackageName());
                if (launchIntent != null) {
                    launchApplicationMenuItem.setVisible(true);
                }
            }
            result = true;
        } else {
            result = super.onCreateOptionsMenu(menu);
        }
        return result;
    }

    @Override
    public void onSmartItemSelected(int itemId) {
        // Every smart-menu click goes to maskFlags, which toggles the flag for that item.
        maskFlags(itemId);
    }

    @Override
    public void onPrepareSmartMenu() {
        // Called before the menu is shown, so each row reflects the app's current flags and not
        // whatever state it was in when built.
        updateSmartMenu();
    }

    private void updateSmartMenu() {
        ApplicationManager.AppInfo app = getSelectedApp();

        ImageView icon = (ImageView) smartMenu.findViewById(R.id.v2_menu_app_details_wifi_data_icon);
        TextView summary = (TextView) smartMenu.findViewById(R.id.v2_menu_app_details_wifi_data_summary);
        // In each row, a blocked or disabled flag gives the off icon, the disabled text and an
        // unchecked item. Anything else gives the on icon, the enabled text and a checked item.
        if (app.isBlocked(false)) {
            icon.setImageResource(R.drawable.v2_icon_wireless_off_40);
            summary.setText(R.string.v2_disabled);
            smartMenu.setChecked(R.id.v2_menu_app_details_wifi_data, false);
        } else {
            icon.setImageResource(R.drawable.v2_icon_wireless_40);
            summary.setText(R.string.v2_enabled);
            smartMenu.setChecked(R.id.v2_menu_app_details_wifi_data, true);
        }

        icon = (ImageView) smartMenu.findViewById(R.id.v2_menu_app_details_savings_icon);
        summary = (TextView) smartMenu.findViewById(R.id.v2_menu_app_details_savings_summary);
        if (app.isSavingsDisabled()) {
            icon.setImageResource(R.drawable.ic_leaf_gray_off_40x40);
            summary.setText(R.string.v2_disabled);
            smartMenu.setChecked(R.id.v2_menu_app_details_savings, false);
        } else {
            icon.setImageResource(R.drawable.ic_leaf_green_40x40);
            summary.setText(R.string.v2_enabled);
            smartMenu.setChecked(R.id.v2_menu_app_details_savings, true);
        }

        View background_data = smartMenu.findViewById(R.id.v2_menu_app_details_background_data);
        if (background_data != null) {
            icon = (ImageView) smartMenu.findViewById(R.id.v2_menu_app_details_background_data_icon);
            summary = (TextView) smartMenu.findViewById(R.id.v2_menu_app_details_background_data_summary);
            // Background data counts as disabled only when both the true and the false variants
            // are blocked. For example, if only the true variant is blocked, the row shows
            // enabled.
            if (app.isBackgroundBlocked(true) && app.isBackgroundBlocked(false)) {
                int background_data_icon = timelineType == TimelineDataMode.Mobile ?
                        R.drawable.v2_icon_background_mobile_on_40 : R.drawable.v2_icon_background_mobile_on_40;
                icon.setImageResource(R.drawable.v2_background_off_40);
                summary.setText(R.string.v2_disabled);
                smartMenu.setChecked(R.id.v2_menu_app_details_background_data, false);
            } else {
                // The enabled icon follows the timeline mode: mobile gets the mobile icon and any
                // other mode gets the wifi icon.
                icon.setImageResource(timelineType == TimelineDataMode.Mobile?
                        R.drawable.v2_icon_background_mobile_on_40 : R.drawable.v2_icon_background_wifi_on_40);
                summary.setText(R.string.v2_enabled);
                smartMenu.setChecked(R.id.v2_menu_app_details_background_data, true);
            }
        }

        // Same connectivity test as the one that removed the mobile row when the menu was built.
        if (UiUtils.isNetworkConnected(this)) {
            icon = (ImageView) smartMenu.findViewById(R.id.v2_menu_app_details_mobile_data_icon);
            summary = (TextView) smartMenu.findViewById(R.id.v2_menu_app_details_mobile_data_summary);
            if (app.isBlocked(true)) {
                icon.setImageResource(R.drawable.v2_icon_mobile_off_40);
                summary.setText(R.string.v2_disabled);
                smartMenu.setChecked(R.id.v2_menu_app_details_mobile_data, false);
            } else {
                icon.setImageResource(R.drawable.v2_icon_mobile_40);
                summary.setText(R.string.v2_enabled);
                smartMenu.setChecked(R.id.v2_menu_app_details_mobile_data, true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchVisibility(VisibilityAware.VisibilityState.HIDE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume and pause forward SHOW and HIDE to both pickers through dispatchVisibility.
        dispatchVisibility(VisibilityAware.VisibilityState.SHOW);
    }

    @Override
    protected void onDestroy() {
        // The toast is cancelled and REMOVE is sent before super.onDestroy. The icon cache is
        // released after it and cleared so no later bind can use it.
        cancelToast();
        dispatchVisibility(VisibilityAware.VisibilityState.REMOVE);
        super.onDestroy();

        if (usageSession != null) {
            usageSession.release();
            usageSession = null;
        }
    }

    @Override
    protected Map buildStartParams() {
        // Adds the app's name and package to the base start parameters, each only when non-empty.
        // Nothing is added when the app id has no info.
        final Map params = super.buildStartParams();
        final ApplicationManager.AppInfo app = ApplicationManager.getInstance(this).getAppInfo(appId);
        if (app != null) {
            String appName = app.getName();
            String appPackage = app.getPackageName();
            if (!StringUtils.isEmpty(appName)) {
                params.put(AnalyticsTracker.CustomDimension.APP_NAME, appName);
            }
            if (!StringUtils.isEmpty(appPackage)) {
                params.put(AnalyticsTracker.CustomDimension.APP_PACKAGE_NAME, appPackage);
            }
        }
        return params;
    }

    private void maskFlags(int itemId) {
        // The three blocking items first go through UsageAccessDialog.showOrNotify, and a true
        // result ends the toggle with no flag changed. The savings item skips this check.
        if ((itemId == R.id.v2_menu_app_details_mobile_data
                || itemId == R.id.v2_menu_app_details_background_data
                || itemId == R.id.v2_menu_app_details_wifi_data)
                && UsageAccessDialog.showOrNotify((Context) this, UsageAccessDialog.LaunchContext.APP_BLOCKING)) {
            return;
        }

        final ApplicationManager.AppInfo appInfo = getSelectedApp();

        switch (itemId)
        {
            // Each case flips one flag, shows a toast naming the app, sets the row summary at once
            // and logs an event. The icon and checkmark catch up the next time updateSmartMenu
            // runs.
            case R.id.v2_menu_app_details_mobile_data:
                TextView summary = (TextView)smartMenu.findViewById(R.id.v2_menu_app_details_mobile_data_summary);
                if (appInfo.isBlocked(true)) {
                    appInfo.setBlocked(false, true);
                    showToast(this.getString(R.string.v2_enabled_mobile_data_access_for_app, appInfo.getName()));
                    summary.setText(R.string.v2_enabled);
                    logAppEvent(appInfo, AnalyticsTracker.AnalyticsEvent.APPLICATION_UNBLOCKED_MOBILE);
                } else {
                    appInfo.setBlocked(true, true);
                    showToast(this.getString(R.string.v2_disabled_mobile_data_access_for_app, appInfo.getName()));
                    summary.setText(R.string.v2_disabled);
                    logAppEvent(appInfo, AnalyticsTracker.AnalyticsEvent.APPLICATION_BLOCKED_MOBILE_VIA_APP_DETAILS_MENU);
                }
                // Marked after either direction of the toggle, like the other three slots below.
                AppBoxManager.AppBoxSlot.AppMobileBlocking.markUsed(this);
                break;
            case R.id.v2_menu_app_details_wifi_data:
                summary = (TextView)smartMenu.findViewById(R.id.v2_menu_app_details_wifi_data_summary);
                if (appInfo.isBlocked(false)) {
                    appInfo.setBlocked(false, false);
                    showToast(this.getString(R.string.v2_enabled_wifi_data_access_for_app, appInfo.getName()));
                    summary.setText(R.string.v2_enabled);
                    logAppEvent(appInfo, AnalyticsTracker.AnalyticsEvent.APPLICATION_UNBLOCKED_WIFI);
                } else {
                    appInfo.setBlocked(true, false);
                    showToast(this.getString(R.string.v2_disabled_wifi_data_access_for_app, appInfo.getName()));
                    summary.setText(R.string.v2_disabled);
                    logAppEvent(appInfo, AnalyticsTracker.AnalyticsEvent.APPLICATION_BLOCKED_WIFI_VIA_APP_DETAILS_MENU);
                }
                AppBoxManager.AppBoxSlot.AppWifiBlocking.markUsed(this);
                break;
            case R.id.v2_menu_app_details_savings:
                summary = (TextView)smartMenu.findViewById(R.id.v2_menu_app_details_savings_summary);
                if (appInfo.isSavingsDisabled()) {
                    appInfo.setSavingsDisabled(false);
                    // Turning savings back on for a media app shows a long compatibility warning
                    // in place of the usual enabled message.
                    if (UidWhitelist.isMediaApp(appInfo)) {
                        showToast(getString(R.string.v2_media_savings_compatibility_warning), Toast.LENGTH_LONG);
                    } else {
                        showToast(this.getString(R.string.v2_enabled_savings_for_app, appInfo.getName()));
                    }
                    summary.setText(R.string.v2_enabled);
                    logAppEvent(appInfo, AnalyticsTracker.AnalyticsEvent.APPLICATION_UNBLOCKED_SAVINGS);
                } else {
                    appInfo.setSavingsDisabled(true);
                    showToast(this.getString(R.string.v2_disabled_savings_for_app, appInfo.getName()));
                    summary.setText(R.string.v2_disabled);
                    logAppEvent(appInfo, AnalyticsTracker.AnalyticsEvent.APPLICATION_BLOCKED_SAVINGS_VIA_APP_DETAILS_MENU);
                }
                AppBoxManager.AppBoxSlot.AppSavingsBlocking.markUsed(this);
                break;
            case R.id.v2_menu_app_details_background_data:
                summary = (TextView)smartMenu.findViewById(R.id.v2_menu_app_details_background_data_summary);
                // Both variants are always written together, so they end up equal. A mixed state
                // counts as not blocked, so this toggle then blocks both.
                if(appInfo.isBackgroundBlocked(true) && appInfo.isBackgroundBlocked(false)) {
                    appInfo.setBackgroundBlocked(false, true);
                    appInfo.setBackgroundBlocked(false, false);
                    showToast(this.getString(R.string.v2_enabled_background_data_for_app, appInfo.getName()));
                    summary.setText(R.string.v2_enabled);
                    logAppEvent(appInfo, AnalyticsTracker.AnalyticsEvent.APPLICATION_UNBLOCKED_BACKGROUND);
                } else {
                    appInfo.setBackgroundBlocked(true, true);
                    appInfo.setBackgroundBlocked(true, false);
                    showToast(this.getString(R.string.v2_disabled_background_data_for_app, appInfo.getName()));
                    summary.setText(R.string.v2_disabled);
                    logAppEvent(appInfo, AnalyticsTracker.AnalyticsEvent.APPLICATION_BLOCKED_BACKGROUND_VIA_APP_DETAILS_MENU);
                }
                AppBoxManager.AppBoxSlot.AppBackgroundBlocking.markUsed(this);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item != null) {
            int id = item.getItemId();
            switch (id) {
                // Home goes through finish(), so the slide-out transition runs here as well.
                case android.R.id.home:
                    finish();
                    break;
                case R.id.v2_launch_application:
                    AppBoxManager.AppBoxSlot.LaunchApplicationButton.markUsed(this);
                    // Starts the intent saved when the menu was last built, which is also what
                    // made this item visible.
                    startActivity(launchIntent);
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
                    break;
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private ApplicationManager.AppInfo getSelectedApp() {
        ApplicationManager.AppInfo app = null;
        // Returns null while the preinstall handler is active, for an app id of zero or below
        // (UID_NONE included), when no info is found, or when the app is not installed. A null
        // result keeps the app menu from being built.
        if (!PreinstallHandler.getInstance(this).getState().active && appId > 0) {
            app = ApplicationManager.getInstance(this).getAppInfo(appId);
            if (app != null && !app.isInstalled()) {
                app = null;
            }
        }
        return app;
    }

    private void logAppEvent(ApplicationManager.AppInfo appInfo, AnalyticsTracker.AnalyticsEvent event) {
        // Every toggle event carries the app's name and package as custom dimensions.
        Map map = new HashMap<String,String>();
        map.put(AnalyticsTracker.CustomDimension.APP_NAME, appInfo.getName());
        map.put(AnalyticsTracker.CustomDimension.APP_PACKAGE_NAME, appInfo.getPackageName());
        AnalyticsTracker.trackUiEventWithMaps(this, event, map, AnalyticsTracker.cache);
    }

    private void showToast(CharSequence text, int duration) {
        // Cancelling first means quick repeated toggles replace the message on screen instead of
        // stacking toasts.
        cancelToast();
        toast = Toast.makeText(this, text, duration);
        toast.show();
    }

    private void showToast(CharSequence text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    private void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    private int getAppIdExtra(Intent intent) {
        // Gives UID_NONE when the intent is null or has no app-id extra.
        int appId = ApplicationManager.UID_NONE;
        assert intent != null;
        if (intent != null) {
            appId = intent.getIntExtra("com.opera.boost.ui.v2.AppDetailsActivity.EXTRA_APP_ID", ApplicationManager.UID_NONE);
        }
        return appId;
    }

    private int getTabIndexExtra(Intent intent) {
        // Gives -1 when the extra is missing. applyIntent ignores every value other than 0 and 1.
        return intent.getIntExtra("com.opera.boost.ui.v2.AppDetailsActivity.EXTRA_TAB_INDEX", -1);
    }

    private void applyIntent(Intent intent) {
        assert intent != null;
        if (intent != null) {
            appId = getAppIdExtra(intent);
            assert appId != ApplicationManager.UID_NONE;

            // The title is set only for a real id. For UID_NONE the previous title stays.
            if (appId != ApplicationManager.UID_NONE) {
                ((TextView)findViewById(R.id.v2_app_details_title)).setText(
                        ApplicationManager.getInstance(this).getAppName(appId));
            }

            int tabIndex = getTabIndexExtra(intent);
            assert tabIndex == 0 || tabIndex == 1;
            // An invalid tab index leaves the current tab and both ranges untouched. On first
            // creation the ranges then stay null, so neither bind method runs.
            if (tabIndex == 0 || tabIndex == 1) {
                pager.setCurrentItem(((TabPagerAdapter)pager.getAdapter()).mirrorPosition(tabIndex));

                long spanStart = intent.getLongExtra("com.opera.boost.ui.v2.AppDetailsActivity.EXTRA_SPAN_START", -1);
                assert spanStart >= 0;
                // A negative or missing span start leaves the ranges as they were. Otherwise the
                // month range covers the calendar month of spanStart, and the day range covers one
                // day.
                if (spanStart >= 0) {
                    long monthStart = TimeSpan.getMonthStart(spanStart);

                    // On the monthly tab, the current month opens on today
                    long dayStart = tabIndex == 1
                            && monthStart == TimeSpan.getCurrentMonthStart() ? TimeSpan.getTodayStart() : TimeSpan.getDayStart(spanStart);
                    // Durations are computed as end minus start, because the TimeSpan is built
                    // from a start and a length. The day is one day after dayStart and the month
                    // is one month after monthStart.
                    long dayEnd = TimeSpan.addDays(dayStart, 1);

                    long monthEnd = TimeSpan.addMonths(monthStart, 1);

                    dayRange = new TimeSpan(dayStart, dayEnd - dayStart);
                    monthRange = new TimeSpan(monthStart, monthEnd - monthStart);
                }
            }

            // Rebuilds the options menu for the possibly new app, which redoes the selected-app
            // check and the launch intent.
            invalidateOptionsMenu();
        }
    }

    /**
     * Exposes two tabs and maps each position through mirrorPosition, so fragment type, tab view
     * and item id all follow the logical index. Tab titles are empty because the pickers act as
     * the tab headers.
     */
    private class TabPagerAdapter extends MirroredViewPager.MirroredPagerAdapter implements PagerViewTab.TabSource {

        public TabPagerAdapter() {
            super(getResources().getConfiguration(), getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Logical 0 makes a daily fragment and anything else makes a monthly one. Each
            // fragment reaches this activity through onFragmentAttached.
            return mirrorPosition(position) == 0? AppDailyFragment.newInstance(timelineType,
                    getActivityName(), getUsageUnit()) : AppMonthlyFragment.newInstance(
                            timelineType, getActivityName(), getUsageUnit());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public View getTabView(ViewGroup container, int position) {
            switch (mirrorPosition(position)) {
                case 0:
                    return dayPicker;

                default:
                    assert position == 1;
                    return monthPicker;
            }
        }

        @Override
        public long getItemId(int position) {
            // The logical index is the item id, so a fragment keeps its identity whichever way
            // positions are mirrored.
            return mirrorPosition(position);
        }
    }

    private DayPicker dayPicker;
    private MonthPicker monthPicker;

    /**
     * Set only by applyIntent. Both stay null until an intent with a valid tab index and span
     * start arrives.
     */
    private TimeSpan dayRange;
    private TimeSpan monthRange;

    /**
     * Set by the attach callbacks and cleared by the detach callbacks. They are non-null only
     * while that tab's fragment is attached.
     */
    private AppDailyFragment dayController;
    private AppMonthlyFragment monthController;


    private void bindDayPicker() {
        assert dayController != null && dayRange != null && usageSession != null && appId != ApplicationManager.UID_NONE;
        // Does nothing unless the fragment, its range, the icon cache and a real app id are all
        // present. It then passes the cache, the app id and the range to the fragment in that
        // order.
        if (dayController != null && dayRange != null && usageSession != null && appId != ApplicationManager.UID_NONE) {
            dayController.setIconCache(usageSession);
            dayController.setAppId(appId);
            dayController.setTimeSpan(dayRange);
        }
    }

    private void bindMonthPicker() {
        assert monthController != null && monthRange != null && usageSession != null && appId != ApplicationManager.UID_NONE;
        // Same readiness rule as bindDayPicker, applied to the monthly fragment and the month
        // range.
        if (monthController != null && monthRange != null && usageSession != null && appId != ApplicationManager.UID_NONE) {
            monthController.setIconCache(usageSession);
            monthController.setAppId(appId);
            monthController.setTimeSpan(monthRange);
        }
    }

    @Override
    public void onDailySpanSelected(long spanStart) {
        assert dayPicker != null ;
        if (dayPicker != null) {
            // The daily fragment reports a span, and the day picker is updated to show it.
            dayPicker.display(spanStart);
        }
    }

    @Override
    public void onFragmentAttached(AppDailyFragment fragment) {
        dayController = fragment;
        // Binds at once only if applyIntent has already supplied the app id and range. Otherwise
        // the binding after applyIntent in onCreate or onNewIntent does it.
        if (usageSession != null && appId != ApplicationManager.UID_NONE && dayRange != null) {
            bindDayPicker();
        }
    }

    @Override
    public void onFragmentDetached(AppDailyFragment fragment) {
        // Clearing the reference stops the picker listener and onNewIntent from reaching a
        // fragment that is gone.
        dayController = null;
    }

    @Override
    public void onSpanSelected(long spanStart) {
        assert monthPicker != null ;
        if (monthPicker != null) {
            // The month picker is updated to show the span the monthly fragment reports.
            monthPicker.display(spanStart);
        }
    }

    @Override
    public void onFragmentAttached(AppMonthlyFragment fragment) {
        // Uses the same readiness check as the daily attach, with the month range.
        monthController = fragment;
        if (usageSession != null && appId != ApplicationManager.UID_NONE && monthRange != null) {
            bindMonthPicker();
        }
    }

    @Override
    public void onFragmentDetached(AppMonthlyFragment fragment) {
        // Once cleared, month-picker selections are dropped until a monthly fragment attaches
        // again.
        monthController = null;
    }


    private void dispatchVisibility(VisibilityAware.VisibilityState visibilityEvent) {
        // Both pickers get every event in the same order, day picker first.
        assert dayPicker != null;
        if (dayPicker != null) {
            dayPicker.onVisibilityEvent(visibilityEvent);
        }
        assert monthPicker != null;
        if (monthPicker != null) {
            monthPicker.onVisibilityEvent(visibilityEvent);
        }
    }
}
