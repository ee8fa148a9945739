/*
 * Inflates a game card that holds a network-loaded banner image and an icon, and sets the card's
 * height from its measured width before normal measuring.
 */
package com.qihoo.security.lib.appbox.ui.card;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.RequestManager;
import com.android.volley.toolbox.NetworkImageView;
import com.qihoo.security.lib.appbox.R;

public class AppBoxGameImgCard extends FrameLayout {
  private NetworkImageView creativesView;
  private ImageView iconView;

  public AppBoxGameImgCard(Context paramContext, AttributeSet paramAttributeSet) {
    super(paramContext, paramAttributeSet);
  }

  public static AppBoxGameImgCard newCard(Context paramContext, int paramInt) {
    // Inflating runs onFinishInflate, which assigns creativesView; setGameImgUrl depends on that
    // view.
    return (AppBoxGameImgCard) LayoutInflater.from(paramContext).inflate(R.layout.appbox_game_img, null);
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    this.creativesView = ((NetworkImageView) findViewById(R.id.appbox_ad_creatives_view));
    // Volley's NetworkImageView shows this drawable until an image for the URL has loaded.
    this.creativesView.setDefaultImageResId(R.drawable.appbox_game_default_bg);
    this.iconView = ((ImageView) findViewById(R.id.appbox_game_icon_view));
  }

  @Override
  protected void onMeasure(int paramInt1, int paramInt2) {
    int i = View.MeasureSpec.getSize(paramInt1);
    int j;
    int k;
    if (i > 0) {
      // height follows the image aspect ratio, but never below the icon height
      j = this.iconView.getLayoutParams().height;
      // Worked example: a width of 900 px gives 900 / 3.1034484 ≈ 290, so with a 300 px icon the
      // height becomes 300, and with a 200 px icon it becomes 290.
      k = (int) (i / 3.1034484F);
      getLayoutParams().height = Math.max(k, j);
    }
    super.onMeasure(paramInt1, paramInt2);
  }

  public void setGameImgUrl(String url) {
    this.creativesView.setImageUrl(url, RequestManager.getImageLoader());
  }
}
