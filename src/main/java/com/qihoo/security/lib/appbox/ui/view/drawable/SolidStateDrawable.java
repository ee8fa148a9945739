/*
 * Gives a flat highlight background: a solid color while pressed, focused or selected with window
 * focus, and a fully transparent color otherwise.
 */
package com.qihoo.security.lib.appbox.ui.view.drawable;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public final class SolidStateDrawable extends StateListDrawable {
  private Drawable pressedDrawable;
  /**
   * ColorDrawable(0) is transparent black, so the default state shows nothing.
   */
  private Drawable transparentDrawable = new ColorDrawable(0);

  public SolidStateDrawable(int paramInt) {
    this.pressedDrawable = new ColorDrawable(paramInt);
    // The first matching entry wins, so the catch-all empty state set is registered last.
    addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_window_focused}, this.pressedDrawable);
    addState(new int[]{android.R.attr.state_focused, android.R.attr.state_window_focused}, this.pressedDrawable);
    addState(new int[]{android.R.attr.state_selected, android.R.attr.state_window_focused}, this.pressedDrawable);
    addState(new int[0], this.transparentDrawable);
  }

  @Override
  public final void draw(Canvas paramCanvas) {
    super.draw(paramCanvas);
    Drawable localDrawable = getCurrent();
    // The pressed color is painted here when it is the current child.
    this.transparentDrawable.draw(paramCanvas);
    if (localDrawable == this.pressedDrawable) {
      localDrawable.draw(paramCanvas);
    }
  }

  @Override
  public final void setBounds(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
    // Children get the same bounds directly, since draw paints them itself as well as through the
    // state list.
    super.setBounds(paramInt1, paramInt2, paramInt3, paramInt4);
    this.transparentDrawable.setBounds(paramInt1, paramInt2, paramInt3, paramInt4);
    this.pressedDrawable.setBounds(paramInt1, paramInt2, paramInt3, paramInt4);
  }

  @Override
  public final void setBounds(Rect paramRect) {
    super.setBounds(paramRect);
    this.pressedDrawable.setBounds(paramRect);
    this.transparentDrawable.setBounds(paramRect);
  }
}
