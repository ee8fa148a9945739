/*
 * Wraps Volley's NetworkImageView so that empty images can be dropped instead of shown. Each image
 * setter first asks the matching ignoreImage overload and passes the image on to the superclass
 * only when it is not empty or when ignoring is switched off.
 */
package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class AdsNetworkImageView extends NetworkImageView {

	/**
	 * Defaults to true, so a null drawable, a null bitmap or resource id 0 leaves the current
	 * image in place until setIgnoreEmptyImages(false) is called.
	 */
	private boolean ignoreEmptyImages = true;

	public AdsNetworkImageView(Context context) {
		super(context);
	}

	public AdsNetworkImageView(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public AdsNetworkImageView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	public void setIgnoreEmptyImages(boolean ignoreEmptyImages){
		this.ignoreEmptyImages = ignoreEmptyImages;
	}

	@Override
	public void setImageDrawable(Drawable drawable){
		if (!ignoreImage(drawable)) {
			super.setImageDrawable(drawable);
		}
	}

	@Override
	public void setImageResource(int resId){
		if (!ignoreImage(resId)) {
			super.setImageResource(resId);
		}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap){
		if (!ignoreImage(bitmap)) {
			super.setImageBitmap(bitmap);
		}
	}

	/**
	 * These tests are protected so subclasses can reuse them; RoundedNetworkImageView calls them
	 * before rebuilding its paint.
	 */
	protected boolean ignoreImage(Drawable drawable){
		return ignoreEmptyImages && drawable == null;
	}

	protected boolean ignoreImage(int imageResId){
		return ignoreEmptyImages && imageResId == 0;
	}

	protected boolean ignoreImage(Bitmap bm){
		return ignoreEmptyImages && bm == null;
	}
}
