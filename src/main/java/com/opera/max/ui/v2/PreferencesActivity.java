/*
 * Shows the settings screen: the activity hosts one preference fragment, which builds its list
 * from several XML resources and binds each switch, list or link to a stored setting or to another
 * screen. A caller can name a preference key in the launch intent. That key travels as a fragment
 * argument and is held until the fragment resumes. Half a second later the matching switch is
 * turned on. On each resume the fragment may also turn background usage alerts off, and it marks
 * the savings preferences shown or hidden to follow its own resume and pause. The savings
 * notification listener registered in the fragment's onCreate is removed in its onDestroy.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.opera.max.R;
import com.opera.max.boost.BoostMode;
import com.opera.max.ui.v2.dialogs.UsageAccessDialog;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.ShareHelper;
import com.opera.max.util.StringUtils;
import com.opera.max.web.ForegroundAppMonitor;
import com.opera.max.web.VpnStateManagerUtils;

/**
 * Hosts the preference fragment under a toolbar; closing the screen by the up button or finish()
 * plays the reverse of the opening slide.
 */
public class PreferencesActivity extends VpnStateManagerUtils.VpnPreparationActivity {
	public PreferencesActivity() {
		super(false);
	}

	public static void start(Context context) {
		startAtPreference(context, null);
	}

