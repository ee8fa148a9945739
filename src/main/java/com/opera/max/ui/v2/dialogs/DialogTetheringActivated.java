/*
 * Warns that tethering is blocking the VPN, at most once every 15 minutes, as a dialog or, when
 * muted, as a toast. showIfNeeded checks shouldShow, picks dialog or toast from the mute
 * preference, and stamps the static lastShownTime. launchDialog passes two extras: whether to
 * offer settings instead of Disable, and whether the system settings package is visible. onCreate
 * turns those extras into one or two buttons. If the message text has a segment between two
 * zero-width spaces, onCreate replaces it with an inline tethering icon followed by that segment
 * in bold.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.BoostBaseActivity;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.VpnSettings;
import com.opera.max.util.StringUtils;
import com.opera.max.web.PackageVisibility;
import com.opera.max.web.TetheringManager;

public class DialogTetheringActivated extends BoostBaseActivity {
	/**
	 * Extra key set when tethering is off or cannot be disabled by the app, so the action button
	 * points to settings.
	 */
	private static final String SHOW_GO_TO_SETTINGS_BUTTON = "show.go.to.settings";

	public static void showIfNeeded(Context context) {
		if (shouldShow(context)) {
			if (!BoostSettings.getInstance(context).muteTetheringDialog.get())
				launchDialog(context);
			else
				showToast(context);
			// The time is stamped for the toast too, so muting does not make the toast repeat more
			// often than the dialog would.
			lastShownTime = SystemClock.elapsedRealtime();
		}
	}

	public static void launchDialog(Context context) {
		Intent intent = new Intent(context, DialogTetheringActivated.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		TetheringManager tetheringManager = TetheringManager.getInstance(context);
		// Example: tethering enabled but not disableable takes the settings route; enabled and
		// disableable adds no extras, so the action button reads Disable.
		if (!tetheringManager.isTetheringEnabled() || !tetheringManager.canDisableTethering()) {
			intent.putExtra(SHOW_GO_TO_SETTINGS_BUTTON, true);
			// Settings visibility is only recorded on the settings route; on the Disable route
			// that extra stays absent.
			if (PackageVisibility.isVisible(context, "com.android.settings"))
				intent.putExtra("android.settings.visible", true);
		}

		try {
			context.startActivity(intent);
		} catch (Throwable t) {
			// Nothing to do here...
		}
	}

	public static void showToast(Context context) {
		UiUtils.showToast(context, context.getString(R.string.v2_tethering_toast_message), 3000);
	}

	/**
	 * Held in process memory only. Zero means nothing has been shown yet in this process, which
	 * lets the first call through.
	 */
	private static long lastShownTime;
	private static boolean shouldShow(Context context) {
		// All three conditions must hold: tethering blocks the VPN, the user did not disconnect
		// it, and 15 * 60 * 1000 = 900000 ms have passed since lastShownTime or it is still zero.
		// Example: last shown at 1000000 ms and now 1500000 ms gives 500000, under 900000, so
		// nothing is shown.
		return TetheringManager.getInstance(context).isBlockingVpn() &&
			!VpnSettings.isDisconnectedByUser(context) &&
			(lastShownTime == 0 || (SystemClock.elapsedRealtime() - lastShownTime) >= 15 * 60 * 1000);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean showGoToSettings = getIntent() != null && getIntent().getBooleanExtra(SHOW_GO_TO_SETTINGS_BUTTON, false);
		boolean settingsVisible = getIntent() != null && getIntent().getBooleanExtra("android.settings.visible", false);
		// A single OK button appears only when both extras are true. Otherwise the start button
		// reads Disable or Go to settings, and the end button is OK.
		boolean showSingleButton = showGoToSettings && settingsVisible;

		if (showSingleButton)
			setContentView(R.layout.v2_dialog_modal_one_button);
		else
			setContentView(R.layout.v2_dialog_modal_two_buttons);

		String messageText = getString(R.string.v2_tethering_message);

		// Default text with the zero-width markers stripped, used whenever the icon is not
		// inserted.
		CharSequence styledText = messageText.replace("\u200B", "");
		TextView.BufferType bufferType = TextView.BufferType.NORMAL;
		int inlineIconHeight = 0;

		// The icon is inserted only at 160 dpi or higher; lower densities keep the plain text.
		if (getResources().getDisplayMetrics().densityDpi >= 160) {
			int startIndex = messageText.indexOf('\u200B');
			int endIndex = messageText.lastIndexOf('\u200B');

			// Requires two distinct markers with at least one character between them. Markers at
			// indexes 5 and 6 enclose nothing, so the text stays plain.
			if (startIndex >= 0 && endIndex > 0 && endIndex > startIndex + 1) {
				String prefix = messageText.substring(0, startIndex);
				String imageText = messageText.substring(startIndex + 1, endIndex);
				String suffix = messageText.substring(endIndex + 1);

				// The first non-breaking space is the slot the icon span covers, and the second
				// separates icon from text; both markers are dropped. Example: "ab", marker, "XY",
				// marker, "c" becomes "ab" plus two spaces plus "XYc", with the icon at index 2
				// and bold from index 4 up to 6.
				String newText = prefix + "\u00A0\u00A0" + imageText + suffix;
				SpannableStringBuilder ssb = new SpannableStringBuilder(newText);
				styledText = ssb;

				Drawable drawable = getResources().getDrawable(R.drawable.v2_icon_tethering_16x16);

				int w = drawable.getIntrinsicWidth();
				int h = drawable.getIntrinsicHeight();

				// Falls back to a square of the configured inline icon size when the drawable
				// reports no intrinsic size.
				if (w <= 0 || h <= 0) {
					w = h = getResources().getDimensionPixelSize(R.dimen.v2_modal_dialog_content_inline_icon_size);
				}

				drawable.setBounds(0, 0, w, h);
				// Passed to setMessageStyled below; it stays 0 when no icon is inserted.
				inlineIconHeight = h;

				ssb.setSpan(new StringUtils.DrawableSpan(drawable, 0), prefix.length(), prefix.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				ssb.setSpan(new StyleSpan(Typeface.BOLD), prefix.length() + "\u00A0\u00A0".length(), prefix.length() +  "\u00A0\u00A0".length() + imageText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				bufferType = TextView.BufferType.SPANNABLE;
			}
		}

		DialogViews.setTitleImage(this, R.drawable.v2_logo);
		DialogViews.setTitleAndSubtitle(this, R.string.v2_tethering, R.string.v2_opera_max_disconnected);
		DialogViews.setTitleDividerVisible(this, true);
		DialogViews.setMessageSequence(this, styledText, bufferType);
		DialogViews.setMessageStyled(this, inlineIconHeight);
		DialogViews.setCheckbox(this, R.string.v2_dont_show_again, BoostSettings.getInstance(this).muteTetheringDialog.get(), new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				BoostSettings.getInstance(buttonView.getContext()).muteTetheringDialog.set(isChecked);
			}
		});

		if (showSingleButton) {
			DialogViews.setButton(this, R.string.v2_ok, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		} else {
			final boolean goToSettings = showGoToSettings;
			final boolean skipTetheringSettings = settingsVisible;

			DialogViews.setStartButton(this, goToSettings ? R.string.v2_go_to_settings : R.string.v2_disable, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Backdates lastShownTime by the full interval so that the next showIfNeeded
					// is not throttled after the user acts.
					lastShownTime = SystemClock.elapsedRealtime() - 15 * 60 * 1000;
					// Acting on tethering also clears the mute, so a later occurrence shows the
					// dialog again.
					BoostSettings.getInstance(view.getContext()).muteTetheringDialog.set(false);
					// The Disable route turns tethering off directly; the settings route opens
					// tethering settings.
					if (!goToSettings) {
						TetheringManager.getInstance(view.getContext()).disableTethering();
					} else if (!skipTetheringSettings) {
						TetheringManager.openTetheringSettings(view.getContext());
					}
					finish();
				}
			});
			DialogViews.setEndButton(this, R.string.v2_ok, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
		}
	}

	@Override
	public void finish() {
		// Finishes without a window transition animation.
		super.finish();
		UiUtils.noTransition(this);
	}
}
