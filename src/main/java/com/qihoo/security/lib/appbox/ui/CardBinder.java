/*
 * Declares one callback that fills an ad card layout from card data.
 */
package com.qihoo.security.lib.appbox.ui;

import com.qihoo.security.lib.appbox.ui.card.AdCardData;
import com.qihoo.security.lib.appbox.ui.card.AppBoxAdCard;

public interface CardBinder {
  void bindCard(AdCardData data, AppBoxAdCard layout);
}
