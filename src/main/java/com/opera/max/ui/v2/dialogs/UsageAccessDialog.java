/*
 * Asks the user to grant usage access, which ForegroundAppMonitor needs. Inside a FragmentActivity
 * it shows a dialog fragment; from other contexts it requests access directly, and
 * showNotification posts a status-bar notice instead. A LaunchContext picks the title and message,
 * and a forced flag keeps the dialog open even once access exists. Both values travel in the
 * fragment arguments built by showDialogInternal and are read back in onCreate, before
 * onCreateDialog and onResume use them. The enable button requests access without closing the
 * dialog.
 */
package com.opera.max.ui.v2.dialogs;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.opera.max.R;
import com.opera.max.ui.v2.LegacyHooks;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.ShareHelper;
import com.opera.max.web.ForegroundAppMonitor;
import com.opera.max.web.LaunchIntents;

import java.util.Map;

public class UsageAccessDialog extends BaseDialog {
	public enum LaunchContext {
		PASSES,
		APP_BLOCKING,
		APP_MANAGEMENT
	}

	private static final String ARG_LAUNCH_CONTEXT = "launch.context";
	private static final String DIALOG_TAG = "DialogUsageAccess";

	private boolean forced;
	private boolean buttonsBound;
	private LaunchContext launchContext;

	/**
	 * Only PASSES and APP_BLOCKING set messageId, so APP_MANAGEMENT leaves it at 0 and posts
	 * nothing. Each context posts under its own notification id, which cancelNotification clears.
	 * Posting again for the same context replaces the earlier notice.
	 */
	public static void showNotification(Context context, LaunchContext launchContext) {
		PendingIntent notifyIntent = null;
		int messageId = 0;
		int iconId = 0;
		int titleId = 0;
		int textId = 0;
		int notifyId = 0;
		switch (launchContext) {
			case PASSES:
				notifyIntent = LaunchIntents.createPendingIntent5(context);
				messageId = R.string.v2_usage_access_for_passes_dialog_message;
				notifyId = 14;
				iconId = R.drawable.v2_sb_passes_disabled;
				titleId = R.string.v2_usage_access_for_passes_dialog_title;
				textId = R.string.v2_usage_access_for_passes_dialog_message;
				break;
			case APP_BLOCKING:
				notifyIntent = LaunchIntents.createPendingIntent14(context);
				messageId = R.string.v2_usage_access_for_app_blocking_dialog_message;
				notifyId = 13;
				iconId = R.drawable.v2_sb_savings_off;
				titleId = R.string.v2_usage_access_for_app_blocking_dialog_title;
				textId = R.string.v2_usage_access_for_app_blocking_dialog_message;
				break;
		}

		if (messageId != 0) { // APP_MANAGEMENT does not get a notification
			Resources res = context.getResources();
			NotificationCompat.Builder notification = new NotificationCompat.Builder(context);

			notification.setSmallIcon(iconId);
			notification.setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.v2_icon));
			notification.setContentTitle((CharSequence) context.getString(titleId));
			notification.setContentText(context.getString(textId));
			notification.setTicker(context.getString(messageId));
			notification.setContentIntent(notifyIntent);
			notification.setPriority(0);
			notification.setAutoCancel(true);
			notification.setVisibility(1);
			notification.setCategory("err");

