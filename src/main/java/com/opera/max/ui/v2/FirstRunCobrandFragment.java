/*
 * Builds the operator co-branded page: a title, two info lines and three icons, each falling back
 * to app strings or drawables when the operator supplies none. It uses the operator's background
 * and foreground colors when the operator has custom ones. onCreateView looks up every view into
 * fields, fills them, and only then calls applyColors, which depends on those fields. The finish
 * button row is made visible only when the host is CobrandActivity; in any other host its
 * visibility stays as the layout defines it.
 */
package com.opera.max.ui.v2;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.OperatorInfo;
import com.opera.max.R;
import com.opera.max.pass.CoBrandingManager;

public class FirstRunCobrandFragment extends Fragment  {
	private View rootView;
	private TextView titleText;
	private TextView firstInfoText;
	private TextView secondInfoText;
	private ImageView mainIcon;
	private ImageView firstIcon;
	private ImageView secondIcon;
	private View buttonDivider;
	private Button actionButton;

	public static FirstRunCobrandFragment create() {
		return new FirstRunCobrandFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.v2_fragment_first_run_cobranded, container, false);
		rootView = layout.findViewById(R.id.v2_first_run_cobranded_root);
		titleText = (TextView) layout.findViewById(R.id.v2_first_run_cobranded_title);
		firstIcon = (ImageView) layout.findViewById(R.id.v2_first_run_cobranded_first_icon);
		firstInfoText = (TextView) layout.findViewById(R.id.v2_first_run_cobranded_first_info);
		secondIcon = (ImageView) layout.findViewById(R.id.v2_first_run_cobranded_second_icon);
		secondInfoText = (TextView) layout.findViewById(R.id.v2_first_run_cobranded_second_info);
		mainIcon = (ImageView) layout.findViewById(R.id.v2_first_run_cobranded_icon);
		buttonDivider = layout.findViewById(R.id.v2_first_run_cobranded_button_divider);
		actionButton = (Button) layout.findViewById(R.id.v2_first_run_cobranded_button);
		// Only CobrandActivity forces the button row visible; inside the first-run pager it is
		// left untouched.
		if (getActivity() instanceof CobrandActivity) {
			layout.findViewById(R.id.v2_first_run_cobranded_button_layout).setVisibility(View.VISIBLE);
		}

		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button only closes the hosting activity.
				getActivity().finish();
			}
		});

		Resources resources = getResources();
		OperatorInfo operatorInfo = CoBrandingManager.getOperatorInfo(getActivity());

		// The default title is itself formatted with the operator name, which has its own generic
		// fallback string; getTitle receives that composed default.
		String title = operatorInfo.getTitle(getString(R.string.v2_first_run_cobrand_default_title,
				operatorInfo.getOperatorName(getString(R.string.v2_default_operator))));

		String firstText = operatorInfo.getFirstText(getString(R.string.v2_first_run_cobrand_default_text_1));
		String secondText = operatorInfo.getSecondText(getString(R.string.v2_first_run_cobrand_default_text_2));

		int defBackgroundColor = resources.getColor(R.color.v2_fre_blue);
		int defForegroundColor = resources.getColor(R.color.v2_first_run_cobranded_def_foreground_color);

		// The default colors are replaced only when the operator declares custom colors, and each
		// getter still receives the default to fall back on.
		if (operatorInfo.hasCustomColors()) {
			defBackgroundColor = operatorInfo.getBackgroundColor(defBackgroundColor);
			defForegroundColor = operatorInfo.getForegroundColor(defForegroundColor);
		}

		// Each icon falls back to a bundled drawable when the operator returns null.
		Drawable mainDrawable = operatorInfo.getMainIcon(resources);
		if (mainDrawable == null)
			mainDrawable = resources.getDrawable(R.drawable.v2_fre_passes_big);

		Drawable firstDrawable = operatorInfo.getFirstIcon(resources);
		if (firstDrawable == null)
			firstDrawable = resources.getDrawable(R.drawable.v2_fre_pass_56);

		Drawable secondDrawable = operatorInfo.getSecondIcon(resources);
		if (secondDrawable == null)
			secondDrawable = resources.getDrawable(R.drawable.v2_fre_store_56);

		titleText.setText(title);
		firstInfoText.setText(firstText);
		secondInfoText.setText(secondText);
		mainIcon.setImageDrawable(mainDrawable);
		firstIcon.setImageDrawable(firstDrawable);
		secondIcon.setImageDrawable(secondDrawable);
		applyColors(defBackgroundColor, defForegroundColor);

		return layout;
	}

	/**
	 * Must run after onCreateView has assigned every view field it touches.
	 */
	private void applyColors(int backgroundColor, int foregroundColor) {
		rootView.setBackgroundColor(backgroundColor);
		titleText.setTextColor(foregroundColor);
		firstInfoText.setTextColor(foregroundColor);
		secondInfoText.setTextColor(foregroundColor);
		// The divider uses the foreground's red, green and blue at alpha 102 of 255, roughly 40%
		// opacity, so it appears as a fainter version of the text color.
		buttonDivider.setBackgroundColor(Color.argb(102, Color.red(foregroundColor), Color.green(foregroundColor), Color.blue(foregroundColor)));
		actionButton.setTextColor(foregroundColor);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("google.issue.19211", "1");
		super.onSaveInstanceState(outState);
	}
}
