/*
 * Runs the first-run walkthrough as a swipeable pager of fragments. onCreate fixes the set and
 * order of pages once, from the intent extras, the preinstall tag and whether the operator is
 * co-branded. buildPageTypes turns those flags into an array of integer page types.
 * FirstRunPagerAdapter maps each pager position through mirrorPosition to a type, builds the
 * matching fragment and precomputes one indicator color per page. The page-change listener passes
 * scroll positions to CirclePageTabIndicator, which also takes its colors from the adapter. The
 * StartMax page's button enables the services, records that the first run was shown and may open a
 * follow-up screen.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.opera.max.BoostUIService;
import com.opera.max.OperatorInfo;
import com.opera.max.R;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.StringUtils;
import com.opera.max.web.LaunchIntents;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.VpnStateManagerUtils;
import com.opera.max.pass.CoBrandingManager;

public class FirstRunActivity extends BoostBaseActivity {

	/**
	 * Intent extra key for the caller's request to add the video-quality page; onCreate reads it
	 * only when the extra is present.
	 */
	private static final String FORCE_OEM_KEY = "force.oem";

	/**
	 * Entry point for in-app launches. The intent goes through LegacyHooks.onIntent before the
	 * extra is added, and onCreate later calls LegacyHooks.hasIntent on the received intent to set
	 * launchedFromApp.
	 */
	public static void start(Context context, boolean forceOem) {
		Intent intent = new Intent(context, FirstRunActivity.class);
		LegacyHooks.onIntent(intent);
		intent.putExtra(FORCE_OEM_KEY, forceOem);
		context.startActivity(intent);
	}

	/**
	 * Default used when the intent has no FORCE_OEM_KEY extra; it is also the fallback value
	 * passed to getBooleanExtra.
	 */
	private boolean forceOem = VpnStateManagerUtils.useNativeVpn;

	/**
	 * showOemPage adds the video-quality page, showIntroduction drops the StartMax page and
	 * hasPass adds the operator page. All three are fixed in onCreate before buildPageTypes reads
	 * them.
	 */
	private boolean showOemPage;
	/**
	 * True when LegacyHooks recognises the launching intent. It lets FORCE_OEM_KEY add a page, and
	 * onBackPressed then finishes the activity instead of moving the task to the back.
	 */
	private boolean launchedFromApp;
	private boolean showIntroduction;
	private boolean hasPass;

	private CirclePageTabIndicator pageTabs;

	/**
	 * Substrings matched against the preinstall tag by isOemDevice; a tag that contains any entry
	 * counts as an OEM device.
	 */
	private static final String[] oemDevices = {
			"oem_evercoss"
	};

	private FirstRunPagerAdapter pagerAdapter;
	private SafeViewPager viewPager;

	/**
	 * Keeps the dot indicator in step with swiping. During a drag the indicator gets the
	 * fractional offset toward the next page, and on selection it snaps to offset 0.
	 */
	private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			pageTabs.setPosition(position, positionOffset);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageSelected(int position) {
			pageTabs.setPosition(position, 0f);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.v2_activity_first_run);

		// Read once here; both the page list and the shown-operator record below depend on it.
		hasPass = CoBrandingManager.getOperatorInfo(this).isCoBranded();
		showIntroduction = getIntent().getBooleanExtra("introduction", false);

		showOemPage = isOemDevice();

		Intent intent = getIntent();
		launchedFromApp = LegacyHooks.hasIntent(intent);
		// The extra can only add the OEM page, and only for in-app launches. Because showOemPage
		// is OR-ed, a device already matched by isOemDevice keeps the page even when forceOem is
		// false.
		if (intent != null && intent.hasExtra(FORCE_OEM_KEY)) {
			forceOem = intent.getBooleanExtra(FORCE_OEM_KEY, forceOem);
			showOemPage |= (launchedFromApp && forceOem);
		}

		// Stores the operator name only on launches not recognised as in-app, and only when the
		// name is non-empty.
		if (!launchedFromApp && hasPass) {
			String operator = CoBrandingManager.getOperatorInfo(this).getOperatorName(null);
			if (!StringUtils.isEmpty(operator))
				VpnSettings.getSettingsStore().cobrandShownOperator.set(operator);
		}

		viewPager = (SafeViewPager) findViewById(R.id.v2_first_run_view_pager);
		// Keeps up to three pages on each side of the current one alive, so fragments are not
		// rebuilt while swiping through the two to five pages.
		viewPager.setOffscreenPageLimit(3);

		// Must run after all flags above are set, because buildPageTypes sizes and fills the array
		// from them.
		pagerAdapter = new FirstRunPagerAdapter(buildPageTypes());
		viewPager.setAdapter(pagerAdapter);

		// Starts on the pager position that mirrorPosition gives for index 0. getItem and
		// getPageColor use the same mapping, so the AboutMax page appears first.
		viewPager.setCurrentItem(pagerAdapter.mirrorPosition(0));

		viewPager.setOnPageChangeListener(pageChangeListener);

		pageTabs = (CirclePageTabIndicator) findViewById(R.id.v2_first_run_page_tabs);
		// The dot count must match the adapter count; the adapter also supplies each dot's color.
		pageTabs.setTabCount(pagerAdapter.getCount());
		pageTabs.setColorProvider(pagerAdapter);

		// Fading on the last dot is turned off in introduction mode, where the StartMax page is
		// left out.
		pageTabs.setFadingOnLastPosition(!showIntroduction);
	}

	/**
	 * Builds the ordered page list; the local constants are the type codes that getItem and
	 * colorForType switch on. The count is computed first so each conditional write below has a
	 * slot. Example: hasPass true, showOemPage false and showIntroduction false give 2 + 1 + 0 + 1
	 * = 4 slots, filled as AboutMax, OperatorAction, AboutSavings, StartMax, that is {0, 4, 1, 2}.
	 */
	private int[] buildPageTypes() {
		final int AboutMax = 0;
		final int AboutSavings = 1;
		final int StartMax = 2;
		final int VideoQuality = 3;
		final int OperatorAction = 4;
		int typesCount = 2/*AboutMax + AboutSavings*/
				+ (showIntroduction ? 0 : 1) // + Start Boost / Terms
				+ (showOemPage ? 1 : 0);
		if (hasPass)
			typesCount++;

		int[] types = new int[typesCount];
		int pos = 0;
		types[pos++] = AboutMax;
		if (hasPass)
			types[pos++] = OperatorAction;
		types[pos++] = AboutSavings;
		if (showOemPage)
			types[pos++] = VideoQuality;
		if (!showIntroduction)
			types[pos++] = StartMax;

		return types;
	}

	/**
	 * Returns false when there is no preinstall tag. Otherwise it does a substring match, so any
	 * tag containing an entry of oemDevices qualifies.
	 */
	private boolean isOemDevice() {
		String preinstall = PreinstallHandler.getInstance(this).getPreinstallTag();

		if (preinstall == null)
			return false;

		for (String d : oemDevices) {
			if (preinstall.contains(d))
				return true;
		}

		return false;
	}

	/**
	 * Introduction mode finishes and applies a slide animation afterwards, and in-app launches
	 * just finish. In every other case the task goes to the back without finishing, so the
	 * walkthrough stays in place.
	 */
	@Override
	public void onBackPressed() {
		if (showIntroduction) {
			finish();
			UiUtils.slideInStartToEnd(this);
		} else if (launchedFromApp) {
			finish();
		} else {
			moveTaskToBack(true);
		}
	}

	/**
	 * Generic page that only inflates a layout. The layout id travels in the fragment arguments,
	 * so it is still there when the framework recreates the fragment.
	 */
	public static class ResourceLayoutFragment extends Fragment {

		public static ResourceLayoutFragment create(int resourceId) {
			ResourceLayoutFragment fragment = new ResourceLayoutFragment();

			Bundle args = new Bundle();
			args.putInt("resource_id", resourceId);
			fragment.setArguments(args);

			return fragment;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			int resourceId = getArguments().getInt("resource_id");

			return inflater.inflate(resourceId, container, false);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putString("google.issue.19211", "1");

			super.onSaveInstanceState(outState);

		}
	}

	/**
	 * Branded form of the about page. It inflates the same layout as the plain
	 * ResourceLayoutFragment, then overrides each text, the background color and the image only
	 * where the preinstall branding config returns a non-null value.
	 */
	public static class AboutMaxFragment extends Fragment {

		public static AboutMaxFragment create() {
			return new AboutMaxFragment();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.v2_fragment_first_run_about_max, container, false);

			PreinstallHandler.BrandingConfig config = PreinstallHandler.getInstance(getActivity()).getBrandingConfig();

			String headline = config.getString("oem_branding_fre_about_max_headline");
			if (headline != null) {
				TextView text = (TextView) v.findViewById(R.id.v2_first_run_about_max_headline);
				text.setText(headline);
			}

			String savings = config.getString("oem_branding_fre_about_max_savings");
			if (savings != null) {
				TextView text = (TextView) v.findViewById(R.id.v2_first_run_about_max_savings);
				text.setText(savings);
			}

			String control = config.getString("oem_branding_fre_about_max_control");
			if (control != null) {
				TextView text = (TextView) v.findViewById(R.id.v2_first_run_about_max_control);
				text.setText(control);
			}

			// Unlike the other texts, the powered-by line is made visible only when the branding
			// supplies it.
			String poweredBy = config.getString("oem_branding_fre_about_max_powered_by");
			if (poweredBy != null) {
				TextView text = (TextView) v.findViewById(R.id.v2_first_run_about_max_powered_by);
				text.setText(poweredBy);
				text.setVisibility(View.VISIBLE);
			}

			Integer backgroundColor = config.getBackgroundColor();
			if (backgroundColor != null) {
				View background = v.findViewById(R.id.v2_first_run_about_max_background);
				background.setBackgroundColor(backgroundColor);
			}

			Drawable image = config.getImage();
			if (image != null) {
				ImageView imageView = (ImageView) v.findViewById(R.id.v2_first_run_about_max_image);
				imageView.setImageDrawable(image);
			}

			return v;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putString("google.issue.19211", "1");

			super.onSaveInstanceState(outState);

		}

	}

	/**
	 * Final page, left out in introduction mode; its button accepts the terms and switches the app
	 * on.
	 */
	public static class StartMaxFragment extends Fragment {

		public static StartMaxFragment create() {
			return new StartMaxFragment();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.v2_fragment_first_run_start_max, container, false);
			Button button = (Button) v.findViewById(R.id.v2_first_run_button);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The activity reference is taken before finish() so the settings and service
					// calls below still have a context; finish() does not end the activity at
					// once.
					FragmentActivity activity = getActivity();
					StartMaxFragment.this.getActivity().finish();

					SavingsAssistant.getInstance().enable();

					// Marks the first run as done and turns on VPN auto start before the UI
					// service is started.
					BoostSettings.getInstance(activity).setBooleanSetting(BoostSettings.BooleanSetting.FIRST_RUN_EXPERIENCE_SHOWN, true);
					VpnSettings.setAutoStart(activity, true);
					BoostUIService.start(activity);

					AnalyticsTracker.trackUiEvent(activity, AnalyticsTracker.AnalyticsEvent.FIRST_RUN_EXPERIENCE_TERMS_ACCEPTED);

					// A follow-up screen opens only in the two cases resolveStartIntent
					// recognises; otherwise the flow just ends.
					final Intent startIntent = resolveStartIntent();
					if (startIntent != null) {
						startActivity(startIntent);
					}
				}

			});

			TextView termsAndPrivacy = (TextView) v.findViewById(R.id.v2_fre_start_max_terms_and_privacy);
			setTermsText(termsAndPrivacy);

			return v;
		}

		/**
		 * Formats the terms line with both link labels inserted, then finds each label with
		 * indexOf and turns that range into a URL span. A label that is not found gives -1 and
		 * gets no link, and only the first occurrence of each label is linked.
		 */
		private void setTermsText(TextView termsAndPrivacy) {
			String terms = getResources().getString(R.string.v2_first_run_3_eula_terms_of_service);
			String privacy = getResources().getString(R.string.v2_first_run_3_eula_privacy_policy);
			String text = getResources().getString(R.string.v2_first_run_3_eula, terms, privacy);

			SpannableString spannableString = new SpannableString(text);
			int startTerms = text.indexOf(terms);
			if (startTerms >= 0) {
				spannableString.setSpan(new URLSpan("http://www.vendor.example/eula/app"), startTerms,
						startTerms + terms.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			int startPrivacy = text.indexOf(privacy);
			if (startPrivacy >= 0) {
				spannableString.setSpan(new URLSpan("http://www.vendor.example/privacy/app"), startPrivacy,
						startPrivacy + privacy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			termsAndPrivacy.setText(spannableString, TextView.BufferType.SPANNABLE);
			// LinkMovementMethod makes the URL spans respond to taps.
			termsAndPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
		}

		/**
		 * The stored start place is checked before the intent. A place equal to "pass_store",
		 * ignoring case, yields createMadIntent6. Otherwise a true "vpn.approval" extra on the
		 * activity's intent yields createMadIntent3, and any other case yields null.
		 */
		private Intent resolveStartIntent() {
			final String appVpnPlace = "pass_store";
			String startPlace = BoostSettings.getInstance(getActivity()).startPlace.get();

			if (appVpnPlace.equalsIgnoreCase(startPlace)) {
				return LaunchIntents.createMadIntent6(getActivity());
			}

			Intent extras = getActivity().getIntent();
			if (extras != null && extras.getBooleanExtra("vpn.approval", false)) {
				return LaunchIntents.createMadIntent3(getActivity());
			}

			return null;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putString("google.issue.19211", "1");

			super.onSaveInstanceState(outState);

		}

	}

	/**
	 * Lets the user pick one of three video quality levels, stored as 1 for high, 2 for medium or
	 * 3 for low, for both mobile and Wi-Fi.
	 */
	public static class VideoQualityFragment extends Fragment implements View.OnClickListener {

		public static VideoQualityFragment create() {
			return new VideoQualityFragment();
		}

		private TextView highQualityText;
		private TextView highSavingsText;
		private TextView mediumQualityText;
		private TextView mediumSavingsText;
		private TextView lowQualityText;
		private TextView lowSavingsText;

		private RadioButton highRadio;
		private RadioButton mediumRadio;
		private RadioButton lowRadio;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.v2_fragment_first_run_video_quality, container, false);
			highQualityText = (TextView) v.findViewById(R.id.text_high_quality);
			lowSavingsText = (TextView) v.findViewById(R.id.text_low_savings);
			highRadio = (RadioButton) v.findViewById(R.id.radio_high);
			mediumQualityText = (TextView) v.findViewById(R.id.text_medium_quality);
			mediumSavingsText = (TextView) v.findViewById(R.id.text_medium_savings);
			mediumRadio = (RadioButton) v.findViewById(R.id.radio_medium);
			lowQualityText = (TextView) v.findViewById(R.id.text_low_quality);
			highSavingsText = (TextView) v.findViewById(R.id.text_high_savings);
			lowRadio = (RadioButton) v.findViewById(R.id.radio_low);

			View high = v.findViewById(R.id.high);
			high.setOnClickListener(this);

			View medium = v.findViewById(R.id.medium);
			medium.setOnClickListener(this);

			View low = v.findViewById(R.id.low);
			low.setOnClickListener(this);

			updateQualitySelection();

			return v;
		}

		/**
		 * Restores the selection from the stored mobile setting; any value other than 1, 2 or 3
		 * leaves the options as inflated.
		 */
		private void updateQualitySelection() {
			BoostSettings boostSettings = BoostSettings.getExistingInstance();
			switch (boostSettings.getIntSetting(BoostSettings.IntSetting.VIDEO_QUALITY_ON_MOBILE)) {
			case 1:
				selectHighQuality();
				break;
			case 2:
				selectMediumQuality();
				break;
			case 3:
				selectLowQuality();
				break;
			}
		}

		/**
		 * Each option row is clickable as a whole. The UI is updated first, then the chosen level
		 * is written to both the mobile and the Wi-Fi setting.
		 */
		@Override
		public void onClick(View v) {
			int quality;
			switch (v.getId()) {
			case R.id.high:
				quality = 1;
				selectHighQuality();
				break;
			case R.id.medium:
				quality = 2;
				selectMediumQuality();
				break;
			case R.id.low:
				quality = 3;
				selectLowQuality();
				break;
			default:
				quality = -1;
			}

			BoostSettings boostSettings = BoostSettings.getExistingInstance();
			boostSettings.setIntSetting(BoostSettings.IntSetting.VIDEO_QUALITY_ON_MOBILE, quality);
			boostSettings.setIntSetting(BoostSettings.IntSetting.VIDEO_QUALITY_ON_WIFI, quality);
		}

		/**
		 * High quality is grouped with the low-savings label and low quality with the high-savings
		 * label, so each option is a triple of radio, quality text and savings text.
		 */
		private void selectHighQuality() {
			setOptionState(true, highRadio, highQualityText, lowSavingsText);
			setOptionState(false, mediumRadio, mediumQualityText, mediumSavingsText);
			setOptionState(false, lowRadio, lowQualityText, highSavingsText);
		}

		private void selectMediumQuality() {
			setOptionState(false, highRadio, highQualityText, lowSavingsText);
			setOptionState(true, mediumRadio, mediumQualityText, mediumSavingsText);
			setOptionState(false, lowRadio, lowQualityText, highSavingsText);
		}

		private void selectLowQuality() {
			setOptionState(false, highRadio, highQualityText, lowSavingsText);
			setOptionState(false, mediumRadio, mediumQualityText, mediumSavingsText);
			setOptionState(true, lowRadio, lowQualityText, highSavingsText);
		}

		/**
		 * The selected option gets a checked radio and bold texts; the other options are unchecked
		 * with normal texts.
		 */
		private void setOptionState(boolean selected, RadioButton radio, TextView qualityText, TextView savingsText) {
			radio.setChecked(selected);
			qualityText.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
			savingsText.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putString("google.issue.19211", "1");

			super.onSaveInstanceState(outState);

		}

	}

	/**
	 * Inner class because it uses the activity's resources, fragment manager and context. Colors
	 * are computed once per page in the constructor and indexed by position in pageTypes, not by
	 * pager position.
	 */
	public class FirstRunPagerAdapter extends MirroredViewPager.MirroredPagerAdapter implements CirclePageTabIndicator.TabColorProvider {
		private final int[] pageTypes;
		private final int[] pageColors;

		public FirstRunPagerAdapter(int[] pageTypes) {
			super(getResources().getConfiguration(), getSupportFragmentManager());

			this.pageTypes = pageTypes;
			this.pageColors = new int[pageTypes.length];
			for (int i = 0; i < pageColors.length; i++) {
				pageColors[i] = colorForType(this.pageTypes[i]);
			}
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			// Pager positions are translated through mirrorPosition before indexing pageTypes,
			// matching the start position chosen in onCreate.
			switch (pageTypes[mirrorPosition(position)]) {
			// Uses the branded fragment only when the preinstall config has branding; otherwise
			// the same layout is inflated unchanged.
			case 0:
				fragment = PreinstallHandler.getInstance(FirstRunActivity.this).hasBranding()
						? AboutMaxFragment.create()
						: ResourceLayoutFragment.create(R.layout.v2_fragment_first_run_about_max);
				break;
			case 1:
				fragment = ResourceLayoutFragment.create(R.layout.v2_fragment_first_run_about_savings);
				break;
			case 2:
				fragment = StartMaxFragment.create();
				break;
			case 3:
				fragment = VideoQualityFragment.create();
				break;
			case 4:
				fragment = FirstRunCobrandFragment.create();
				break;
			}
			return fragment;
		}

		@Override
		public long getItemId(int position) {
			return mirrorPosition(position);
		}

		/**
		 * Equals the length of the buildPageTypes array: 2 with introduction mode, no OEM page and
		 * no pass, up to 5 with all additions.
		 */
		@Override
		public int getCount() {
			return pageTypes.length;
		}

		@Override
		public int getPageColor(int position) {
			return pageColors[mirrorPosition(position)];
		}

		/**
		 * The savings and StartMax pages share one color, and AboutMax and video quality share
		 * another. The operator page starts from that second color and switches to the operator's
		 * foreground color when the operator defines custom colors.
		 */
		private int colorForType(int type) {
			int color;
			switch (type) {
			case 1: // AboutSavings
			case 2: // StartMax
				color = getResources().getColor(R.color.v2_activity_first_run_indicator_savings);
				break;
			case 3: // Video quality
			case 0: // AboutMax
				color = getResources().getColor(R.color.v2_activity_first_run_indicator_color1);
				break;

			case 4: // Operator action
				OperatorInfo operator = CoBrandingManager.getOperatorInfo(FirstRunActivity.this);
				color = getResources().getColor(R.color.v2_activity_first_run_indicator_color1);
				if (operator.hasCustomColors()) {
					color = operator.getForegroundColor(color);
				}
				break;
			default:
				color = getResources().getColor(R.color.v2_activity_first_run_indicator_eula);
			}
			return color;
		}
	}
}
