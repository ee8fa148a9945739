/*
 * Full-screen dialog for sharing a data-savings message, optionally with a screenshot of the
 * current screen. When a screenshot is requested and the external storage write permission is
 * granted, onCreateView captures the screen and saves it in the background. onScreenshotSaved then
 * stores the resulting Uri and updates the preview, the checkbox and the confirm button. Confirm
 * shares either text only or the image plus text. Every dismissal deletes the saved file unless it
 * was shared, and the closing flag covers a save that completes after the dialog is gone.
 */
package com.opera.max.ui.v2;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.opera.max.R;
import com.opera.max.ui.v2.dialogs.BaseDialog;
import com.opera.max.util.BitFlags;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.ScreenshotUtils;
import com.opera.max.util.ShareHelper;

public class ShareDialog extends BaseDialog implements ScreenshotUtils.ScreenshotListener {

    /**
     * Null until the save task reports back, and again after deletion.
     */
    private Uri screenshotUri;
    private Bitmap screenshot;
    /**
     * Set when the image is handed to the share intent, so deleteScreenshot keeps the file.
     */
    private boolean screenshotShared;
    /**
     * Set on dismiss, so that a save finishing later deletes its file straight away.
     */
    private boolean closing;

    private ContentResolver contentResolver;
    private ScrollView scrollView;
    private EditText titleInput;
    private EditText messageInput;
    private ProgressBar progressBar;
    private Button confirmButton;
    private Button rejectButton;
    private CheckBox includeScreenshotBox;
    private ImageView screenshotView;

    /**
     * Taken from the "screenshot" argument; false when arguments are missing.
     */
    private boolean screenshotRequested;

    public static void show(FragmentActivity activity, long saving) {
        show(activity, saving, true);
    }

