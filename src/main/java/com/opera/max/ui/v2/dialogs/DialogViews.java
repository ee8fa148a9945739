/*
 * Static helpers that fill in a dialog shown as an Activity, finding views by the fixed ids of a
 * shared dialog layout. Each public setter looks up its views and hands them to a private apply
 * method that sets text, listeners and visibility. Callers must already have set a content view
 * that holds those ids, since every lookup result is used without a null check.
 */
package com.opera.max.ui.v2.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.UiUtils;

public class DialogViews {

	public static void setTitleImage(Activity dialog, int imageResId) {
		applyTitleImage(
				(ImageView) dialog.findViewById(R.id.v2_dialog_title_image),
				imageResId,
				dialog.findViewById(R.id.v2_dialog_title_top_space_low),
				dialog.findViewById(R.id.v2_dialog_title_top_space_high));
	}

	/**
	 * Shows the image and swaps the spacing above the title: the low spacer becomes visible and
	 * the high one is taken out of the layout.
	 */
	private static void applyTitleImage(ImageView img, int imageResId, View topSpaceLow, View topSpaceHigh) {
		img.setImageResource(imageResId);
		img.setVisibility(View.VISIBLE);
		topSpaceLow.setVisibility(View.VISIBLE);
		topSpaceHigh.setVisibility(View.GONE);
	}

	public static void setTitleRes(Activity dialog, int titleResId) {
		((TextView) dialog.findViewById(R.id.v2_dialog_title)).setText(titleResId);
	}

	public static void setTitleAndSubtitle(Activity dialog, int titleResId, int subtitleResId) {
		applyTitleAndSubtitle(
				(TextView)dialog.findViewById(R.id.v2_dialog_title), titleResId,
				(TextView)dialog.findViewById(R.id.v2_dialog_subtitle), subtitleResId
		);
	}

	/**
	 * Switches the title to the smaller title style and makes the subtitle visible beneath it in
	 * the same call.
	 */
	private static void applyTitleAndSubtitle(TextView title, int titleResId, TextView subtitle, int subtitleResId) {
		title.setText(titleResId);
		title.setTextAppearance(title.getContext(), R.style.v2_modal_dialog_title_smaller);

		subtitle.setText(subtitleResId);
		subtitle.setVisibility(View.VISIBLE);
	}

	/**
	 * Always toggles the opaque divider and leaves the transparent one as it is.
	 */
	public static void setTitleDividerVisible(Activity dialog, boolean visible) {
		setDividerVisible(dialog, visible, false);
	}

	/**
	 * Only the divider picked by transparent changes. GONE is used instead of INVISIBLE, so a
	 * hidden divider takes no space.
	 */
	public static void setDividerVisible(Activity dialog, boolean visible, boolean transparent) {
		dialog.findViewById(transparent
				? R.id.v2_dialog_title_transparent_divider : R.id.v2_dialog_title_divider)
				.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public static void setMessageRes(Activity dialog, int messageResId) {
		((TextView) dialog.findViewById(R.id.v2_dialog_message)).setText(messageResId);
	}

	/**
	 * Plain strings go through setMessageSequence with BufferType.NORMAL.
	 */
	public static void setMessageText(Activity dialog, String message) {
		setMessageSequence(dialog, message, TextView.BufferType.NORMAL);
	}

	public static void setMessageSequence(Activity dialog, CharSequence message, TextView.BufferType bufferType) {
		((TextView) dialog.findViewById(R.id.v2_dialog_message)).setText(message, bufferType);
	}

	public static void setMessageStyled(Activity dialog, int messageResId) {
		UiUtils.applyLineSpacing((TextView) dialog.findViewById(R.id.v2_dialog_message), messageResId);
	}

	public static void setCheckbox(Activity dialog, int textResId, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
		applyCheckbox((CheckBox) dialog.findViewById(R.id.v2_dialog_checkbox),
				textResId, checked, listener);
	}

	/**
	 * The listener is attached after setChecked, so setting the initial state does not fire it;
	 * only later changes do.
	 */
	private static void applyCheckbox(CheckBox checkbox, int textResId, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
		checkbox.setText(textResId);
		checkbox.setChecked(checked);
		checkbox.setOnCheckedChangeListener(listener);
		checkbox.setVisibility(View.VISIBLE);
	}

	/**
	 * Three button slots exist: a single button and a start/end pair. applyButton sets only the
	 * text and the click listener, never visibility.
	 */
	public static void setButton(Activity dialog, int btnResId, View.OnClickListener listener) {
		applyButton((Button) dialog.findViewById(R.id.v2_dialog_button), btnResId, listener);
	}

	public static void setStartButton(Activity dialog, int btnResId, View.OnClickListener listener) {
		applyButton((Button) dialog.findViewById(R.id.v2_dialog_button_start), btnResId, listener);
	}

	public static void setEndButton(Activity dialog, int btnResId, View.OnClickListener listener) {
		applyButton((Button) dialog.findViewById(R.id.v2_dialog_button_end), btnResId, listener);
	}

	private static void applyButton(Button button, int btnResId, View.OnClickListener listener) {
		button.setText(btnResId);
		button.setOnClickListener(listener);
	}

}
