/*
 * Custom ticket view for one pass: icon, name, description, duration, price and a count-down. bind
 * reads the pass's pricing state from PassManager and picks which of duration, price and
 * count-down are visible. It then starts or resets the count-down to match. setPriceVisible and
 * setDescriptionVisible store preferences that later layout and bind calls honour.
 */
package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassConstants;
import com.opera.max.pass.PassManager;
import com.opera.max.pass.PassPricing;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.DurationFormatter;
import com.opera.max.util.StringUtils;

public class AppPassTicketWidget extends LinearLayout {
    private ImageView iconView;
    private TextView nameView;
    private TextView descriptionView;
    private TextView durationView;
    private TextView priceView;
    private PassCountDownView countDownView;
    private LinearLayout priceLayout;

    /**
     * Tracks the current description state so setDescriptionVisible only changes layout when the
     * value actually flips.
     */
    private boolean descriptionVisible = true;
    /**
     * Remembered so bind applies the caller's price choice to the price or count-down view. It is
     * either VISIBLE or INVISIBLE, never GONE, so a hidden price keeps its space.
     */
    private int priceVisibility = VISIBLE;

    public AppPassTicketWidget(Context context) {
        super(context);
        initViews(context, null);
    }

    public AppPassTicketWidget(Context context, AttributeSet attr) {
        super(context, attr);
        initViews(context, attr);
    }

    public AppPassTicketWidget(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initViews(context, attr);
    }

    private void initViews(Context context, AttributeSet attrs) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.v2_pass_ticket_widget, this, true);

        priceLayout = (LinearLayout) view.findViewById(R.id.v2_price_layout);
        iconView = (ImageView) view.findViewById(R.id.v2_pass_icon);
        nameView = (TextView) view.findViewById(R.id.v2_pass_name);
        descriptionView = (TextView) view.findViewById(R.id.v2_pass_description);
        durationView = (TextView) view.findViewById(R.id.v2_pass_duration);
        priceView = (TextView) view.findViewById(R.id.v2_pass_price);
        countDownView = (PassCountDownView) view.findViewById(R.id.v2_pass_count_down);

        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.v2_app_pass);

        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AppPassTicketWidget);
            try {
                // Because descriptionVisible starts true, an XML value of true changes nothing;
                // only false hides the description and moves the price row.
                setDescriptionVisible(array.getBoolean(0, descriptionVisible));
            } finally {
                array.recycle();
            }
        }

    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setIcon(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    public void setDuration(String duration) {
        durationView.setText(duration);
    }

    public void setPrice(String price) {
        priceView.setText(price);
    }

    public void setPriceVisible(boolean isVisible) {
        // Applied to the price view at once, but a later bind may override it, for example by
        // setting the price to GONE when there is no pricing state.
        priceVisibility = isVisible ? VISIBLE : INVISIBLE;
        priceView.setVisibility(priceVisibility);
    }


    public void setDescriptionVisible(boolean isVisible) {
        // Hiding the description also switches the price row's top margin between two dimensions.
        // Any left, right and bottom margins are kept.
        if (isVisible != descriptionVisible) {
            descriptionVisible = isVisible;
            descriptionView.setVisibility(isVisible ? VISIBLE : GONE);

            Resources resources = getResources();
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) priceLayout.getLayoutParams();
            lp.setMargins(lp.leftMargin,
                    (int) (isVisible ? resources.getDimension(R.dimen.v2_margin_ticket_widget_details_top)
                            : resources.getDimension(R.dimen.v2_margin_ticket_widget_details_top_description_disabled)),
                    lp.rightMargin,
                    lp.bottomMargin);

            priceLayout.setLayoutParams(lp);
        }
    }

    public void bind(Pass pass, boolean isDoubleWidth) {

        Context context = getContext();
        PassManager manager = PassManager.getInstance(context);
        PassPricing.PassPricingState pricingState = PassPricing.resolve(manager, pass);
        // A null pricing state counts as available, so the icon is not drawn in its unavailable
        // form.
        boolean isUnavailable = pricingState != null && pricingState.isUnavailable();

        setName(pass.name);
        setDescription(pass.briefDescription);
        setIcon(pass.getDrawableGrayscale(context, isDoubleWidth ? PassConstants.PassSize.LARGE_DOUBLE_WIDTH : PassConstants.PassSize.LARGE, PassConstants.PassValidity.VALID, true, isUnavailable));
        if (pass.hasDuration()) {
            setDuration(DurationFormatter.toTimeSpan(pass.duration).toText(context));
        } else {
            setDuration("");
        }

        // No pricing state: only the duration is shown. Activated pass: only the count-down is
        // shown, with the stored price visibility. Any other state: duration plus price.
        if (pricingState == null) {
            durationView.setVisibility(VISIBLE);
            priceView.setVisibility(View.GONE);
            countDownView.setVisibility(View.GONE);
        } else if (pricingState.isActivated()) {
            durationView.setVisibility(View.GONE);
            priceView.setVisibility(View.GONE);
            countDownView.setVisibility(priceVisibility);
        } else {
            durationView.setVisibility(VISIBLE);
            priceView.setVisibility(priceVisibility);
            countDownView.setVisibility(View.GONE);

            if (pricingState.isUnavailable()) {
                // An empty pass-specific unavailable message falls back to the generic unavailable
                // string.
                CharSequence message = StringUtils.isEmpty(pass.unavailable.message)
                        ? context.getText(R.string.v2_app_pass_unavailable_activation_button)
                        : pass.unavailable.message;

                priceView.setText(message);
            } else {
                priceView.setText(manager.formatPrice(pass));
            }

            // The price view is disabled when the pass is owned or unavailable, leaving only
            // purchasable prices enabled.
            priceView.setEnabled(!pricingState.isOwned() && !pricingState.isUnavailable());
        }

        // Runs after the visibility choices above, so the count-down is set up only when those
        // choices left it showing. The count-down uses the stored pass with the same id; if none
        // is stored, it is left as it was.
        if (UiUtils.isShown(countDownView)) {
            final Pass countDownValue = manager.getPassStore().getPassMap().get(pass.id);
            if (countDownValue != null) {
                countDownView.setupCountDown(countDownValue);
            }
        } else {
            countDownView.resetCountDown();
        }
    }

    public boolean isCountingDown() {
        return countDownView.isCountingDown();
    }

    public void resetCountDown() {
        countDownView.resetCountDown();
    }
}
