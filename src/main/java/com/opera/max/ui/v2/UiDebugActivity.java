/*
 * Builds a debug screen where a tester can open the app's dialogs, toasts, notifications, pass
 * activation screens and cards with one tap each, and can flip a few static flags. The activity
 * supplies only the toolbar layout, the slide transitions and home navigation. Its onCreate places
 * DebugPreferenceFragment in the content area, and that fragment builds an unsaved preference
 * screen in code, giving every entry a listener that starts or shows the target UI. Checkbox
 * entries read and write static fields of LegacyHooks, and one of them fills
 * LegacyHooks.pendingIntents with sample timeline items. The two card entries push
 * CardDebugFragment or ActionCardsDebugFragment onto the support back stack, and
 * ActionCardsDebugFragment passes its own lifecycle on to each card it finds.
 */
package com.opera.max.ui.v2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.opera.max.PreinstallDiscovery;
import com.opera.max.R;
import com.opera.max.boost.MeterDebugActivity;
import com.opera.max.boost.Meters;
import com.opera.max.pass.CoBrandingManager;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassManager;
import com.opera.max.ui.v2.cards.CardLifecycle;
import com.opera.max.ui.v2.debug.TrafficGeneratorActivity;
import com.opera.max.ui.v2.cards.HurrayCard;
import com.opera.max.ui.v2.cards.SeeTimelineBigCard;
import com.opera.max.ui.v2.dialogs.AdblockWarningDialog;
import com.opera.max.ui.v2.dialogs.DialogBgDataRestricted;
import com.opera.max.ui.v2.dialogs.DialogDeviceBlockedActivity;
import com.opera.max.ui.v2.dialogs.DialogDisableTethering;
import com.opera.max.ui.v2.dialogs.DialogDisableTetheringProgress;
import com.opera.max.ui.v2.dialogs.DialogDisableThirdPartyVpn;
import com.opera.max.ui.v2.dialogs.DialogEnableBgData;
import com.opera.max.ui.v2.dialogs.DialogPreinstallDiscovery;
import com.opera.max.ui.v2.dialogs.DialogRestartPhone;
import com.opera.max.ui.v2.dialogs.DialogTetheringActivated;
import com.opera.max.ui.v2.dialogs.DialogThirdPartyVpnActivated;
import com.opera.max.ui.v2.dialogs.DialogVpnApproval;
import com.opera.max.ui.v2.dialogs.UsageAccessDialog;
import com.opera.max.ui.v2.dialogs.XposedWarningDialog;
import com.opera.max.ui.v2.pass.DialogEnablePasses;
import com.opera.max.ui.v2.pass.DialogRoamingPasses;
import com.opera.max.ui.v2.pass.PassActivationConfirmDialog;
import com.opera.max.ui.v2.pass.PassActivationDialog;
import com.opera.max.ui.v2.pass.PassActivationErrorActivity;
import com.opera.max.ui.v2.pass.PassActivationErrorDialog;
import com.opera.max.ui.v2.pass.PassActivationMobileRequiredDialog;
import com.opera.max.ui.v2.pass.PassActivationSuccessActivity;
import com.opera.max.ui.v2.pass.RoamingPassDialog;
import com.opera.max.ui.v2.pass.SavingsPassWidget;
import com.opera.max.ui.v2.pass.TicketPopupActivity;
import com.opera.max.ui.v2.timeline.PromptScheduler;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v2.timeline.TimelineItems;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.BackgroundUsageMonitor;
import com.opera.max.web.LaunchExtras;
import com.opera.max.web.LaunchIntents;
import com.opera.max.web.StatsManager;
import com.opera.max.web.TimelineSubscriptionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class UiDebugActivity extends BoostBaseActivity {

	/**
	 * Starts this screen from any activity and then runs the end-to-start slide on the caller;
	 * finish() below runs the opposite slide, so opening and closing animate in mirror directions.
	 */
	public static void launch(Activity activity) {
		Intent intent = new Intent(activity, UiDebugActivity.class);
		activity.startActivity(intent);
		UiUtils.slideInEndToStart(activity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must contain both v2_activity_toolbar_content and v2_toolbar, because the
		// fragment transaction and the toolbar setup below look them up by id.
		setContentView(R.layout.v2_activity_toolbar);

		// replace() rather than add(): when the activity is recreated, the framework restores the
		// old fragment into the container, and this call swaps it for a fresh one, so only one
		// preference list ends up there.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.v2_activity_toolbar_content, new DebugPreferenceFragment());
		ft.commit();

		// commit() above only schedules the transaction, so the fragment attaches after onCreate
		// returns; the toolbar setup does not depend on it.
		UiUtils.setupToolbar(this, (Toolbar) findViewById(R.id.v2_toolbar));
	}

	@Override
	public void finish() {
		// The home button handler below closes the screen through this override, so it gets the
		// start-to-end slide that mirrors launch().
		super.finish();
		UiUtils.slideInStartToEnd(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A null item falls through to the superclass. Only the toolbar's home item is consumed
		// here, and returning true stops any other handler from acting on it.
		if (item != null && item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A framework PreferenceFragment, so onCreate above places it with getFragmentManager(). The
	 * pass dialogs it opens and the card fragments it pushes go through the host's support
	 * fragment manager instead.
	 */
	public static class DebugPreferenceFragment extends PreferenceFragment {
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = super.onCreateView(inflater, container, savedInstanceState);
			// Forces the preference list (android.R.id.list) to left-to-right, so the entries keep
			// one layout in right-to-left locales. A null view or a missing list leaves the
			// default direction in place.
			if (view != null && BoostSettings.isApi17) {
				View listView = view.findViewById(android.R.id.list);
				if (listView != null) {
					listView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
				}
			}
			return view;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// The cast requires the host to be a FragmentActivity, since several dialogs below are
			// shown with its support fragment manager. It is final because the anonymous listeners
			// capture it.
			final FragmentActivity activity = (FragmentActivity) getActivity();

			// The screen is built in code, not from XML, and nothing in it is saved:
			// addClickPreference and addCheckBoxPreference both turn persistence off, so each
			// build reflects only the current state.
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(activity);

			// Only this first category uses v2_pref_first_category_layout; the other three share
			// v2_pref_category_layout.
			PreferenceCategory appPassesCategory = new PreferenceCategory(activity);
			appPassesCategory.setTitle(R.string.v2_label_ui_debug_app_pass);
			appPassesCategory.setLayoutResource(R.layout.v2_pref_first_category_layout);
			PreferenceCategory statesCategory = new PreferenceCategory(activity);
			statesCategory.setTitle(R.string.v2_label_ui_debug_states);
			statesCategory.setLayoutResource(R.layout.v2_pref_category_layout);
			PreferenceCategory popupsCategory = new PreferenceCategory(activity);
			popupsCategory.setTitle(R.string.v2_label_ui_debug_popups);
			popupsCategory.setLayoutResource(R.layout.v2_pref_category_layout);
			PreferenceCategory cardsCategory = new PreferenceCategory(activity);
			cardsCategory.setTitle(R.string.v2_label_ui_debug_cards);
			cardsCategory.setLayoutResource(R.layout.v2_pref_category_layout);

			// The categories are attached to the screen before any entry is added to them. A
			// PreferenceCategory needs a preference manager from its hierarchy when children are
			// added, so reversing this order would fail.
			screen.addPreference(appPassesCategory);
			screen.addPreference(statesCategory);
			screen.addPreference(popupsCategory);
			screen.addPreference(cardsCategory);

			// Each click listener returns true to mark the click as handled, and starts its target
			// with the captured host activity rather than the fragment.
			appPassesCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_enable_passes_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							DialogEnablePasses.start(activity);
							return true;
						}
					}));

			appPassesCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_enable_savings_pass_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Opens the same dialog as the entry above, but for the pass whose id
							// is the literal "1"; the single roaming pass entry further down uses
							// the same literal.
							DialogEnablePasses.startWithPass(activity, "1");
							return true;
						}
					}));

			appPassesCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_roaming_get_pass_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							RoamingPassDialog.show(activity);
							return true;
						}
					}));

			appPassesCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_roaming_passes_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							DialogRoamingPasses.start(activity);
							return true;
						}
					}));

			appPassesCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_roaming_pass_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							DialogRoamingPasses.startWithPass(activity, "1");
							return true;
						}
					}));

			appPassesCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_ticket_popup,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							TicketPopupActivity.startDefault(activity);
							return true;
						}
					}));

			// The store is read once, while the screen is built, so passes stored later do not
			// show up here until the fragment is created again.
			List<Pass> passes = PassManager.getInstance(activity).getPassStore().getAllPasses();

			// The activation screens are previewed with the last known pass, if any
			final Pass pass = passes.isEmpty() ? null : passes.get(passes.size() - 1);

			// With an empty store these seven entries are left out, and the app-pass category then
			// holds only the six entries above.
			if (pass != null) {
				appPassesCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_pass_activation_progress_fragment,
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								// Shown with a null tag, so each tap adds a separate dialog
								// fragment instead of finding and replacing an earlier one.
								new PassActivationDialog(pass).show(activity.getSupportFragmentManager(), null);
								return true;
							}
						}));

				appPassesCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_pass_activation_success_fragment,
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								// markActivated() runs before show(), so the dialog is already
								// marked activated when it first appears; the entry above shows
								// the same dialog without that call.
								PassActivationDialog activationDialog = new PassActivationDialog(pass);
								activationDialog.markActivated();
								activationDialog.show(activity.getSupportFragmentManager(), null);
								return true;
							}
						}));

				appPassesCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_pass_activation_success_activity,
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								PassActivationSuccessActivity.start(activity, pass.id, 0L, false);
								return true;
							}
						}));

				appPassesCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_pass_activation_error_fragment,
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								// The two error screens take only the pass name, whereas the
								// success activity and the confirm dialog take pass.id.
								new PassActivationErrorDialog(pass.name).show(activity.getSupportFragmentManager(), null);
								return true;
							}
						}));

				appPassesCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_pass_activation_error_activity,
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								PassActivationErrorActivity.start(activity, pass.name);
								return true;
							}
						}));

				appPassesCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_pass_activation_confirm,
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								PassActivationConfirmDialog.show(activity, pass.id);
								return true;
							}
						}));

				appPassesCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_pass_activation_mobile_required,
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								PassActivationMobileRequiredDialog.show(activity);
								return true;
							}
						}));
			}

			// The checked state is derived, not stored: the box starts checked whenever
			// LegacyHooks.pendingIntents holds anything. Checking it refills the list through
			// loadTimelineSamples, and unchecking empties it, so the next build of this screen
			// shows the box unchecked.
			statesCategory.addPreference(addCheckBoxPreference(R.string.v2_label_ui_debug_timeline_data,
					!LegacyHooks.pendingIntents.isEmpty(),
					new BooleanCallback() {
						@Override
						public void onValueChanged(boolean newValue) {
							if (newValue) {
								loadTimelineSamples();
							} else {
								LegacyHooks.pendingIntents.clear();
							}
						}
					}));
			// Mirrors LegacyHooks.flagOne directly; the new value is written with no other side
			// effect.
			statesCategory.addPreference(addCheckBoxPreference(R.string.v2_label_ui_debug_timeline_data_override,
					LegacyHooks.flagOne,
					new BooleanCallback() {
						@Override
						public void onValueChanged(boolean newValue) {
							LegacyHooks.flagOne = newValue;
						}
					}));

			// flagTwo is written before the meters are touched, so the three update() calls and
			// the savings timer refresh() all run with the new value already in place.
			statesCategory.addPreference(addCheckBoxPreference(R.string.v2_label_ui_debug_boost_button,
					LegacyHooks.flagTwo,
					new BooleanCallback() {
						@Override
						public void onValueChanged(boolean newValue) {
							LegacyHooks.flagTwo = newValue;
							Meters.getInstance().getMobileDataMeter().update();
							Meters.getInstance().getWifiDataMeter().update();
							Meters.getInstance().getWifiProtectMeter().update();
							Meters.getInstance().getSavingsTimerMeter().refresh();
						}
					}));

			// The first three popup entries open separate debug activities (meter data, traffic
			// generator, notifications) instead of a single dialog.
			popupsCategory.addPreference(addClickPreference(R.string.debug_label_boost_meters_data,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							MeterDebugActivity.start(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.debug_label_traffic_generator,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							TrafficGeneratorActivity.launch(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.debug_label_notification,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							NotificationDebugActivity.launch(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_background_data_alert_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Derives a pseudo-random amount from the clock. millis % 200000 lies
							// in 0..199999, so bytes lies in 1..200000. For example, millis ending
							// in 123456 gives 123457, and the value reported below is 123457 *
							// 1024 = 126,419,968. The largest case, 200000 * 1024 = 204,800,000,
							// still fits in an int.
							int bytes = 1 + (int) (System.currentTimeMillis() % 200000);
							Set<ApplicationManager.AppInfo> apps = ApplicationManager.getInstance(getActivity()).getApps(3);
							// The app is chosen from the clock, read a second time. With 5 apps
							// and a reading ending in 37, the index is 37 % 5 = 2. The Set is
							// turned into an array so it can be indexed.
							int randomAppIndex = (int) (System.currentTimeMillis() % apps.size());
							int uid = ((ApplicationManager.AppInfo) apps.toArray()[randomAppIndex]).getUid();

							BackgroundUsageMonitor backgroundUsageMonitor = BackgroundUsageMonitor.getInstance(getActivity());
							// The chosen uid and amount are reported to the monitor as mobile-mode
							// usage; this entry does not open anything itself.
							backgroundUsageMonitor.reportBackgroundUsage(uid, bytes * 1024, TimelineDataMode.Mobile);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_actionable_toast,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// The toast is assembled in code by showSavingsPassToast below, not by
							// a launcher of another class.
							showSavingsPassToast();
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_use_data,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Acts on the SavingsAssistant singleton directly; this entry does not
							// open a screen itself.
							SavingsAssistant.getInstance().useData();
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_vpn_not_supported_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							VpnNotSupportedActivity.start(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_vpn_approval_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							DialogVpnApproval.launch(activity, null);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_savings_off_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Unlike most entries, this one builds its Intent here, with no extras
							// or flags.
							activity.startActivity(new Intent(activity, SavingsOffActivity.class));
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_force_update_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// The force update, force migration and IPv6 entries each go through a
							// launchBlocking helper of their own activity.
							ForceUpdateActivity.launchBlocking(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_force_migration_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							ForceMigrationActivity.launchBlocking(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_ipv6_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							IPv6DialogActivity.launchBlocking(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_no_savings_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							NoSavingsInfoHelper.show(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_tethering_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// The tethering dialog and the tethering toast two entries down come
							// from the same class, through launchDialog and showToast.
							DialogTetheringActivated.launchDialog(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_disable_tethering_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							DialogDisableTethering.start(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_disable_tethering_progress_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							DialogDisableTetheringProgress.start(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_tethering_toast,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							DialogTetheringActivated.showToast(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_app_blocked_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							AppBlockedDialogActivity.showDialog(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_app_blocked_cellular_toast,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// The boolean picks the toast variant: true for this cellular entry,
							// false for the Wi-Fi entry that follows.
							AppBlockedDialogActivity.showToast(activity, true);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_app_blocked_wifi_toast,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							AppBlockedDialogActivity.showToast(activity, false);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_disconnected_reminder,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							LaunchExtras.showDisconnectedReminder(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_fre,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Opens the same activity as the next entry; only the boolean differs,
							// false here and true there.
							FirstRunActivity.start(activity, false);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_fre_oem,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							FirstRunActivity.start(activity, true);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_cobrand,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							CobrandActivity.start(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_migration_in_progress,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// The three migration outcomes share MigrationActivity, each through
							// its own launch method.
							MigrationActivity.launchProgress(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_migration_failed,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							MigrationActivity.launchFailed(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_migration_finished,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							MigrationActivity.launchFinished(activity);
							return true;
						}
					}));
			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_xposed_warning_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							XposedWarningDialog.showXposedWarning(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_adblock_warning_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							AdblockWarningDialog.showAlways(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_overlay_warning_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							OverlayWarningDialog.show(activity, null);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_third_party_vpn_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							DialogThirdPartyVpnActivated.launchDialog(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_disable_third_party_vpn_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							DialogDisableThirdPartyVpn.start(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_bg_data_restricted,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// This entry and the toast entry after it use launchDialog and
							// showToast of the same class, giving the dialog and toast forms of
							// one notice.
							DialogBgDataRestricted.launchDialog(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_bg_data_restricted_toast,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							DialogBgDataRestricted.showToast(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_enable_bg_data,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							DialogEnableBgData.start(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_preinstall_discovery_notification,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							PreinstallDiscovery.showNotification(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_preinstall_discovery_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							DialogPreinstallDiscovery.start(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_restart_phone,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							DialogRestartPhone.start(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_device_blocked,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							DialogDeviceBlockedActivity.start(activity);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_unlock_blocking_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// UsageAccessDialog backs five entries: a dialog and a notification
							// for APP_BLOCKING, the same pair for PASSES, a dialog for
							// APP_MANAGEMENT, and a dialog with a null launch context.
							UsageAccessDialog.showDialog(activity, UsageAccessDialog.LaunchContext.APP_BLOCKING);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_unlock_blocking_notification,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							UsageAccessDialog.showNotification(activity, UsageAccessDialog.LaunchContext.APP_BLOCKING);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_unlock_passes_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							UsageAccessDialog.showDialog(activity, UsageAccessDialog.LaunchContext.PASSES);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_unlock_passes_notification,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							UsageAccessDialog.showNotification(activity, UsageAccessDialog.LaunchContext.PASSES);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_unlock_app_management_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							UsageAccessDialog.showDialog(activity, UsageAccessDialog.LaunchContext.APP_MANAGEMENT);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_unlock_feature_dialog,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							UsageAccessDialog.showDialog(activity, null);
							return true;
						}
					}));

			popupsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_allow_usage_access_toast,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// A plain platform Toast with the usage-access hint string, shown for
							// the long duration.
							Toast.makeText(activity, R.string.v2_usage_access_hint, Toast.LENGTH_LONG).show();
							return true;
						}
					}));

			cardsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_cards,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// The support manager adds the debug fragment over
							// android.R.id.content, on top of the preference fragment, which lives
							// in the framework manager and stays in place. addToBackStack lets
							// Back pop it and show the list again. getActivity() is read at click
							// time, not captured.
							android.support.v4.app.FragmentTransaction ft = ((FragmentActivity) getActivity()).getSupportFragmentManager().beginTransaction();
							ft.add(android.R.id.content, new CardDebugFragment());
							ft.addToBackStack((String) null);
							ft.commit();
							return true;
						}
					}));

			cardsCategory.addPreference(addClickPreference(R.string.v2_label_ui_debug_action_cards,
					new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							android.support.v4.app.FragmentTransaction ft = ((FragmentActivity) getActivity()).getSupportFragmentManager().beginTransaction();
							// Same push as the entry above, but for ActionCardsDebugFragment,
							// whose view passes lifecycle calls on to its cards.
							ft.add(android.R.id.content, new ActionCardsDebugFragment());
							ft.addToBackStack((String) null);
							ft.commit();
							return true;
						}
					}));

			// The screen is set only after every entry exists, so the list is bound once with its
			// full contents.
			setPreferenceScreen(screen);
		}

		// Receives the new state of a debug checkbox
		private static class BooleanCallback {
			public void onValueChanged(boolean newValue) {
			}
		}

		/**
		 * Builds a non-persistent checkbox whose starting state comes from the checked argument on
		 * every build, not from saved preferences.
		 */
		private Preference addCheckBoxPreference(int titleId, boolean checked, final BooleanCallback callback) {
			CheckBoxPreference checkBoxPreference = new CheckBoxPreference(getActivity());
			checkBoxPreference.setPersistent(false);
			checkBoxPreference.setTitle(titleId);
			checkBoxPreference.setChecked(checked);
			// Passes the new state on and returns true, which lets the checkbox take the new
			// value; returning false would leave it unchanged. CheckBoxPreference delivers
			// newValue as a Boolean, which is unboxed for the callback.
			checkBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					callback.onValueChanged((Boolean) newValue);
					return true;
				}
			});
			return checkBoxPreference;
		}

		/**
		 * Shared by all click entries: a non-persistent Preference whose title comes from titleId
		 * and whose only behaviour is the given listener.
		 */
		private Preference addClickPreference(int titleId, Preference.OnPreferenceClickListener listener) {
			Preference preference = new Preference(getActivity());
			preference.setPersistent(false);
			preference.setTitle(titleId);
			preference.setOnPreferenceClickListener(listener);
			return preference;
		}

		/**
		 * Builds a SavingsPassWidget with fixed times and a custom low-on-savings message, then
		 * passes the widget itself to ToastManager to show as the toast.
		 */
		private void showSavingsPassToast() {
			final SavingsPassWidget widget = new SavingsPassWidget(getActivity());
			widget.setCustomLowOnSavingsMessage(R.string.v2_app_passes_app_pass_low_on_savings);
			// Fixed sample values; setTimes receives totalTime first and timeLeft second.
			final long totalTime = 10800000L;
			final long timeLeft = 432000000L;
			widget.setTimes(totalTime, timeLeft);

			// The application context and the ToastManager are taken once, outside the listener,
			// so the click handler captures neither the fragment nor its activity.
			final Context context = getActivity().getApplicationContext();
			final ToastManager toastManager = ToastManager.getInstance(context);

			widget.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Hides this widget's toast first, then opens the main intent with
					// FLAG_ACTIVITY_CLEAR_TOP. That flag drops activities above an existing
					// instance of the target in the task instead of stacking a new one.
					toastManager.hide(widget);

					Intent intent = LaunchIntents.createMainIntent(context, false);
					intent.putExtra("com.opera.max.mad", 5);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
				}
			});

			toastManager.show(widget, 10000L);
		}

		// Replaces the debug timeline data with one sample of each item kind
		private void loadTimelineSamples() {
			// All samples share one clock reading, so every item carries the same base time.
			final long baseTime = System.currentTimeMillis();

			List intents = LegacyHooks.pendingIntents;
			// Clearing first means that checking the box twice yields one set of samples, not two.
			// The list is used as a raw type so that items of several TimelineItems types fit in
			// it.
			intents.clear();

			intents.add(new TimelineItems.TopStateItem(baseTime, TimelineItems.TopState.NO_CONNECTION));
			// Both prompt samples use the start time of the usage store.
			intents.add(new TimelineItems.SavingsMilestoneItem(baseTime, new PromptScheduler.PromptInfo(TimelineItems.ItemType.RATE_US, StatsManager.getInstance(getActivity()).getStartTime())));
			intents.add(new TimelineItems.SavingsMilestoneItem(baseTime, new PromptScheduler.PromptInfo(TimelineItems.ItemType.SHARE, StatsManager.getInstance(getActivity()).getStartTime())));
			intents.add(TimelineItems.EmptyItem.create(baseTime));
			// Two identical entries, each spanning baseTime to baseTime + 900000 ms; because
			// baseTime comes from currentTimeMillis, that is 15 minutes.
			intents.add(new TimelineItems.TimelineItem(baseTime, baseTime + 900000L));
			intents.add(new TimelineItems.TimelineItem(baseTime, baseTime + 900000L));
			// The default co-branding value is passed for both arguments.
			intents.add(new TimelineItems.CoBrandingItem(baseTime,
					CoBrandingManager.getDefault(),
					CoBrandingManager.getDefault()));

			// A one-millisecond span, baseTime to baseTime + 1, placed among the 15-minute spans.
			intents.add(new TimelineItems.TimelineItem(baseTime, baseTime + 1));

			// TURBO here and ROAMING below each get four state-change samples that cover every
			// combination of the two booleans: (true, true), (true, false), (false, true) and
			// (false, false).
			intents.add(new TimelineItems.StateChangeItem(baseTime,
					TimelineItems.StateChangeItem.SpecialType.TURBO,
					true, true));
			intents.add(new TimelineItems.StateChangeItem(baseTime,
					TimelineItems.StateChangeItem.SpecialType.TURBO,
					true, false));
			intents.add(new TimelineItems.StateChangeItem(baseTime,
					TimelineItems.StateChangeItem.SpecialType.TURBO,
					false, true));
			intents.add(new TimelineItems.StateChangeItem(baseTime,
					TimelineItems.StateChangeItem.SpecialType.TURBO,
					false, false));

			intents.add(new TimelineItems.StateChangeItem(baseTime,
					TimelineItems.StateChangeItem.SpecialType.ROAMING,
					true, true));
			intents.add(new TimelineItems.StateChangeItem(baseTime,
					TimelineItems.StateChangeItem.SpecialType.ROAMING,
					true, false));
			intents.add(new TimelineItems.StateChangeItem(baseTime,
					TimelineItems.StateChangeItem.SpecialType.ROAMING,
					false, true));
			intents.add(new TimelineItems.StateChangeItem(baseTime,
					TimelineItems.StateChangeItem.SpecialType.ROAMING,
					false, false));

			// Another 15-minute span separates the state changes from the background sample.
			intents.add(new TimelineItems.TimelineItem(baseTime, baseTime + 900000L));

			// The background sample takes both timelines from TimelineSubscriptionManager, zero
			// for the long and int arguments and an empty SparseArray, so it carries no per-app
			// entries.
			intents.add(new TimelineItems.BackgroundItem(baseTime, new TimelineItems.BackgroundUsage(
					TimelineSubscriptionManager.getInstance(getActivity()).getBothTimeline(),
					TimelineSubscriptionManager.getInstance(getActivity()).getMobileTimeline(),
					0L,
					0,
					new SparseArray<>())));

			// The list ends with one more 15-minute span, for 19 items in total: 1 top state, 2
			// milestones, 1 empty, 5 timeline spans, 1 co-branding, 8 state changes and 1
			// background item.
			intents.add(new TimelineItems.TimelineItem(baseTime, baseTime + 900000L));
		}

	}

	/**
	 * Only inflates card_debug_view; it keeps no state and passes no lifecycle calls on.
	 */
	public static class CardDebugFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.card_debug_view, container, false);
		}

	}

	public static class ActionCardsDebugFragment extends Fragment {

		/**
		 * Filled in onCreateView and emptied in onDestroyView; onResume and onPause pass their
		 * calls to whatever the list holds at that moment.
		 */
		private List<CardLifecycle> cards = new ArrayList<>();

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.action_cards_debug_view, container, false);

			// The hurray card gets a random app: getApps(0) is turned into an array, Random picks
			// an index in 0..length-1, and the card is given that uid together with the fixed long
			// 12345678L and mobile mode.
			HurrayCard hurrayCard = (HurrayCard) view.findViewById(R.id.v2_hurray_card);
			ApplicationManager.AppInfo[] apps = ApplicationManager.getInstance(getContext()).getApps(0)
					.toArray(new ApplicationManager.AppInfo[0]);

			hurrayCard.setHappyApp(apps[(new Random()).nextInt(apps.length)].getUid(), 12345678L, TimelineDataMode.Mobile);

			LinearLayout cardsContainer = (LinearLayout) view.findViewById(R.id.v2_cards);
			// Only direct children of v2_cards are checked, and only those implementing
			// CardLifecycle are kept; cards nested deeper get no lifecycle calls.
			for (int i = 0; i < cardsContainer.getChildCount(); i++) {
				View childView = cardsContainer.getChildAt(i);
				if (childView instanceof CardLifecycle) {
					cards.add((CardLifecycle) childView);
				}
			}

			// Each card receives onCreate with this fragment before the view is returned, so every
			// card has been created before onResume reaches it.
			for (CardLifecycle card : cards) {
				card.onCreate(this);
			}

			// The Wi-Fi timeline card is switched to Wi-Fi mode after the onCreate pass over the
			// cards.
			SeeTimelineBigCard timelineCardWifi = (SeeTimelineBigCard) view.findViewById(R.id.v2_see_timeline_big_card_wifi);
			timelineCardWifi.updateMode(TimelineDataMode.Wifi);

			return view;
		}

		@Override
		public void onResume() {
			super.onResume();

			// Passed on after the superclass call, in the order the cards were found.
			for (CardLifecycle card : cards) {
				card.onResume();
			}
		}

		@Override
		public void onPause() {
			super.onPause();

			// Same order as onResume, again after the superclass call.
			for (CardLifecycle card : cards) {
				card.onPause();
			}
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();

			// onDestroy is passed on at view teardown, not at fragment destruction, since the
			// cards belong to the view. Clearing the list matters when the fragment returns from
			// the back stack: onCreateView runs again and would otherwise add a second copy of
			// every card.
			for (CardLifecycle card : cards) {
				card.onDestroy();
			}
			cards.clear();
		}
	}
}
