/*
 * Shows an info card about video pacing. Init sets its image, default message and two buttons. The
 * secondary button opens a help page, and the primary button adds the current app id to the UID
 * whitelist and hides the card once the whitelist reads it back as whitelisted. setAppId stores
 * the id the primary button acts on. When that app owns a fixed package, setAppId also rewrites
 * the message so that app's icon appears in place of the string's placeholder.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.ShareHelper;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.UidWhitelist;

public class PacingInfoCard extends InfoCard {

    /**
     * Stays UID_NONE until setAppId is called.
     */
    private int appId = ApplicationManager.UID_NONE;

    public PacingInfoCard(Context context) {
        super(context);
    }

    public PacingInfoCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PacingInfoCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    public PacingInfoCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Relies on super.init having created the image, message and both buttons before they are set
     * here.
     */
    @Override
    protected void init(Context context) {
        super.init(context);
        image.setBackgroundResource(R.drawable.v2_card_start_green);
        image.setImageResource(R.drawable.v2_icon_video_pacing_48);
        message.setText(R.string.v2_media_savings_default_quality_note);
        secondaryButton.setText(R.string.v2_pref_help_header);
        primaryButton.setText(R.string.v2_ok_got_it);

        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.trackUiEvent(v.getContext(), AnalyticsTracker.AnalyticsEvent.PACING_INFO_CARD_FAQ_CLICKED);
                ShareHelper.openUrl(v.getContext(), "http://www.vendor.example/help/faq#videoPacing", 0);
            }
        });
        primaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The assertion fires only when assertions are enabled; the guard below repeats
                // the test so special UIDs are still skipped when they are not.
                assert !ApplicationManager.isSpecialUid(appId);
                if (!ApplicationManager.isSpecialUid(appId)) {
                    UidWhitelist whitelist = UidWhitelist.getInstance();
                    whitelist.setWhitelisted(appId, true);
                    // Hides the card only when the whitelist reads back true after the write.
                    // Otherwise the card stays visible and no close event is sent.
                    if (whitelist.isWhitelisted(appId)) {
                        AnalyticsTracker.trackUiEvent(v.getContext(), AnalyticsTracker.AnalyticsEvent.PACING_INFO_CARD_CLOSED);
                        setVisibility(GONE);
                    }
                }
            }
        });
    }

    /**
     * Apps whose package list lacks the fixed package name keep the default message set in init,
     * as does the case where that package is not found. When the format string has no placeholder,
     * the plain auto-quality note is used instead.
     */
    public void setAppId(int appId) {
        this.appId = appId;
        Context context = getContext();
        ApplicationManager applicationManager = ApplicationManager.getInstance(context);
        ApplicationManager.AppInfo appInfo = applicationManager.getAppInfo(appId);
        if (appInfo != null && appInfo.getPackages().contains("com.google.android.youtube")) {
            ApplicationManager.AppInfo youtubeInfo = applicationManager.findApp("com.google.android.youtube", 0);
            if (youtubeInfo != null) {
                String format = context.getString(R.string.v2_media_savings_app_auto_quality_note);
                // Finds the first "%1$s". The span replaces those four characters, so a
                // placeholder at index 10 covers characters 10 to 13.
                int pos = format.indexOf("%1$s");
                if (pos >= 0) {
                    int appIconSize = context.getResources().getDimensionPixelSize(R.dimen.v2_pacing_card_app_icon_size);
                    CharSequence text = UiUtils.highlightSpan(context, youtubeInfo, format, pos, "%1$s".length(), appIconSize);
                    // Sets the line spacing from the same pixel size that was passed for the
                    // inline icon.
                    UiUtils.applyLineSpacing(message, appIconSize);
                    message.setText(text, TextView.BufferType.SPANNABLE);
                } else {
                    setMessage(R.string.v2_media_savings_auto_quality_note);
                }
            }
        }
    }
}
