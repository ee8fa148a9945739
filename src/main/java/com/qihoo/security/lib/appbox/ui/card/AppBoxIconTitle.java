/*
 * Inflates a small view that pairs a network-loaded icon with a title text, and exposes both child
 * views as public fields for callers to fill.
 */
package com.qihoo.security.lib.appbox.ui.card;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.qihoo.security.lib.appbox.R;

public class AppBoxIconTitle extends FrameLayout {
  public NetworkImageView iconView;
  public TextView titleView;

  public AppBoxIconTitle(Context paramContext, AttributeSet paramAttributeSet) {
    super(paramContext, paramAttributeSet);
  }

  public static AppBoxIconTitle newCard(Context paramContext, int paramInt) {
    return (AppBoxIconTitle) LayoutInflater.from(paramContext).inflate(R.layout.appbox_icon_title_view, null);
  }

  @Override
  protected void onFinishInflate() {
    // Both fields stay null until inflation reaches this point, so they can be used only on a card
    // created by newCard or by XML inflation.
    super.onFinishInflate();
    this.iconView = ((NetworkImageView) findViewById(R.id.appbox_tb_icon));
    this.titleView = ((TextView) findViewById(R.id.appbox_tb_title));
  }
}
