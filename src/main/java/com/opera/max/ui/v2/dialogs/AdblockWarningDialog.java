/*
 * Shows an alert about the org.adblockplus.android app, but only when four checks pass. The stored
 * preference must still allow the warning, that app must be installed, the http.proxyHost system
 * property must not name the loopback host, and the device must be rooted. show runs those checks
 * and adds at most one instance under DIALOG_TAG. The dialog's checkbox writes the inverted value
 * back to the preference that shouldShow reads, so ticking it stops later show calls.
 */
package com.opera.max.ui.v2.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.opera.max.R;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.util.RootDetector;
import com.opera.max.util.ShareHelper;
import com.opera.max.web.ApplicationManager;

public class AdblockWarningDialog extends BaseDialog {
	private static final String DIALOG_TAG = "AdblockWarningDialog";

	/**
	 * Returns true only when a new dialog was added. It returns false when a check fails or a
	 * dialog with DIALOG_TAG is already attached, so repeated calls never stack copies.
	 */
	public static boolean show(FragmentActivity activity) {
		boolean display = false;
		if (shouldShow(activity)) {
			FragmentManager fm = activity.getSupportFragmentManager();
			if (fm.findFragmentByTag(DIALOG_TAG) == null) {
				DialogFragment dialog = new AdblockWarningDialog();
				dialog.show(fm, DIALOG_TAG);
				display = true;
			}
		}
		return display;
	}

	/**
	 * Unlike show, this ignores the preference, the install, proxy and root checks, and any
	 * existing instance, so calling it twice adds two dialogs.
	 */
	public static void showAlways(FragmentActivity activity) {
		new AdblockWarningDialog().show(activity.getSupportFragmentManager(), DIALOG_TAG);
	}

	public static void dismiss(FragmentActivity activity) {
		FragmentManager fm = activity.getSupportFragmentManager();
		DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(DIALOG_TAG);
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * All four conditions must hold. The preference is tested first, so when the warning is turned
	 * off, && skips the app lookup and the root probe.
	 */
	private static boolean shouldShow(Context context) {
		return BoostSettings.getInstance(context).showAdblockWarning.get()
				&& isAdblockPlusInstalled()
				&& !isProxyLocal()
				&& RootDetector.isRooted(context);
	}

	private static boolean isAdblockPlusInstalled() {
		boolean isInstalled = false;
		ApplicationManager applicationManager = ApplicationManager.getInstance();
		// Without an ApplicationManager instance, the app is treated as not installed.
		if (applicationManager != null) {
			ApplicationManager.AppInfo app = applicationManager.findApp("org.adblockplus.android", 0);
			isInstalled = app != null && app.isInstalled();
		}
		return isInstalled;
	}

	private static boolean isProxyLocal() {
		boolean isLocal = false;
		String proxyHost = System.getProperty("http.proxyHost");
		if (proxyHost != null) {
			isLocal = proxyHost.equalsIgnoreCase("localhost") || proxyHost.equals("127.0.0.1");
		}
		return isLocal;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity(), R.style.v2_theme_alert_dialog);
		b.setTitle(R.string.v2_dialog_adblock_warning_title);
		b.setMessage(R.string.v2_dialog_adblock_warning_message);

		FrameLayout titleLayout = new FrameLayout(b.getContext());
		LayoutInflater.from(b.getContext()).inflate(R.layout.v2_appcompat_checkbox, titleLayout);
		AppCompatCheckBox checkbox = (AppCompatCheckBox) titleLayout.findViewById(R.id.v2_checkbox);
		checkbox.setText(R.string.v2_dont_show_again);
		// Checked means "don't show again", so the box shows the inverse of the preference. The
		// listener stores !isChecked, so ticking the box makes shouldShow false from then on.
		checkbox.setChecked(!BoostSettings.getInstance(b.getContext()).showAdblockWarning.get());
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				BoostSettings.getInstance(buttonView.getContext()).showAdblockWarning.set(!isChecked);
			}
		});
		b.setView(titleLayout);

		b.setNegativeButton(R.string.v2_pref_help_header, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ShareHelper.openUrl(getActivity(), "http://help.example/max/faq", 0);
				dialog.dismiss();
			}
		});
		b.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return b.create();
	}

}
