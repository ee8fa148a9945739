/*
 * Answers image requests for the two local-image prefixes before they reach the cache or network
 * threads. add resolves the image on the calling thread through PackageDrawableLoader and posts
 * the result straight to the delivery. Every other request goes through RequestQueue.add. The
 * delivery is kept in mDelivery so add can post to it directly.
 */
package com.android.volley;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.android.volley.toolbox.ImageRequest;
import com.meldabex.adv.util.PackageDrawableLoader;

/**
 *         扩展系统提供的 RequestQueue
 */
public class EnhancedRequestQueue extends RequestQueue {

	private ResponseDelivery mDelivery;

	public EnhancedRequestQueue(
			Cache cache,
			Network network,
			int threadPoolSize,
			ResponseDelivery delivery) {
		super(cache, network, threadPoolSize, delivery);
		mDelivery = delivery;
	}

	@Override
	public Request add(Request request) {
		String url = request.getUrl();
		if (request instanceof ImageRequest && url != null
				&& (url.startsWith(EnhancedNetwork.URL_HEADER_PACKAGE_IMAGE) || url
						.startsWith(EnhancedNetwork.URL_HEADER_APKPATH_IMAGE))) {
			Response response = parsePackageImageRequest(request);
			// The request is never queued, so it is marked delivered here, its response is posted
			// at once, and the same object is returned to the caller.
			request.markDelivered();
			mDelivery.postResponse(request, response);
		} else {
			request = super.add(request);
		}
		return request;
	}

	private Response parsePackageImageRequest(Request request) {
		String url = request.getUrl();
		Drawable drawable = null;
		String appName = "";
		if (url.startsWith(EnhancedNetwork.URL_HEADER_PACKAGE_IMAGE)) {
			appName = url.substring(EnhancedNetwork.URL_HEADER_PACKAGE_IMAGE.length());
			drawable = PackageDrawableLoader.getInstance().getPackageDrawable(appName);
		} else if (url.startsWith(EnhancedNetwork.URL_HEADER_APKPATH_IMAGE)) {
			appName = url.substring(EnhancedNetwork.URL_HEADER_APKPATH_IMAGE.length());
			drawable = PackageDrawableLoader.getInstance().getApkDrawable(appName);
		}
		if (drawable != null) {
			// The cast assumes the loader returned a BitmapDrawable; a null drawable or a null
			// bitmap falls through to the error response.
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (bitmap != null) return Response.success(bitmap, null);
		}
		// Failure becomes a VolleyError wrapping NameNotFoundException with the looked-up name,
		// which stays empty if neither prefix matched.
		return Response.error(new VolleyError(new PackageManager.NameNotFoundException(appName)));
	}

}
