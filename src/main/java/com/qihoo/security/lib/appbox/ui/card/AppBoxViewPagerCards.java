/*
 * Shows ad cards one per page in a ViewPager. onFinishInflate finds the pager, newCard stores the
 * action type, and each setCardDatas call installs a new adapter that builds a card when the pager
 * asks for a page and removes it when the pager lets the page go.
 */
package com.qihoo.security.lib.appbox.ui.card;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qihoo.security.lib.appbox.R;
import com.qihoo.security.lib.appbox.ui.CardBinder;

import java.util.ArrayList;
import java.util.List;

/**
 * A gallery of ad cards, one page each.
 */
public class AppBoxViewPagerCards extends FrameLayout {
    private ViewPager viewPager;
    private int actionType;

    public AppBoxViewPagerCards(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static AppBoxViewPagerCards newCard(Context context, int actionType) {
        AppBoxViewPagerCards view = (AppBoxViewPagerCards) LayoutInflater.from(context).inflate(R.layout.appbox_viewpager_cards, null);
        view.actionType = actionType;
        return view;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        viewPager = (ViewPager) findViewById(R.id.appbox_viewpager_cards);
    }

    public void setCardDatas(List items, final CardBinder binder) {
        // A copy, so later changes to the caller's list cannot change the count the adapter
        // reports without the pager being told.
        final List datas = new ArrayList(items);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return datas.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the card itself as the page key, so a page matches its
                // key only by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page gets a fresh card; cards are not reused across pages or after
                // destroyItem.
                AppBoxAdCard card = AppBoxAdCard.newCard(getContext(), R.layout.appbox_viewpager_card, actionType);
                card.setCardData((AdCardData) datas.get(position), binder);
                container.addView(card);
                return card;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }
}
