/*
 * Builds a state-dependent background from two rounded-rectangle drawables that share the same
 * corner radii: one color for the normal state, another for pressed, focused or selected while the
 * window has focus.
 */
package com.qihoo.security.lib.appbox.ui.view.drawable;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public final class RoundedStateDrawable extends StateListDrawable {
  private Drawable normalDrawable;
  private Drawable pressedDrawable;

  public RoundedStateDrawable(float[] paramArrayOfFloat, int paramInt1, int paramInt2) {
    this.normalDrawable = new RoundRectDrawable(paramArrayOfFloat, paramInt1);
    this.pressedDrawable = new RoundRectDrawable(paramArrayOfFloat, paramInt2);
    // StateListDrawable picks the first entry whose states all match, so the empty state set is
    // added last as the fallback.
    addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_window_focused}, this.pressedDrawable);
    addState(new int[]{android.R.attr.state_focused, android.R.attr.state_window_focused}, this.pressedDrawable);
    addState(new int[]{android.R.attr.state_selected, android.R.attr.state_window_focused}, this.pressedDrawable);
    addState(new int[0], this.normalDrawable);
  }

  @Override
  public final void draw(Canvas paramCanvas) {
    // After the current child is drawn, the normal shape is painted and, when the pressed child is
    // current, painted over by it.
    super.draw(paramCanvas);
    Drawable localDrawable = getCurrent();
    this.normalDrawable.draw(paramCanvas);
    if (localDrawable == this.pressedDrawable) {
      localDrawable.draw(paramCanvas);
    }
  }

  @Override
  public final int getOpacity() {
    return getCurrent().getOpacity();
  }

  @Override
  public final void setBounds(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    // Both children are resized directly because each RoundRectDrawable rebuilds its path only in
    // onBoundsChange, and draw paints them itself.
    super.setBounds(paramInt1, paramInt2, paramInt3, paramInt4);
    this.normalDrawable.setBounds(paramInt1, paramInt2, paramInt3, paramInt4);
    this.pressedDrawable.setBounds(paramInt1, paramInt2, paramInt3, paramInt4);
  }

  @Override
  public final void setBounds(Rect paramRect) {
    super.setBounds(paramRect);
    this.pressedDrawable.setBounds(paramRect);
    this.normalDrawable.setBounds(paramRect);
  }
}