    public static void show(FragmentActivity activity, long saving, boolean screenshot) {
        // The fragment tag keeps at most one share dialog attached at a time.
        if (activity.getSupportFragmentManager().findFragmentByTag("SHARE_DIALOG_FRAGMENT") == null) {
            ShareDialog shareDialog = new ShareDialog();
            Bundle args = new Bundle();
            args.putLong("savings", saving);
            args.putBoolean("screenshot", screenshot);
            shareDialog.setArguments(args);
            shareDialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.v2_theme_modal_dialog_animated);
            shareDialog.show(activity.getSupportFragmentManager(), "SHARE_DIALOG_FRAGMENT");
        }
    }

    public static void dismiss(FragmentActivity activity) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SHARE_DIALOG_FRAGMENT");
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        screenshotRequested = getArguments() != null
                && getArguments().getBoolean("screenshot");
        // Without the permission nothing is captured, screenshot stays null and bindViews hides
        // the checkbox.
        if (screenshotRequested
                && BitFlags.isPermissionGranted("android.permission.WRITE_EXTERNAL_STORAGE")) {
            // The resolver is kept only in this branch, so deleteScreenshot does nothing when no
            // screenshot could have been saved.
            contentResolver = getActivity().getContentResolver();
            screenshot = ScreenshotUtils.captureScreenshot(getActivity());
            if (screenshot != null) {
                ScreenshotUtils.ScreenshotSaveTask saveTask = new ScreenshotUtils
                        .ScreenshotSaveTask(getActivity(), screenshot, this);
                // The save runs asynchronously and reports back through onScreenshotSaved.
                saveTask.execute();
            }
        }

        View v = inflater.inflate(R.layout.v2_dialog_share, container, false);
        bindViews(v);
        bindListeners();
        return v;
    }

    private CharSequence getSavingsText() {
        long saving = getArguments() != null ? getArguments().getLong("savings") : 0;
        // Savings of at least 5 MiB (5,242,880 bytes) get the message with the formatted amount;
        // smaller or missing savings get a generic message.
        if (saving >= (5 * 1024 * 1024)) {
            return String.format(getActivity().getString(R.string.v2_timeline_card_share_text),
                    DataUsageUtils.formatSizeWithUnit(saving));
        } else {
            return getText(R.string.v2_charge_up_2_share_text);
        }
    }

    private void bindViews(View root) {
        scrollView = (ScrollView) root.findViewById(R.id.v2_share_scrollview);
        titleInput = (EditText) root.findViewById(R.id.v2_share_title);
        messageInput = (EditText) root.findViewById(R.id.v2_share_message);
        progressBar = (ProgressBar) root.findViewById(R.id.v2_share_progress_bar);
        screenshotView = (ImageView) root.findViewById(R.id.v2_share_screenshot);
        rejectButton = (Button) root.findViewById(R.id.v2_share_rejection_button);
        confirmButton = (Button) root.findViewById(R.id.v2_share_confirmation_button);
        includeScreenshotBox = (CheckBox) root.findViewById(R.id.v2_share_include_screenshot);

        CharSequence msg = getSavingsText();
        messageInput.setText(msg);

        // With no screenshot there is nothing to wait for, so confirm is enabled here.
        if (screenshot == null) {
            includeScreenshotBox.setVisibility(View.GONE);
            confirmButton.setEnabled(true);
        }
    }

    private void bindListeners() {
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking the screenshot as shared before dismiss() runs keeps deleteScreenshot from
                // removing the file that was just passed to the share intent.
                if (!includeScreenshotBox.isChecked()) {
                    // Text-only sharing leaves screenshotShared false, so dismiss() deletes any
                    // saved file.
                    ShareHelper.shareText(getActivity(),
                            getString(R.string.v2_charge_up_2_share_chooser_title),
                            titleInput.getText().toString(), messageInput.getText().toString());
                } else {
                    screenshotShared = true;
                    ShareHelper.shareImage(getActivity(),
                            getString(R.string.v2_charge_up_2_share_chooser_title), screenshotUri,
                            titleInput.getText().toString(), messageInput.getText().toString());

                    Toast.makeText(getActivity(),
                            getString(R.string.v2_dialog_share_screenshot_saved),
                            Toast.LENGTH_SHORT).show();
                }
                dismiss();
            }
        });

        includeScreenshotBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateScreenshotVisibility(isChecked);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground always closes the dialog, which also removes an unshared
        // screenshot.
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Set before cleanup; onScreenshotSaved checks it to delete files that arrive late.
        closing = true;

        deleteScreenshot();
    }

    // The saved screenshot is removed unless it was handed over for sharing
    private void deleteScreenshot() {
        if (contentResolver != null && screenshotUri != null && !screenshotShared) {
            contentResolver.delete(screenshotUri, null, null);
            screenshotUri = null;
        }
    }

    /**
     * Once the file is saved, the checkbox toggles the preview. On tablets the scroll view then
     * gets a fixed height beside the preview, or takes the remaining weight without it.
     */
    private void updateScreenshotVisibility(boolean checked) {
        if (screenshotUri != null) {
            screenshotView.setVisibility(checked ? View.VISIBLE : View.GONE);
            progressBar.setVisibility(View.GONE);
            confirmButton.setEnabled(true);
            if (UiUtils.isTablet(getResources())) {
                ViewGroup.LayoutParams params;
                if (checked) {
                    params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            getResources().getDimensionPixelSize(
                                    R.dimen.v2_share_dialog_content_height)
                    );
                } else {
                    params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            0,
                            1f);
                }
                scrollView.setLayoutParams(params);
            }
        } else {
            // While the save is still running, checking the box shows progress and disables
            // confirm until onScreenshotSaved arrives; unchecking re-enables text-only sharing.
            progressBar.setVisibility(checked ? View.VISIBLE : View.GONE);
            screenshotView.setVisibility(View.GONE);
            confirmButton.setEnabled(!checked);
        }
    }

    private void showScreenshotError() {
        // The checkbox becomes an error label locked unchecked, so only text can be shared.
        includeScreenshotBox.setText(getString(R.string.v2_dialog_share_include_screenshot_error));
        includeScreenshotBox.setChecked(false);
        includeScreenshotBox.setEnabled(false);

        progressBar.setVisibility(View.GONE);
        confirmButton.setEnabled(true);
    }

    @Override
    public void onScreenshotSaved(Uri uri) {
        screenshotUri = uri;

        // A save that finishes after dismissal is deleted at once; a null Uri means saving failed.
        if (closing) {
            deleteScreenshot();
        } else if (uri == null) {
            showScreenshotError();
        } else {
            screenshotView.setImageBitmap(screenshot);
            // The preview appears now only if the box is already checked; otherwise the checkbox
            // listener shows it later.
            if (includeScreenshotBox.isChecked()) {
                updateScreenshotVisibility(true);
            }
        }
    }

}
