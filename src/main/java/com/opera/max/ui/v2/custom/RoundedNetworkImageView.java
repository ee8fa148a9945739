/*
 * Draws the loaded image with rounded corners by filling a rounded-rectangle path with a paint
 * that carries the image, instead of letting ImageView draw the drawable. Each constructor reads
 * four corner radii from styled attributes. Each accepted setImageDrawable or setImageResource
 * call rebuilds the paint from the new drawable. onDraw uses that paint when it holds an image and
 * falls back to normal drawing otherwise.
 */
package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.opera.max.R;

public class RoundedNetworkImageView extends AdsNetworkImageView {

	private Paint paint = new Paint();
	private float[] cornerRadii;

	private Path clipPath = new Path();
	private Rect clipBounds = new Rect();
	private RectF imageRect = new RectF();
	/**
	 * True only when the paint holds a bitmap shader or a solid colour that onDraw can fill.
	 */
	private boolean hasImage;

	public RoundedNetworkImageView(Context context) {
		super(context);
		readCornerRadii(null);
	}

	public RoundedNetworkImageView(Context context, AttributeSet attrs){
		super(context, attrs);
		readCornerRadii(attrs);
	}

	public RoundedNetworkImageView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		readCornerRadii(attrs);
	}

	@Override
	public void setImageDrawable(Drawable drawable){
		if (!ignoreImage(drawable)) {
			super.setImageDrawable(drawable);
			updatePaint();
		}
	}

	@Override
	public void setImageResource(int resId){
		if (!ignoreImage(resId)) {
			super.setImageResource(resId);
			updatePaint();
		}
	}

	/**
	 * Starts from plain black with no shader. A BitmapDrawable with a bitmap becomes a clamped
	 * bitmap shader, and a ColorDrawable becomes a solid colour. Any other drawable leaves
	 * hasImage false, so onDraw hands drawing to the superclass.
	 */
	private void updatePaint(){
		hasImage = false;
		paint.setColor(Color.BLACK);
		paint.setShader(null);

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
				Bitmap bitmap = bitmapDrawable.getBitmap();
				if (bitmap != null) {
					paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
					hasImage = true;
				}
			} else if (drawable instanceof ColorDrawable) {
				paint.setColor(((ColorDrawable)drawable).getColor());
				hasImage = true;
			}
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable dr){
		// Accepts the current drawable as one of this view's own, so invalidations it requests are
		// not rejected.
		return (dr != null && dr.equals(getDrawable()))
				|| super.verifyDrawable(dr);
	}

	@Override
	protected void onDraw(Canvas canvas){
		if (!hasImage) {
			super.onDraw(canvas);
		} else if (getWidth() > 0 && getHeight() > 0) {
			// The path is drawn under the image matrix, so the clip bounds come back in image
			// coordinates and the corner radii scale with the image.
			canvas.concat(getImageMatrix());
			canvas.getClipBounds(clipBounds);
			imageRect.set(clipBounds);
			clipPath.reset();
			clipPath.addRoundRect(imageRect, cornerRadii, Path.Direction.CW);
			canvas.drawPath(clipPath, paint);
		}
	}

	private void readCornerRadii(AttributeSet attrs){
		// Without this, a view that draws nothing by default may never receive onDraw calls.
		setWillNotDraw(false);
		paint.setAntiAlias(true);
		TypedArray ta = getContext().obtainStyledAttributes(attrs,
				R.styleable.RoundedBitmapDrawable, 0, 0);
		try {
			// Attribute indices 0 to 3 are the top-left, top-right, bottom-right and bottom-left
			// radii, defaulting to 0 for square corners. Path.addRoundRect takes eight values as x
			// and y pairs in that same order, so each radius is written twice; for example, 8 for
			// top-left only gives {8,8,0,0,0,0,0,0}.
			float topLeft = ta.getDimension(0, 0);
			float topRight = ta.getDimension(1, 0);
			float bottomRight = ta.getDimension(2, 0);
			float bottomLeft = ta.getDimension(3, 0);
			cornerRadii = new float[] {
					topLeft, topLeft,
					topRight, topRight,
					bottomRight, bottomRight,
					bottomLeft, bottomLeft
			};
		} finally {
			ta.recycle();
		}
	}
}
