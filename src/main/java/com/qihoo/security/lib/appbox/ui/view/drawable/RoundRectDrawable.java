/*
 * Fills one shape in a single color, either a plain rectangle or a rectangle with its own rounding
 * for each corner. The outline path is rebuilt whenever the bounds change, and draw only paints
 * that stored path, so nothing appears until bounds have been set.
 */
package com.qihoo.security.lib.appbox.ui.view.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class RoundRectDrawable extends Drawable {
  private int color;
  private float[] radii;
  private RectF rect;
  private Paint paint;
  private Path path;

  public RoundRectDrawable(float[] paramArrayOfFloat, int paramInt) {
    this.radii = paramArrayOfFloat;
    this.color = paramInt;
    this.rect = new RectF();
    // Flag 1 is Paint.ANTI_ALIAS_FLAG, which smooths the curved corners.
    this.paint = new Paint(1);
    this.path = new Path();
    this.paint.setStyle(Paint.Style.FILL);
    this.paint.setColor(paramInt);
  }

  @Override
  public final void draw(Canvas paramCanvas) {
    this.paint.setColor(this.color);
    paramCanvas.drawPath(this.path, this.paint);
  }

  @Override
  public final int getOpacity() {
    int i;
    // The top byte of the ARGB color is its alpha: 0 reports PixelFormat.TRANSPARENT (-2), 255
    // OPAQUE (-1), any other value TRANSLUCENT (-3); for example 0x80FF0000 gives 128, so -3.
    switch (this.color >>> 24) {
      default:
        i = -3;
        break;
      case 0:
        i = -2;
        break;
      case 255:
        i = -1;
    }
    return i;
  }

  @Override
  public final void setAlpha(int paramInt) {
  }

  @Override
  public final void setColorFilter(ColorFilter paramColorFilter) {
  }

  @Override
  protected final void onBoundsChange(Rect paramRect) {
    super.onBoundsChange(paramRect);
    if (paramRect == null) {
      return;
    }
    // With no radii the outline is the four edges of the bounds, traced clockwise from the
    // top-left.
    if (this.radii == null) {
      this.path.reset();
      this.path.moveTo(paramRect.left, paramRect.top);
      this.path.lineTo(paramRect.right, paramRect.top);
      this.path.lineTo(paramRect.right, paramRect.bottom);
      this.path.lineTo(paramRect.left, paramRect.bottom);
      this.path.lineTo(paramRect.left, paramRect.top);
      this.path.close();
      return;
    }
    // Corner radii run clockwise from the top-left; missing entries mean a sharp corner.
    this.path.reset();
    int i = paramRect.left;
    int j = paramRect.centerY();
    // The path starts at the middle of the left edge, so the top-left corner is drawn like the
    // others rather than being the seam where the path closes.
    this.path.moveTo(i, j);
    float f1;
    if (radii.length > 0) {
      f1 = radii[0];
    } else {
      f1 = 0.0F;
    }
    path.lineTo(i, paramRect.top + f1);
    // Each corner is a quadratic curve whose control point is the corner itself, running from r
    // along one edge to r along the next. With radii {8} on bounds (0,0,100,50) the top-left curve
    // runs from (0,8) to (8,0), and the other three corners, radius 0, collapse to points.
    path.quadTo(paramRect.left, paramRect.top, paramRect.left + f1, paramRect.top);
    path.lineTo(i + f1, paramRect.top);
    float f2;
    if (radii.length > 1) {
      f2 = radii[1];
    } else {
      f2 = 0.0F;
    }
    path.lineTo(paramRect.right - f2, paramRect.top);
    path.quadTo(paramRect.right, paramRect.top, paramRect.right, paramRect.top + f2);
    path.lineTo(paramRect.right, f2 + paramRect.top);
    float f3;
    if (radii.length > 2) {
      f3 = radii[2];
    } else {
      f3 = 0.0F;
    }
    path.lineTo(paramRect.right, paramRect.bottom - f3);
    path.quadTo(paramRect.right, paramRect.bottom, paramRect.right - f3, paramRect.bottom);
    path.lineTo(paramRect.right - f3, paramRect.bottom);
    float f4;
    if (radii.length > 3) {
      f4 = radii[3];
    } else {
      f4 = 0.0F;
    }
    path.lineTo(paramRect.left + f4, paramRect.bottom);
    path.quadTo(paramRect.left, paramRect.bottom, paramRect.left, paramRect.bottom - f4);
    path.lineTo(paramRect.left, paramRect.bottom - f4);
    path.lineTo(i, j);
    path.close();
  }
}
