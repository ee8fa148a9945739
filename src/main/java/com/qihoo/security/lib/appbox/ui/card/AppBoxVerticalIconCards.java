/*
 * Lays out three ad cards from one layout and fills them from a list. onFinishInflate collects the
 * cards, newCard gives each the same action type, and setCardDatas binds one item per card in
 * order.
 */
package com.qihoo.security.lib.appbox.ui.card;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.qihoo.security.lib.appbox.R;
import com.qihoo.security.lib.appbox.ui.CardBinder;

import java.util.List;

/**
 * Three icon cards side by side; cards without an ad are hidden.
 */
public class AppBoxVerticalIconCards extends LinearLayout {
    private AppBoxAdCard[] cards;

    public AppBoxVerticalIconCards(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static AppBoxVerticalIconCards newCard(Context context, int actionType) {
        AppBoxVerticalIconCards view = (AppBoxVerticalIconCards) LayoutInflater.from(context).inflate(R.layout.appbox_vertical_icon_cards, null);
        // Inflation runs onFinishInflate before returning, so the cards array is ready here.
        for (AppBoxAdCard card : view.cards) {
            card.actionType = actionType;
        }
        return view;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        cards = new AppBoxAdCard[]{
                (AppBoxAdCard) findViewById(R.id.appbox_vertical_icon_card1),
                (AppBoxAdCard) findViewById(R.id.appbox_vertical_icon_card2),
                (AppBoxAdCard) findViewById(R.id.appbox_vertical_icon_card3)};
    }

    public void setCardDatas(List items, CardBinder binder) {
        for (int i = 0; i < cards.length; i++) {
            if (i < items.size()) {
                cards[i].setVisibility(View.VISIBLE);
                cards[i].setCardData((AdCardData) items.get(i), binder);
            } else {
                // INVISIBLE rather than GONE keeps the empty slot's space, so the filled cards
                // stay in place: with two items, cards 1 and 2 show and card 3 is hidden. Items
                // past the third are never bound.
                cards[i].setVisibility(View.INVISIBLE);
            }
        }
    }
}
