/*
 * Feedback form that collects ticked problem statements, an optional comment and optional device
 * information, then hands a plain-text report to ShareHelper. A DiagnosticsTask starts in
 * onCreate, and submitting stays disabled until it has finished and at least one checkbox or a
 * non-blank comment is present; getActivityName re-checks this when it is called. Ticking the
 * third or fifth checkbox opens FeedbackAppListActivity for a result, and the returned uids fill
 * one of two sets that add per-app sections to the report. Submitting records the current BitFlags
 * value in BoostSettings, then sends the report and finishes.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.opera.max.R;
import com.opera.max.util.BitFlags;
import com.opera.max.util.DiagnosticsTask;
import com.opera.max.util.ShareHelper;
import com.opera.max.web.ApplicationManager;

import java.util.HashSet;
import java.util.Set;

public class FeedbackExperienceActivity extends BoostBaseActivity implements DiagnosticsTask.DiagnosticsCallback {
	/**
	 * The five statement checkboxes, in the order they appear in the report.
	 */
	private static final int[] checkboxIds = {R.id.v2_feedback_experience_checkbox1, R.id.v2_feedback_experience_checkbox2, R.id.v2_feedback_experience_checkbox3, R.id.v2_feedback_experience_checkbox4,
		R.id.v2_feedback_experience_checkbox5,};
	private DiagnosticsTask loadTask;
	private Button submitButton;
	private CheckBox deviceInfoCheckBox;
	/**
	 * Checked state by view id for the checkboxes and for the comment field, which counts as
	 * checked when it holds non-blank text.
	 */
	private final SparseBooleanArray checkedStates = new SparseBooleanArray();
	private final Set appsNotWorkingIds = new HashSet();
	private final Set appsLowSavingsIds = new HashSet();
	private EditText commentField;

	public static void start(Context context) {
		Intent intent = new Intent(context, FeedbackExperienceActivity.class);
		// NEW_TASK lets this start from a context that is not an activity; the slide animation
		// applies only when it is one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		if (context instanceof Activity) {
			UiUtils.slideInEndToStart((Activity) context);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadTask = new DiagnosticsTask(this, this);
		// Starts diagnostics before the layout is inflated; isSubmittable reads the task's
		// finished state.
		loadTask.execute();

		setContentView(R.layout.v2_dialog_feedback_experience);
		setFinishOnTouchOutside(false);

		deviceInfoCheckBox = (CheckBox) findViewById(R.id.v2_feedback_experience_device_information_checkbox);

		final Button cancelButton = (Button) findViewById(R.id.v2_feedback_experience_start_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});

		submitButton = (Button) findViewById(R.id.v2_feedback_experience_end_button);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BoostSettings.getInstance(FeedbackExperienceActivity.this).feedbackVersion.set(BitFlags.current());
				submitFeedback();
				finish();
			}
		});

		CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checkedStates.put(buttonView.getId(), isChecked);
				updateSubmitEnabled();

				// Only ticking opens the picker. Unticking keeps the earlier selection, but
				// submitFeedback skips it while the box is unchecked.
				if (isChecked) {
					if (buttonView.getId() == R.id.v2_feedback_experience_checkbox3) {
						maskFlags(1);
					} else if (buttonView.getId() == R.id.v2_feedback_experience_checkbox5) {
						maskFlags(2);
					}
				}
			}
		};
		for (int checkId : checkboxIds) {
			final CheckBox checkBox = (CheckBox) findViewById(checkId);
			assert checkBox != null;
			if (checkBox != null) {
				checkBox.setOnCheckedChangeListener(changeListener);
			}
		}

		commentField = (EditText) findViewById(R.id.v2_feedback_experience_comment);
		commentField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				boolean isEmpty = s != null ? s.toString().trim().isEmpty() : true;
				// Whitespace-only text counts as empty, so a comment of spaces cannot enable
				// submit.
				checkedStates.put(R.id.v2_feedback_experience_comment, !isEmpty);
				updateSubmitEnabled();
			}
		});

		// Sets the initial disabled state, since nothing is ticked yet and diagnostics are still
		// running.
		updateSubmitEnabled();
	}

	@Override
	protected void onDestroy() {
		// Cancels diagnostics, with interruption, if the form closes first.
		loadTask.cancel(true);
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		UiUtils.noTransition(this);
	}

	@Override
	public void onBackPressed() {
		closeDialog();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null) {
			// Request code 1 comes from the third checkbox and fills appsNotWorkingIds; every
			// other code is treated as the low-savings picker and fills appsLowSavingsIds. Each
			// result replaces the previous set instead of adding to it.
			switch (requestCode) {
			case 1:
				Bundle bundle = data.getBundleExtra("com.opera.max.ui.v2.FeedbackAppListActivity.EXTRA_PARAMS");
				assert bundle != null;
				if (bundle != null) {
					int[] ids = bundle.getIntArray("com.opera.max.ui.v2.FeedbackAppListActivity.KEY_CHECKED_APPS");
					appsNotWorkingIds.clear();
					for (int appId : ids) {
						appsNotWorkingIds.add(appId);
					}
				}
				break;
			default:
				assert requestCode == 2;
				bundle = data.getBundleExtra("com.opera.max.ui.v2.FeedbackAppListActivity.EXTRA_PARAMS");
				assert bundle != null;
				if (bundle != null) {
					int[] ids = bundle.getIntArray("com.opera.max.ui.v2.FeedbackAppListActivity.KEY_CHECKED_APPS");
					appsLowSavingsIds.clear();
					for (int appId : ids) {
						appsLowSavingsIds.add(appId);
					}
				}
				break;
			}
		}
	}

	@Override
	public void getActivityName() {
		// Hides the collecting spinner, shows the device information option and re-evaluates
		// submit, since the task may now be finished.
		findViewById(R.id.v2_feedback_experience_collecting_progress).setVisibility(View.INVISIBLE);
		deviceInfoCheckBox.setVisibility(View.VISIBLE);

		updateSubmitEnabled();
	}

	private void closeDialog() {
		finish();
	}

	private void updateSubmitEnabled() {
		submitButton.setEnabled(isSubmittable());
	}

	/**
	 * Example: with the task finished and only a comment of "slow", this returns true; while the
	 * task is still running it returns false whatever is ticked.
	 */
	private boolean isSubmittable() {
		boolean checkBoxesChecked = false;
		if (loadTask.isFinished()) {
			for (int id : checkboxIds) {
				if (checkedStates.get(id)) {
					checkBoxesChecked = true;
					break;
				}
			}
			if (checkBoxesChecked || checkedStates.get(R.id.v2_feedback_experience_comment)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Opens the app picker with a title that matches the request code; REORDER_TO_FRONT brings
	 * back an existing picker instance instead of stacking a new one.
	 */
	private void maskFlags(int requestCode) {
		Intent intent = new Intent(this, FeedbackAppListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		int titleID = -1;
		switch (requestCode) {
		case 1:
			titleID = R.string.v2_dialog_feedback_applist_title;
			break;
		default:
			assert requestCode == 2;
			titleID = R.string.v2_dialog_feedback_applist_title_low_savings;
			break;
		}

		if (titleID != -1) {
			intent.putExtra("com.opera.max.ui.v2.FeedbackAppListActivity.EXTRA_TITLE_ID", titleID);
		}
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Builds the report text: one line per checkbox, then the app sections, then the comment.
	 */
	private void submitFeedback() {
		StringBuilder stringBuilder = new StringBuilder();
		boolean first = true;
		for (int checkId : checkboxIds) {
			final CheckBox checkBox = (CheckBox) findViewById(checkId);
			assert checkBox != null;
			if (checkBox != null) {
				if (!first) {
					stringBuilder.append("\n");
				} else {
					first = false;
				}
				// Each statement line is "[x] " or "[ ] " followed by the checkbox label, and the
				// lines are joined by newlines.
				if (checkBox.isChecked()) {
					stringBuilder.append("[x] ");
				} else {
					stringBuilder.append("[ ] ");
				}
				stringBuilder.append(checkBox.getText());
			}
		}
		// An app section appears only if its checkbox is still ticked and the picker returned at
		// least one uid; each app line reads name (package), and uids the manager cannot resolve
		// are skipped.
		if (!appsNotWorkingIds.isEmpty() && checkedStates.get(R.id.v2_feedback_experience_checkbox3)) {
			stringBuilder.append("\n\n");
			stringBuilder.append(getString(R.string.v2_feedback_experience_apps_not_working));
			ApplicationManager appManager = ApplicationManager.getInstance(this);
			for (Object appIdObject : appsNotWorkingIds) {
				ApplicationManager.AppInfo app = appManager.getAppInfo((Integer) appIdObject);

				assert app != null;
				if (app != null) {
					stringBuilder.append("\n");
					stringBuilder.append(app.getName());
					stringBuilder.append(" (");
					stringBuilder.append(app.getPackageName());
					stringBuilder.append(")");
				}
			}
		}
		if (!appsLowSavingsIds.isEmpty() && checkedStates.get(R.id.v2_feedback_experience_checkbox5)) {
			stringBuilder.append("\n\n");
			stringBuilder.append(getString(R.string.v2_feedback_experience_apps_low_savings));
			ApplicationManager appManager = ApplicationManager.getInstance(this);
			for (Object appIdObject : appsLowSavingsIds) {
				ApplicationManager.AppInfo app = appManager.getAppInfo((Integer) appIdObject);

				assert app != null;
				if (app != null) {
					stringBuilder.append("\n");
					stringBuilder.append(app.getName());
					stringBuilder.append(" (");
					stringBuilder.append(app.getPackageName());
					stringBuilder.append(")");
				}
			}
		}

		boolean commentEmpty = true;
		Editable editable = commentField.getText();
		if (editable != null) {
			String comment = editable.toString().trim();
			if (comment.length() > 0) {
				commentEmpty = false;
				stringBuilder.append("\n\n");
				stringBuilder.append(getString(R.string.v2_feedback_experience_comment));
				stringBuilder.append(comment);
			}
		}
		// Without a comment the report ends with a single newline after the checkbox or app lines.
		if (commentEmpty) {
			stringBuilder.append("\n");
		}

		// Device information is included only if its checkbox is ticked.
		ShareHelper.sendFeedback(this, stringBuilder.toString(), deviceInfoCheckBox.isChecked());
	}
}
