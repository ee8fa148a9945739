/*
 * Static holder for one shared EnhancedRequestQueue and its disk cache, built when the class is
 * first loaded. The queue uses a 10 MB DiskBasedCache under the context's cache directory,
 * BasicNetwork over HurlStack, four network threads and delivery on the main looper, and it is
 * started at once. Callers add and cancel requests by tag, check whether a URL already has a cache
 * file, and store or fetch an ImageLoader that is set from outside.
 */
package com.android.volley;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.meldabex.adv.help.init.MagicSdk;

import java.io.File;

public class RequestManager {
    protected static final boolean DEBUG = false;
    protected static final String TAG = "RequestManager";
    /**
     * 1024 * 1024 * 10 = 10,485,760 bytes.
     */
    private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 10;
    private static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;

    /**
     * Field order matters: mDiskCache reads its cache from mRequestQueue, so the queue must be
     * initialised first, and loading this class needs MagicSdk to already hold a context.
     */
    private static EnhancedRequestQueue mRequestQueue = newRequestQueue();
    private static ImageLoader mImageLoader;
    private static DiskBasedCache mDiskCache = (DiskBasedCache) mRequestQueue.getCache();

    private RequestManager() {
        // no instances
    }

    private static EnhancedRequestQueue newRequestQueue() {
        EnhancedRequestQueue queue = new EnhancedRequestQueue(openCache(),
                new BasicNetwork(new HurlStack()), DEFAULT_NETWORK_THREAD_POOL_SIZE,
                new ExecutorDelivery(new Handler(Looper.getMainLooper())));
        queue.start();
        return queue;
    }

    private static Cache openCache() {
        File cacheDir = getDiskCacheDir(MagicSdk.getInstance().getContext(), "cache");
        return new DiskBasedCache(cacheDir, DEFAULT_DISK_CACHE_SIZE);
    }

    public static File getDiskCacheDir(Context context, String uniqueName) {
        return new File(context.getCacheDir(), uniqueName);
    }

    public static EnhancedRequestQueue obtainRequestQueue() {
        return mRequestQueue;
    }

    /**
     * A null tag leaves any tag already on the request unchanged, so cancelAll with a tag only
     * reaches requests given that tag.
     */
    public static void addRequest(Request request, Object tag) {
        if (tag != null) {
            request.setTag(tag);
        }
        mRequestQueue.add(request);
    }

    public static void cancelAll(Object tag) {
        mRequestQueue.cancelAll(tag);
    }

    public static File getCachedImageFile(String url) {
        return mDiskCache.getFileForKey(url);
    }

    /**
     * Reports only whether the cache maps the URL to a file present on disk, not whether that
     * entry is still fresh.
     */
    public static boolean isFileExists(String url) {
        File file = getCachedImageFile(url);
        if (file != null && file.exists()) {
            return true;
        }
        return false;
    }

    public static void setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
    }

    public static ImageLoader getImageLoader() {
        return mImageLoader;
    }
}
