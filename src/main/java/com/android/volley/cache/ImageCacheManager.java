/*
 * Singleton that loads images into ImageViews through a Volley ImageLoader backed by an in-memory
 * BitmapLruCache and the shared RequestManager queue. Each load or preload reschedules a clean-up
 * task on a background HandlerThread five minutes ahead. When the task runs, it clears the memory
 * cache unless the foreground package is the SDK's own, in which case it waits another five
 * minutes. Each view is tagged with a rising task id, so a listener only changes its view if no
 * later load has claimed that view. loadImage returns an IImageRequest whose cancel stops the
 * underlying container.
 */
package com.android.volley.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.RequestManager;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.meldabex.adv.R;
import com.meldabex.adv.help.GetTopPackageUtil;
import com.meldabex.adv.help.init.MagicSdk;

import java.util.concurrent.atomic.AtomicInteger;

public class ImageCacheManager {

    private final BitmapLruCache mBitmapLruCache;
    private final ImageLoader mImageLoader;
    public static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 1024 * 5; // 5MB
    private final Context mContext;
    /**
     * Five minutes in milliseconds: 1000 * 60 * 5 = 300,000.
     */
    public final static int AUTO_CLEAN_CACHE_TIME = 1000 * 60 * 5;
    private GetTopPackageUtil mGetTopPackageUtil;
    private Handler mHandler;
    private CleanCacheTask mCleanCacheTask;
    protected static final boolean DEBUG = false;

    public ImageCacheManager() {
        mContext = MagicSdk.getInstance().getContext();
        ActivityManager manager = (ActivityManager) mContext.getSystemService
                (Context.ACTIVITY_SERVICE);
        // A quarter of the per-app memory class, in bytes: a 64 MB class gives 1024 * 1024 * 64 /
        // 4 = 16,777,216. The multiplication runs before the division, so no precision is lost.
        int maxSize = 1024 * 1024 * manager.getMemoryClass() / 4;
        mBitmapLruCache = new BitmapLruCache(maxSize);
        // Shares the queue from RequestManager, so image fetches go through
        // EnhancedRequestQueue.add.
        mImageLoader = new ImageLoader(RequestManager.obtainRequestQueue(), mBitmapLruCache);
        HandlerThread thread = new HandlerThread("ImageCacheManager", Process
                .THREAD_PRIORITY_BACKGROUND);
        thread.start();
        // This handler runs only the clean-up task, on its own background thread rather than the
        // main thread.
        mHandler = new Handler(thread.getLooper());
        mCleanCacheTask = new CleanCacheTask();
        mGetTopPackageUtil = new GetTopPackageUtil(mContext);
    }

    private static class InstanceHolder {
        /**
         * Built on the first getInstance call; the JVM initialises the holder class once, even
         * when several threads ask at the same time.
         */
        public static final ImageCacheManager INSTANCE = new ImageCacheManager();
    }