			// Tagged with the context name, for example "PASSES", and sent before the notification
			// is posted.
			AnalyticsTracker.trackVpnEventWithDimension(context,
					AnalyticsTracker.AnalyticsEvent.USAGE_ACCESS_NOTIFICATION_POSTED,
					AnalyticsTracker.CustomDimension.LAUNCH_CONTEXT,
					launchContext.name());

			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(notifyId, notification.build());
		}
	}

	/**
	 * Cancels both ids that showNotification uses, whichever context posted them; cancelling an id
	 * that is not showing has no effect.
	 */
	public static void cancelNotification(Context context) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(14);
		notificationManager.cancel(13);
	}

	/**
	 * Returns false only when the monitor is disabled. Outside a FragmentActivity no dialog can be
	 * attached, so access is requested directly and true is returned.
	 */
	public static boolean showOrNotify(Context context, LaunchContext launchContext) {
		boolean showing = true;
		if (context instanceof FragmentActivity) {
			showing = showIfNeeded((FragmentActivity) context, launchContext);
		} else {
			ForegroundAppMonitor monitor = ForegroundAppMonitor.getInstance();
			if (monitor.isEnabled()) {
				monitor.requestUsageAccess(true);
			} else {
				showing = false;
			}
		}
		return showing;
	}

	/**
	 * Returns true whenever the monitor is enabled, even if a dialog with DIALOG_TAG already
	 * exists and no new one is added. It does not check for existing access; onResume dismisses a
	 * dialog that is not needed.
	 */
	public static boolean showIfNeeded(FragmentActivity activity, LaunchContext launchContext) {
		final ForegroundAppMonitor monitor = ForegroundAppMonitor.getInstance();
		final FragmentManager fm = activity.getSupportFragmentManager();

		if (monitor.isEnabled()) {
			if (fm.findFragmentByTag(DIALOG_TAG) == null) {
				showDialogInternal(activity, launchContext, false);
			}
			return true;
		}

		return false;
	}

	/**
	 * Forced dialogs skip the duplicate check and stay up after access is granted.
	 */
	public static void showDialog(FragmentActivity activity, LaunchContext launchContext) {
		showDialogInternal(activity, launchContext, true);
	}

	private static void showDialogInternal(FragmentActivity activity, LaunchContext launchContext, boolean forced) {
		DialogFragment dialog = new UsageAccessDialog();

		// Arguments are only created when there is something to store. A dialog with none keeps
		// forced false and a null launch context, which selects the generic text.
		if (forced || launchContext != null) {
			Bundle args = new Bundle();
			if (forced) {
				LegacyHooks.onBundle(args);
			}
			if (launchContext != null) {
				args.putSerializable(ARG_LAUNCH_CONTEXT, launchContext);
			}
			dialog.setArguments(args);
		}

		dialog.show(activity.getSupportFragmentManager(), DIALOG_TAG);
	}

	public static void dismissDialog(FragmentActivity activity) {
		FragmentManager fm = activity.getSupportFragmentManager();
		DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(DIALOG_TAG);
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Fragment arguments survive recreation, so forced and launchContext are restored here
			// each time the fragment is created.
			this.forced = LegacyHooks.hasBundle(args);
			this.launchContext = (LaunchContext) args.getSerializable(ARG_LAUNCH_CONTEXT);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.v2_theme_alert_dialog);

		// A null context and the default branch both fall back to the generic title and message.
		if (launchContext != null) {
			switch (launchContext) {
				case PASSES:
					b.setTitle(R.string.v2_usage_access_for_passes_dialog_title);
					b.setMessage(R.string.v2_usage_access_for_passes_dialog_message);
					break;
				case APP_BLOCKING:
					b.setTitle(R.string.v2_usage_access_for_app_blocking_dialog_title);
					b.setMessage(R.string.v2_usage_access_for_app_blocking_dialog_message);
					break;
				case APP_MANAGEMENT:
					b.setTitle(R.string.v2_usage_access_for_app_management_dialog_title);
					b.setMessage(R.string.v2_usage_access_for_app_management_dialog_message);
					break;
				default:
					b.setTitle(R.string.v2_usage_access_generic_dialog_title);
					b.setMessage(R.string.v2_usage_access_generic_dialog_message);
					break;
			}
		} else {
			b.setTitle(R.string.v2_usage_access_generic_dialog_title);
			b.setMessage(R.string.v2_usage_access_generic_dialog_message);
		}

		// No listener is set here; onStart replaces this button's click handler so that pressing
		// it does not close the dialog.
		b.setPositiveButton(R.string.v2_enable, null);

		b.setNegativeButton(R.string.v2_cancel, cancelClickListener);

		// With cancelling and outside touches both turned off, back and taps outside leave the
		// dialog open. The negative button still dismisses it, because it goes through the
		// builder.
		setCancelable(false);

		Dialog dialog = b.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		// onStart runs every time the fragment becomes visible, so buttonsBound stops the handlers
		// from being attached again. If getDialog is null, binding waits for the next start.
		if (!buttonsBound) {
			AlertDialog dialog = (AlertDialog) getDialog();
			if (dialog != null) {
				buttonsBound = true;

				Button btn = dialog.getButton(Dialog.BUTTON_POSITIVE);
				if (btn != null) {
					btn.setOnClickListener(unlockClickListener);
				}

				btn = dialog.getButton(Dialog.BUTTON_NEUTRAL);
				if (btn != null) {
					btn.setOnClickListener(faqClickListener);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on each resume, such as when the user returns after granting access; unless forced,
		// the dialog then closes by itself.
		if (!forced && ForegroundAppMonitor.getInstance().hasUsageAccess()) {
			dismiss();
		}
	}

	@Override
	protected Map getAnalyticsParams() {
		Map params = super.getAnalyticsParams();
		if (launchContext != null) {
			params.put(AnalyticsTracker.CustomDimension.LAUNCH_CONTEXT, launchContext.name());
		}
		return params;
	}

	/**
	 * Records an UNLOCK click and requests access. The dialog stays open until onResume finds that
	 * access was granted.
	 */
	private final View.OnClickListener unlockClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			AnalyticsTracker.trackUiEventWithDimension(view.getContext(),
					AnalyticsTracker.AnalyticsEvent.USAGE_ACCESS_DIALOG_BUTTON_CLICKED,
					AnalyticsTracker.CustomDimension.USER_ACTION,
					"UNLOCK");

			ForegroundAppMonitor.getInstance().requestUsageAccess(true);
		}
	};

	private final DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			FragmentActivity activity = getActivity();

			AnalyticsTracker.trackUiEventWithDimension(activity,
					AnalyticsTracker.AnalyticsEvent.USAGE_ACCESS_DIALOG_BUTTON_CLICKED,
					AnalyticsTracker.CustomDimension.USER_ACTION,
					"CANCEL");

			// Only a host that implements UsageAccessCallback is told about the cancel; other
			// hosts just see the dialog dismissed.
			if (activity != null && activity instanceof UsageAccessCallback) {
				((UsageAccessCallback)activity).onCancelled();
			}
		}
	};

	private final View.OnClickListener faqClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Context context = view.getContext();
			AnalyticsTracker.trackUiEvent(context,
					AnalyticsTracker.AnalyticsEvent.USAGE_ACCESS_FAQ_CLICKED);

			ShareHelper.openUrl(context, "http://help.example/max/faq#usageAccess", 0);
		}
	};


	/**
	 * Implemented by a host activity that needs to react when the user presses cancel in this
	 * dialog.
	 */
	public interface UsageAccessCallback {
		void onCancelled();
	}

}
