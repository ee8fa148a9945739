/*
 * Runs the main screen, a drawer-driven activity whose single ViewPager shows one group of tab ids
 * at a time (mobile usage, wifi usage, passes, app blocking or protect wifi), switched through
 * selectTab and showTabGroup. onCreate first refuses blocked devices and pending migrations, then
 * builds the drawer, boost areas, pickers and tab views and routes the launch intent. handleIntent
 * turns intent extras or a URI host into a tab plus an optional pendingLaunchAction or
 * pendingNavAction, which the next onResume consumes in a priority chain where the first dialog
 * shown suppresses the later ones. Listeners added in onResume and removed in onPause keep the
 * floating button, drawer header, passes menu entry and two delayed prompters in step with VPN,
 * pass and roaming state. The current group is identified by reference, so every group test
 * compares the adapter's list with == against the static lists.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.opera.max.AppConfig;
import com.opera.max.BoostApplication;
import com.opera.max.BoostUIService;
import com.opera.max.DeviceStateMonitor;
import com.opera.max.OperatorInfo;
import com.opera.max.PreinstallDiscovery;
import com.opera.max.R;
import com.opera.max.pass.ChannelPass;
import com.opera.max.pass.CoBrandingManager;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassManager;
import com.opera.max.pass.PassQueries;
import com.opera.max.pass.PassTimer;
import com.opera.max.ui.v2.boost.ColorListener;
import com.opera.max.ui.v2.boost.SavingsBoostButtonArea;
import com.opera.max.ui.v2.custom.AnimatableAppBarLayout;
import com.opera.max.ui.v2.custom.FeatureHintLayout;
import android.support.v7.widget.Toolbar;
import com.opera.max.ui.v2.dialogs.AdblockWarningDialog;
import com.opera.max.ui.v2.dialogs.DialogDeviceBlockedActivity;
import com.opera.max.ui.v2.dialogs.DialogRestartPhone;
import com.opera.max.ui.v2.dialogs.DialogVpnApproval;
import com.opera.max.ui.v2.dialogs.RateInGpDialog;
import com.opera.max.ui.v2.dialogs.RateUsDialog;
import com.opera.max.ui.v2.dialogs.UsageAccessDialog;
import com.opera.max.ui.v2.pass.AppPassDetailActivity;
import com.opera.max.ui.v2.pass.AppPassStoreFragment;
import com.opera.max.ui.v2.pass.DialogEnablePasses;
import com.opera.max.ui.v2.pass.DialogRoamingPasses;
import com.opera.max.ui.v2.pass.MyPassesFragment;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v2.timeline.TimelineResources;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.AppsFlyerTracker;
import com.opera.max.util.Callback;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.HandlerTask;
import com.opera.max.util.ShareHelper;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.util.UriIntentUtils;
import com.opera.max.vpn.NetworkStateManager;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.BackgroundUsageMonitor;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.DataSaverState;
import com.opera.max.web.FirstConnectionManager;
import com.opera.max.web.ForegroundAppMonitor;
import com.opera.max.web.Ipv6Monitor;
import com.opera.max.web.LaunchExtras;
import com.opera.max.web.MigrationChecker;
import com.opera.max.web.MigrationClient;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.RoamingMonitor;
import com.opera.max.web.SyncManager;
import com.opera.max.web.TimelineSubscriptionManager;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStateManagerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends VpnStateManagerUtils.VpnPreparationActivity implements UsageAccessDialog.UsageAccessCallback,
        DailyTimelineFragment.DailyListener, MonthlyUsageFragment.MonthlyFragmentHost, ProtectWifiFragment.ProtectWifiHost,
        MyPassesFragment.MyPassesFragmentCallbacks {
    /**
     * Tab id groups, one per drawer section; the ids map to pages in createFragment: 0 pass store,
     * 1 my passes, 2/3/9 mobile daily, monthly and all time, 4/5/10 the wifi equivalents, 6
     * savings blocking, 7 mobile blocking, 8 wifi blocking, 11 background blocking, 12 protect
     * wifi. The adapter holds one of these lists by reference and callers test it with ==, so an
     * equal but distinct list would match no group.
     */
    private static final List mobileTabIds = Arrays.asList(2, 3, 9);
    private static final List wifiTabIds = Arrays.asList(4, 5, 10);
    private static final List passesTabIds = Arrays.asList(0, 1);
    private static final List blockedAppsTabIds = Arrays.asList(6, 11, 7, 8);
    /**
     * Blocked-apps group without tab 7, chosen by updateDrawerMenuForTab when
     * UiUtils.isNetworkConnected is false; selectTab also remaps tab 7 to 8 in that case, so the
     * mobile blocking page is never requested then.
     */
    private static final List nonMobileBlockedAppsTabIds = Arrays.asList(6, 11, 8);
    private static final List protectWifiTabIds = Arrays.asList(12);
    private TabPagerAdapter pagerAdapter;
    private PagerViewTabStrip tabStrip;
    private ViewPager viewPager;
    /**
     * Set true at the end of onCreate. handleIntent clears it for the "daily.l2r.back"
     * destination; while it is false the drawer is relocked closed each time it closes, and
     * onResume uses it to pick the lock mode.
     */
    private boolean initialized;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * One-shot flag holding the value of initialized that handleIntent saw before clearing it;
     * onResume applies a lock mode once and resets this to false.
     */
    private boolean restoreDrawerLock;
    /**
     * View id of the drawer item tapped last; the action runs only in onDrawerClosed, after the
     * close animation, and 0 means nothing is pending.
     */
    private int pendingDrawerItemId;
    private boolean debugEnabled;
    /**
     * Last connection state drawn into the drawer header; it starts null, so the first
     * updateConnectionHeader call always draws, and later calls redraw only on a change.
     */
    private DataSaverState.VpnConnectionState connectionState;
    private ScrollView drawerScrollView;
    private ImageView drawerHeaderImage;
    private TextView drawerHeaderMessage;
    private ImageView drawerDisconnectButton;
    private RadioButton mobileMenuItem;
    private RadioButton wifiMenuItem;
    private RadioButton protectWifiMenuItem;
    private RadioButton passesMenuItem;
    private View blockedAppsEntry;
    private RadioButton blockedAppsMenuItem;
    /**
     * The five drawer radio buttons that checkMenuItem walks so that only the active group's entry
     * stays checked.
     */
    private RadioButton[] drawerMenuItems;
    /**
     * Bundles for pages keyed by tab id, filled by showTabWithArguments and handed out once by
     * maskFlags; showTab and onNewIntent clear it so stale arguments never reach a later page.
     */
    private HashMap tabArguments = new HashMap();
    /**
     * Tab that Back returns to; -1 means Back falls through to the default behavior. Only
     * showTabWithArguments sets a real value.
     */
    private int pendingBackTab = -1;
    /**
     * Waits 250 ms after the click before asking DataSaverState to connect, passing this activity
     * both as context and as the VPN preparation host.
     */
    final View.OnClickListener connectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DataSaverState.getInstance(MainActivity.this).connect(MainActivity.this, MainActivity.this, null);
                }
            }, 250);
        }
    };
    /**
     * Holds the string resource id last used as the toolbar title, not a page index; setTabIndex
     * compares against it to skip recoloring when the title is unchanged, and its initial 0 makes
     * the first call always apply.
     */
    private int currentTabIndex;
    /**
     * Mobile and wifi boost areas in a fixed order, used to broadcast visibility events and to
     * show at most one of them.
     */
    private SavingsBoostButtonArea[] boostButtonAreas;
    private AnimatableAppBarLayout appBarLayout;
    private SavingsBoostButtonArea mobileBoostButtonArea;
    private SavingsBoostButtonArea wifiBoostButtonArea;
    private View shadowView;
    private View giftButton;
    private FloatingActionButton fab;
    /**
     * Action of the floating button currently on screen; null means the button is hidden, and
     * refreshFab uses the previous value to decide between show, restyle or hide.
     */
    private FabAction fabState;
    /**
     * Set from the launch intent in onCreate or handleIntent and read by the next onResume, which
     * clears it whether or not it could act on it.
     */
    private PendingLaunchAction pendingLaunchAction;
    /**
     * Navigation follow-up (boost or protect) requested by the intent; onResume acts on it only if
     * no dialog claimed the screen, and then clears it.
     */
    private PendingNavAction pendingNavAction;
    /**
     * True only from the end of onResume until onPause; delayed runnables, the IPv6 and migration
     * listeners and both prompters check it so nothing pops up while the screen is in the
     * background.
     */
    private boolean resumed;
    /**
     * Limits the savings-off screen in onResume to the first resume of this activity instance.
     */
    private boolean firstResumeDone;
    /**
     * Keeps the restart-phone dialog to one showing per activity instance, even though onResume
     * repeats the check on every resume.
     */
    private boolean restartPhoneShown;
    private DayPicker dayPicker;
    private MonthPicker monthPicker;
    private View myPassesTab;
    private View passStoreTab;
    private View savingsTab;
    private View mobileAccessTab;
    private View backgroundTab;
    private View wifiAccessTab;
    private View allTimeTab;
    private DailyTimelineFragment mobileDailyFragment;
    private MonthlyUsageFragment mobileMonthlyFragment;
    private DailyTimelineFragment wifiDailyFragment;
    private MonthlyUsageFragment wifiMonthlyFragment;
    private MyPassesFragment myPassesFragment;
    private ProtectWifiFragment protectWifiFragment;
    /**
     * A pass state change can change the pass count shown on the floating button and the roaming
     * prompt conditions.
     */
    private final PassManager.PassStateListener passStateListener = new PassManager.PassStateListener() {
        @Override
        public void onPassStateChanged(Pass pass, Pass.PassState oldState) {
            refreshFab();
            roamingPassesPrompter.update();
        }
    };
    /**
     * Only the two direct-mode settings and the two savings settings matter here; any other
     * boolean setting change is ignored. A matching change may start ForceUpdateActivity.
     */
    private final BoostSettings.NoOpListener vpnStateListener = new BoostSettings.NoOpListener() {
        @Override
        public void onBooleanChanged(BoostSettings.BooleanSetting setting, boolean booleanValue) {
            if (setting == BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE
                    || setting == BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI
                    || setting == BoostSettings.BooleanSetting.MOBILE_SAVINGS
                    || setting == BoostSettings.BooleanSetting.WIFI_SAVINGS) {
                refreshFab();
                ForceUpdateActivity.startIfRequired(MainActivity.this);
            }
        }
    };
    /**
     * Ignored while paused; onResume calls ForceMigrationActivity.startIfRequired itself, so a
     * change made in the background is still caught.
     */
    private final MigrationChecker.MigrationListener migrationListener = new MigrationChecker.MigrationListener() {
        @Override
        public void onMigrationChanged() {
            if (resumed) {
                ForceMigrationActivity.startIfRequired(MainActivity.this);
            }
        }
    };
    /**
     * Fires the IPv6 dialog only when the screen is resumed and the monitor reports ready; while
     * paused, onResume checks hasPendingWarning instead.
     */
    private final Ipv6Monitor.Ipv6Listener ipv6Listener = new Ipv6Monitor.Ipv6Listener() {
        @Override
        public void onIpv6Changed(boolean ready) {
            if (resumed && ready) {
                IPv6DialogActivity.launch(MainActivity.this);
            }
        }
    };
    /**
     * Pass data changes can make passes appear or disappear, so the drawer entry, floating button
     * and roaming prompt are all re-evaluated.
     */
    private final ChannelPass.PassDataListener passesChangeListener = new ChannelPass.PassDataListener() {
        @Override
        public void onDataChanged() {
            refreshPassesTab();
            roamingPassesPrompter.update();
        }
    };
    private final PassTimer.PassTimerListener roamingListener = new PassTimer.PassTimerListener() {
        @Override
        public void onTimerTick() {
            refreshPassesTab();
        }
    };
    /**
     * Callback objects returned by the pass store subscriptions and the timer listener;
     * notifyPassListeners calls onComplete on each of them after every passes refresh, and onPause
     * empties the list.
     */
    private final List subscriptions = new ArrayList();
    /**
     * Connection changes drive the floating button, the drawer header and the roaming prompt,
     * which requires a connected state.
     */
    private final DataSaverState.VpnListener vpnConnectionListener = new DataSaverState.VpnListener() {
        @Override
        public void onStateChanged() {
            refreshFab();
            updateConnectionHeader();
            roamingPassesPrompter.update();
        }
    };
    private final EnablePassesPrompter enablePassesPrompter = new EnablePassesPrompter();
    /**
     * Roaming on or off only affects the roaming passes prompt.
     */
    private final RoamingMonitor.RoamingListener networkChangeListener = new RoamingMonitor.RoamingListener() {
        @Override
        public void onRoamingChanged() {
            roamingPassesPrompter.update();
        }
    };
    private final RoamingPassesPrompter roamingPassesPrompter = new RoamingPassesPrompter();

    public MainActivity() {
        super(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with DeviceStateMonitor under slot 1; onDestroy clears the same
        // slot with null.
        DeviceStateMonitor.getInstance().setActivity(1, this);

        PreinstallDiscovery.run(this);

        // && binds tighter than ||, so this reads (restriction configured and not equal to
        // Build.MANUFACTURER ignoring case) or FirstConnectionManager reports blocked. For
        // example, a restriction set to one maker on a device reporting another maker blocks; with
        // no restriction configured only the FirstConnectionManager check can block.
        boolean forceBlock = !TextUtils.isEmpty(AppConfig.MANUFACTURER_RESTRICTION)
                && !AppConfig.MANUFACTURER_RESTRICTION.equalsIgnoreCase(Build.MANUFACTURER)
                || FirstConnectionManager.getInstance().isBlocked();
        // Finishing inside onCreate makes Android skip onStart and onResume and go to onDestroy,
        // so the views left null here are only touched by the null-checked code in
        // onVisibilityChanged.
        if (forceBlock) {
            finish();
            DialogDeviceBlockedActivity.start(this);
            return;
        }

        MigrationClient migrationClient = MigrationClient.getInstance(this);
        // A pending migration hands control to MigrationActivity before any UI is built; otherwise
        // the migration is marked done on every creation.
        if (migrationClient.needsMigration()) {
            MigrationActivity.launch(this);
            finish();
            return;
        } else {
            migrationClient.markDone();
        }

        AppsFlyerTracker.startTracking();

        PromptTracker.getInstance().markShown(PromptTracker.PromptType.MAIN_SCREEN);

        CoBrandingManager.init(this);

        Intent intent = getIntent();
        if (null != intent) {
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
                    == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
                // launched from recents - strip any actions related to the initial launch
                intent.removeExtra("com.opera.max.mad");
                intent.removeExtra("com.opera.max.global.extra.destination");
            }

            // Integer action 4 is read only here (handleIntent has no case for it) and becomes the
            // VPN approval dialog on the next resume, unless the hideVpnApprovalOnReboot setting
            // is true.
            boolean vpnApprovalDirect = intent.getIntExtra("com.opera.max.mad", -1) == 4;
            if (vpnApprovalDirect && !BoostSettings.getInstance(this).hideVpnApprovalOnReboot.get())
                pendingLaunchAction = PendingLaunchAction.VPN_APPROVAL_DIALOG;
        }

        PreinstallHandler preinstallHandler = PreinstallHandler.getInstance(this);
        // When a preinstall config says its own first-run screen was shown, the app's
        // first-run-experience setting is set to true as well.
        if (preinstallHandler.isActive() && preinstallHandler.getConfig().firstRunShown) {
            VpnSettings.getSettingsStore().setBooleanSetting(BoostSettings.BooleanSetting.FIRST_RUN_EXPERIENCE_SHOWN, true);
        }

        if (VpnSettings.needsUpgrade(this)) {
            VpnSettings.setUpgraded(this, true);
        }

        BoostUIService.start(this);

        LaunchExtras.getInstance(this).handle();

        setContentView(R.layout.v2_activity);

        giftButton = findViewById(R.id.v2_gift_button);

        Toolbar toolbar = (Toolbar) findViewById(R.id.v2_toolbar);
        setSupportActionBar(toolbar);

        initDrawer();
        initBoostButtons();

        viewPager = (ViewPager) findViewById(R.id.v2_view_pager);
        // Keeps up to three pages on each side alive; the largest group has four tabs, so every
        // page of any group stays created once its group is shown.
        viewPager.setOffscreenPageLimit(3);

        tabStrip = (PagerViewTabStrip) findViewById(R.id.v2_page_tabs);
        tabStrip.setDrawFullUnderline(false);

        shadowView = findViewById(R.id.v2_shadow);

        pagerAdapter = new TabPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        // Pickers
        TimelineDataMode dataMode = getCurrentDataMode();
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        dayPicker = (DayPicker) inflater.inflate(R.layout.v2_day_picker, tabStrip, false);
        dayPicker.setListener(new PickerUtils.PickerListener() {
            @Override
            public void onTimeSpanPicked(TimeSpan timeSpan) {
                applyTimePeriod(timeSpan);
            }
        });
        dayPicker.init(dataMode);

        monthPicker = (MonthPicker) inflater.inflate(R.layout.v2_month_picker, tabStrip, false);
        // The month picker drives the monthly fragment of whichever usage group is showing; with
        // any other group the picked span is dropped.
        monthPicker.setListener(new PickerUtils.PickerListener() {
            @Override
            public void onTimeSpanPicked(TimeSpan timeSpan) {
                if (pagerAdapter.tabIds == mobileTabIds) {
                    if (mobileMonthlyFragment != null) {
                        mobileMonthlyFragment.setTimeSpan(timeSpan);
                    }
                } else if (pagerAdapter.tabIds == wifiTabIds) {
                    if (wifiMonthlyFragment != null) {
                        wifiMonthlyFragment.setTimeSpan(timeSpan);
                    }
                }
            }
        });
        monthPicker.init(dataMode);
        monthPicker.setEnabled(false);

        // Open the passes section if it is the configured start place and no launch action was given
        String startPlace = BoostSettings.getInstance(this).startPlace.get();
        // Only when an intent exists, it carries no integer action, and the start place setting
        // equals "pass_store" ignoring case. selectTab still redirects tab 0 to the usage tab for
        // the current network if the passes menu item is not visible at this moment.
        if (intent != null && !intent.hasExtra("com.opera.max.mad")
                && "pass_store".equalsIgnoreCase(startPlace)) {
            showTab(0, false);
        } else {
            showTab(tabForDataMode(dataMode), false);
        }

        // Create tab views
        myPassesTab = createTabView(inflater, R.string.v2_tab_title_my_passes, AppBoxManager.NO_FEATURES);
        passStoreTab = createTabView(inflater, R.string.v2_tab_title_pass_store, AppBoxManager.NO_FEATURES);
        savingsTab = createTabView(inflater, R.string.v2_savings_lower_case, AppBoxManager.AppBoxSlot.AppSavingsBlocking.getBinding(1));
        // Without a network connection this view stays null; the non-mobile blocked-apps group
        // used in that case has no tab 7, so getTabView never returns it.
        if (UiUtils.isNetworkConnected(this))
            mobileAccessTab = createTabView(inflater, R.string.v2_mobile_access, AppBoxManager.AppBoxSlot.AppMobileBlocking.getBinding(1));
        wifiAccessTab = createTabView(inflater, R.string.v2_wifi_access, AppBoxManager.AppBoxSlot.AppWifiBlocking.getBinding(1));
        backgroundTab = createTabView(inflater, R.string.v2_label_background, AppBoxManager.AppBoxSlot.AppBackgroundBlocking.getBinding(1));
        allTimeTab = createTabView(inflater, R.string.v2_tab_title_all_time, AppBoxManager.NO_FEATURES);

        tabStrip.setListener(new PagerViewTab.PagerTabListener() {
            @Override
            public void onTabShown(int index) {
                logTabDisplayed(pagerAdapter.getTabId(index));
            }

            @Override
            public void onEnter(int index, View view) {
                // Entering the view.
                int tabId = pagerAdapter.getTabId(index);
                // Reports action 2 for the entered page when it is one of the blocking tabs 6, 7,
                // 8 or 11; showTabGroup reports action 1 for every blocking tab when its group
                // appears.
                applyBlockingAction(tabId, 2);

                // Mobile or wifi usage groups refresh the floating button (which also updates the
                // enable-passes prompter); the passes group updates both prompters directly.
                if (pagerAdapter.tabIds.contains(2) || pagerAdapter.tabIds.contains(4)) {
                    refreshFab();
                } else if (pagerAdapter.tabIds == passesTabIds) {
                    enablePassesPrompter.update();
                    roamingPassesPrompter.update();
                }

                // My Passes is told it is visible only while tab 1 is the entered page.
                if (myPassesFragment != null) {
                    myPassesFragment.setShown(tabId == 1);
                }
            }

            @Override
            public void onLeave(int index, View view) {
                // Leaving the view.
            }
        });

        // Sets the shown flag for the page selected during creation as well, not only on later
        // page entries.
        if (myPassesFragment != null) {
            myPassesFragment.setShown(pagerAdapter.getTabId(viewPager.getCurrentItem()) == 1);
        }

        fab = (FloatingActionButton) findViewById(R.id.v2_fab);
        refreshFab();

        updateConnectionHeader();

        // Added only once the device and migration checks have passed; onDestroy removes it under
        // the matching migration condition.
        Ipv6Monitor.getInstance(getApplicationContext()).addListener(ipv6Listener);

        // Set before handleIntent so the "daily.l2r.back" destination can save true into
        // restoreDrawerLock before clearing it.
        initialized = true;

        handleIntent(getIntent());

        // When foreground app monitoring is off, the summary card slot that toggles background and
        // foreground is activated.
        if (!ForegroundAppMonitor.getInstance().isEnabled()) {
            AppBoxManager.getInstance(this).activate(AppBoxManager.AppBoxSlot.SummaryCardToggleBgFg);
        }
    }

    /**
     * Wires the collapsing app bar and the two boost button areas; each area's color listener
     * repaints the system bars only while that area is visible, so the hidden area's color changes
     * never reach the bars.
     */
    private void initBoostButtons() {
        appBarLayout = (AnimatableAppBarLayout) findViewById(R.id.v2_app_bar_layout);
        initCollapsingAppBar();

        mobileBoostButtonArea = (SavingsBoostButtonArea) findViewById(R.id.v2_savings_button_area_mobile);
        mobileBoostButtonArea.initMode(true);
        mobileBoostButtonArea.setColorListener(new ColorListener() {
            @Override
            public void onColorsChanged(int appBarColor, int statusBarColor) {
                // The listener receives (appBarColor, statusBarColor) while setSystemBarColors
                // takes (statusColor, tabColor), hence the swapped argument order.
                if (mobileBoostButtonArea.getVisibility() == View.VISIBLE)
                    setSystemBarColors(statusBarColor, appBarColor);
            }
        });

        wifiBoostButtonArea = (SavingsBoostButtonArea) findViewById(R.id.v2_savings_button_area_wifi);
        wifiBoostButtonArea.initMode(false);
        wifiBoostButtonArea.setColorListener(new ColorListener() {
            @Override
            public void onColorsChanged(int appBarColor, int statusBarColor) {
                if (wifiBoostButtonArea.getVisibility() == View.VISIBLE)
                    setSystemBarColors(statusBarColor, appBarColor);
            }
        });

        boostButtonAreas = new SavingsBoostButtonArea[] { mobileBoostButtonArea, wifiBoostButtonArea };
    }

    /**
     * Drives the app bar animation: the button container's alpha follows the expansion ratio, the
     * collapsed height is the collapsing toolbar's minimum height and the expanded height is its
     * current height.
     */
    private void initCollapsingAppBar() {
        final CollapsingToolbarLayout collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.v2_app_bar_collapsing_layout);
        final ViewGroup buttonContainer = (ViewGroup) findViewById(R.id.v2_app_bar_button_container);
        appBarLayout.setAnimator(new AnimatableAppBarLayout.AppBarAnimator() {
            @Override
            public void setContentAlpha(float ratio) {
                buttonContainer.setAlpha(ratio);
            }

            @Override
            public int getCollapsedHeight() {
                return android.support.v4.view.ViewCompat.getMinimumHeight(collapsingToolbar);
            }

            @Override
            public int getExpandedHeight() {
                return collapsingToolbar.getHeight();
            }
        });
    }

    /**
     * Inflates a tab label without attaching it to the strip, starts it disabled and gives it the
     * feature set whose hints it can display.
     */
    private View createTabView(LayoutInflater inflater, int titleResId, AppBoxManager.AppBoxBinding featureSet) {
        FeatureHintLayout tabView = (FeatureHintLayout) inflater.inflate(R.layout.v2_tab_view, tabStrip, false);
        tabView.setFeatureSet(featureSet);
        tabView.setEnabled(false);
        StyledTextView stv = (StyledTextView) tabView.findViewById(R.id.v2_tab_text_view);
        stv.setText(titleResId);
        return tabView;
    }

    /**
     * Hides the mobile drawer entry when no network is connected, builds the drawer toggle and
     * collects the header and menu views used by updateConnectionHeader and checkMenuItem.
     */
    private void initDrawer() {
        if (!UiUtils.isNetworkConnected(this)) {
            findViewById(R.id.v2_drawer_menu_mobile).setVisibility(View.GONE);
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, (Toolbar) findViewById(R.id.v2_toolbar),
                R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // While initialized is false the drawer is kept locked closed; an opened drawer is
                // unlocked so it can be dragged shut, and onDrawerClosed relocks it.
                if (!initialized) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
                }

                AnalyticsTracker.trackUiEvent(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.HAMBURGER_MENU_OPENED);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Navigation waits for the close so the new tab appears after the drawer
                // animation; the id is read into a local, handled, and only then reset to 0.
                super.onDrawerClosed(drawerView);

                // return to top
                drawerScrollView.scrollTo(0, 0);

                // navigate to selected item
                if (pendingDrawerItemId != 0) {
                    int id = pendingDrawerItemId;
                    handleDrawerItem(id);
                    pendingDrawerItemId = 0;
                }

                if (!initialized) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
                }
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        if (isDebugMenuShown()) {
            drawerLayout.findViewById(R.id.v2_drawer_menu_debug).setVisibility(View.VISIBLE);
        }

        drawerScrollView = (ScrollView) drawerLayout.findViewById(R.id.v2_drawer_scrollview);
        drawerHeaderImage = (ImageView) drawerLayout.findViewById(R.id.v2_drawer_header);
        drawerHeaderMessage = (TextView) drawerLayout.findViewById(R.id.v2_drawer_header_message);
        drawerDisconnectButton = (ImageView) drawerLayout.findViewById(R.id.v2_drawer_header_button_disconnect);
        mobileMenuItem = (RadioButton) drawerLayout.findViewById(R.id.v2_drawer_menu_mobile);
        wifiMenuItem = (RadioButton) drawerLayout.findViewById(R.id.v2_drawer_menu_wifi);
        protectWifiMenuItem = (RadioButton) drawerLayout.findViewById(R.id.v2_drawer_menu_protect_wifi);
        passesMenuItem = (RadioButton) drawerLayout.findViewById(R.id.v2_drawer_menu_passes);
        blockedAppsEntry = drawerLayout.findViewById(R.id.v2_drawer_menu_blocked_apps_entry);
        blockedAppsMenuItem = (RadioButton) drawerLayout.findViewById(R.id.v2_drawer_menu_blocked_apps);

        drawerMenuItems = new RadioButton[] { mobileMenuItem, wifiMenuItem, protectWifiMenuItem, passesMenuItem, blockedAppsMenuItem };

        // The connect toggle runs 250 ms after the tap on a new Handler bound to this thread's
        // looper.
        drawerDisconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onConnectToggled();
                    }
                }, 250);

            }
        });

        PreinstallHandler handler = PreinstallHandler.getInstance(this);
        // A preinstall config can hide the whole app-management entry from the drawer.
        if (handler.isActive() && handler.getConfig().hideAppManagement) {
            blockedAppsEntry.setVisibility(View.GONE);
        }
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Closes the drawer and only records the tapped view's id; onDrawerClosed performs the action
     * once the drawer is shut.
     */
    public void drawerItemClicked(View view) {
        drawerLayout.closeDrawer(GravityCompat.START);
        pendingDrawerItemId = view.getId();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the hamburger indicator in line with the drawer's open or closed state after
        // creation.
        drawerToggle.syncState();
    }

    /**
     * Sends one analytics event per known tab id; any other id logs nothing.
     */
    private void logTabDisplayed(int tabId) {
        switch (tabId) {
            case 0:
                AnalyticsTracker.trackUiEvent(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.PASS_STORE_TAB_DISPLAYED);
                break;
            case 1:
                AnalyticsTracker.trackUiEvent(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.MY_PASSES_TAB_DISPLAYED);
                break;
            case 2:
                AnalyticsTracker.trackUiEvent(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.MOBILE_DAILY_TAB_DISPLAYED);
                break;
            case 3:
                AnalyticsTracker.trackUiEvent(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.MOBILE_MONTHLY_TAB_DISPLAYED);
                break;
            case 4:
                AnalyticsTracker.trackUiEvent(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.WIFI_DAILY_TAB_DISPLAYED);
                break;
            case 5:
                AnalyticsTracker.trackUiEvent(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.WIFI_MONTHLY_TAB_DISPLAYED);
                break;
            case 6:
                AnalyticsTracker.trackUiEvent(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.BLOCKED_SAVINGS_TAB_DISPLAYED);
                break;
            case 7:
                AnalyticsTracker.trackUiEvent(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.BLOCKED_MOBILE_APPS_TAB_DISPLAYED);
                break;
            case 8:
                AnalyticsTracker.trackUiEvent(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.BLOCKED_WIFI_APPS_TAB_DISPLAYED);
                break;
            case 9:
                AnalyticsTracker.trackUiEvent(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.MOBILE_ALL_TIME_TAB_DISPLAYED);
                break;
            case 10:
                AnalyticsTracker.trackUiEvent(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.WIFI_ALL_TIME_TAB_DISPLAYED);
                break;
            case 11:
                AnalyticsTracker.trackUiEvent(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.BLOCKED_BACKGROUND_APPS_TAB_DISPLAYED);
                break;
            case 12:
                AnalyticsTracker.trackUiEvent(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.PROTECT_WIFI_TAB_DISPLAYED);
                break;
        }
    }

    /**
     * Only the blocking tabs 6, 7, 8 and 11 report to their AppBox slot; every other id is a
     * no-op. The action value comes from the caller: 1 when a group is shown, 2 when a page is
     * entered.
     */
    private void applyBlockingAction(int tabId, int action) {
        switch (tabId) {
            case 6:
                AppBoxManager.AppBoxSlot.AppSavingsBlocking.report(this, action);
                break;
            case 7:
                AppBoxManager.AppBoxSlot.AppMobileBlocking.report(this, action);
                break;
            case 8:
                AppBoxManager.AppBoxSlot.AppWifiBlocking.report(this, action);
                break;
            case 11:
                AppBoxManager.AppBoxSlot.AppBackgroundBlocking.report(this, action);
                break;
        }
    }

    /**
     * Shows the floating button only when the passes drawer entry is visible and the mobile group
     * is on its daily page (tab 2). With zero passes it is a plus that opens the store; otherwise
     * it shows the pass count capped at 99 (150 passes display as "99") and opens My Passes. Any
     * other tab hides it. The button is restyled only when the action or its content changed.
     */
    private void refreshFab() {
        FabAction newFabState = null;
        boolean changed;

        boolean hadFab = fabState != null;

        DataSaverState.getInstance(this).isDisconnected();

        // Visibility of the passes drawer entry stands for "passes are available";
        // refreshPassesTab keeps it in sync.
        final boolean useFab = (passesMenuItem.getVisibility() == View.VISIBLE);
        final boolean fabVisible = (pagerAdapter.tabIds == mobileTabIds)
                && (pagerAdapter.getTabId(viewPager.getCurrentItem()) == 2);

        FloatingActionButton.ButtonState fabButtonState = null;

        if (useFab && fabVisible) {
            // For the mobile group these colors come from the mobile boost area, so the button
            // follows the app bar.
            android.support.v4.util.Pair tabPair = tabColorPair(pagerAdapter.tabIds);
            final int passesCount = PassQueries.countPasses(PassManager.getInstance(this));
            if (passesCount == 0) {
                newFabState = FabAction.GO_TO_PASS_STORE;
                fabButtonState = new FloatingActionButton.ButtonState(R.drawable.v2_fab_plus, (Integer) tabPair.first, (Integer) tabPair.second,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                onAddMorePasses();
                            }
                        });

            } else {
                newFabState = FabAction.NUMERIC;
                String buttonText = StringUtils.formatNumber(Math.min(99, passesCount));
                fabButtonState = new FloatingActionButton.ButtonState(buttonText, (Integer) tabPair.first, (Integer) tabPair.second,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showTab(1, true);
                            }
                        });
            }
        }

        // Changed when the action differs, or when the action is the same but the button reports a
        // different state, such as another count.
        changed = (fabState != newFabState) || (fabButtonState != null && !fab.hasTheSameState(fabButtonState));

        if (changed) {
            boolean textChanged = false;
            // A text change is animated only between two visible states: a switch of action, or a
            // NUMERIC button whose number changed; appearing from hidden is not a text change.
            if (fabState != null && newFabState != null) {
                if ((fabState != newFabState) || (fabState == FabAction.NUMERIC && fab.isTextChange(fabButtonState))) {
                    textChanged = true;
                }
            }

            fabState = newFabState;

            // Returning after hide skips the enablePassesPrompter.update call at the end for this
            // call.
            if (fabState == null) {
                fab.hide();
                return;
            } else {
                fab.setState(fabButtonState, textChanged);
                // show() runs only when the button was hidden before, so a restyle of a visible
                // button does not replay its entry.
                if (!hadFab) {
                    fab.show();
                }
            }
        }

        enablePassesPrompter.update();
    }

    /**
     * Any state other than CONNECTED, including connecting states, gets the disconnected header
     * image, text and button icon.
     */
    private void updateConnectionHeader() {
        DataSaverState.VpnConnectionState dataSaverState = DataSaverState.getInstance(this).getConnectionState();
        if (dataSaverState != connectionState) {
            connectionState = dataSaverState;
            if (connectionState == DataSaverState.VpnConnectionState.CONNECTED) {
                drawerHeaderImage.setImageResource(R.drawable.img_navheader_connected_2);
                drawerHeaderMessage.setText(R.string.v2_connected);
                drawerDisconnectButton.setImageResource(R.drawable.ic_navdrawer_connected_24x24);

            } else {
                drawerHeaderImage.setImageResource(R.drawable.img_navheader_disconnected_2);
                drawerHeaderMessage.setText(R.string.v2_disconnected);
                drawerDisconnectButton.setImageResource(R.drawable.ic_navdrawer_disconnected_24x24);
            }
        }
    }

    /**
     * first is the normal tab color and second the dark variant, the order
     * FloatingActionButton.ButtonState takes them in.
     */
    private android.support.v4.util.Pair tabColorPair(List tabIds) {
        final int color = getTabColor(tabIds);
        final int darkColor = getTabDarkColor(tabIds);
        return new android.support.v4.util.Pair(color, darkColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle consume the toolbar home button before the default menu handling.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Connects when disconnected; otherwise it does not disconnect directly but records the user
     * disconnect in VpnSettings. Each branch logs the user action, and the header is redrawn now
     * and again by vpnConnectionListener when the state actually changes.
     */
    private void onConnectToggled() {
        DataSaverState dataSaverState = DataSaverState.getInstance(this);
        if (dataSaverState.isDisconnected()) {
            AnalyticsTracker.trackUiEventWithDimension(this, AnalyticsTracker.AnalyticsEvent.HAMBURGER_MENU_OPTION_SELECTED,
                    AnalyticsTracker.CustomDimension.USER_ACTION, AnalyticsTracker.EventValues.UserAction.CONNECT.name());

            dataSaverState.connect(this, this, null);
        } else {
            AnalyticsTracker.trackUiEventWithDimension(this, AnalyticsTracker.AnalyticsEvent.HAMBURGER_MENU_OPTION_SELECTED,
                    AnalyticsTracker.CustomDimension.USER_ACTION, AnalyticsTracker.EventValues.UserAction.DISCONNECT.name());

            VpnSettings.setDisconnectedByUser(this, true);
        }
        updateConnectionHeader();
    }

    /**
     * Maps drawer entries to tabs (mobile 2, wifi 4, protect wifi 12, passes 0, blocked apps 7) or
     * to other screens, and logs each choice except the debug entry. selectTab turns tab 7 into 8
     * when no network is connected.
     */
    private void handleDrawerItem(int id) {
        switch (id) {
            case R.id.v2_drawer_menu_mobile:
                showTab(2, true);
                AnalyticsTracker.trackUiEventWithDimension(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.HAMBURGER_MENU_OPTION_SELECTED,
                        AnalyticsTracker.CustomDimension.USER_ACTION, AnalyticsTracker.EventValues.UserAction.MOBILE_USAGE.name());
                break;

            case R.id.v2_drawer_menu_wifi:
                showTab(4, true);
                AnalyticsTracker.trackUiEventWithDimension(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.HAMBURGER_MENU_OPTION_SELECTED,
                        AnalyticsTracker.CustomDimension.USER_ACTION, AnalyticsTracker.EventValues.UserAction.WIFI_USAGE.name());
                break;

            case R.id.v2_drawer_menu_protect_wifi:
                showTab(12, true);
                AnalyticsTracker.trackUiEventWithDimension(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.HAMBURGER_MENU_OPTION_SELECTED,
                        AnalyticsTracker.CustomDimension.USER_ACTION, AnalyticsTracker.EventValues.UserAction.PROTECT_WIFI.name());
                break;

            case R.id.v2_drawer_menu_passes:
                showTab(0, true);
                AnalyticsTracker.trackUiEventWithDimension(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.HAMBURGER_MENU_OPTION_SELECTED,
                        AnalyticsTracker.CustomDimension.USER_ACTION, AnalyticsTracker.EventValues.UserAction.PASSES.name());
                break;

            case R.id.v2_drawer_menu_blocked_apps:
                showTab(7, true);
                AnalyticsTracker.trackUiEventWithDimension(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.HAMBURGER_MENU_OPTION_SELECTED,
                        AnalyticsTracker.CustomDimension.USER_ACTION, AnalyticsTracker.EventValues.UserAction.BLOCKED_APPS.name());
                break;

            case R.id.v2_menu_item_share:
                ShareDialog.show(this, getUsageBytes());
                AnalyticsTracker.trackUiEventWithDimension(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.HAMBURGER_MENU_OPTION_SELECTED,
                        AnalyticsTracker.CustomDimension.USER_ACTION, AnalyticsTracker.EventValues.UserAction.SHARE.name());
                break;

            case R.id.v2_menu_item_preferences:
                PreferencesActivity.start(this);
                AnalyticsTracker.trackUiEventWithDimension(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.HAMBURGER_MENU_OPTION_SELECTED,
                        AnalyticsTracker.CustomDimension.USER_ACTION, AnalyticsTracker.EventValues.UserAction.SETTINGS.name());
                break;

            case R.id.v2_menu_item_report_bug:
                FeedbackExperienceActivity.start(this);
                AnalyticsTracker.trackUiEventWithDimension(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.HAMBURGER_MENU_OPTION_SELECTED,
                        AnalyticsTracker.CustomDimension.USER_ACTION, AnalyticsTracker.EventValues.UserAction.REPORT_A_PROBLEM.name());
                break;

            case R.id.v2_menu_item_help:
                ShareHelper.openUrl(this, "http://www.app-vendor.example/help/max", 0);
                AnalyticsTracker.trackUiEventWithDimension(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.HAMBURGER_MENU_OPTION_SELECTED,
                        AnalyticsTracker.CustomDimension.USER_ACTION, AnalyticsTracker.EventValues.UserAction.HELP.name());
                break;

            case R.id.v2_drawer_menu_debug:
                UiDebugActivity.launch(this);
                break;
        }
    }

    /**
     * Mobile timeline usage clamped through DataUsageUtils.clampBillableSize; it is the figure
     * handed to the share dialog.
     */
    private long getUsageBytes() {
        TimelineSubscriptionManager subscriptionManager = TimelineSubscriptionManager.getInstance(this);

        return DataUsageUtils.clampBillableSize(subscriptionManager.getMobileTimeline());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Removes exactly the listeners onResume added, so nothing updates views while paused.
        DataSaverState.getInstance(this).removeListener(vpnConnectionListener);
        RoamingMonitor.getInstance(this).removeListener(networkChangeListener);

        unregisterPassListeners();
        BoostSettings.getInstance(this).removeListener(vpnStateListener);
        MigrationChecker.getInstance(this).removeListener(migrationListener);

        onVisibilityChanged(VisibilityAware.VisibilityState.HIDE);
        // resumed is cleared before the prompter updates, so their conditions fail and any prompt
        // already posted is cancelled.
        resumed = false;

        enablePassesPrompter.update();
        roamingPassesPrompter.update();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The extra is removed after logging so later starts of the same intent do not count the
        // notification click again.
        if (getIntent() != null && getIntent().hasExtra("notification_launched_activity")) {
            getIntent().removeExtra("notification_launched_activity");
            AnalyticsTracker.trackUiEvent(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.MASTER_NOTIFICATION_CLICKED);
        }
    }

    @Override
    protected Map buildStartParams() {
        Map analyticsMap = super.buildStartParams();
        // Adds the current VPN state name as the boost status dimension to the base start
        // parameters.
        analyticsMap.put(AnalyticsTracker.CustomDimension.BOOST_STATUS, VpnStateManager.getInstance(this).getState().name());
        return analyticsMap;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Pickers and boost areas get SHOW before anything else runs.
        onVisibilityChanged(VisibilityAware.VisibilityState.SHOW);

        MigrationChecker.getInstance(this).addListener(migrationListener);
        BoostSettings.getInstance(this).addListener(vpnStateListener);

        // Priority chain: each later check runs only while no earlier step has claimed the screen,
        // in this order: introduction, forced update, forced migration, restart dialog, VPN
        // service validity, pending launch action, usage access, IPv6 warning, ad-block warning,
        // GeoIP setting, cobranding, savings-off screen, then rate-us and pending notices.
        boolean dialogShown = false;

        dialogShown = IntroductionActivity.startIfFirstRun(this);

        if (!dialogShown) {
            dialogShown = ForceUpdateActivity.startIfRequired(this);
        }

        if (!dialogShown) {
            dialogShown = ForceMigrationActivity.startIfRequired(this);
        }

        if (!dialogShown) {
            if (!BoostApplication.isInitialized() && !restartPhoneShown) {
                DialogRestartPhone.start(this);
                restartPhoneShown = true;
                dialogShown = true;
            }
        }

        if (!dialogShown) {
            // An invalid VPN service counts as a shown dialog without starting anything, which
            // silences the rest of the chain for this resume.
            boolean vpnServiceValid = VpnStateManager.getInstance(this).isVpnServiceValid();
            if (!vpnServiceValid) {
                dialogShown = true;
            }
        }

        // AUTO and ENABLE_PASSES_DIALOG act only while disconnected; on the passes group the
        // enable-passes prompter's timestamp is updated so its own prompt waits a full hour.
        if (!dialogShown && pendingLaunchAction != null) {
            if (pendingLaunchAction == PendingLaunchAction.AUTO
                    || pendingLaunchAction == PendingLaunchAction.ENABLE_PASSES_DIALOG) {
                DataSaverState dataSaverState = DataSaverState.getInstance(this);
                if (dataSaverState.isDisconnected()) {
                    if (pagerAdapter.tabIds == passesTabIds) {
                        enablePassesPrompter.markShown();
                    }

                    dismissDialogs();
                    if (pendingLaunchAction == PendingLaunchAction.ENABLE_PASSES_DIALOG) {
                        DialogEnablePasses.start(this);
                    } else {
                        dataSaverState.connect(this, this, null);
                    }

                    dialogShown = true;
                }
            } else {

                // Both approval actions first clear the user-disconnect flags, and show anything
                // only if canPrepareVpn allows it.
                VpnStateManager.clearUserDisconnect();
                VpnSettings.setDisconnectedByUser(this, false);

                if (canPrepareVpn()) {

                    if (pendingLaunchAction == PendingLaunchAction.VPN_APPROVAL_DIALOG) {
                        dismissDialogs();
                        DialogVpnApproval.launch(this, null);
                        dialogShown = true;
                    } else if (pendingLaunchAction == PendingLaunchAction.VPN_APPROVAL_DIRECT) {
                        dismissDialogs();
                        try {
                            // A VpnPrepareException falls back to the restart-phone dialog; the
                            // action still counts as shown.
                            prepare((TimelineDataMode) null);
                        } catch (VpnStateManagerUtils.VpnPrepareException e) {
                            DialogRestartPhone.start(this);
                        }
                        dialogShown = true;
                    }
                }

            }
        }

        // Cleared whether or not it ran, so an action that did not apply now (for example AUTO
        // while already connected) is dropped, not retried on the next resume.
        pendingLaunchAction = null;

        if (!dialogShown && pendingNavAction != null) {
            // A navigation action closes the drawer first so the target page can be seen.
            if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            }

            switch (pendingNavAction) {
                case BOOST_MOBILE:
                    scheduleBoostRefill(mobileTabIds, mobileBoostButtonArea);
                    break;

                case BOOST_WIFI:
                    scheduleBoostRefill(wifiTabIds, wifiBoostButtonArea);
                    break;

                case PROTECT_WIFI: {
                    Handler handler = new Handler();
                    // After 500 ms, and only if still resumed on the protect wifi group with a
                    // started fragment, the fragment is asked to boost when unprotected.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (resumed && pagerAdapter.tabIds == protectWifiTabIds && protectWifiFragment != null) {
                                protectWifiFragment.boostIfUnprotected(true);
                            }
                        }
                    }, 500);
                    break;
                }
            }
        }

        pendingNavAction = null;

        // Runs on every resume regardless of dialogs; the refresh itself is throttled by
        // maybeRefreshPasses.
        maybeRefreshPasses();

        if (!dialogShown) {
            dialogShown = showUsageAccessDialog();
        }

        if (!dialogShown) {
            Ipv6Monitor ipv6Monitor = Ipv6Monitor.getInstance(getApplicationContext());
            if (ipv6Monitor.hasPendingWarning()) {
                IPv6DialogActivity.launch(this);
                dialogShown = true;
            }
        }

        if (!dialogShown) {
            dialogShown = AdblockWarningDialog.show(this);
        }

        if (!dialogShown) {
            BoostSettings boostSettings = BoostSettings.getInstance(this);
            // When periodic GeoIP checks are enabled the setting itself counts as a shown dialog,
            // so cobranding, savings-off and the later notices are skipped.
            dialogShown = boostSettings.getBooleanSetting(BoostSettings.BooleanSetting.PERIODIC_GEOIP_CHECK_ENABLED);
        }

        boolean cobrandingShown = false;
        if (!dialogShown) {
            dialogShown = CobrandActivity.startIfNeeded(this);
            cobrandingShown = dialogShown;
        }

        // The savings-off screen is considered only on this instance's first resume, with no
        // earlier dialog, VPN not enabled, the mobile group showing and no preinstall config
        // asking to suppress it.
        if (!dialogShown && !firstResumeDone && !VpnStateManager.getInstance(this).isEnabled()) {
            if (pagerAdapter.tabIds == mobileTabIds) {
                PreinstallHandler handler = PreinstallHandler.getInstance(this);
                if (!(handler.isActive() && handler.getConfig().noSavingsOffPrompt)) {
                    dialogShown = SavingsOffActivity.startIfNeeded(this);
                }
            }
        }

        tabStrip.updateView();

        // Rate-us is evaluated only when nothing else was shown; pending notices and AppBox items
        // wait while the rate-us dialog is up.
        if (!dialogShown && !RateUsDialog.showRateUsIfNeeded(this)) {
            showPendingNotices();
            AppBoxManager.getInstance(this).showPending();
        }

        // Set only after the chain, so showTab calls made above do not also open the usage access
        // dialog from selectTab; the cobrand switch below runs with resumed true.
        resumed = true;
        firstResumeDone = true;

        logTabDisplayed(pagerAdapter.getTabId(viewPager.getCurrentItem()));

        // Registered before refreshPassesTab so its notifyPassListeners call reaches the fresh
        // subscriptions.
        registerPassListeners();
        refreshPassesTab(); // set up the menu for passes (visible/invisible)
        // switch to the pass store after the cobrand screen
        if (cobrandingShown) {
            // After the cobrand screen, the pass store opens only if the refresh just above made
            // the passes entry visible.
            if (passesMenuItem.getVisibility() == View.VISIBLE) {
                showTab(0, false);
            }
        }

        DataSaverState.getInstance(this).addListener(vpnConnectionListener);

        RoamingMonitor.getInstance(this).addListener(networkChangeListener);

        refreshFab();
        updateConnectionHeader();
        roamingPassesPrompter.update();

        if (restoreDrawerLock) {
            // Example: initialized was true when "daily.l2r.back" arrived, so restoreDrawerLock is
            // true and initialized is now false, which gives LOCK_MODE_LOCKED_CLOSED here; the
            // flag is then reset.
            drawerLayout.setDrawerLockMode(initialized ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
            restoreDrawerLock = false;
        }

        BackgroundUsageMonitor.getInstance(this).check();

        SyncManager.getInstance(this).sync();
    }

    /**
     * Shows, once, the notices kept for the main screen: the disconnected reminder the launch
     * left pending (LaunchExtras).
     */
    private void showPendingNotices() {
        LaunchExtras.getInstance(this).showPending();
    }

    /**
     * After 500 ms, and only if still resumed with the same group showing, tags the boost area
     * with the notification launch context and refills it.
     */
    private void scheduleBoostRefill(final List tabs, final SavingsBoostButtonArea area) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (resumed && pagerAdapter.tabIds == tabs) {
                    area.setTag(R.id.launch_context, AnalyticsTracker.EventValues.NotificationType.NOTIFICATION);
                    area.refill();
                }
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        // Mirrors onCreate, which returns before adding the IPv6 listener when a migration is
        // needed.
        if (!MigrationClient.getInstance(this).needsMigration()) {
            Ipv6Monitor.getInstance(getApplicationContext()).removeListener(ipv6Listener);
        }
        onVisibilityChanged(VisibilityAware.VisibilityState.REMOVE);
        DeviceStateMonitor.getInstance().setActivity(1, null);

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Closes any dialogs this screen may show before a launch-action dialog opens;
     * BadAppsToBlockDialog is updated instead of dismissed.
     */
    private void dismissDialogs() {
        AdblockWarningDialog.dismiss(this);
        NoSavingsInfoDialog.dismiss(this);
        ShareDialog.dismiss(this);
        RateUsDialog.hideRateUsDialog(this);
        RateInGpDialog.hideRateInGpDialog(this);
        UsageAccessDialog.dismissDialog(this);
        BadAppsToBlockDialog.updateIfShown(this);
    }

    /**
     * Forwards SHOW, HIDE or REMOVE to the pickers and boost areas; the null checks cover an
     * onDestroy that follows an onCreate which returned before building them.
     */
    private void onVisibilityChanged(VisibilityAware.VisibilityState state) {

        if (dayPicker != null) {
            dayPicker.onVisibilityEvent(state);
        }

        if (monthPicker != null) {
            monthPicker.onVisibilityEvent(state);
        }

        if (boostButtonAreas != null) {
            for (SavingsBoostButtonArea area : boostButtonAreas) {
                area.onVisibilityEvent(state);
            }
        }
    }

    /**
     * Passes count as available with active passes, available passes or promotions. The drawer
     * entry changes only when its visibility disagrees; hiding it while the passes group is
     * showing moves to the usage tab for the current network. Subscribers are notified on every
     * call.
     */
    private void refreshPassesTab() {
        PassManager passManager = PassManager.getInstance(this);
        boolean passesAvailable = PassQueries.hasActivePasses(passManager)
                || PassQueries.hasAvailablePasses(passManager)
                || PassQueries.hasPromotions(passManager);

        if ((passesMenuItem.getVisibility() == View.VISIBLE) != passesAvailable) {
            if (passesAvailable) {
                passesMenuItem.setVisibility(View.VISIBLE);
            } else {
                passesMenuItem.setVisibility(View.GONE);
                // remove the passes tab if the user is looking at it
                if (pagerAdapter.tabIds == passesTabIds) {
                    showTab(tabForDataMode(getCurrentDataMode()), false);
                }
            }

            // The floating button depends on the passes entry's visibility, so it is refreshed
            // whenever that flips.
            refreshFab();
        }
        notifyPassListeners();
    }

    /**
     * Three hours, 10,800,000 ms, measured on the elapsed-realtime clock.
     */
    private static final long MAX_PASS_REFRESH_DELAY = 1000 /*ms*/ * 60 /*sec*/ * 60 /*min*/ * 3 /*hours*/;
    /**
     * Static, so the throttle is shared by all instances of this activity in the process; 0 means
     * no refresh has run yet.
     */
    private static long lastPassRefreshTime;

    private void maybeRefreshPasses() {
        long timeNow = SystemClock.elapsedRealtime();
        // Example: last refresh at 1,000,000 ms and a resume at 5,000,000 ms gives 4,000,000 <
        // 10,800,000, so no refresh; a resume at 12,000,000 ms refreshes and stores that time.
        if (lastPassRefreshTime == 0 || timeNow - lastPassRefreshTime >= MAX_PASS_REFRESH_DELAY) {
            lastPassRefreshTime = timeNow;
            PassManager.getInstance(this).getUpdatePass().update();
        }
    }

    /**
     * Adds the pass state listener, the pass store subscriptions and the timer listener, keeping
     * the returned callbacks in subscriptions.
     */
    private void registerPassListeners() {
        final PassManager passManager = PassManager.getInstance(this);
        passManager.addListener(passStateListener);
        subscriptions.add(passManager.getPassStore().subscribe(passesChangeListener));
        subscriptions.add(passManager.getPassStore().subscribe(passesChangeListener));
        subscriptions.add(passManager.addListener(roamingListener));
    }

    /**
     * Empties the callback list first, then detaches each listener from the pass store and
     * PassManager.
     */
    private void unregisterPassListeners() {
        subscriptions.clear();
        final PassManager passManager = PassManager.getInstance(this);
        passManager.getPassStore().unsubscribe(passesChangeListener);
        passManager.getPassStore().unsubscribe(passesChangeListener);
        passManager.removeListener(roamingListener);
        passManager.removeListener(passStateListener);
    }

    /**
     * Calls onComplete on every callback held in subscriptions, in insertion order.
     */
    private void notifyPassListeners() {
        for (Callback callback : (List<Callback>) subscriptions) {
            callback.onComplete();
        }
    }

    private boolean isDebugMenuShown() {
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as the one in onStart, see this intent; tab
        // arguments and the back target are reset as showTab does.
        setIntent(intent);
        tabArguments.clear();
        pendingBackTab = -1;

        if (intent.hasExtra("notification_launched_activity")) {
            getIntent().removeExtra("notification_launched_activity");
            AnalyticsTracker.trackUiEvent(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.MASTER_NOTIFICATION_CLICKED);
        }

        handleIntent(intent);

        OperatorInfo operatorInfo = CoBrandingManager.getOperatorInfo(this);
        // With a valid operator logo, a mobile daily or monthly page that is currently showing is
        // marked to replay its reveal.
        if (operatorInfo.isValid() && operatorInfo.getLogo((Drawable) null) != null) {
            int pos = viewPager.getCurrentItem();
            if (pos == pagerAdapter.getPositionForTab(2)) {
                if (mobileDailyFragment != null) {
                    mobileDailyFragment.setRevealPending(true);
                }
            } else if (pos == pagerAdapter.getPositionForTab(3)) {
                if (mobileMonthlyFragment != null) {
                    mobileMonthlyFragment.setRevealPending(true);
                }
            }
        }

        // Scroll the current list to the top.
        int currentTabId = pagerAdapter.getTabId(viewPager.getCurrentItem());
        // Only the four usage pages (tabs 2 to 5) have a list to scroll.
        switch (currentTabId) {
            case 2:
                if (mobileDailyFragment != null) {
                    mobileDailyFragment.scrollToTop();
                }
                break;
            case 3:
                if (mobileMonthlyFragment != null) {
                    mobileMonthlyFragment.scrollToTop();
                }
                break;
            case 4:
                if (wifiDailyFragment != null) {
                    wifiDailyFragment.scrollToTop();
                }
                break;
            case 5:
                if (wifiMonthlyFragment != null) {
                    wifiMonthlyFragment.scrollToTop();
                }
                break;
        }
    }

    /**
     * Accepts two forms: an integer action extra (possibly produced from a destination string)
     * that selects a tab and may queue an action, or a URI whose host selects a section. An intent
     * with neither, or a null intent, changes nothing.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {

            // map a global destination to a launch action
            if (intent.hasExtra("com.opera.max.global.extra.destination")) {
                // Destination strings map to actions: "daily.l2r.back" and "daily" to 0 (the first
                // also saving and clearing initialized), "daily.mobile" to 11, "daily.wifi" to 12;
                // any other string leaves the extras untouched.
                String extra = intent.getStringExtra("com.opera.max.global.extra.destination");
                int mad = -1;
                if (StringUtils.equalsSafe(extra, "daily.l2r.back")) {
                    mad = 0;
                    restoreDrawerLock = initialized;
                    initialized = false;
                } else if (StringUtils.equalsSafe(extra, "daily")) {
                    mad = 0;
                } else if (StringUtils.equalsSafe(extra, "daily.mobile")) {
                    mad = 11;
                } else if (StringUtils.equalsSafe(extra, "daily.wifi")) {
                    mad = 12;
                }

                if (mad != -1) {
                    // The mapped value overwrites any integer action already in the intent.
                    intent.putExtra("com.opera.max.mad", mad);
                }
            }

            if (intent.hasExtra("com.opera.max.mad")) {
                assert viewPager != null;
                if (viewPager == null) {
                    return;
                }

                int mad = intent.getIntExtra("com.opera.max.mad", -1);
                assert mad != -1;

                // Only on API levels 14 and 15 is CLOSE_SYSTEM_DIALOGS broadcast to collapse the
                // notification panel.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH
                        || Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    // close the notification panel
                    Intent closeNotification = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
                    sendBroadcast(closeNotification);
                }

                // Unknown action values match no case, so only the panel broadcast above happens.
                switch (mad) {
                    case 0:
                        showTab(tabForDataMode(getCurrentDataMode()), false);
                        appBarLayout.setExpanded(true, false);
                        break;

                    // Shows the usage tab for the current network, or the mobile one if that
                    // timeline cannot be shown. Value 3 queues VPN_APPROVAL_DIRECT and 13 queues
                    // AUTO, each only if nothing is already pending; value 10 just navigates.
                    case 3:
                    case 10:
                    case 13: {
                        TimelineDataMode dataMode = getCurrentDataMode();
                        if (!UiUtils.canShowTimeline(this, dataMode)) {
                            dataMode = TimelineDataMode.Mobile;
                        }
                        showTab(tabForDataMode(dataMode), false);
                        appBarLayout.setExpanded(true, false);
                        if (pendingLaunchAction == null) {
                            if (mad == 3) {
                                pendingLaunchAction = PendingLaunchAction.VPN_APPROVAL_DIRECT;
                            } else if (mad == 13) {
                                pendingLaunchAction = PendingLaunchAction.AUTO;
                            }
                        }
                        break;
                    }

                    case 5: {
                        showTab(1, false);
                        break;
                    }

                    case 6: {
                        showTab(0, false);
                        break;
                    }

                    case 7: {
                        showTab(1, false);
                        if (pendingLaunchAction == null) {
                            pendingLaunchAction = PendingLaunchAction.AUTO;
                        }
                        break;
                    }

                    case 8: {
                        showTab(0, false);
                        String passId = intent.getStringExtra("com.opera.max.pass_id");
                        String launchContextTag = intent.getStringExtra("launch_context");
                        // Opens the pass detail only when both the pass id and launch context
                        // extras are non-empty; LaunchContext.valueOf throws
                        // IllegalArgumentException for a name that is not an enum constant.
                        if (!StringUtils.isEmpty(passId) && !StringUtils.isEmpty(launchContextTag)) {
                            AppPassDetailActivity.start(this, passId, AnalyticsTracker.LaunchContext.valueOf(launchContextTag));
                        }
                        break;
                    }

                    case 9: {
                        showTab(1, false);
                        if (pendingLaunchAction == null) {
                            pendingLaunchAction = PendingLaunchAction.ENABLE_PASSES_DIALOG;
                        }
                        break;
                    }

                    case 11:
                    case 21: {
                        showTab(2, false);
                        // 11 and 21 both open mobile daily; 21 leaves the app bar collapsed.
                        appBarLayout.setExpanded(mad != 21, false);
                        break;
                    }

                    case 12:
                    case 22: {
                        showTab(4, false);
                        appBarLayout.setExpanded(mad != 22, false);
                        break;
                    }

                    case 14: {
                        TimelineDataMode dataMode = getCurrentDataMode();
                        // Blocking tab for the current network: 7 for mobile, 8 otherwise.
                        showTab(dataMode == TimelineDataMode.Mobile ? 7 : 8, false);
                        break;
                    }

                    case 15: {
                        showTab(11, false);
                        break;
                    }

                    case 16: {
                        PreferencesActivity.start(this);
                        break;
                    }

                    case 17: {
                        showTab(2, false);
                        // The boost itself runs in onResume after 500 ms, once dialogs have had
                        // their turn.
                        pendingNavAction = PendingNavAction.BOOST_MOBILE;
                        appBarLayout.setExpanded(true, false);
                        break;
                    }

                    case 18: {
                        showTab(4, false);
                        pendingNavAction = PendingNavAction.BOOST_WIFI;
                        appBarLayout.setExpanded(true, false);
                        break;
                    }

                    case 19: {
                        showTab(12, false);
                        break;
                    }

                    case 20: {
                        showTab(12, false);
                        pendingNavAction = PendingNavAction.PROTECT_WIFI;
                        break;
                    }

                    case 23: {
                        showTab(2, false);
                        appBarLayout.setExpanded(false, false);
                        // Opens the daily page collapsed and sets both the day picker and the
                        // daily fragment to today.
                        applyTimePeriod(TimeSpan.today());
                        break;
                    }

                    case 24: {
                        showTab(4, false);
                        appBarLayout.setExpanded(false, false);
                        applyTimePeriod(TimeSpan.today());
                        break;
                    }

                    case 25: {
                        showTab(tabForDataMode(getCurrentDataMode()), false);

                        // The boost target follows the group actually shown, so if selectTab moved
                        // to wifi the wifi area is boosted.
                        if (pagerAdapter.tabIds == mobileTabIds) {
                            pendingNavAction = PendingNavAction.BOOST_MOBILE;
                        } else if (pagerAdapter.tabIds == wifiTabIds) {
                            pendingNavAction = PendingNavAction.BOOST_WIFI;
                        }

                        appBarLayout.setExpanded(true, false);
                        break;
                    }
                }
            } else if ((intent.getData() != null) && (intent.getData().getHost() != null)) {
                boolean dataConsumed = false;
                Uri uri = intent.getData();
                List<String> uriPathSegments = uri.getPathSegments();
                String uriAuthority = uri.getHost();
                TimelineDataMode dataMode = UriIntentUtils.parseTimelineMode(uri, getCurrentDataMode());

                if (uriAuthority.equals("usage")) {
                    final TimelineResources.Period period = UriIntentUtils.parseTimelineFormat(uri, (TimelineResources.Period) null);
                    // Example: host "usage" in wifi mode with a monthly period opens tab 5; with
                    // no period it opens all time (tab 10) and leaves the app bar as it is.
                    if (period == TimelineResources.Period.DAILY) {
                        showTab(dataMode == TimelineDataMode.Mobile ? 2 : 4, false);
                    } else if (period == TimelineResources.Period.MONTHLY) {
                        showTab(dataMode == TimelineDataMode.Mobile ? 3 : 5, false);
                    } else {
                        showTab(dataMode == TimelineDataMode.Mobile ? 9 : 10, false);
                    }
                    if (period != null) {
                        appBarLayout.setExpanded(true, false);
                    }
                } else if (uriAuthority.equals("store")) {
                    showTab(0, false);
                } else if (uriAuthority.equals("my_passes")) {
                    showTab(1, false);
                } else if (uriAuthority.equals("app_savings")) {
                    showTab(6, false);
                } else if (uriAuthority.equals("app_blocking")) {
                    showTab(dataMode == TimelineDataMode.Mobile ? 7 : 8, false);
                } else if (uriAuthority.equals("app_bg_blocking")) {
                    showTab(11, false);
                } else if (uriAuthority.equals("pass")) {
                    // The pass detail opens only for exactly one path segment, the pass id; the
                    // URI counts as consumed either way, which skips the connect parameter.
                    if (uriPathSegments.size() == 1) {
                        String passId = uriPathSegments.get(0);
                        AnalyticsTracker.LaunchContext launchContext = UriIntentUtils.parseLaunchContext(intent);
                        AppPassDetailActivity.start(this, passId, launchContext);
                    }
                    dataConsumed = true;
                } else if (uriAuthority.equals("app")) {
                    if (uriPathSegments.size() == 1) {
                        // Period defaults to daily; a daily period passes today's span and a daily
                        // flag, any other passes this month. An unknown package opens nothing.
                        TimelineResources.Period period = UriIntentUtils.parseTimelineFormat(uri, TimelineResources.Period.DAILY);
                        TimeSpan timeSpan = (period == TimelineResources.Period.DAILY) ? TimeSpan.today() : TimeSpan.thisMonth();
                        String packageName = uriPathSegments.get(0);
                        ApplicationManager.AppInfo appInfo = ApplicationManager.getInstance(this).findApp(packageName, 0);
                        if (appInfo != null) {
                            AppDetailsActivity.launch(this, dataMode, DataUsageUtils.DisplayVariant.USAGE_AND_SAVINGS,
                                    DataUsageUtils.DisplayFormat.BYTES, appInfo.getUid(), timeSpan.getStart(), period == TimelineResources.Period.DAILY);
                        }
                    }
                    dataConsumed = true;
                } else if (uriAuthority.equals("preferences")) {
                    PreferencesActivity.start(this);
                    dataConsumed = true;
                }

                // The connect query parameter is honored only for hosts that were not consumed and
                // only when no action is already pending; accepted values are "auto", "pass",
                // "vpn_dialog" and "vpn".
                if (!dataConsumed && (pendingLaunchAction == null)) {
                    String connectArg = UriIntentUtils.getQueryParam(uri, "connect");
                    if (StringUtils.equalsSafe(connectArg, "auto")) {
                        pendingLaunchAction = PendingLaunchAction.AUTO;
                    } else if (StringUtils.equalsSafe(connectArg, "pass")) {
                        pendingLaunchAction = PendingLaunchAction.ENABLE_PASSES_DIALOG;
                    } else if (StringUtils.equalsSafe(connectArg, "vpn_dialog")) {
                        pendingLaunchAction = PendingLaunchAction.VPN_APPROVAL_DIALOG;
                    } else if (StringUtils.equalsSafe(connectArg, "vpn")) {
                        pendingLaunchAction = PendingLaunchAction.VPN_APPROVAL_DIRECT;
                    }
                }
            }
        }
    }

    // Get the mode that matches the active network
    private TimelineDataMode getCurrentDataMode() {
        // No connection, or an active network that is not a mobile type, gives Wifi; a mobile
        // network or no active network info while connected gives Mobile.
        if (!UiUtils.isNetworkConnected(this))
            return TimelineDataMode.Wifi;

        ConnectivityMonitor connectivityMonitor = ConnectivityMonitor.getInstance(this);
        NetworkInfo networkInfo = connectivityMonitor.getActiveNetworkInfo();
        if (networkInfo != null && !NetworkStateManager.isMobileType(networkInfo.getType())) {
            return TimelineDataMode.Wifi;
        }

        return TimelineDataMode.Mobile;
    }

    /**
     * Daily page of the matching group: 2 for Mobile, 4 for anything else.
     */
    private int tabForDataMode(TimelineDataMode dataMode) {
        return (dataMode == TimelineDataMode.Mobile) ? 2 : 4;
    }

    /**
     * Stores arguments for the target tab and the tab Back should return to; the page collects the
     * arguments once through maskFlags.
     */
    public void showTabWithArguments(int tab, boolean animate, Bundle arguments, int backTab) {
        tabArguments.put(tab, arguments);
        pendingBackTab = backTab;
        selectTab(tab, animate);
    }

    public void showTab(int tab, boolean animate) {
        tabArguments.clear();
        pendingBackTab = -1;
        selectTab(tab, animate);
    }

    /**
     * Resolves a requested tab to one that can be shown, switches groups if needed and moves the
     * pager. Example: a request for tab 3 with no network becomes 5; if the wifi group is already
     * showing, only the page changes.
     */
    private void selectTab(int tab, boolean animate) {
        // Passes tabs fall back to the usage tab for the current network whenever the passes entry
        // is hidden.
        if (passesTabIds.contains(tab) && (passesMenuItem.getVisibility() != View.VISIBLE)) {
            // if they have no passes then we are not showing the passes tabs
            tab = tabForDataMode(getCurrentDataMode());
        }

        // If not connected, we only show Wifi (pick relevant tab)
        if (!UiUtils.isNetworkConnected(this)) {
            switch (tab) {
                case 2:
                    tab = 4;
                    break;
                case 3:
                    tab = 5;
                    break;
                case 7:
                    tab = 8;
                    break;
                case 9:
                    tab = 10;
                    break;
            }
        }

        // A tab outside the current group swaps the whole group; the jump is never animated and
        // the options menu is rebuilt.
        if (!pagerAdapter.tabIds.contains(tab)) {
            updateDrawerMenuForTab(tab);
            animate = false;
            invalidateOptionsMenu();
        }

        viewPager.setCurrentItem(pagerAdapter.getPositionForTab(tab), animate);
        // Usage access is re-checked on each tab change while resumed; it only applies to passes
        // and blocking groups.
        if (resumed) {
            showUsageAccessDialog();
        }
    }

    /**
     * Picks the group containing the tab along with its title, drawer entry, boost area and picker
     * mode; the blocked-apps group variant depends on network connectivity. A tab in no group
     * changes nothing here.
     */
    private void updateDrawerMenuForTab(int tab) {
        if (mobileTabIds.contains(tab)) {
            showTabGroup(mobileTabIds, R.string.v2_drawer_menu_save_mobile, mobileMenuItem, mobileBoostButtonArea, TimelineDataMode.Mobile, true);
        } else if (wifiTabIds.contains(tab)) {
            showTabGroup(wifiTabIds, R.string.v2_drawer_menu_save_wifi, wifiMenuItem, wifiBoostButtonArea, TimelineDataMode.Wifi, true);
        } else if (protectWifiTabIds.contains(tab)) {
            showTabGroup(protectWifiTabIds, R.string.v2_drawer_menu_protect_wifi, protectWifiMenuItem, null, null, false);
        } else if (passesTabIds.contains(tab)) {
            showTabGroup(passesTabIds, R.string.v2_drawer_menu_passes, passesMenuItem);
        } else if (blockedAppsTabIds.contains(tab)) {
            if (!UiUtils.isNetworkConnected(this)) {
                showTabGroup(nonMobileBlockedAppsTabIds, R.string.v2_drawer_menu_manage_apps, blockedAppsMenuItem);
            } else {
                showTabGroup(blockedAppsTabIds, R.string.v2_drawer_menu_manage_apps, blockedAppsMenuItem);
            }
        }
    }

    /**
     * Groups without a boost area or data mode; the boost bar still counts as visible for the
     * shadow.
     */
    private void showTabGroup(List tabIds, int tabIndex, RadioButton menuItem) {
        showTabGroup(tabIds, tabIndex, menuItem, null, null, true);
    }

    /**
     * Order matters: setTabIds must precede setTabIndex, which reads the new list for colors. The
     * strip is shown only for groups with more than one tab (protect wifi has one), and the shadow
     * only when the boost bar is visible as well. Every blocking tab in the group reports action
     * 1.
     */
    private void showTabGroup(List tabIds, int tabIndex, RadioButton menuItem, View boostButtonArea,
                              TimelineDataMode dataMode, boolean boostBarVisible) {
        if (dataMode != null) {
            dayPicker.setDataMode(dataMode);
            monthPicker.setDataMode(dataMode);
        }

        for (Integer tabId : (List<Integer>) tabIds) {
            applyBlockingAction(tabId, 1);
        }

        pagerAdapter.setTabIds(tabIds);
        tabStrip.setViewPager(viewPager, pagerAdapter);
        tabStrip.setVisibility(tabIds.size() > 1 ? View.VISIBLE : View.GONE);
        shadowView.setVisibility((boostBarVisible && tabIds.size() > 1) ? View.VISIBLE : View.GONE);

        setTabIndex(tabIndex);
        updateGiftVisibility(tabIds);

        checkMenuItem(menuItem);
        showBoostArea(boostButtonArea);

        // Waits 500 ms so the floating button and roaming prompt see the pager already settled on
        // the new group.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshFab();
                roamingPassesPrompter.update();
            }
        }, 500);
    }

    /**
     * The gift button is hidden for both blocked-apps groups and shown for every other group.
     */
    private void updateGiftVisibility(List tabIds) {
        int giftVisibility = ((tabIds == blockedAppsTabIds) || (tabIds == nonMobileBlockedAppsTabIds))
                ? View.GONE
                : View.VISIBLE;

        giftButton.setVisibility(giftVisibility);
    }

    private void checkMenuItem(RadioButton menuItem) {
        for (RadioButton item : drawerMenuItems) {
            item.setChecked(item == menuItem);
        }
    }

    /**
     * Shows the given area and hides the other; passing null hides both.
     */
    private void showBoostArea(View area) {
        for (View boostArea : boostButtonAreas) {
            boostArea.setVisibility(area == boostArea ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The status bar color goes through the DrawerLayout, which draws the status bar background,
     * and the tab color fills the app bar.
     */
    public void setSystemBarColors(int statusColor, int tabColor) {
        drawerLayout.setStatusBarBackgroundColor(statusColor);
        appBarLayout.setBackgroundColor(tabColor);
    }

    /**
     * Mobile and wifi read the live color of their boost area; protect wifi asks its fragment, or
     * uses a fixed color value while no fragment is started; passes and any unknown group are
     * green, both blocked-apps groups gray.
     */
    private int getTabColor(List tabIds) {
        int resId;
        if (tabIds == mobileTabIds) {
            return mobileBoostButtonArea.getColor();
        } else if (tabIds == wifiTabIds) {
            return wifiBoostButtonArea.getColor();
        } else if (tabIds == protectWifiTabIds) {
            return protectWifiFragment != null ? protectWifiFragment.getColor() : -8604862;
        } else if (tabIds == passesTabIds) {
            resId = R.color.v2_material_green_primary;
        } else if ((tabIds == blockedAppsTabIds) || (tabIds == nonMobileBlockedAppsTabIds)) {
            resId = R.color.v2_material_gray_primary;
        } else {
            resId = R.color.v2_material_green_primary;
        }
        return getResources().getColor(resId);
    }

    private int getTabDarkColor(List tabIds) {
        int resId;
        if (tabIds == mobileTabIds) {
            return mobileBoostButtonArea.getDarkColor();
        } else if (tabIds == wifiTabIds) {
            return wifiBoostButtonArea.getDarkColor();
        } else if (tabIds == protectWifiTabIds) {
            return protectWifiFragment != null ? protectWifiFragment.getDarkColor() : -9461445;
        } else if (tabIds == passesTabIds) {
            resId = R.color.v2_material_green_primary_dark;
        } else if ((tabIds == blockedAppsTabIds) || (tabIds == nonMobileBlockedAppsTabIds)) {
            resId = R.color.v2_material_gray_primary_dark;
        } else {
            resId = R.color.v2_material_green_primary_dark;
        }
        return getResources().getColor(resId);
    }

    /**
     * The argument is the title's string resource; recoloring, expanding the app bar and retitling
     * happen only when it differs from the last one, so the two blocked-apps variants, which share
     * a title, do not retrigger them.
     */
    private void setTabIndex(int tabIndex) {
        if (tabIndex != currentTabIndex) {
            currentTabIndex = tabIndex;

            setSystemBarColors(getTabDarkColor(pagerAdapter.tabIds), getTabColor(pagerAdapter.tabIds));
            appBarLayout.setExpanded(true, false);

            getSupportActionBar().setTitle(currentTabIndex);
        }
    }

    @Override
    public void onTimeSpanChanged(long timeSpan) {
        assert monthPicker != null;
        if (monthPicker != null) {
            monthPicker.display(timeSpan);
        }
    }

    @Override
    public void onFragmentAttached(DailyTimelineFragment fragment) {
        switch (fragment.getDataMode()) {
            case Mobile:
                mobileDailyFragment = fragment;
                break;
            case Wifi:
                wifiDailyFragment = fragment;
                break;
        }
    }

    @Override
    public void onFragmentDetached(DailyTimelineFragment fragment) {
        switch (fragment.getDataMode()) {
            case Mobile:
                if (mobileDailyFragment == fragment) {
                    mobileDailyFragment = null;
                }
                break;
            case Wifi:
                if (wifiDailyFragment == fragment) {
                    wifiDailyFragment = null;
                }
                break;
        }
    }

    @Override
    public void onTimeSelected(long time) {
        assert dayPicker != null;
        if (dayPicker != null) {
            dayPicker.display(time);
        }
    }

    @Override
    public void onFragmentStarted(ProtectWifiFragment fragment) {
        protectWifiFragment = fragment;
    }

    @Override
    public void onFragmentStopped(ProtectWifiFragment fragment) {
        if (protectWifiFragment == fragment) {
            protectWifiFragment = null;
        }
    }

    @Override
    public void onFragmentAttached(MonthlyUsageFragment fragment) {
        switch (fragment.getMode()) {
            case Mobile:
                mobileMonthlyFragment = fragment;
                break;
            case Wifi:
                wifiMonthlyFragment = fragment;
                break;
        }
    }

    @Override
    public void onFragmentDetached(MonthlyUsageFragment fragment) {
        switch (fragment.getMode()) {
            case Mobile:
                if (mobileMonthlyFragment == fragment) {
                    mobileMonthlyFragment = null;
                }
                break;
            case Wifi:
                if (wifiMonthlyFragment == fragment) {
                    wifiMonthlyFragment = null;
                }
                break;
        }
    }

    @Override
    public void onAddMorePasses() {
        showTab(0, true);
    }

    @Override
    public void onMyPassesAttached(MyPassesFragment myPassesFragment) {
        this.myPassesFragment = myPassesFragment;
        // pagerAdapter is still null if this runs before onCreate creates it; in that case
        // onCreate sets the shown flag itself.
        if (pagerAdapter != null) {
            this.myPassesFragment.setShown(pagerAdapter.getTabId(viewPager.getCurrentItem()) == 1);
        }
    }

    @Override
    public void onMyPassesDetached(MyPassesFragment myPassesFragment) {
        this.myPassesFragment = null;
    }

    @Override
    public void onCancelled() {
        if (isPassesOrBlockingTab() && ForegroundAppMonitor.getInstance().isEnabled()) {
            showTab(tabForDataMode(getCurrentDataMode()), true);
        }
    }

    private boolean showUsageAccessDialog() {
        // Returns false without asking the dialog unless a passes or blocking group is showing.
        return isPassesOrBlockingTab() && UsageAccessDialog.showIfNeeded(this, getUsageAccessLaunchContext());
    }

    private boolean isPassesOrBlockingTab() {
        return (pagerAdapter.tabIds == passesTabIds) ||
                (pagerAdapter.tabIds == blockedAppsTabIds) ||
                (pagerAdapter.tabIds == nonMobileBlockedAppsTabIds);
    }

    private UsageAccessDialog.LaunchContext getUsageAccessLaunchContext() {
        // PASSES for the passes group, APP_MANAGEMENT for either blocked-apps group, null for
        // anything else.
        return pagerAdapter.tabIds == passesTabIds
                ? UsageAccessDialog.LaunchContext.PASSES
                : (pagerAdapter.tabIds == blockedAppsTabIds) || (pagerAdapter.tabIds == nonMobileBlockedAppsTabIds)
                    ? UsageAccessDialog.LaunchContext.APP_MANAGEMENT
                    : null;

    }

    /**
     * Returns the arguments stored for the tab id and removes them, so a second call for the same
     * id returns null.
     */
    public Bundle maskFlags(int id) {
        Bundle args = (Bundle) tabArguments.get(id);
        if (args != null) {
            tabArguments.remove(id);
        }
        return args;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, then returns to a pending back tab if one was set, and
        // only otherwise leaves the screen.
        if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (pendingBackTab >= 0) {
                showTab(pendingBackTab, true);
                pendingBackTab = -1;
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the drawer and is always consumed.
        if (keyCode == KeyEvent.KEYCODE_MENU) {

            if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // no-op
    }

    /**
     * The day picker always shows the span's start; only the daily fragment of the current usage
     * group receives the span, and other groups update the picker alone.
     */
    private void applyTimePeriod(TimeSpan timeSpan) {
        assert dayPicker != null;
        if (dayPicker != null) {
            dayPicker.display(timeSpan.getStart());
        }

        if (pagerAdapter.tabIds == mobileTabIds) {
            if (mobileDailyFragment != null) {
                mobileDailyFragment.setTimeSpan(timeSpan);
            }
        } else if (pagerAdapter.tabIds == wifiTabIds) {
            if (wifiDailyFragment != null) {
                wifiDailyFragment.setTimeSpan(timeSpan);
            }
        }
    }

    /**
     * Supplies pages and tab views for the current group's tab ids, translating each position
     * through mirrorPosition in both directions.
     */
    private class TabPagerAdapter extends MirroredViewPager.MirroredPagerAdapter implements PagerViewTab.TabSource {
        /**
         * Starts as an empty list that is none of the group lists, so every == group test fails
         * until the first showTabGroup.
         */
        private List tabIds = new ArrayList();

        public TabPagerAdapter() {
            super(getResources().getConfiguration(), getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            return tabIds.size();
        }

        @Override
        public Fragment getItem(int position) {
            // The tab id is written into the fragment's arguments so getItemPosition can identify
            // the page after a group change.
            int tabPageId = getTabId(position);

            Fragment fragment = createFragment(tabPageId);

            setPageId(fragment, tabPageId);

            return fragment;
        }

        /**
         * Builds the page for a tab id; an id outside 0 to 12 gives null.
         */
        private Fragment createFragment(int tabPageId) {
            Fragment fragment;

            switch (tabPageId) {
                case 0:
                    fragment = new AppPassStoreFragment();
                    break;

                case 1:
                    fragment = new MyPassesFragment();
                    break;

                case 2:
                    fragment = DailyTimelineFragment.newInstance(TimelineDataMode.Mobile);
                    break;

                case 3:
                    fragment = MonthlyUsageFragment.newInstance(TimelineDataMode.Mobile);
                    break;

                case 4:
                    fragment = DailyTimelineFragment.newInstance(TimelineDataMode.Wifi);
                    break;

                case 5:
                    fragment = MonthlyUsageFragment.newInstance(TimelineDataMode.Wifi);
                    break;

                case 6:
                    fragment = new BlockAppsFragment.SavingsBlockAppsFragment();
                    break;

                case 7:
                    fragment = new BlockAppsFragment.MobileBlockAppsFragment();
                    break;

                case 8:
                    fragment = new BlockAppsFragment.WifiBlockAppsFragment();
                    break;

                case 11:
                    fragment = new BlockAppsFragment.BackgroundBlockAppsFragment();
                    break;

                case 12:
                    fragment = ProtectWifiFragment.newInstance();
                    break;

                case 9:
                    fragment = AllTimeFragment.newInstance(TimelineDataMode.Mobile);
                    break;

                case 10:
                    fragment = AllTimeFragment.newInstance(TimelineDataMode.Wifi);
                    break;

                default:
                    fragment = null;
                    break;
            }
            return fragment;
        }

        @Override
        public long getItemId(int position) {
            // Reports the tab id as the item id, so a tab keeps the same id wherever it sits in a
            // group.
            return getTabId(position);
        }

        public int getTabId(int position) {
            // Throws IndexOutOfBoundsException for a position outside the current list.
            return (Integer) tabIds.get(mirrorPosition(position));
        }

        /**
         * -1 when the tab is not in the current group, otherwise its mirrored position.
         */
        public int getPositionForTab(int tabId) {
            int position = tabIds.indexOf(tabId);
            if (position >= 0) {
                position = mirrorPosition(position);
            }
            return position;
        }

        @Override
        public int getItemPosition(Object object) {
            // Pages whose tab left the group report POSITION_NONE so the pager removes them.
            // Example: after switching from mobile to wifi, the fragment stamped with tab 2 is not
            // found and is dropped.
            int tabId = getPageId((Fragment) object);
            int position = getPositionForTab(tabId);
            return position == -1 ? POSITION_NONE : position;
        }

        /**
         * Creates the arguments bundle when the fragment has none, so a fragment built with its
         * own arguments keeps them alongside the page id.
         */
        private void setPageId(Fragment fragment, int pageId) {
            Bundle args = fragment.getArguments();
            if (args == null) {
                args = new Bundle();
                fragment.setArguments(args);
            }
            args.putInt("ViewPagerTabManager.PAGE_ID", pageId);
        }

        private int getPageId(Fragment fragment) {
            Bundle args = fragment.getArguments();
            // -1 when the fragment has no arguments or no stored page id.
            return (args != null) ? args.getInt("ViewPagerTabManager.PAGE_ID", -1) : -1;
        }

        private void setTabIds(List tabIds) {
            // Stores the list by reference, which the == group tests rely on, then makes the pager
            // re-query its pages.
            this.tabIds = tabIds;
            notifyDataSetChanged();
        }

        @Override
        public View getTabView(ViewGroup container, int position) {
            View result;

            // Mobile and wifi groups share the same day picker, month picker and all-time view;
            // protect wifi and unknown ids have no tab view.
            switch ((int) (Integer) tabIds.get(mirrorPosition(position))) {
                case 0:
                    result = passStoreTab;
                    break;
                case 1:
                    result = myPassesTab;
                    break;
                case 2:
                case 4:
                    result = dayPicker;
                    break;
                case 3:
                case 5:
                    result = monthPicker;
                    break;
                case 6:
                    result = savingsTab;
                    break;
                case 7:
                    result = mobileAccessTab;
                    break;
                case 8:
                    result = wifiAccessTab;
                    break;
                case 11:
                    result = backgroundTab;
                    break;
                case 12:
                    result = null;
                    break;
                case 9:
                case 10:
                    result = allTimeTab;
                    break;
                default:
                    result = null;
            }

            return result;
        }
    }

    /**
     * Action requested by the launch intent and carried out once by the next onResume.
     */
    enum PendingLaunchAction {
        AUTO,
        ENABLE_PASSES_DIALOG,
        VPN_APPROVAL_DIALOG,
        VPN_APPROVAL_DIRECT
    }

    /**
     * Action of the floating button; a null fabState means the button is hidden.
     */
    private enum FabAction {
        CONNECT,
        GO_TO_PASS_STORE,
        NUMERIC
    }

    /**
     * Posts the enable-passes dialog 1 second after its conditions start holding and cancels it if
     * they stop holding first; the dialog re-checks the conditions when it fires. promptShown
     * means a post is pending, not that the dialog appeared.
     */
    private class EnablePassesPrompter {
        /**
         * Per instance, unlike the static roaming timestamp; 0 means never prompted by this
         * activity.
         */
        private long lastPromptTime;
        private boolean promptShown;

        private final HandlerTask delayedPrompt = new HandlerTask() {
            @Override
            protected void execute() {
                promptShown = false;
                show();
            }
        };

        public void update() {
            boolean shouldShow = shouldShow();
            if (shouldShow && !promptShown) {
                delayedPrompt.postDelayed(1000);
                promptShown = true;
            } else if (!shouldShow && promptShown) {
                delayedPrompt.cancel2();
                promptShown = false;
            }
        }

        public void markShown() {
            lastPromptTime = currentTime();
        }

        /**
         * Requires: resumed, and (fab state CONNECT, no prompt yet, or at least one hour,
         * 3,600,000 ms, since the last one), disconnected, passes group on My Passes, and active
         * passes. Example: last prompt at 10,000,000 ms and now 12,000,000 ms is 2,000,000 ms
         * apart, which is too soon.
         */
        private boolean shouldShow() {
            MainActivity activity = MainActivity.this;
            return resumed &&
                    ((fabState == FabAction.CONNECT)
                            || (lastPromptTime == 0)
                            || ((currentTime() - lastPromptTime) >= 1 * 3600 * 1000))
                    && DataSaverState.getInstance(activity).isDisconnected()
                    && pagerAdapter.tabIds == passesTabIds
                    && pagerAdapter.getTabId(viewPager.getCurrentItem()) == 1
                    && PassQueries.hasActivePasses(PassManager.getInstance(activity));
        }

        /**
         * Records the time before starting the dialog so rapid updates within the hour do not
         * prompt again.
         */
        private void show() {
            if (shouldShow()) {
                markShown();
                DialogEnablePasses.start(MainActivity.this);
            }
        }

        private long currentTime() {
            return SystemClock.elapsedRealtime();
        }
    }

    /**
     * Static, so the 12-hour spacing of roaming prompts holds across instances of this activity in
     * the process; 0 means never prompted.
     */
    private static long lastRoamingPromptTime;

    /**
     * Same delayed-post scheme as EnablePassesPrompter, for the roaming passes dialog.
     */
    private class RoamingPassesPrompter {
        private boolean promptShown;
        private final HandlerTask delayedPrompt = new HandlerTask() {
            @Override
            protected void execute() {
                promptShown = false;
                showPrompt();
            }
        };

        public void update() {
            boolean shouldShow = shouldPrompt();
            if (shouldShow && !promptShown) {
                delayedPrompt.postDelayed(1000);
                promptShown = true;
            } else if (!shouldShow && promptShown) {
                delayedPrompt.cancel2();
                promptShown = false;
            }
        }

        /**
         * Unlike the enable prompt this one requires a connected state, plus roaming, the My
         * Passes page with active passes, and at least 12 hours (43,200,000 ms) since the last
         * roaming prompt.
         */
        private boolean shouldPrompt() {
            MainActivity activity = MainActivity.this;
            return resumed
                    && RoamingMonitor.getInstance(activity).isRoaming()
                    && (lastRoamingPromptTime == 0
                    || (currentTime() - lastRoamingPromptTime) >= 12 * 3600 * 1000)
                    && !DataSaverState.getInstance(activity).isDisconnected()
                    && pagerAdapter.tabIds == passesTabIds
                    && pagerAdapter.getTabId(viewPager.getCurrentItem()) == 1
                    && PassQueries.hasActivePasses(PassManager.getInstance(activity));
        }

        private void showPrompt() {
            if (shouldPrompt()) {
                lastRoamingPromptTime = currentTime();
                DialogRoamingPasses.start(MainActivity.this);
            }
        }

        private long currentTime() {
            return SystemClock.elapsedRealtime();
        }
    }

    /**
     * Follow-up requested by the intent: refill the mobile or wifi boost area, or boost protection
     * on the protect wifi page.
     */
    enum PendingNavAction {
        BOOST_MOBILE,
        BOOST_WIFI,
        PROTECT_WIFI,
    }
}
