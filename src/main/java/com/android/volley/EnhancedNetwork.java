/*
 * Keeps image requests whose URL starts with one of two local-image prefixes off the network.
 * performRequest sends every ImageRequest to performImageRequest. That method returns an empty
 * NetworkResponse for the prefixed URLs and passes any other URL to BasicNetwork, which also
 * handles every non-image request.
 */
package com.android.volley;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.ByteArrayPool;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.ImageRequest;

public class EnhancedNetwork extends BasicNetwork {
	public static final String URL_HEADER_PACKAGE_IMAGE = "Package://";
	public static final String URL_HEADER_APKPATH_IMAGE = "ApkPath://";

	public EnhancedNetwork(HttpStack httpStack, ByteArrayPool byteArrayPool) {
		super(httpStack, byteArrayPool);
	}

	public EnhancedNetwork(HttpStack httpStack) {
		super(httpStack);
	}

	@Override
	public NetworkResponse performRequest(Request<?> request)
			throws VolleyError {
		if (request instanceof ImageRequest)
			return performImageRequest((ImageRequest) request);
		else
			return super.performRequest(request);
	}

	private NetworkResponse performImageRequest(ImageRequest request)
			throws VolleyError {
		String url = request.getUrl();
		// A prefixed URL gets a NetworkResponse built from null data, so no HTTP call is made for
		// it.
		if (url.startsWith(URL_HEADER_PACKAGE_IMAGE)
				|| url.startsWith(URL_HEADER_APKPATH_IMAGE))
			return new NetworkResponse(null);
		else
			return super.performRequest(request);
	}

}