	/**
	 * The key extra is added only when prefKey is non-empty, so start() and empty keys launch with
	 * nothing to activate.
	 */
	public static void startAtPreference(Context context, String prefKey) {
		Intent intent = new Intent(context, PreferencesActivity.class);
		if (!StringUtils.isEmpty(prefKey))
			intent.putExtra(ACTIVATE_PREFERENCE_KEY, prefKey);

		context.startActivity(intent);

		// The slide transition needs an Activity; from any other context the screen opens without
		// it.
		if (context instanceof Activity) {
			UiUtils.slideInEndToStart((Activity)context);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// v2_activity_toolbar layout contains the v2_toolbar element
		setContentView(R.layout.v2_activity_toolbar);

		FragmentManager fragmentManager = getFragmentManager();

		// After a configuration change the FragmentManager restores the fragment under this tag,
		// so a new one is created and added only on a first launch; adding again would stack two
		// copies.
		Fragment fragment = fragmentManager.findFragmentByTag(MainPreferencesFragment.MAIN_PREFERENCES_FRAGMENT_TAG);
		if (fragment == null) {
			fragment = new MainPreferencesFragment();
			// All intent extras, including any ACTIVATE_PREFERENCE_KEY, become the fragment's
			// arguments.
			fragment.setArguments(getIntent().getExtras());
			fragmentManager.beginTransaction()
					.replace(R.id.v2_activity_toolbar_content, fragment, MainPreferencesFragment.MAIN_PREFERENCES_FRAGMENT_TAG)
					.commit();
		}

		Toolbar toolbar = (Toolbar)findViewById(R.id.v2_toolbar);
		UiUtils.setupToolbar(this, toolbar);

		// Records the settings screen as shown each time the activity is created.
		PromptTracker.getInstance().markShown(PromptTracker.PromptType.SETTINGS_SCREEN);
	}

	public static final String ACTIVATE_PREFERENCE_KEY = "extra.activate.pref.key";

	public static class MainPreferencesFragment extends PreferenceFragment  {
		public final static String MAIN_PREFERENCES_FRAGMENT_TAG = "MainPreferencesFragment";

		/**
		 * Key from the launch intent waiting to be activated; it is taken and cleared on the first
		 * resume so it fires once.
		 */
		private String pendingPreferenceKey;
		/**
		 * Stays null when the no-mobile savings resource was loaded instead; see
		 * addSavingsPreferences.
		 */
		private SavingsPreference mobileSavingsPreference;
		private SavingsPreference wifiSavingsPreference;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Bundle args = getArguments();
			// Read only on a fresh creation; after recreation saved state exists and the key is
			// not replayed.
			if (args != null && savedInstanceState == null) {
				pendingPreferenceKey = args.getString(ACTIVATE_PREFERENCE_KEY);
			}

			addPlaceholderPreferences();

			// Each call appends its resource's preferences, so this order is the order on screen;
			// later lookups rely on keys these resources define.
			addBasicPreferences();
			addSavingsPreferences();
			addPrivacyPreferences();
			addHelpPreferences();
			addAboutPreferences();

			SettingsTracker.Setting.SavingsNotificationSetting.register(getActivity());
		}

		@Override
		public void onResume() {
			super.onResume();

			if (!StringUtils.isEmpty(pendingPreferenceKey)) {
				// The field is copied and cleared before posting, so a later resume does not post
				// the activation again.
				final String pendingKey = pendingPreferenceKey;
				pendingPreferenceKey = null;
				Handler delayHandler = new Handler();
				// Runs 500 ms later; isResumed skips it if the fragment paused in the meantime.
				delayHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isResumed()) {
							activatePreference(getActivity(), pendingKey);
						}
					}
				}, 500);
			}


			// Background usage alerts are switched off while the foreground app monitor is enabled

			SwitchPreference pref = (SwitchPreference)findPreference("v2_pref_background_usage_alerts");
			// Posts only when the switch is on; disableBackgroundAlerts checks the switch again
			// when it runs.
			if (pref.isChecked() && ForegroundAppMonitor.getInstance().isEnabled()) {
				Handler delayHandler = new Handler();
				delayHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isResumed()) {
							disableBackgroundAlerts(getActivity(), "v2_pref_background_usage_alerts");
						}
					}
				}, 500);
			}

			// Savings preferences follow fragment visibility: SHOW here on resume, HIDE in
			// onPause.
			if (mobileSavingsPreference != null) {
				mobileSavingsPreference.setVisibilityState(VisibilityAware.VisibilityState.SHOW);
			}

			if (wifiSavingsPreference != null) {
				wifiSavingsPreference.setVisibilityState(VisibilityAware.VisibilityState.SHOW);
			}
		}

		@Override
		public void onPause() {
			super.onPause();

			if (mobileSavingsPreference != null) {
				mobileSavingsPreference.setVisibilityState(VisibilityAware.VisibilityState.HIDE);
			}
			if (wifiSavingsPreference != null) {
				wifiSavingsPreference.setVisibilityState(VisibilityAware.VisibilityState.HIDE);
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			SettingsTracker.Setting.SavingsNotificationSetting.unregister(getActivity());
		}

		private void addPlaceholderPreferences() {
		}

		private void addBasicPreferences() {
			addPreferencesFromResource(R.xml.pref_basic);

			SwitchPreference notificationPref = (SwitchPreference) findPreference("v2_pref_persistent_notification");
			notificationPref.setChecked(VpnSettings.getNotificationState().isPinned());
			// The new value arrives as a Boolean: true pins the notification to the top, false
			// disables it, and the tracker is told so its listeners see the change; returning true
			// lets the switch update.
			notificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object o) {
					Boolean yes = (Boolean)o;
					VpnSettings.setNotificationState(yes ? BoostSettings.NotificationState.PinnedToTop : BoostSettings.NotificationState.Disabled);
					SettingsTracker.Setting.SavingsNotificationSetting.notifyChanged(getActivity());
					return true;
				}
			});


			SwitchPreference bgAlertsPref = (SwitchPreference) findPreference("v2_pref_background_usage_alerts");
			bgAlertsPref.setChecked(VpnSettings.isBackgroundUsageAlertsOn(getActivity()));
			// Returning false keeps the switch in its old state: when showOrNotify returns true
			// the toggle is rejected and the stored value is not written.
			bgAlertsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object o) {
					Boolean yes = (Boolean)o;
					boolean changing = true;

					if (UsageAccessDialog.showOrNotify(getActivity(), UsageAccessDialog.LaunchContext.APP_BLOCKING)) {
						changing = false;
					}

					if (changing) {
						VpnSettings.setBackgroundUsageAlerts(getActivity(), yes);
					}

					return changing;
				}
			});

			// Lockscreen Usage Preference is only available on mobile devices.
			// Display only for time limited plans
			SwitchPreference lockscreenPreference =	(SwitchPreference) findPreference("v2_pref_lockscreen_recharge");
			if (getResources().getBoolean(R.bool.v2_isTablet) || BoostMode.current() != BoostMode.TIME_LIMITED) {
				PreferenceCategory category = (PreferenceCategory) findPreference("v2_pref_notifications");
				category.removePreference(lockscreenPreference);
			} else {
				// The switch mirrors the stored lockscreen flag; each change is stored with
				// notification and reported to analytics as enabled or disabled.
				lockscreenPreference.setChecked(BoostSettings.getExistingInstance().lockscreenEnabled.get());
				lockscreenPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object o) {
						boolean yes = (Boolean) o;
						BoostSettings.getExistingInstance().lockscreenEnabled.setAndNotify(yes);
						AnalyticsTracker.trackUiEvent(getActivity(), yes
								? AnalyticsTracker.AnalyticsEvent.SETTINGS_LOCKSCREEN_ENABLED
								: AnalyticsTracker.AnalyticsEvent.SETTINGS_LOCKSCREEN_DISABLED);
						return true;
					}
				});
			}
		}

		private void addSavingsPreferences() {
			// When isNetworkConnected is false the no-mobile resource is loaded and
			// mobileSavingsPreference stays null, which is why onResume and onPause check it.
			if (UiUtils.isNetworkConnected(getActivity())) {
				addPreferencesFromResource(R.xml.pref_savings);
				mobileSavingsPreference = (SavingsPreference) findPreference("mobile_savings");
				// The cast requires the host activity to implement VpnPreparationCallback, or it
				// throws ClassCastException.
				mobileSavingsPreference.setVpnPreparationCallback((VpnStateManagerUtils.VpnPreparationCallback)getActivity());
			} else {
				addPreferencesFromResource(R.xml.pref_savings_no_mobile);
			}

			// Looked up in both branches, so both resources must define wifi_savings.
			wifiSavingsPreference = (SavingsPreference) findPreference("wifi_savings");
			wifiSavingsPreference.setVpnPreparationCallback((VpnStateManagerUtils.VpnPreparationCallback)getActivity());
		}

		private void addPrivacyPreferences() {
			addPreferencesFromResource(R.xml.pref_privacy);

			setupUsageReportsPreference();

			Preference privacyPref = findPreference("v2_pref_privacy_policy");
			privacyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					ShareHelper.openUrl(getActivity(), "http://www.vendor.example/privacy/app/two", 0);
					return true;
				}
			});

		}

		private void setupUsageReportsPreference() {
			ListPreference prefUsageList = (ListPreference) findPreference("v2_pref_privacy_usage_reports");

			final String enabledLabel = getString(R.string.v2_enabled);
			final String disabledLabel = getString(R.string.v2_disabled);

			// Entries are localized labels while stored values are fixed tokens; the listener maps
			// "enabled" to true and anything else to false.
			prefUsageList.setEntries(new CharSequence[]{enabledLabel, disabledLabel});
			prefUsageList.setEntryValues(new CharSequence[]{"enabled", "disabled"});

			boolean enabled = VpnSettings.getSettingsStore().sendUsageReports.get();
			// Value and summary are set together so the row shows the current choice; for example
			// a stored false gives value "disabled" and the disabled label.
			if (enabled) {
				prefUsageList.setValue("enabled");
				prefUsageList.setSummary(enabledLabel);
			} else {
				prefUsageList.setValue("disabled");
				prefUsageList.setSummary(disabledLabel);
			}

			prefUsageList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					boolean enabled = "enabled".equals(newValue);
					VpnSettings.getSettingsStore().sendUsageReports.set(enabled);
					// Keeps the summary in step with the choice: picking "disabled" stores false
					// and shows the disabled label.
					preference.setSummary(enabled ? enabledLabel : disabledLabel);
					return true;
				}
			});
		}

		private void addHelpPreferences() {
			addPreferencesFromResource(R.xml.pref_help);

			Preference reportPref = findPreference("v2_pref_help_report_problem");
			reportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					FeedbackExperienceActivity.start(getActivity());
					return true;
				}
			});

			Preference introductionPref = findPreference("v2_pref_help_introduction");
			introductionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					 IntroductionActivity.launchIntroduction(getActivity());
						return true;
				}
			});

			Preference highSavingsPref = findPreference("v2_pref_help_high_savings");
			// The high savings row is removed from the help category unless the savings manager
			// reports enough savings.
			if(!shouldShowHighSavings()) {
				PreferenceCategory category = (PreferenceCategory) findPreference("v2_pref_help_category");
				category.removePreference(highSavingsPref);
			} else {

				highSavingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						AvgSavingsActivity.start(getActivity(), false, false);
						return true;
					}
				});


			}

			Preference faqPref = findPreference("v2_pref_help_faq");
			faqPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					boolean success = false;
					Activity activity = getActivity();
					assert activity != null;
					if (activity != null) {
						ShareHelper.openUrl(getActivity(), "http://www.vendor.example/help/app/faq", 0);
						success = true;
					}
					return success;
				}
			});
		}

		private boolean shouldShowHighSavings(){
			AvgSavingsManager avgSavingsManager = AvgSavingsManager.getInstance(getActivity());
			if(avgSavingsManager.hasEnoughSavings(getActivity(), false)) {
				return true;
			}
			return false;

		}

		private void addAboutPreferences() {
			addPreferencesFromResource(R.xml.pref_about);

			Preference thirdParty = findPreference("v2_pref_about_third_party_licenses");
			thirdParty.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					ThirdPartyActivity.start(getActivity());
					return true;
				}
			});

			// On NameNotFoundException the version row keeps its summary from the XML and the
			// stack trace is printed.
			Context context = getActivity();
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				String version = packageInfo.versionName;
				Preference aboutVersion = findPreference("v2_pref_about_version");
				aboutVersion.setSummary(version);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Handles only three keys, and any other key does nothing. setChecked on a
		 * SwitchPreference does not call the change listener, so each branch writes the stored
		 * setting itself. That happens only when the switch was off.
		 */
		private void activatePreference(Context context, String preferenceKey) {
			if (StringUtils.equals(preferenceKey, "v2_pref_persistent_notification")) {
				Preference preference = findPreference(preferenceKey);
				if (preference != null) {
					SwitchPreference switchPreference = (SwitchPreference)preference;

					if (!switchPreference.isChecked()) {
						switchPreference.setChecked(true);
						// The switch was just checked, so this always stores PinnedToTop.
						VpnSettings.setNotificationState(switchPreference.isChecked() ?
								BoostSettings.NotificationState.PinnedToTop : BoostSettings.NotificationState.Disabled);
						Toast.makeText(context, R.string.v2_persistent_notification_enabled, Toast.LENGTH_LONG)
								.show();
					}
				}

			} else if (StringUtils.equals(preferenceKey, "v2_pref_background_usage_alerts")
     &&
					(!ForegroundAppMonitor.getInstance().isSupported() ||
							!ForegroundAppMonitor.getInstance().hasUsageAccess())) {
				// This branch is reached only when the foreground app monitor is unsupported or
				// lacks usage access; otherwise the key is ignored.
				Preference preference = findPreference(preferenceKey);
				if (preference != null) {
					SwitchPreference switchPreference = (SwitchPreference)preference;

					if (!switchPreference.isChecked()) {
						switchPreference.setChecked(true);
						VpnSettings.setBackgroundUsageAlerts(getActivity(), true);
						Toast.makeText(context, R.string.v2_bg_data_alert_enabled_toast, Toast.LENGTH_LONG)
								.show();
					}
				}

			} else if (StringUtils.equals(preferenceKey, "v2_pref_lockscreen_recharge")) {
				Preference preference = findPreference(preferenceKey);
				if (preference != null) {
					SwitchPreference switchPreference = (SwitchPreference) preference;

					if (!switchPreference.isChecked()) {
						switchPreference.setChecked(true);
						// Unlike the other branches, no toast is shown for the lockscreen key.
						BoostSettings.getInstance(context).lockscreenEnabled.setAndNotify(true);
					}
				}
			}
		}

		/**
		 * Reverse of activatePreference for the background alerts key: it turns the switch off,
		 * stores false and shows a toast, and does nothing if the switch is already off or
		 * missing.
		 */
		private void disableBackgroundAlerts(Context context, String preferenceKey) {
			if (StringUtils.equals(preferenceKey, "v2_pref_background_usage_alerts")) {
				Preference preference = findPreference(preferenceKey);
				if (preference != null) {
					SwitchPreference switchPreference = (SwitchPreference)preference;

					if (switchPreference.isChecked()) {
						switchPreference.setChecked(false);
						VpnSettings.setBackgroundUsageAlerts(getActivity(), false);
						Toast.makeText(context, R.string.v2_bg_data_alert_disabled_toast, Toast.LENGTH_LONG)
								.show();
					}
				}

			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// The toolbar's home item closes the screen; any other item goes to the superclass.
		if (item != null && item.getItemId() == android.R.id.home) {
			finish();
			handled = true;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public void finish() {
		super.finish();
		UiUtils.slideInStartToEnd(this);
	}
}
