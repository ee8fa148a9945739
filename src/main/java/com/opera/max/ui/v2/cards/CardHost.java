package com.opera.max.ui.v2.cards;

import android.view.View;

/**
 * A screen that lists cards. Cards hand it their own view when they no longer apply.
 */
public interface CardHost {
    void requestCardRemoval(View card);
}
