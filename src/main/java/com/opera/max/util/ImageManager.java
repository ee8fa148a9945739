/*
 * Lazily creates one process-wide Volley ImageLoader backed by an in-memory LRU bitmap cache, and
 * registers it with RequestManager. getRequestQueue asks RequestManager for the queue on each
 * call.
 */
package com.opera.max.util;

import android.graphics.Bitmap;

import com.android.volley.RequestManager;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

public final class ImageManager {
	private final ImageLoader imageLoader;

	private static ImageManager instance;

	private ImageManager() {
		// LruCache with the default sizeOf counts entries rather than bytes, so the cache holds at
		// most 10 bitmaps.
		imageLoader = new ImageLoader(getRequestQueue(), new BitmapCache(10));
		RequestManager.setImageLoader(imageLoader);
	}

	/**
	 * Synchronized so that a single instance is created even when several threads call this at
	 * once.
	 */
	public static synchronized ImageManager getInstance() {
		if (instance == null) {
			instance = new ImageManager();
		}

		return instance;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

    public RequestQueue getRequestQueue() {
        return RequestManager.obtainRequestQueue();
    }

	private class BitmapCache extends android.support.v4.util.LruCache<String, Bitmap> implements ImageLoader.ImageCache {
		BitmapCache(int cacheSize) {
			super(cacheSize);
		}
		@Override
		public Bitmap getBitmap(String url) {
			return get(url);
		}
		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			put(url, bitmap);
		}
	}
}
