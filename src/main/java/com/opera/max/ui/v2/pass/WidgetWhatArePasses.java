package com.opera.max.ui.v2.pass;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.TextAppearanceSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.opera.max.OperatorInfo;
import com.opera.max.R;
import com.opera.max.pass.CoBrandingManager;
import com.opera.max.util.StringUtils;

public class WidgetWhatArePasses extends TextView implements CoBrandingManager.CoBrandingListener {
    public WidgetWhatArePasses(Context context) {
        super(context);
    }

    public WidgetWhatArePasses(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WidgetWhatArePasses(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    public WidgetWhatArePasses(Context context, AttributeSet attrs, int defStyleAttr,
                               int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setFooterText() {
        SpannableString spannableString = new SpannableString(getContext().getString(R.string.v2_what_are_passes));
        URLSpan urlSpan = new URLSpan(getFaqUrl());
        spannableString.setSpan(urlSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new TextAppearanceSpan(getContext(), R.style.v2_footer_what_are_passes),
                0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(spannableString, BufferType.SPANNABLE);
    }

    private String getFaqUrl() {
        OperatorInfo operatorInfo = CoBrandingManager.getOperatorInfo(getContext());
        String faqUrl = operatorInfo != null ? operatorInfo.getFaqUrl(null) : null;
        if (StringUtils.isEmpty(faqUrl)) {
            faqUrl = "http://www.vendor.example/help/faq";
        } else if (!faqUrl.startsWith("http:") && !faqUrl.startsWith("https:")) {
            faqUrl = "http://" + faqUrl;
        }
        return faqUrl;
    }

    @Override
    public void onCoBrandingChanged(OperatorInfo operatorInfo) {
        setFooterText();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        CoBrandingManager.getInstance(getContext()).addListener(this);
        setFooterText();
    }

    @Override
    protected void onDetachedFromWindow() {
        CoBrandingManager.getInstance(getContext()).removeListener(this);
        super.onDetachedFromWindow();
    }
}