    //single instance
    public static ImageCacheManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void preLoadImage(String url) {
        // Empty URLs are skipped, as are URLs already on disk or already in memory at size 0 by 0.
        // Otherwise the fetch callbacks only log a null container, so the call's only effect is to
        // fill the caches.
        if (TextUtils.isEmpty(url) || RequestManager.isFileExists(url) ||
                mImageLoader.isCached(url, 0, 0)) {
            return;
        }

        mImageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
                if (imageContainer == null) {
                    Log.e(TAG, "imagecontainer = null " + b);
                }
            }
        });
        setAutoCleanCache();
    }


    public IImageRequest loadImage(String url, ImageView imageView, int defaultResId) {
        return loadImage(url, imageView, defaultResId, 0, 0);
    }

    public IImageRequest loadImage(String url, ImageView imageView, int defaultResId, int
            maxWidth, int maxHeight) {
        Drawable defaultImageDrawable = null;
        // A resource id of 0 or below means no placeholder. The same drawable then serves as both
        // the default and the error image.
        if (defaultResId > 0) {
            defaultImageDrawable = imageView.getResources().getDrawable(defaultResId);
        }
        ImageLoader.ImageListener listener = createImageListener(imageView, defaultImageDrawable,
                defaultImageDrawable);
        // For a cached bitmap, ImageLoader calls the listener during get with isImmediate true.
        ImageLoader.ImageContainer container = mImageLoader.get(url, listener, maxWidth,
                maxHeight);
        ImageRequest request = new ImageRequest(container);

        //close invaild cache
        setAutoCleanCache();
        return request;
    }


    public interface IImageRequest {
        void cancel();
    }

    static class ImageRequest implements IImageRequest {

        private final ImageLoader.ImageContainer imageContainer;

        @Override
        public void cancel() {
            imageContainer.cancelRequest();
        }

        public ImageRequest(ImageLoader.ImageContainer imageContainer) {
            this.imageContainer = imageContainer;
        }
    }

    class CleanCacheTask implements Runnable {
        @Override
        public void run() {
            String topPackage = mGetTopPackageUtil.getTopPackageName();
            // An empty or different top package clears the memory cache and stops the rescheduling
            // until the next load; a match tries again five minutes later.
            if (TextUtils.isEmpty(topPackage) || !topPackage.equals(MagicSdk.getInstance()
                    .getPackageName())) {
                cleanLruCache();
            } else {
                setAutoCleanCache();
            }
        }
    }


    private void setAutoCleanCache() {
        // Removing first keeps at most one task pending, so repeated loads push the deadline back
        // instead of stacking runs.
        mHandler.removeCallbacks(mCleanCacheTask);
        mHandler.postDelayed(mCleanCacheTask, AUTO_CLEAN_CACHE_TIME);
    }

    private static AtomicInteger taskId = new AtomicInteger();

    private static String TAG = "ImageCacheManager";

    private ImageLoader.ImageListener createImageListener(final ImageView view,
                                                          final Drawable defaultImageDrawable, final Drawable errorImageDrawable) {
        // Storing the new id on the view makes any earlier listener for that view stale.
        final Integer TASK_ID = taskId.incrementAndGet();
        view.setTag(R.id.task_id_for_image_loading, TASK_ID);

        return new ImageLoader.ImageListener() {
            private boolean isTaskAvailable() {
                Integer tag = (Integer) view.getTag(R.id.task_id_for_image_loading);
                // == compares references, so it matches only the same boxed TASK_ID object that
                // was stored in the view's tag.
                return tag != null && tag == TASK_ID;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (errorImageDrawable != null && isTaskAvailable()) {
                    view.setImageDrawable(errorImageDrawable);
                }
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (isTaskAvailable()) {
                    if (response.getBitmap() != null) {
                        // A bitmap that arrives later, when a placeholder exists, cross-fades from
                        // the placeholder over 100 ms; a cache hit, or a load with no placeholder,
                        // sets the bitmap directly.
                        if (!isImmediate && defaultImageDrawable != null) {
                            TransitionDrawable tempDrawable = new TransitionDrawable(new
                                    Drawable[]{defaultImageDrawable, new BitmapDrawable(mContext
                                    .getResources(), response.getBitmap())});
                            tempDrawable.setCrossFadeEnabled(true);
                            view.setImageDrawable(tempDrawable);
                            tempDrawable.startTransition(100);
                        } else {
                            view.setImageBitmap(response.getBitmap());
                        }
                    } else if (defaultImageDrawable != null) {
                        // A response without a bitmap, such as the immediate call made while
                        // loading, shows the placeholder.
                        view.setImageDrawable(defaultImageDrawable);
                    }
                }
            }
        };
    }

    public void cleanLruCache() {
        if (mBitmapLruCache != null) {
            mBitmapLruCache.evictAll();
        }
    }

    /**
     * Checks the memory cache only, under the key for size 0 by 0.
     */
    public boolean hasCache(String url) {
        String cacheKey = getCacheKey(url, 0, 0);
        return mBitmapLruCache.get(cacheKey) != null;
    }

    public static String getCacheKey(String url, int maxWidth, int maxHeight) {
        // Key is "#W" + width + "#H" + height + url, so ("a.png", 0, 0) gives "#W0#H0a.png".
        return new StringBuilder(url.length() + 12).append("#W").append(maxWidth)
                .append("#H").append(maxHeight).append(url).toString();
    }
}
